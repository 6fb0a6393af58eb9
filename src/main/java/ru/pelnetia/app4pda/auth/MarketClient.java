/*
 * Looks up app details for lists of package names and requests delivery data for a chosen app,
 * through one shared session object of type et. The class is a singleton that builds that session
 * lazily from stored preferences, a device account token or an email and password, and caches it
 * until signOut drops it. Each public fetch, login and delivery request runs on its own new
 * thread. When an AuthException occurs, the fetch refreshes the token once and retries. Fetch
 * results reach AppsListener objects directly on the worker thread, while login and delivery
 * callbacks are posted through the handler.
 */
package ru.pelnetia.app4pda.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.app.net.http.AuthException;
import com.app.net.http.bq;
import com.app.net.http.CacheSnapshot;
import com.app.net.http.da;
import com.app.net.http.HttpResponseException;
import com.app.net.http.SyncFolder;
import com.app.net.http.et;
import com.app.net.http.k;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppInfo;

public class MarketClient {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MarketClient instance;
    /**
     * Holds the application context passed in by getInstance, so no activity is kept alive by the
     * singleton.
     */
    private Context context;
    /**
     * Guarded by this object's monitor: it is set by obtainSession and updated by refreshAuthToken
     * inside synchronized blocks, and cleared by the synchronized signOut. It stays null until a
     * createSession call returns a client.
     */
    private et session;
    /**
     * A Handler built with no arguments binds to the looper of the thread that runs the
     * constructor, so the first getInstance call must come from a thread with a looper; callbacks
     * posted here run on that thread.
     */
    private final android.os.Handler handler = new Handler();
    /**
     * The copy-on-write list lets worker threads iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private List<AppsListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Reuses the cached session, so the arguments matter only when none exists yet. If
     * createSession returns null, nothing is cached and the next call tries again.
     */
    private synchronized et obtainSession(String email, String password,String captchaToken, String captchaAnswer, boolean invalidateToken) throws AccountsException, HttpResponseException {
        if(session == null) {
            session = createSession(email, password,captchaToken,captchaAnswer, invalidateToken);
        }
        return session;
    }

    /**
     * Blocks until the account manager answers, so it must run off the main thread, as every
     * caller here does. Any exception is printed and leaves an empty string. Requesting
     * invalidation recurses once with invalidate false, so the depth is at most two.
     */
    private String fetchAuthToken(String email, boolean invalidate) {
        String authToken = "";
        try {
            Account account = new Account(email, "com.google");
            AccountManager accountManager = AccountManager.get(context);
            AccountManagerFuture<Bundle> accountManagerFuture;

            // API 14 and later take the overload with an options bundle; older releases use the
            // deprecated one. Both pass true to notify the user on auth failure.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                accountManagerFuture = accountManager.getAuthToken(account, "androidmarket", null, true, null, null);
            } else {
                //noinspection deprecation
                accountManagerFuture = accountManager.getAuthToken(account, "androidmarket", true, null, null);
            }
            Bundle authTokenBundle = accountManagerFuture.getResult();
            authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
            // Invalidating the cached token and then asking again forces the account manager to
            // issue a fresh one instead of returning the stale value.
            if (invalidate) {
                accountManager.invalidateAuthToken("com.google", authToken);
                authToken = fetchAuthToken(email, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AuthenticatorException) {
            }
        }
        return authToken;
    }


    private MarketClient(Context context) {
        this.context = context;
    }

