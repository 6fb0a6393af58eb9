/*
 * Keeps an in-memory AppList of installed apps and enriches it with server data and Play Store
 * info. The list is loaded from AppDatabase and reconciled with the package manager; the server
 * supplies forum topics, favorites and parse settings, and MarketClient supplies store info.
 * Clients use the IWorkService stub: they register AdapterListener observers keyed by a flag, a
 * MainCallback for loading state and notices, and a MenuCallback for per-flag counts. Most edits
 * follow one pattern: read getFilteredFlags, change the app, call applyPendingFlags, then
 * notifyFlagsChanged with old|new flags. Startup runs onCreate, then a delayed settings request,
 * then checkCookies, which posts loadAppList and updateAppList; updateAppList later calls
 * updateAppsInfo, which with notices chains into fetchMarketInfo.
 */
package ru.pelnetia.app4pda.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelnetia.app4pda.auth.MarketClient;
import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.NetworkUtils;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.AppList;
import ru.pelnetia.app4pda.items.IForumInfo;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.NamedDate;
import ru.pelnetia.app4pda.items.SoftwareInfo;
import ru.pelnetia.app4pda.util.AppUtils;

/**
 * Background service which does all the work.
 * Client communicates with service through binder
 */
public class WorkService extends Service {
    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * service; the delayed startup request, the post-cookie reload and the delayed updateAppsInfo
     * call all run through it.
     */
    private Handler handler = new Handler();
    /**
     * Registry of apps keyed by app.describe(), with groups keyed by topic id (getCount) that
     * notifyAppInfo looks up; emptied by resume and onDestroy, and refilled from the database by
     * loadAppList only while empty.
     */
    private AppList appList = new AppList();

    // Flags of apps that have an update, keyed by app key
    private ConcurrentMap<String, Integer> availableUpdates = new ConcurrentHashMap<>();

    // Update counts keyed by flag
    private SparseIntArray updateCounts = new SparseIntArray();

    // App counts keyed by flag, reported to the menu listener
    private SparseIntArray flagCounts = new SparseIntArray();

    // Registered list observers keyed by flag
    private SparseArray<AdapterListener> observers = new SparseArray<>();

    /**
     * Singletons obtained in onCreate; they are null before it, which is why log checks settings
     * for null.
     */
    private AppDatabase appDatabase;
    private PrefHelper settings;
    private HttpHelper network;
    private PackageHelper packageHelper;
    private MarketClient marketClient;
    /**
     * Set through registerResultCallback(MenuCallback) and cleared by stop; updateFlagCounts and
     * clearCache report flag counts to it.
     */
    private MenuCallback menuListener;
    /**
     * Set by registerCallback(MainCallback) and cleared by unregisterCallback; when it is null,
     * updateAppList stops loading instead of contacting the server, and notices are dropped.
     */
    private MainCallback updateListener;
    private AppChangeCallback appStatusListener;
    /**
     * updating is true while an updateAppsInfo request is pending and blocks refresh; loading
     * mirrors the last setLoading call and is returned on registration; marketLock starts true and
     * stays false only after a fetchMarketInfo call found its conditions unmet, letting setActive
     * retry without force; destroyed is set in onDestroy and checked by the async paths.
     */
    private boolean updating, loading, marketLock = true, destroyed;

    /**
     * Package (un)install receiver
     */
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                Uri uri = intent.getData();
                final String intentAction = intent.getAction();
                // Package broadcasts carry a "package:<name>" data URI, so the scheme-specific
                // part is the package name; the name is an empty string when the intent has no
                // data.
                final String packageName = uri != null ? uri.getSchemeSpecificPart() : "";
                log("onReceive(intentAction: " + intentAction + "; packageName: " + packageName + ")");

                // ACTION_PACKAGE_ADDED arrives for fresh installs and also for updates that
                // replace a package, and onPackageChanged handles both by checking whether the app
                // is already listed.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intentAction)) {

                    onPackageChanged(packageName);
                } else {

                    AppInfo2 app = appList.get(packageName);

                    // On removal the app is only marked pending; from API 14 on it is removed when
                    // ACTION_PACKAGE_FULLY_REMOVED arrives, which the platform does not send when
                    // a package is merely being replaced.
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(intentAction) && app != null) {

                        appList.addPending(app.describe());

                        // Workaround for Android versions <4.0
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            // Before API 14 there is no FULLY_REMOVED broadcast, so removal has to
                            // happen on PACKAGE_REMOVED itself.
                            removeApp(app);
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(intentAction) && app != null) {
                        removeApp(app);
                    }
                }
            }
        }
    };
    /**
     * Receives Play Store results from MarketClient and merges them into the listed apps;
     * registered in onCreate and removed in onDestroy.
     */
    private MarketClient.AppsListener marketListener = new MarketClient.AppsListener() {

        @Override
        public void onComplete(boolean success) {
            // Ends the busy indicator whether or not the fetch succeeded; the fetches started by
            // fetchMarketInfo depend on this to clear loading.
            setLoading(false);
        }

        @Override
        public void onError(String message) { }

        @Override
        public void onAppsLoaded(final List<AppInfo> apps) {

            log("Market:onUpdateMarketInfo()");

            // A single request gathers one play_store_data post parameter per returned app, and it
            // is sent once after the loop, only if at least one app carried raw data.
            HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

            networkRequest.setScriptName("setMarketInfo.php");

            int flags = 0;
            List<String> toFetch = new ArrayList<>();
            boolean doSave = false;
            String data;

            for (AppInfo app : apps) {

                AppInfo2 updated = appList.get(app.getPackageName());

                if (updated != null) {

                    log("PlayStore: response app info : " + app.getPackageName());

                    // Stamps the received info with the fetch time; fetchMarketInfo compares a
                    // stored update date against the current time to decide when info is older
                    // than an hour.
                    app.setUpdateDate(new Date());

                    int oldFlags = updated.getFilteredFlags();

                    // When the listed app already holds newer info and the update is not forced,
                    // nothing is overwritten; instead the package is queued for a single-app
                    // refetch through fetchAppsAsync at the end.
                    if (updated.hasNewerMarketInfo(app) && !app.isForceUpdate()) {
                        toFetch.add(updated.getPackageName());
                    } else if (updated.setMarketInfo(app)) {

                        log("PlayStore: app updated : " + app.getPackageName());

                        updateAvailableApps(updated);
                        if (updated.applyPendingFlags()) {
                            flags |= oldFlags | updated.getFilteredFlags();
                        }
                    }
                }

                // Raw data is uploaded for every returned app, including packages not in appList,
                // whose minSdk and arch fields are then sent as 0.
                if (app.getRawData() != null) {

                    doSave = true;
                    // The record has the form packageName#base64(raw)#millis#minSdk#archFlags;
                    // Base64.DEFAULT output wraps lines, so the payload may contain newlines.
                    data = app.getPackageName() + "#";// packageName
                    data += Base64.encodeToString(app.getRawData(), Base64.DEFAULT) + "#";// info data
                    data += String.valueOf(new Date().getTime());// info timestamp
                    data += "#" + String.valueOf(updated != null ? updated.getMinSdk() : 0);
                    data += "#" + String.valueOf(updated != null ? updated.getArchFlags() : 0);

                    networkRequest.addPostParam("play_store_data", data);
                }
            }

            // Runs even when flags is 0, because notifyFlagsChanged refreshes the launcher badge
            // before it checks the flags.
            notifyFlagsChanged(flags);

            if (doSave) {
                network.requestJsonDefault(networkRequest);
            }

            if (toFetch.size() > 0) {
                marketClient.fetchAppsAsync(toFetch);
            }
        }
    };

    /**
     * Validates the stored forum cookie; an invalid cookie is replaced by a marker string, and
     * onFinished posts loadAppList followed by updateAppList to the handler thread. The order
     * matters because updateAppList iterates appList, which loadAppList first fills from the
     * database.
     */
    private void checkCookies() {
        if(network != null) {
            network.checkCookie(settings.getCookieString(), new HttpHelper.CookieCheckCallback() {

                @Override
                public void onCookieChecked(boolean isValid) {
                    if (!isValid) {
                        settings.setCookies("forum_cookie_not_valid");
                    }
                }

                @Override
                public void onFinished() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadAppList();
                            updateAppList();
                        }
                    });
                }
            });
        }
    }

    /**
     * Pushes the whole list for one flag to its observer, passing the observer's own getListFlags
     * as the exclusion argument of getAppsByFlags; a RemoteException from the remote callback is
     * logged and swallowed.
     */
    private void notifyAdapter(int flag) {
        try {
            AdapterListener observer = observers.get(flag);

            if (observer != null) {
                log("notifyAdapter(" + AppInfo2.flagName(flag) + ")");

                observer.updateList(appList.getAppsByFlags(flag, observer.getListFlags()));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the set bits of flags from lowest to highest, because flags & -flags isolates the
     * lowest set bit. For example, flags 0b1010 with step +1 raises the counts under keys 2 and
     * then 8; a count that would fall below 0 is clamped to 0.
     */
    private void adjustCounts(int flags, int step) {

        int flag;
        while ((flag = flags & -flags) != 0) {
            int count = updateCounts.get(flag) + step;

            if (count < 0) {
                count = 0;
            }

            updateCounts.put(flag, count);
            flags &= ~flag;
        }
    }

    /**
     * Applies a pushed update for one forum topic to every app in that topic's group, loading the
     * list from the database first if it is empty.
     */
    private void notifyAppInfo(int topicId, String date, long uploadDate, long postId) {

        log("notify AppInfo [" + topicId + ", " + date + ", " + uploadDate + "]");

        if (appList.size() == 0) {
            loadAppList();
        }

        List<AppInfo2> found = appList.getGroup(topicId);

        if (found != null && found.size() > 0) {
            int flags = 0;

            for (AppInfo2 app : found) {

                if (app != null) {
                    int oldFlags = app.getFilteredFlags();

                    // Update data
                    if(app.setVersion(date) | app.setUpdateDate(new Date()) | app.setForumUpdate(AppUtils.getTimezoneOffsetMillis() + uploadDate) | app.setPostUpdate(postId))
                        saveAppInfo(app);

                    if (app.applyPendingFlags()) {
                        flags |= app.getFilteredFlags() | oldFlags;
                    }
                }
            }

            notifyFlagsChanged(flags);
        }
    }

    private void log(String text) {
        log(text, false);
    }

    /**
     * Writes only when the extended log setting is on, and writes nothing before onCreate sets
     * settings; with trace set, a fresh Exception is attached so the log shows the calling stack.
     */
    private void log(String text, boolean trace) {
        if (settings != null && settings.isExtendedLog()) {
            if (trace) {
                Log.d("WorkService", text, new Exception());
            } else {
                Log.d("WorkService", text);
            }
        }
    }

    /**
     * Sends a prepared request to the server and folds the JSON answer into appList in four
     * stages: linked topic data, favorites, parse settings, and forum descriptions for stale apps.
     * With loadNotices it then calls fetchMarketInfo, which owns the loading state from there. It
     * is called from the main handler and from plain background threads.
     */
    private void updateAppsInfo(final HttpHelper.HttpRequest request, final boolean loadNotices) {
        if (!destroyed) {
            log("updateAppsInfo()");

            // With no connection nothing is sent and only the busy indicator is cleared; updating
            // stays unchanged.
            if (!NetworkUtils.isConnected(this)) {
                setLoading(false); // no way to update, stop busy indicator
            } else {

                // updating is cleared at the end of onResponse or in onErrors, so refresh stays
                // blocked until the server answers.
                updating = true;
                setLoading(true);

                try {
                    // The last settings update time is sent in seconds, matching the server's
                    // dt_upd values, which are multiplied by 1000 when read back.
                    request.addParam("settings_dt_upd", String.valueOf(settings.getSettingsUpdateDate().getTime() / 1000L));

                    if (loadNotices) {
                        request.addParam("notice_update", settings.getLong("notice_update", 0L));
                    }

                    // When installation history is disabled in settings, the request asks the
                    // server not to store it.
                    if (!settings.getBoolean("history_installations", true)) {
                        request.addPostParam("action", "no_save");
                    }

                    network.requestJson(request, new HttpHelper.EmptyJsonListener() {

                        @Override
                        public void onResponse(JSONObject resp) {

                            // A response arriving after onDestroy is dropped entirely, leaving
                            // updating and loading as they were.
                            if (!destroyed) {
                                int flags = 0;

                                try {
                                    // Installed apps keyed by package name whose forum data is outdated
                                    Map<String, AppInfo2> appMap = new HashMap<>();

                                    if (resp != null) {

                                        if (resp.has("data")) {
                                            JSONArray data = resp.optJSONArray("data");

                                            if (data != null) {

                                                // appMap starts with every listed market-only app;
                                                // entries checked within the last day are removed
                                                // below, and the apps left over get a forum
                                                // description fetch.
                                                for (int i = 0; i < appList.size(); i++) {
                                                    AppInfo2 app = appList.getAt(i);

                                                    if (app.isMarketOnly() && app.isListed()) {
                                                        appMap.put(app.getPackageName(), app);
                                                    }
                                                }

                                                for (int i = 0; i < data.length(); i++) {
                                                    JSONObject obj = data.getJSONObject(i);
                                                    // getString and getInt throw when a key is missing;
                                                    // the exception is caught by the outer handler,
                                                    // which skips the remaining entries but still
                                                    // notifies the flags collected so far.
                                                    String packageName = obj.getString("pack_name");

                                                    AppInfo2 app = appList.get(packageName);

                                                    if (app != null) {

                                                        int topicId = obj.getInt("topic_id");
                                                        int oldFlags = app.getFilteredFlags();

                                                        // Forum data is taken only for a positive topic id
                                                        // when the app is unlinked (count <= 0) or already
                                                        // linked to that same topic; an entry naming another
                                                        // topic for a linked app changes nothing except
                                                        // possibly the pending flags.
                                                        if ((app.getCount() == topicId || app.getCount() <= 0) && topicId > 0) {

                                                            Date d_update = new Date(obj.getLong("date_upd"));
                                                            Date d_check = new Date(obj.getLong("date_check"));

                                                            // A zero check date falls back to the update date,
                                                            // so an entry never checked counts as checked when
                                                            // it was last updated.
                                                            if (d_check.getTime() == 0) {
                                                                d_check.setTime(d_update.getTime());
                                                            }

                                                            // 24 * 3600 * 1000 = 86,400,000 ms, one day. An app
                                                            // checked two hours ago is removed from appMap and
                                                            // gets no description fetch; one checked two days
                                                            // ago stays in appMap and is logged.
                                                            if (new Date().getTime() - d_check.getTime() < 24 * 3600 * 1000) {
                                                                appMap.remove(app.getPackageName());
                                                            } else {
                                                                log("app data old : " + app + " - " + d_check);
                                                            }

                                                            try {
                                                                // The server's "name" is renamed to "forum_name"
                                                                // before readJson; optString yields an empty string
                                                                // when the key is absent.
                                                                obj.put("forum_name", obj.optString("name"));
                                                                obj.remove("name");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            // Computed before readJson because readJson may
                                                            // overwrite the count with this topic id.
                                                            boolean linked = app.getCount() != topicId;
                                                            if (app.readJson(obj)) {
                                                                saveAppInfo(app);
                                                            }
                                                            // the app joins its topic's group, which update pushes look up
                                                            if (linked) {
                                                                appList.putInGroup(app.describe(), topicId, app);
                                                            }
                                                        }

                                                        if (app.applyPendingFlags()) {
                                                            flags |= app.getFilteredFlags() | oldFlags;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // getJSONArray throws when "favorites" is not an array,
                                        // which aborts the rest of the response through the outer
                                        // catch.
                                        if (resp.has("favorites")) {
                                            JSONArray favorites = resp.getJSONArray("favorites");

                                            if (favorites != null) {

                                                for (int i = 0; i < favorites.length(); i++) {
                                                    JSONObject favorite = favorites.getJSONObject(i);
                                                    String packageName = favorite.optString("pack_name");

                                                    AppInfo2 app = appList.get(packageName);
                                                    int oldFlags;
                                                    boolean changed;

                                                    // A favorite for a package not in the list becomes a
                                                    // placeholder app marked skipped, grouped under the
                                                    // count read from the JSON and given the service
                                                    // listener; its old flags count as 0, so only its
                                                    // new flags are notified.
                                                    if (app == null) {
                                                        app = new AppInfo2();

                                                        app.setSkipped(true);

                                                        changed = app.readJson(favorite);

                                                        appList.putInGroup(app.describe(), app.getCount(), app);
                                                        attachListener(app);

                                                        oldFlags = 0;
                                                    } else {
                                                        oldFlags = app.getFilteredFlags();

                                                        // The name to forum_name rename is applied only to
                                                        // market-only apps; other apps read the favorite
                                                        // JSON unchanged.
                                                        if(app.isMarketOnly()) {
                                                            try {
                                                                favorite.put("forum_name", favorite.optString("name"));
                                                                favorite.remove("name");
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        changed = app.readJson(favorite);
                                                    }

                                                    // The non-short-circuit | makes setFavorite(true)
                                                    // run even when readJson already reported a change.
                                                    if (app.setFavorite(true) | changed) {
                                                        saveAppInfo(app);
                                                    }

                                                    if (app.applyPendingFlags()) {
                                                        flags |= app.getFilteredFlags() | oldFlags;
                                                    }
                                                }
                                            }
                                        }

                                        if (resp.has("settings")) {
                                            // The service field of the same name is hidden by this
                                            // local, so the outer settings is reached through
                                            // WorkService.this.
                                            JSONArray settings = resp.getJSONArray("settings");

                                            if (settings != null) {

                                                for (int i = 0; i < settings.length(); i++) {
                                                    JSONObject setting = settings.getJSONObject(i);
                                                    Date dt_upd = new Date(setting.getLong("dt_upd") * 1000L);

                                                    // The update date is stored on every entry, so after
                                                    // the loop it holds the date of the last entry in
                                                    // the array; dt_upd arrives in seconds.
                                                    WorkService.this.settings.setSettingsUpdateDate(dt_upd);

                                                    String name = setting.getString("name");
                                                    String value = setting.getString("value");

                                                    WorkService.this.settings.setParseRule(name, value);
                                                }
                                            }
                                        }

                                        // Description fetches run only on notice-loading passes
                                        // and only for apps whose forum data is more than a day
                                        // old.
                                        if (loadNotices && appMap.size() > 0) {

                                            if (destroyed) return;

                                            for (final AppInfo2 app : appMap.values()) {

                                                // A fetch is made only for an app linked to a topic,
                                                // with no description yet, and whose package is
                                                // still installed.
                                                if (app.hasCount() && TextUtils.isEmpty(app.getDescription2()) && packageHelper.isInstalled(app.getPackageName())) {

                                                    log("getDescription from forum : " + app.getTitleText() + " [" + app.getPackageName() + "]");

                                                    network.fetchAppRules(app.getCount(), true, new HttpHelper.ParsedPageCallback() {

                                                        @Override
                                                        public void onAppInfo(SoftwareInfo info) {
                                                            if (info != null && info.toString() != null) {
                                                                // The record topicId#base64(info)#millis is uploaded
                                                                // to setAppInfo.php before the parsed info is
                                                                // applied locally.
                                                                String data = app.getCount() + "#";// topicId
                                                                data += Base64.encodeToString(info.toString().getBytes(), Base64.DEFAULT) + "#";// app info
                                                                data += String.valueOf(new Date().getTime());// info timestamp

                                                                HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                                                                networkRequest.setScriptName("setAppInfo.php");
                                                                networkRequest.addParam("action", "set");
                                                                networkRequest.addPostParam("app_info", data);

                                                                network.requestJsonDefault(networkRequest);

                                                                // After onDestroy the upload has already been sent,
                                                                // but the app is not changed and no observers are
                                                                // notified.
                                                                if (destroyed) return;

                                                                int oldFlags = app.getFilteredFlags();

                                                                app.applyUpdate(info);

                                                                if (app.applyPendingFlags()) {
                                                                    notifyFlagsChanged(oldFlags | app.getFilteredFlags());
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onPage(List<ListItem> list, String title) {

                                                        }

                                                        @Override
                                                        public void onError(int code, String message) {
                                                            // A 404 is shown only to logged-in users; every
                                                            // other error code always produces a toast naming
                                                            // the app.
                                                            if (code != 404 || WorkService.this.settings.isLoggedIn()) {
                                                                Toast.makeText(getApplicationContext(), app.getTitleText() + " : " + message, Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        // On notice passes fetchMarketInfo takes over the loading
                                        // state and clears it itself; otherwise loading ends here.
                                        if (loadNotices) {
                                            fetchMarketInfo();
                                        } else {
                                            setLoading(false);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    setLoading(false); // no way to update, stop busy indicator
                                }

                                // Also reached after an exception, so flags collected before the
                                // failure are still notified.
                                notifyFlagsChanged(flags);
                                updating = false;
                            }
                        }

                        @Override
                        public void onNotices(JSONArray data) {
                            if (updateListener != null) {
                                List<NamedDate> notices = new ArrayList<>();

                                // Each notice date is read as epoch milliseconds; the list is
                                // delivered only when a main listener is registered.
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject notice = data.optJSONObject(i);

                                    notices.add(new NamedDate(notice.optString("notice"), new Date(notice.optLong("date"))));
                                }

                                try {
                                    updateListener.onAppsLoaded(notices);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onErrors(JSONArray errorMessages) {
                            // A server error clears both the busy indicator and updating, so
                            // refresh works again.
                            setLoading(false); // no way to update, stop busy indicator
                            updating = false;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    setLoading(false); // no way to update, stop busy indicator
                }
            }
        }
    }

    private void removeApp(final AppInfo2 app) {

        // Captured before delFromList, which changes the state and recomputes groups.
        int oldFlags = app.getFilteredFlags();

        // delFromList removes the database rows asynchronously and marks the in-memory app as
        // gone; the flags read beforehand are what observers are told about.
        delFromList(app);

        // While flag bit 8 is clear, the app is detached and dropped from the list; otherwise it
        // stays listed and only its pending mark is cleared.
        if ((app.getFlags() & 8) == 0) {

            app.clearListener();
            appList.removeKey(app.describe());
        } else {
            appList.removePending(app.describe());
        }

        notifyFlagsChanged(oldFlags);

        // The uninstall is reported to the server on a new thread so the broadcast or binder
        // caller is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                networkRequest.addPostParam("packages", app.getPackageName());
                networkRequest.addPostParam("action", "uninstall");

                network.requestJsonDefault(networkRequest);
            }
        }).start();
    }

    /**
     * Keeps per-flag app counts for the menu by comparing the app's old and new flags inside the
     * mask 0x117f. For example, old 0b0011 and new 0b0110 give removed = 0b0001 and diff = 0b0100,
     * so the count under key 1 drops by one, the count under key 4 rises by one, and each new
     * value is sent to menuListener. Callers pass oldFlags 0 when an app is counted for the first
     * time.
     */
    private void updateFlagCounts(AppInfo2 app, int oldFlags) {
        int key;
        int newFlags = app.getFlags();

        int diff = newFlags & 0x117f & ~(oldFlags & 0x117f);
        int removed = oldFlags & 0x117f & ~(newFlags & 0x117f);

        if (removed > 0) {

            // Stops at the first bit above the highest set bit; the mask keeps every value below
            // 2^13, so the shift never overflows.
            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                int flag = 1 << i;

                // all flags compared
                if (flag > removed) {
                    break;
                }

                if ((removed & flag) != 0) {

                    key = flag;

                    int oldCount = flagCounts.get(key) - 1;

                    // SparseIntArray.append falls back to a normal put when the key is not larger
                    // than all existing keys, so it overwrites existing counts correctly.
                    flagCounts.append(key, oldCount);

                    if (menuListener != null) {
                        try {
                            menuListener.onMenuAction(key, oldCount);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (diff > 0) {

            for (int i = 0; i < Integer.MAX_VALUE; i++) {
                int flag = 1 << i;

                // all flags compared
                if (flag > diff) {
                    break;
                }

                if ((diff & flag) != 0) {

                    key = flag;

                    int newCount = flagCounts.get(key) + 1;

                    flagCounts.append(key, newCount);

                    if (menuListener != null) {
                        try {
                            menuListener.onMenuAction(key, newCount);

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the state and sends it to the main listener and to every observer; a RemoteException
     * from one listener is logged and does not stop the others.
     */
    private void setLoading(boolean state) {

        loading = state;

        if (updateListener != null) {
            try {
                updateListener.onLoadingChanged(state);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < observers.size(); i++) {

            AdapterListener listener = observers.valueAt(i);

            if (listener != null) {
                try {
                    listener.setLoading(state);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateBadger() {

        if (settings.isHomeBadger()) {

            log("updateBadger()");

            // The launcher badge comes from the ShortcutBadger library and shows
            // appList.getHiddenCount(); it is applied only when the home badge setting is on.
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(getApplicationContext(), appList.getHiddenCount());
        }
    }

    /**
     * Refreshes the badge and then tells observers to reload. An observer is notified only when
     * all bits of its key are present: key 0b0110 is skipped for flags 0b0100 and notified for
     * 0b0111. Flags of zero or below notify no one.
     */
    private void notifyFlagsChanged(int flags) {

        updateBadger();

        if (flags > 0) {

            for (int i = 0; i < observers.size(); i++) {

                int key = observers.keyAt(i);

                if ((flags & key) == key) {

                    AdapterListener observer = observers.get(key);

                    if (observer != null) {

                        try {
                            observer.notifyChanged();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles an added or reinstalled package. A known app has its pending mark cleared, is
     * reattached and is refreshed from the package manager. A new visible app is created, stored,
     * counted, pushed to observers, reported to the server as an install, and optionally fetched
     * from the Play Store.
     */
    private void onPackageChanged(final String packageName) {

        boolean update = false;
        int flags = 0;
        AppInfo2 app = appList.get(packageName);

        if (app != null) { // App updated

            log("Updated app: " + app);

            // Captured before refreshAppInfo so the final notification covers both the previous
            // and the new filtered flags.
            flags = app.getFilteredFlags();

            appList.removePending(app.describe());

            app.setSkipped(false);
            attachListener(app);

            update = refreshAppInfo(app);
        } else if (packageHelper.isVisibleApp(packageName, settings.isHideNotLaunchedApps())) {

            app = createApp(packageName);

            log("Installed app: " + app);

            addToList(app);
            updateFlagCounts(app, 0);
            notifyAppUpdated(app, 0);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                    networkRequest.addPostParam("packages", packageName);
                    networkRequest.addPostParam("action", "install");

                    // Runs updateAppsInfo on this new thread without notices, so the call only
                    // links the new package and clears loading.
                    updateAppsInfo(networkRequest, false);
                }
            }).start();

            if (settings.isFullVersion() && settings.hasPlayStoreToken() && settings.isGooglePlayEnabled()) {
                marketClient.fetchApp(packageName);
            }

            update = true;
        }

        // Observers are told only when refreshAppInfo reported a flag change or the app is new.
        if (update && app != null) {
            notifyFlagsChanged(app.getFilteredFlags() | flags);
        }
    }

    private void attachListener(AppInfo2 app) {
        app.setAppListener(appListener);
    }

    /**
     * Sends one changed app to observers. Unlike notifyFlagsChanged, any shared bit is enough
     * here: key 0b0110 receives the app for flags 0b0100.
     */
    private void notifyAppUpdated(AppInfo2 app, int oldFlags) {

        int flags = app.getFilteredFlags() | oldFlags;

        if (flags > 0) {

            for (int i = 0; i < observers.size(); i++) {

                int key = observers.keyAt(i);

                if ((flags & key) != 0) {

                    AdapterListener observer = observers.get(key);

                    if (observer != null) {
                        try {
                            observer.updateApp(app);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh entry from package manager data, applies the current version level setting,
     * and attaches the service listener so later changes flow back through appListener.
     */
    private AppInfo2 createApp(String packageName) {

        final AppInfo2 app;
        boolean isSystem = packageHelper.isSystemApp(packageName);

        String versionName = packageHelper.getVersionName(packageName);
        int versionCode = packageHelper.getVersionCode(packageName);
        Date installed = packageHelper.getInstallDate(packageName);
        String name = packageHelper.getLabel(packageName);

        app = new AppInfo2(packageName, name, versionName, versionCode, installed, isSystem);
        app.setExtraInfo(settings.getVersionLevel());
        app.setMinSdk(packageHelper.getMinSdk(app.getPackageName()));
        app.setArchFlags(packageHelper.getArchFlags(app.getPackageName()));

        attachListener(app);

        return app;
    }

    /**
     * Fills appList from the database only when it is empty, so repeated calls from skip,
     * clearTask or notifyAppInfo never duplicate entries. Only market-only apps get the service
     * listener here.
     */
    private void loadAppList() {
        if (!destroyed) {
            log("loadAppList()");

            if (appList.size() == 0) {

                for (AppInfo2 app : appDatabase.getInstalledApps().values()) {

                    app.setExtraInfo(settings.getVersionLevel());

                    if(app.isMarketOnly()) {
                        attachListener(app);
                    }

                    appList.putInGroup(app.describe(), app.getCount(), app);
                }
            }
        }
    }

    /**
     * Re-reads an app's package data, persists and announces any change, and returns whether
     * applyPendingFlags changed its flags. Update tracking is recomputed at the end even if an
     * exception was caught.
     */
    private boolean refreshAppInfo(final AppInfo2 app) {
        boolean result = false;

        try {

            boolean isSystem = packageHelper.isSystemApp(app.getPackageName());

            int versionCode = packageHelper.getVersionCode(app.getPackageName());
            String versionName = packageHelper.getVersionName(app.getPackageName());
            String name = packageHelper.getLabel(app.getPackageName());
            Date installed = packageHelper.getInstallDate(app.getPackageName());

            // delFromList sets favorite3, so a package that was deleted and then installed again
            // (versionCode > 0) is taken back into the list.
            if (versionCode > 0 && (app.isTrialable() || app.isFavorite3())) {
                app.setSkipped(false);
                app.setFavorite3(false);

                addToList(app);
            }

            int old_versionCode = app.getLatestVersion();
            String oldVersionName = app.getVersion2();

            boolean updated = app.setTitle(name);

            // A null version name falls back to the version code, so code 42 with no name stores
            // "42".
            updated |= app.setVersion2(versionName != null ? versionName : String.valueOf(versionCode));
            updated |= app.setVersionCode(versionCode);
            updated |= app.setInstallDate(installed);
            updated |= app.setHiddenFlag(isSystem);

            // An app without a linked topic has its forum version and post update cleared.
            if (!app.hasCount()) {
                updated |= app.setVersion(null);
                updated |= app.setPostUpdate(0L);
            }

            // minSdk and archFlags are re-read only when the version changed or they still hold the
            // unset values 0 and -1.
            if (old_versionCode != versionCode || !TextUtils.equals(oldVersionName, versionName)
                    || app.getMinSdk() == 0 || app.getArchFlags() == -1) {

                // These reads run only when the condition above holds, because they are more work
                // than the other package lookups.
                int minSdk = packageHelper.getMinSdk(app.getPackageName());
                int archFlags = packageHelper.getArchFlags(app.getPackageName());

                updated |= app.setMinSdk(minSdk);
                updated |= app.setArchFlags(archFlags);
            }

            if (updated) {

                // The status listener and the database are touched only when one of the setters
                // reported a change.
                if (appStatusListener != null) {
                    appStatusListener.onAppChanged(app);
                }

                saveAppInfo(app);
            }

            result = app.applyPendingFlags();

        } catch (Exception e) {
            e.printStackTrace();
        }

        updateAvailableApps(app);

        return result;
    }

    /**
     * Reconciles appList with the installed packages on a new thread and collects the apps to
     * check into one server request. Known apps are removed from the packages list as they are
     * seen, so the names left afterwards are installs not yet in the list. When a main listener is
     * registered, updateAppsInfo follows one second later on the handler thread.
     */
    private void updateAppList() {
        log("updateAppList()");

        setLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, AppInfo> packageMap = appDatabase.getMarketInfos();
                    List<String> packages = packageHelper.getInstalledPackages(settings.isHideNotLaunchedApps());

                    final HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                    networkRequest.addParam("ext", 1);

                    for (AppInfo2 app : appList.values()) {

                        if (destroyed) return;

                        if (packages.contains(app.getPackageName())) {
                            // Stored Play Store info from the database is looked up by describe();
                            // the value passed is null when none is stored.
                            app.setMarketInfo(packageMap.get(app.describe()));

                            if(app.isMarketOnly()) {
                                refreshAppInfo(app);
                                updateFlagCounts(app, 0);
                            }

                            packages.remove(app.getPackageName());

                            // Check if can send it to server
                            if (app.isShownAsUpdate()) {

                                // A linked app is sent as
                                // topicId:package:minSdk:linkTypes:installerName under "links"; a
                                // negative count falls back to the plain package name.
                                if (app.getCount() >= 0) { // check by topic id

                                    networkRequest.addPostParam("links", app.getCount() + ":" + app.getPackageName() + ":" + app.getMinSdk() + ":" + app.getLinkTypes() + ":" + packageHelper.getInstallerName(app.getPackageName()));
                                } else { // there is no trackable id, check by package name

                                    networkRequest.addPostParam("packages", app.getPackageName());
                                }
                            }
                        } else {

                            // apps on external storage are not removed when storage isn't mounted
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && app.isMarketOnly()) {

                                // The rows are deleted and the app is detached and dropped;
                                // otherwise it is kept, and its update tracking and flag counts
                                // are recomputed.
                                delFromList(app);

                                app.clearListener();
                                appList.removeKey(app.describe());

                            } else {

                                updateAvailableApps(app);
                                updateFlagCounts(app, 0);
                            }
                        }
                    }

                    // search for unregistered installed apps
                    for (String packageName : packages) {

                        if (destroyed) return;

                        AppInfo2 app = appList.get(packageName);

                        // A new install gets an entry, is persisted and counted, and is added to
                        // the request when it shows as an update.
                        if (app == null) {
                            app = createApp(packageName);

                            addToList(app);
                            updateFlagCounts(app, 0);

                            if (app.isShownAsUpdate()) {
                                networkRequest.addPostParam("packages", packageName);
                                log("add 3 to request : " + app);
                            }
                        } else if (app.hasCount() && app.isShownAsUpdate()) {

                            if (app.getCount() >= 0) { // check by topic id

                                networkRequest.addPostParam("links", app.getCount() + ":" + app.getPackageName() + ":" + app.getMinSdk() + ":" + app.getLinkTypes() + ":" + packageHelper.getInstallerName(app.getPackageName()));
                            } else { // there is no trackable id, check by package name

                                networkRequest.addPostParam("packages", app.getPackageName());
                            }

                            log("add 2 to request : " + app);
                        }
                    }

                    // Observers receive full lists once reconciliation is done, before the server
                    // answer arrives.
                    notifyAllAdapters();

                    if (updateListener != null) {

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() { // Update list by sending requests to endpoint
                                updateAppsInfo(networkRequest, true);
                            }
                        }, 1000);
                    } else {
                        setLoading(false);
                    }

                    // markLoaded is what lets refresh() run, so refresh does nothing until one
                    // full reconciliation has completed.
                    appList.markLoaded();

                } catch (Exception e) {
                    e.printStackTrace();
                    setLoading(false);
                }
            }
        }).start();
    }

    /**
     * Only market-only apps are persisted; each call upserts on its own new thread, so several
     * saves of one app may overlap.
     */
    private void saveAppInfo(final AppInfo2 app) {
        if (app.isMarketOnly()) {
            log("saveAppInfo() {" + app + "}");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    appDatabase.upsertInstalledApp(app);
                }
            }).start();
        }
    }

    /**
     * Persists the app's stored Play Store info, including its update date and raw data, on a new
     * thread; apps that are not market-only or have no info are skipped.
     */
    private void saveMarketInfo(final AppInfo2 app) {
        if (app.isMarketOnly() && app.hasMarketInfo()) {
            log("saveMarketInfo(" + app.getMarketInfo().getUpdateDate() + ") {" + app + "}");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    appDatabase.upsertMarketInfo(app.getPackageName(), app.getMarketInfo().getUpdateDate(), app.getMarketInfo().getRawData());
                }
            }).start();
        }
    }

    private void notifyAllAdapters() {
        for (int i = 0; i < observers.size(); i++) {
            notifyAdapter(observers.keyAt(i));
        }
    }

    /**
     * An app already keyed in the list is not replaced, but it is still saved.
     */
    private void addToList(final AppInfo2 app) {
        log("addToList() {" + app + "}");

        if (!appList.containsKey(app.describe())) {
            appList.putInGroup(app.describe(), app.getCount(), app);
        }

        saveAppInfo(app);
    }

    /**
     * Removes the app's database rows on a new thread and turns the in-memory app into a deleted
     * entry. Display flags -2, an empty version, favorite3 and skipped mark the entry as deleted,
     * and refreshAppInfo relies on favorite3 to take the app back if it is reinstalled.
     */
    private void delFromList(final AppInfo2 app) {
        log("delFromList() {" + app + "}");

        new Thread(new Runnable() {
            @Override
            public void run() {
                appDatabase.deleteInstalledApp(app);
                appDatabase.deleteMarketInfo(app);
            }
        }).start();

        app.setDisplayFlags(-2);
        app.setVersion2("");
        app.setVersionCode(0);
        app.setFavorite3(true);
        app.setSkipped(true);

        app.setEnabled(false);
        app.applyPendingFlags();
    }

    private boolean hasUpdate(AppInfo2 app) {
        // && binds tighter than ||, so this reads (status 2 or (Play updates shown and a newer
        // link)) and listed.
        return (app.getStatusIfNotHidden() == 2 ||
                settings.isGooglePlayShowUpdate() && app.hasNewerLink()
                ) && app.isListed();
    }

    /**
     * Tracks whether an app has an update and keeps updateCounts in step. A new update grows the
     * map, so its flags get +1; changed flags move one count from the old bits to the new; a lost
     * update shrinks the map, so the stored old flags get -1. In that last case flags is the
     * removed map value, so it is non-null whenever the size changed. Any change is pushed to each
     * observer whose key exactly matches a counted flag.
     */
    private void updateAvailableApps(AppInfo2 app) {
        int curSize = availableUpdates.size();
        String key = app.describe();
        boolean needUpdate = false;
        Integer flags;

        // Keep track of apps with updates to update counters
        if (hasUpdate(app)) {

            log("updateAvailableApps() {" + app + "} is update");

            Integer oldFlags = availableUpdates.get(key);

            flags = app.getFlags();

            availableUpdates.put(key, flags);

            if (oldFlags != null && !oldFlags.equals(flags)) {
                needUpdate = true;

                adjustCounts(oldFlags, -1);
                adjustCounts(flags, +1);
            }
        } else {

            flags = availableUpdates.get(key);

            availableUpdates.remove(key);
        }

        // Notify that updates count is changed
        if (curSize != availableUpdates.size()) {
            needUpdate = true;

            adjustCounts(flags, availableUpdates.size() - curSize);
        }

        if (needUpdate) {

            try { // Update interface to show new state
                for (int i = 0; i < updateCounts.size(); i++) {

                    int flagKey = updateCounts.keyAt(i);

                    AdapterListener observer = observers.get(flagKey);
                    int update_count = updateCounts.get(flagKey);

                    if (observer != null) {

                        log("onUpdateCountChanged (" + AppInfo2.flagName(flagKey) + ") " + update_count);

                        observer.updateCount(update_count);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private IWorkService.Stub binder = new IWorkService.Stub() {
        // The state last applied by setFlags; a call with the same state and no force does
        // nothing.
        private boolean flagState = false;

        @Override
        public List<String> fetchInstalls(int flag) {
            return appList.getNamesByFlag(flag);
        }

        @Override
        public List<AppInfo2> getPages(int flag, int flagNot) {
            return appList.getAppsByFlags(flag, flagNot);
        }

        @Override
        public AppInfo2 findPage(String packageName) {
            return appList != null ? appList.get(packageName) : null;
        }

        @Override
        public boolean isEnabled(final String packageName, final boolean favorite) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                if (app.setFavorite(favorite)) {
                    saveAppInfo(app);
                }

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(oldFlags | app.getFilteredFlags());
                }

                if (!favorite && app.isTrialable()) {

                    delFromList(app);

                    if (app.getFilteredFlags() == 0) {
                        app.clearListener();

                        appList.removeItem(app.describe());
                    }
                }

                HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                networkRequest.setScriptName("setAppInfo.php");
                networkRequest.addParam("app_fav", packageName);
                networkRequest.addParam("app_url", app.getCount());
                networkRequest.addParam("action", favorite ? "add" : "del");

                network.requestJsonDefault(networkRequest);

                updateAvailableApps(app);

                return true;
            }

            return false;
        }

        @Override
        public boolean registerCallback(MainCallback listener) {
            updateListener = listener;

            // Returned so a newly registered client can show the busy indicator at once.
            return loading;
        }

        @Override
        public void setAppFlag(final String packageName, final boolean useMarket, final int versionLevel) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                if (app.setFlagBits(useMarket, versionLevel)) {
                    saveAppInfo(app);
                }

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(app.getFilteredFlags() | oldFlags);
                }
            }
        }

        @Override
        public void setEnabled(final String packageName, final boolean enabled) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                if (app.setEnabled(enabled)) {
                    saveAppInfo(app);
                }

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(app.getFilteredFlags() | oldFlags);
                }
            }
        }

        @Override
        public void setNotify(final String packageName, final boolean notify) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                if (app.setNotified(notify)) {
                    saveAppInfo(app);
                }

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(app.getFilteredFlags() | oldFlags);
                }
            }
        }

        @Override
        public void changeHiddenUpdates(final String packageName, final int versionLimit) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                if (app.updateHiddenUpdates(versionLimit)) {
                    saveAppInfo(app);
                }

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(oldFlags | app.getFilteredFlags());
                }

                // Update tracking is recomputed because the hidden-version limit can change
                // whether the app counts as having an update.
                updateAvailableApps(app);
            }
        }

        @Override
        public void addListener(String packageName, IForumInfo info, int version) throws RemoteException {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                // IForumInfo carries the topic id, forum version, description, forum date and
                // app type; setCount links the topic and reports the link to the server.
                app.setCount(info.getForumId());
                app.setVersion(info.getForumName());
                app.setDescription(info.getForumUrl());
                app.setDisplayFlags(info.getTopicCount());
                app.setForumUpdate(info.getLastUpdate());
                // The version argument is stored as the app's link types, which are later sent in
                // "links" records.
                app.setLinkTypes(version);

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(app.getFilteredFlags() | oldFlags);
                }
            }
        }

        @Override
        public void registerResultCallback(AppInfo2 app) {
            appList.putInGroup(app.describe(), app.getCount(), app);
            attachListener(app);
            notifyAppUpdated(app, 0);
            notifyFlagsChanged(app.getFilteredFlags());
        }

        @Override
        public void registerCallback(AppChangeCallback callback) {
            appStatusListener = callback;
        }

        @Override
        public void setFlags(final boolean state, final boolean force) {
            int flags = 0;

            if (flagState != state || force) {
                flagState = state;

                for (int i = 0; i < appList.size(); i++) {

                    AppInfo2 app = appList.getAt(i);

                    app.updateFlags();

                    if (app.applyPendingFlags()) {

                        flags |= app.getFilteredFlags();
                    }
                }

                notifyFlagsChanged(flags);

                log("UPDATED FLAGS : " + state);
            }
        }

        @Override
        public void registerResultCallback(MenuCallback callback) {
            menuListener = callback;
        }

        @Override
        public void refresh() {
            // Runs only after updateAppList has finished a first pass and while no update request
            // is pending; the request covers only listed market-only apps that show as updates.
            if (appList.isLoaded() && !updating) {

                final HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                networkRequest.addParam("ext", 1);

                for (AppInfo2 app : appList.values()) {

                    // try to update only installed apps
                    if (app.isShownAsUpdate() && app.isMarketOnly()) {

                        if (app.getCount() >= 0) { // check by topic id

                            networkRequest.addPostParam("links", app.getCount() + ":" + app.getPackageName()
                                    + ":" + app.getMinSdk() + ":" + app.getLinkTypes() + ":" + packageHelper.getInstallerName(app.getPackageName()));
                        } else { // there is no trackable id, check by package name

                            networkRequest.addPostParam("packages", app.getPackageName());
                        }
                    }
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() { // Update list. Also will load notices if present
                        updateAppsInfo(networkRequest, true);

                        // Runs after updateAppsInfo returns on this thread, pushing full lists to
                        // every observer.
                        notifyAllAdapters();
                    }
                }).start();
            }
        }

        // Detaches the main listener. updateAppList then stops loading without contacting the
        // server.
        @Override
        public void unregisterCallback() {
            updateListener = null;
        }

        @Override
        public void schedule(final int topicId, final String date, final long uploadDate, final long postUpdate) {
            // Forwards a pushed topic update to notifyAppInfo.
            notifyAppInfo(topicId, date, uploadDate, postUpdate);
        }

        @Override
        public void skip(final String packageName) {
            if (appList.size() == 0) {
                loadAppList();
            }

            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                appList.addPending(app.describe());

                // Workaround for Android versions <4.0
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    removeApp(app);
                }
            }
        }

        @Override
        public void linkApps(final String packageName) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                    networkRequest.addPostParam("packages", packageName);

                    // Update list. No notices
                    updateAppsInfo(networkRequest, false);
                }
            }).start();
        }

        @Override
        public void reset() {
            for (AppInfo2 app : appList.values()) {
                updateAvailableApps(app);
            }
        }

        @Override
        public void clearTask(String packageName) {
            if (appList.size() == 0) {
                loadAppList();
            }

            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                removeApp(app);
            }
        }

        @Override
        public void cancelTask(String packageName) {
            if (appList.size() == 0) {
                loadAppList();
            }

            onPackageChanged(packageName);
        }

        @Override
        public void setActive(final boolean force) {

            // Without force, the market fetch runs only while marketLock is false, that is, after
            // an earlier fetchMarketInfo call found its conditions unmet.
            if (!marketLock || force) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMarketInfo();
                    }
                }).start();
            }
        }

        @Override
        public boolean registerAppCallback(int flag, AdapterListener observer) {

            if (observer != null) {
                observers.put(flag, observer);

                notifyAdapter(flag);
            }

            return loading;
        }

        @Override
        public void stop() {
            menuListener = null;
        }

        @Override
        public void unregisterAppCallback(final int flag, AdapterListener observer) {
            // Removes whatever observer is registered under the flag, whichever observer is
            // passed.
            observers.remove(flag);
        }

        @Override
        public int getAppCount(int flag) {
            // Returns 0 for a flag that was never counted, the SparseIntArray default.
            return updateCounts.get(flag);
        }

        @Override
        public void pause() {
            // Drops every observer. Later notifications reach no list until registerAppCallback is called
            // again.
            observers.clear();
        }

        @Override
        public void resume() {
            // The list is emptied first so loadAppList reloads it from the database.
            appList.clear();
            // Flag counts restart from zero because updateAppList recounts each app with oldFlags
            // 0; updateCounts and availableUpdates are kept.
            flagCounts.clear();

            loadAppList();
            updateAppList();
        }

        @Override
        public void clear() {
            log("sortAppsLists() from activity");

            notifyAllAdapters();
        }

        @Override
        public void retry(String packageName) {
            AppInfo2 app = appList.get(packageName);

            if (app != null) {
                int oldFlags = app.getFilteredFlags();

                app.resetState();

                if (app.applyPendingFlags()) {
                    notifyFlagsChanged(app.getFilteredFlags() | oldFlags);
                }
            }
        }

        @Override
        public void clearCache() throws RemoteException {

            if (menuListener != null) {
                int key, value;

                for (int i = 0; i < flagCounts.size(); i++) {
                    key = flagCounts.keyAt(i);
                    value = flagCounts.get(key);

                    menuListener.onMenuAction(key, value);
                }
            }
        }

        @Override
        public void shutdown() {

            int flags = 0;

            for (AppInfo2 app : appList.values()) {
                app.setExtraInfo(settings.getVersionLevel());

                if (app.applyPendingFlags()) {
                    flags |= app.getFilteredFlags();
                }
            }

            notifyFlagsChanged(flags);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind()");
        // The same stub instance is returned for every bind.
        return binder;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate() {
        super.onCreate();

        // Settings is assigned first; the log call below prints nothing unless settings is set and
        // extended logging is on.
        settings = PrefHelper.getInstance(this);
        appDatabase = AppDatabase.getInstance(this);
        network = HttpHelper.getInstance(this);
        packageHelper = PackageHelper.getInstance(this);

        log("onCreate()");

        marketClient = MarketClient.getInstance(getApplicationContext());
        marketClient.addListener(marketListener);

        IntentFilter addFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);

        addFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            addFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        }

        // With a data scheme set, the filter matches only intents carrying package: URIs, which is
        // the form the package broadcasts use.
        addFilter.addDataScheme("package");

        registerReceiver(packageReceiver, addFilter);

        // One second after creation the parse settings are requested; onResponse and onErrors both
        // end in checkCookies, so the list loads whether or not the settings request succeeds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this, true);

                networkRequest.addParam("settings_dt_upd", String.valueOf(settings.getSettingsUpdateDate().getTime() / 1000L));

                network.requestJson(networkRequest, new HttpHelper.EmptyJsonListener() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        if (resp.has("settings")) {
                            try {
                                JSONArray settings = resp.getJSONArray("settings");

                                if (settings != null) {

                                    for (int i = 0; i < settings.length(); i++) {
                                        JSONObject setting = settings.getJSONObject(i);
                                        // dt_upd arrives in seconds; as in updateAppsInfo, the
                                        // stored settings date ends up as the last entry's value.
                                        Date dt_upd = new Date(setting.getLong("dt_upd") * 1000L);

                                        WorkService.this.settings.setSettingsUpdateDate(dt_upd);

                                        String name = setting.getString("name");
                                        String value = setting.getString("value");

                                        WorkService.this.settings.setParseRule(name, value);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        checkCookies();
                    }

                    @Override
                    public void onErrors(JSONArray errorMessages) {
                        checkCookies();
                    }
                });
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();

        unregisterReceiver(packageReceiver);
        marketClient.removeListener(marketListener);

        destroyed = true;

        binder = null;
        packageReceiver = null;
        marketListener = null;
        marketClient = null;
        appListener = null;

        appList.clear();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind()");
        // Keeps the default result; a Service returning false from onUnbind gets no onRebind call.
        return super.onUnbind(intent);
    }

    /**
     * Starts a batch Play Store fetch for listed apps whose stored info is missing or older than
     * an hour. marketLock is cleared first and set again only once all conditions pass, so a call
     * blocked by settings or an empty list lets setActive retry later.
     */
    private void fetchMarketInfo() {
        marketLock = false;

        if (!destroyed && settings.isFullVersion()
                && settings.hasPlayStoreToken() && settings.isGooglePlayEnabled()
                && appList != null && appList.size() != 0) {
            log("getMarketInfo()");

            setLoading(true);

            try {
                marketLock = true;

                // Starts from every list key and removes each app that needs no fetch; removal
                // uses the package name.
                List<String> toFetch = new ArrayList<>(appList.keySet());

                // updates market info with expired cache
                for (AppInfo2 app : appList.values()) {
                    AppInfo marketInfo = app.getMarketInfo();

                    if (marketInfo != null) {
                        // 3600000 ms is one hour: info updated 30 minutes ago is dropped from the
                        // batch, while info from two hours ago on a listed app is fetched.
                        if (new Date().getTime() >= marketInfo.getUpdateDate().getTime() + 3600000L && app.isListed()) {

                            log("Need update PlayStore info." +
                                    " Expired date: packageName = " + app.getPackageName() +
                                    "; last_update = " + DateFormat.getDateTimeInstance().format(marketInfo.getUpdateDate()));
                        } else {

                            toFetch.remove(app.getPackageName());
                        }
                    } else if (app.isListed() && app.isMarketOnly()) {

                            log("Need update PlayStore info." +
                                    " Local info not found: packageName = " + app.getPackageName());
                    } else {
                        toFetch.remove(app.getPackageName());
                    }
                }

                // With nothing to fetch, loading ends here; otherwise marketListener.onComplete
                // clears it when the batch finishes.
                if (destroyed || toFetch.size() <= 0) { // no apps to update
                    setLoading(false);
                } else {
                    marketClient.fetchAppsBatchAsync(toFetch);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setLoading(false);
        }
    }

    /**
     * Callbacks through which each AppInfo2 reports its own changes back to the service;
     * attachListener installs it on apps.
     */
    private AppInfo2.AppListener appListener = new AppInfo2.AppListener() {
        @Override
        public void onAppRemoved(AppInfo2 app) {

            appList.updateHiddenName(app);
        }

        @Override
        public void onAppChanged(AppInfo2 app) {
            // Persists the app's Play Store info whenever the app reports a change.
            saveMarketInfo(app);
        }

        @Override
        public void onAppStatusChanged(AppInfo2 app, int topicId) {
            log("AppInfo:changeLink() {" + app + "}");

            int id = 0;

            if (topicId == 0 && app.getCount() > 0) {
                id = app.getCount();
            } else if (topicId > 0 && app.getCount() == 0) {
                id = topicId;
            }

            if (id > 0) {
                HttpHelper.HttpRequest networkRequest = new HttpHelper.HttpRequest(WorkService.this);

                networkRequest.setScriptName("setAppInfo.php");

                networkRequest.addParam("action", topicId == id ? "del" : "add");
                networkRequest.addParam("app_url", id);
                networkRequest.addParam("package", app.getPackageName());

                network.requestJsonDefault(networkRequest);
            }

            saveAppInfo(app);
            appList.putInGroup(app.describe(), app.getCount(), app);
        }

        @Override
        public void onAppUpdated(AppInfo2 app) {
            log("AppInfo:update() {" + app + "}");
            // Pushes the single app to every observer sharing a bit with its filtered flags.
            notifyAppUpdated(app, 0);
        }

        @Override
        public void onAppFlagsUpdated(AppInfo2 app, int oldFlags) {
            log("AppInfo:updateFlags() {" + app + "} oldFlags = " + oldFlags + " newFlags = " + app.getFlags());

            notifyAppUpdated(app, oldFlags);
            updateAvailableApps(app);

            updateFlagCounts(app, oldFlags);
        }

        @Override
        public int getListMode() {
            // These three methods expose layout and visibility settings that AppInfo2 reads
            // through its listener.
            return settings.getUiLayout();
        }

        @Override
        public boolean isUpdateVisible() {
            return settings.isFullVersion();
        }

        @Override
        public boolean isInstallVisible() {
            return settings.isGooglePlayShowUpdate();
        }
    };
}