    /**
     * A context passed on a later call is ignored once the instance exists.
     */
    public static MarketClient getInstance(Context context) {
        if(instance == null) {
            instance = new MarketClient(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Does nothing when no listener is registered. Each package is requested on its own, so one
     * failure does not stop the others. An AuthException, or an IOException whose message contains
     * df-dferh-01, on the first pass (refreshToken false) causes a single rerun with refreshToken
     * true that refreshes the token first. A second failure is sent to onError, so the recursion
     * goes only one level deep.
     */
    private void fetchApps(List<String> packageNames, boolean refreshToken) {
        if(listeners.size() > 0) {
            List<AppInfo> apps = new ArrayList<>();
            try {
                if(refreshToken) {
                    refreshAuthToken();
                }
                et client = getSession();
                if(client != null) {
                    for (String packageName : packageNames) {
                        try {
                            // The document is passed through withDefaults before mapping, so the
                            // mapped AppInfo never sees the two cleared fields.
                            AppInfo app = AppInfoMapper.toAppInfo(withDefaults(client.c(packageName).getDocV2()));
                            app.setForceUpdate(true);
                            apps.add(app);
                        } catch (IOException e) {
                            // The message is lowercased before the match, so the marker is found
                            // whatever its case.
                            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("df-dferh-01")) {
                                if(refreshToken) {
                                    for (AppsListener listener : listeners) {
                                        listener.onError(e.getLocalizedMessage());
                                    }
                                } else {
                                    // The retry fetches and reports every package itself.
                                    fetchApps(packageNames, true);
                                    return;
                                }
                            } else {
                                // Any other IOException sends onComplete(false) for that package
                                // and the loop moves on. For example, with three packages and one
                                // such failure, listeners get onComplete(false) once, then
                                // onAppsLoaded with two apps and onComplete(true).
                                for (AppsListener listener : listeners) {
                                    listener.onComplete(false);
                                }
                            }
                            // Logged after the listeners are handled for every per-package
                            // IOException that does not return early.
                            Log.i(getClass().getName(), "Empty response for " + packageName);
                        }
                    }
                }
            } catch (AuthException e) {
                if(refreshToken) {
                    for (AppsListener listener : listeners) {
                        listener.onError(e.getLocalizedMessage());
                    }
                } else {
                    fetchApps(packageNames, true);
                    return;
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
            // onAppsLoaded is skipped for an empty result, and onComplete reports true exactly
            // when at least one app was mapped.
            for (AppsListener listener : listeners) {
                if(apps.size() > 0) {
                    listener.onAppsLoaded(apps);
                }
                listener.onComplete(apps.size() > 0);
            }
        }
    }

    /**
     * Rebuilds the folder through its builder with the server-logs cookie and the child field
     * cleared.
     */
    private static SyncFolder withDefaults(SyncFolder folder) {
        return folder.toBuilder().clearServerLogsCookie().clearChild().build();
    }

    /**
     * Passing nulls makes createSession read the email from preferences and skip the password
     * branches. An AccountsException is printed and yields null, which callers treat as no
     * session, while an HttpResponseException still propagates.
     */
    private et getSession() throws HttpResponseException {
        et result = null;
        try {
            result = obtainSession(null, null,null, null, false);
        } catch (AccountsException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the stored id and stored token are not both present and there is also no
     * email. For example, an id "abc" with an empty token and an empty email gives !(true &&
     * false) && true, which is null. When both the id and the token are stored, it goes ahead even
     * with no email.
     */
    private et createSession(String email, String password, String captchaToken, String captchaAnswer, boolean invalidateToken) throws AccountsException, HttpResponseException {
        PrefHelper prefHelper = PrefHelper.getInstance(context);
        if (email == null) {
            email = prefHelper.loadGoogleAccountEmail();
        }
        String gsfId = prefHelper.getString("google_gfs_id", "");
        String token = prefHelper.getPlayStoreToken();
        if(!(!TextUtils.isEmpty(gsfId) && !TextUtils.isEmpty(token)) && TextUtils.isEmpty(email)) {
            return null;
        }
        et client = createClient();
        boolean requestGsfId = false;
        // Without a password, the id comes from the gservices provider and may be null. With
        // one, it comes from the client and requestGsfId is set, so the extra call at the end runs
        // after the token is in place.
        if (TextUtils.isEmpty(gsfId)) {
            if (TextUtils.isEmpty(password)) {
                gsfId = getAndroidId(context);
            } else {
                requestGsfId = true;
                gsfId = client.a(email, client.b(email, password, captchaToken, captchaAnswer));
            }
            // The value is stored even when getAndroidId returned null.
            prefHelper.putString2("google_gfs_id", gsfId);
        }
        // The id is set on the client before the token, and the token is set before the optional
        // call at the end.
        client.b(gsfId);

        if (TextUtils.isEmpty(token)) {
            if (TextUtils.isEmpty(password)) {
                token = fetchAuthToken(email, invalidateToken);
                // fetchAuthToken returns an empty string when the lookup throws, and null when the
                // result bundle holds no token; both end here.
                if(TextUtils.isEmpty(token)) {
                    throw new AccountsException("Error get token");
                }
            } else{
                // With a password, the token comes from the client using the given credentials and
                // captcha values, not from the account manager.
                token = client.a(email, password, captchaToken, captchaAnswer);
            }
            // The new token is persisted, so later sessions built from preferences skip this
            // lookup.
            prefHelper.setPlayStoreToken(token);
        }
        client.a(token);

        if (requestGsfId) {
            client.a();
        }
        return client;
    }

    /**
     * Queries the gservices content provider with "android_id" as the selection argument. It reads
     * column index 1 as a decimal long and returns it in hex, so "255" becomes "ff". A missing
     * cursor, no rows, fewer than two columns, a non-numeric value or any other exception each
     * leave null.
     */
    private String getAndroidId(Context context) {
        String androidId = null;
        try {
            String GSF_ID_URI_STRING = "content://com.google.android.gsf.gservices";
            String GSF_ID_COLUMN_KEY = "android_id";
            String[] selArgs = {GSF_ID_COLUMN_KEY};
            Uri URI = Uri.parse(GSF_ID_URI_STRING);
            final Cursor gsfCursor = context.getContentResolver().query(URI, null, null, selArgs, null);
            try {
            if ((gsfCursor != null) && (gsfCursor.moveToFirst()) && gsfCursor.getColumnCount() >= 2) {
                androidId = Long.toHexString(Long.parseLong(gsfCursor.getString(1)));
            }
            } finally {
                // The finally block closes the cursor even when parsing throws.
                if (gsfCursor != null) {
                    gsfCursor.close();
                }
            }
        } catch (NumberFormatException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    /**
     * Works like fetchApps but sends many names per request. It also returns early on an empty
     * list, marks apps with forceUpdate false, and retries only on AuthException. An IOException
     * from any batch ends the loop, and the apps gathered so far are still reported.
     */
    private void fetchAppsBatch(List<String> packageNames, boolean refreshToken) {
        if(listeners.size() > 0 && packageNames.size() > 0) {
            List<AppInfo> apps = new ArrayList<>();
            try {
                if (refreshToken) {
                    refreshAuthToken();
                }
                et client = getSession();
                if (client != null) {
                    int i = 0;
                    while (i < packageNames.size()) {
                        List<String> batchNames = new ArrayList<>();
                        // requests are sent in batches of at most 100 package names
                        for (int j = i; j < packageNames.size(); j++) {
                            String packageName = packageNames.get(j);
                            batchNames.add(packageName);

                            // A batch closes after 100 names (j - i == 99) or at the last name,
                            // and i jumps past it. For example, 250 names give batches 0–99,
                            // 100–199 and 200–249.
                            if (j - i == 99 || j == packageNames.size() - 1) {
                                i = j + 1;
                                break;
                            }
                        }
                        // index starts at -1 and is raised before use, so it indexes
                        // batchNames in step with the responses. The name logged for an
                        // empty response is matched only by position.
                        int index = -1;
                        for (bq detailsResponse : client.a(batchNames).getEntryList()) {
                            index++;
                            // A response for which a() is false is skipped, but index has already
                            // advanced, so later responses stay matched to their names.
                            if (!detailsResponse.a()) {
                                Log.i(getClass().getName(), "Empty response for " + batchNames.get(index));
                                continue;
                            }
                            AppInfo app = AppInfoMapper.toAppInfo(detailsResponse.b());
                            app.setForceUpdate(false);

                            apps.add(app);
                        }
                    }
                }
            } catch (AuthException e) {
                if(refreshToken) {
                    for (AppsListener listener : listeners) {
                        listener.onError(e.getLocalizedMessage());
                    }
                } else {
                    fetchAppsBatch(packageNames, true);
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            for (AppsListener listener : listeners) {
                if(apps.size() > 0) {
                    listener.onAppsLoaded(apps);
                }
                listener.onComplete(apps.size() > 0);
            }
        }
    }

    /**
     * Builds a client that carries only device, client and locale settings. createSession adds the
     * id and token afterwards.
     */
    private et createClient() {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setContext(context);
        clientInfo.setLocale(Locale.getDefault().toString());

        et client = new et();
        client.a(new DeviceInfo());
        client.a(clientInfo);
        client.a(Locale.getDefault());
        return client;
    }


    /**
     * Does nothing without a stored email. Otherwise it forces a fresh token, stores it even when
     * empty after a failed lookup, and pushes it into any live session under the monitor so it
     * cannot interleave with signOut or obtainSession.
     */
    private void refreshAuthToken() {
        PrefHelper prefHelper = PrefHelper.getInstance(context);
        String email = prefHelper.loadGoogleAccountEmail();
        if (!TextUtils.isEmpty(email)) {
            String authToken = fetchAuthToken(email, true);
            prefHelper.setPlayStoreToken(authToken);
            synchronized (this) {
                if (session != null) {
                    session.a(authToken);
                }
            }
        }
    }

    public synchronized void signOut() {
        PrefHelper prefHelper = PrefHelper.getInstance(context);
        // The stored email survives sign-out in the full version. The token, the id and the cached
        // session are always cleared, so the next session is built from scratch.
        if(!prefHelper.isFullVersion()) {
            prefHelper.setGoogleAccountEmail(null);
        }
        prefHelper.setPlayStoreToken(null);
        prefHelper.removePref("google_gfs_id");
        session = null;
    }

    /**
     * Goes through the per-package path, so the resulting app has forceUpdate set to true.
     */
    public void fetchApp(String s) {
        List<String> app = new ArrayList<>();
        app.add(s);
        fetchAppsAsync(app);
    }

    /**
     * Runs on a new thread. When no session can be built (client is null), no callback is invoked
     * at all.
     */
    public void login(final String email, final String password, final String captchaToken, final String captchaAnswer, final boolean invalidateToken, final LoginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    et client;
                    // Holding the monitor across both calls means no other synchronized method
                    // runs between clearing the old session and building the new one.
                    synchronized (MarketClient.this) {
                        signOut();
                        client = obtainSession(email, password, captchaToken, captchaAnswer, invalidateToken);
                    }
                    if (client != null && callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }
                } catch (AccountsException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onAuthFailed();
                            }
                        });
                    }
                } catch (AuthException e) {
                    e.printStackTrace();
                    // The first df-dferh-01 error with invalidateToken false starts a new login
                    // that invalidates the cached token. A repeat of that error then reaches the
                    // callback branches.
                    if(e.getMessage() != null && e.getMessage().toLowerCase().contains("df-dferh-01") && !invalidateToken) {
                        login(email, password, captchaToken, captchaAnswer, true, callback);
                    } else if(callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked in order: captcha url with token, url only (sent as the
                                // error text), the df-dferh-01 marker, and then generic html.
                                String captchaUrl = e.getCaptchaUrl();
                                String token = e.getCaptchaToken();
                                // A captcha needs both captchaUrl and token. The error html is shown
                                // before the captcha is requested.
                                if(!TextUtils.isEmpty(token) && !TextUtils.isEmpty(captchaUrl)) {
                                    String html = e.toHtml();
                                    callback.onErrorHtml(e.getMessage(), Html.fromHtml(html));
                                    callback.onCaptchaRequired(captchaUrl, token);
                                } else if(!TextUtils.isEmpty(captchaUrl)) {
                                    callback.onError(captchaUrl);
                                } else if(e.getMessage() != null && e.getMessage().toLowerCase().contains("df-dferh-01")) {
                                    callback.onAuthFailed();
                                } else {
                                    String html = e.toHtml();
                                    callback.onErrorHtml(e.getMessage(), Html.fromHtml(html));
                                }
                            }
                        });
                    }
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String html = e.toHtml();
                                callback.onErrorHtml(e.getMessage(), Html.fromHtml(html));
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onErrorHtml(e.getMessage(), null);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Each call starts its own thread, so results from concurrent calls can arrive in any order.
     */
    public void fetchAppsAsync(final List<String> packageNames) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchApps(packageNames, false);
            }
        }).start();
    }

    /**
     * Called on the fetching worker thread, not through the handler, so UI work must be posted by
     * the implementer.
     */
    public interface AppsListener {
        public void onError(String errorMessage);
        public void onAppsLoaded(List<AppInfo> app);
        public void onComplete(boolean success);
    }

    /**
     * The list allows duplicates, so a listener added twice is notified twice.
     */
    public void addListener(AppsListener listener) {
        listeners.add(listener);
    }

    /**
     * Every method is invoked through the handler.
     */
    public interface LoginCallback {
        public void onSuccess();
        public void onError(String errorMessage);
        public void onErrorHtml(String errorMessage, CharSequence errorHtml);
        public void onCaptchaRequired(String url, String token);
        public void onAuthFailed();
    }

    /**
     * result is null when no usable delivery data was obtained; htmlError is set only after an
     * IOException.
     */
    public interface DeliveryCallback {
        public void onResult(k result, String htmlError);
    }

    /**
     * Uses delivery data from the snapshot's settings when d() accepts it. Otherwise it makes a
     * second call with the snapshot's note, or null when there is none. The callback is posted
     * even without a session, and then both values are null.
     */
    public void requestDelivery(final AppInfo app, final DeliveryCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                k deliveryData = null;
                String html = null;
                try {
                    et client = getSession();
                    if(client != null) {
                        CacheSnapshot appSnapshot = client.a(app.getPackageName(), app.getVersionCode(), app.getPatchVersion());
                        if(appSnapshot.hasSettings()) {
                            if (appSnapshot.getSettings().hasDeliveryData()) {
                                if(appSnapshot.getSettings().getDeliveryData().d()) {
                                    deliveryData = appSnapshot.getSettings().getDeliveryData();
                                }
                            }
                        }

                        if(deliveryData == null) {
                            String note = null;
                            if(appSnapshot.hasNote()) {
                                note = appSnapshot.getNote();
                            }
                            da delivery = client.a(app.getPackageName(), 0, app.getVersionCode(), app.getPatchVersion(), et.a_2.GZIPPED_GDIFF, note);
                            if(delivery.a() && delivery.b().d()) {
                                deliveryData = delivery.b();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // HttpResponseException carries its own html text, which is preferred over the message.
                    if(e instanceof HttpResponseException) {
                        // Other IOExceptions pass their plain message, which may be null.
                        html = ((HttpResponseException)e).toHtml();
                    } else {
                        html = e.getMessage();
                    }
                }
                if(callback != null) {
                    final k deliveryD = deliveryData;
                    final String deliveryE = html;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(deliveryD, deliveryE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts a new thread for each call, like fetchAppsAsync, but runs the batched path.
     */
    public void fetchAppsBatchAsync(final List<String> packageNames) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAppsBatch(packageNames, false);
            }
        }).start();
    }

    /**
     * Removes one occurrence, so a listener added twice stays registered once.
     */
    public void removeListener(AppsListener listener) {
        listeners.remove(listener);
    }
}
