/*
 * Exercises the app's Play sign-in, sign-out, description, version refresh and download flows end
 * to end under Robolectric, against the app, forum and Play servers reached through Host, and
 * asserts on the requests those servers record and on what PrefHelper stores. Each test starts
 * MainActivity with Host.start, sets the licence or full-version flags itself to get past the
 * gates those flags guard, and then pumps the looper with waitFor until a Callable gives a
 * non-null value. The PrefHelper and MarketClient singletons are the shared state: signIn, token
 * and the tests all read or write the same instances. The NoGl shadow, listed in Config together
 * with the instrumented reader class, makes every GL extension lookup in these tests return an
 * empty list.
 */
package ru.pelnetia.app4pda.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.AuthGoogleFragment;
import ru.pelnetia.app4pda.fragments.MarketDescriptionFragment;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.AppItem;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.stubs.ForumServer;
import ru.pelnetia.app4pda.stubs.PlayServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The Play jobs against the Play stand-in: sign-in with a password (through its captcha) and with
 * the device account, sign-out, the Play tab of a description, the batch refresh of Play versions
 * and the Play download of an app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayJobsTest.NoGl.class, instrumentedPackages = "ru.pelnetia.app4pda.auth.GlExtensionsReader")
public class PlayJobsTest {

    /** The test host has no EGL (its EGLContext can't load): the device has no GL extensions to tell. */
    @Implements(GlExtensionsReader.class)
    public static class NoGl {
        /**
         * Gives an empty list rather than null, so code that builds the device description from
         * the extensions still runs.
         */
        @Implementation
        protected static List<String> getGlExtensions() {
            return new ArrayList<>();
        }
    }

    /**
     * The first click runs with the licence flag off and must stop at the app server's licence
     * check. The second attempt sets the flag and calls the private start directly, meets the
     * captcha, answers it with the text the Play server expects and waits for a stored token.
     */
    @Test
    public void signsInWithPasswordThroughTheCaptcha() throws Exception {
        MainActivity activity = Host.start();
        PrefHelper settings = PrefHelper.getInstance(activity);
        AuthGoogleFragment auth = openAuth(activity);
        ((EditText) auth.getView().findViewById(R.id.email)).setText("guarded@example.com");
        ((EditText) auth.getView().findViewById(R.id.password)).setText("guarded-secret");
        auth.getView().findViewById(R.id.login_button).performClick();
        // The app server's licence check refuses, and Play is not asked.
        waitFor(activity, new Callable<Object>() {
            public Object call() {
                return Host.appServer.getRequests("checkLicense.php").isEmpty() ? null : true;
            }
        });
        // Extra frames give a late Play sign-in request time to arrive, so the empty /auth log
        // below is meaningful.
        Host.frames(activity, 1000);
        assertTrue(Host.playServer.getRequests("/auth").isEmpty());
        assertTrue(!settings.isLicensed());

        // Behind the gate, as the server's VALID answer goes on.
        settings.setLicensed(true);
        settings.setGoogleAccountEmail("guarded@example.com");
        // The login button goes through the licence check first; calling the private startLogin
        // skips that check, since the flag was set by hand above.
        startLogin(auth);
        DialogFragment captcha = waitFor(activity, dialog(activity, "GoogleAuthOpenCaptcha"));
        // No token may exist while the captcha is still open, so sign-in must not finish before
        // the answer is sent.
        assertNull(settings.getPlayStoreToken());
        AlertDialog captchaDialog = (AlertDialog) captcha.getDialog();
        ((TextView) captchaDialog.findViewById(R.id.captcha)).setText(readCaptcha(captcha));
        captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, token());
        Host.frames(activity, 1000);

        // Comparing with a one-item list checks that Play issued exactly one androidmarket token
        // for the account and that the stored token is that one.
        assertEquals(Host.playServer.getTokens("guarded@example.com", "androidmarket"), Arrays.asList(settings.getPlayStoreToken()));
        // The id stored under google_gfs_id must name a device the Play server registered, with
        // the same account and a configuration uploaded.
        PlayServer.Device device = Host.playServer.getDevice(settings.getString("google_gfs_id", null));
        assertEquals("guarded@example.com", device.email);
        assertTrue(device.configuration != null);
        assertEquals("guarded@example.com", settings.getGoogleAccountEmail());
        assertTrue(String.valueOf(Host.content(activity)), !(Host.content(activity) instanceof AuthGoogleFragment));
    }

    /**
     * The device already has a Google account with a cached androidmarket token and a Gservices
     * provider that reports an android id. Sign-in must use both and send nothing to Play's /auth
     * or /checkin.
     */
    @Test
    public void signsInWithTheDeviceAccount() throws Exception {
        MainActivity activity = Host.start();
        Account account = new Account("owner@example.com", "com.google");
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, "androidmarket", "device-token-1");
        // Registers the provider under the authority that the client queries for the android id.
        Robolectric.buildContentProvider(Gservices.class).create("com.google.android.gsf.gservices");
        PrefHelper settings = PrefHelper.getInstance(activity);
        AuthGoogleFragment auth = openAuth(activity);
        // With a device account present, the password field is hidden, so only the account path is
        // offered.
        assertEquals(View.GONE, auth.getView().findViewById(R.id.password).getVisibility());

        // Behind the licence gate, as the server's VALID answer goes on.
        settings.setLicensed(true);
        settings.setGoogleAccountEmail("owner@example.com");
        startLogin(auth);
        waitFor(activity, token());
        Host.frames(activity, 1000);

        assertEquals("device-token-1", settings.getPlayStoreToken());
        // The stored id is the provider's decimal value rewritten as hexadecimal.
        assertEquals(Long.toHexString(Gservices.ANDROID_ID), settings.getString("google_gfs_id", null));
        assertTrue(Host.playServer.getRequests("/auth").isEmpty() && Host.playServer.getRequests("/checkin").isEmpty());
        assertTrue(!(Host.content(activity) instanceof AuthGoogleFragment));
    }

    /**
     * Sign-out must clear the token, the device id and the account email, show the login button
     * again and leave no session.
     */
    @Test
    public void signsOut() throws Exception {
        MainActivity activity = Host.start();
        PrefHelper settings = PrefHelper.getInstance(activity);
        signIn(activity);
        AuthGoogleFragment auth = openAuth(activity);
        auth.getView().findViewById(R.id.logout_button).performClick();
        Host.frames(activity, 500);

        assertNull(settings.getPlayStoreToken());
        assertNull(settings.getString("google_gfs_id", null));
        assertNull(settings.getGoogleAccountEmail());
        assertEquals(View.VISIBLE, auth.getView().findViewById(R.id.login_button).getVisibility());
        // The session is gone too: Play is asked nothing more.
        MarketClient.getInstance(activity).addListener(new Listener());
        MarketClient.getInstance(activity).fetchApp("com.example.notes");
        Host.frames(activity, 1000);
        assertTrue(Host.playServer.getRequests("/fdfe/details").isEmpty());
    }

    /**
     * A text share holding a Play link opens a second activity. Its Play description fragment,
     * which may sit inside child fragment managers, must load a page with the app's details for
     * the shared package only.
     */
    @Test
    public void showsThePlayTabOfASharedAppsDescription() throws Exception {
        MainActivity activity = Host.start();
        PrefHelper settings = PrefHelper.getInstance(activity);
        signIn(activity);
        // Behind the licence gate, as the server's answer would set it; Play information is on.
        settings.setLicensed(true);
        // The google_play preference turns on the Play information that the description tab shows.
        settings.put("google_play", true);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.notes");
        final MainActivity shared = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        final MarketDescriptionFragment play = waitFor(shared, new Callable<MarketDescriptionFragment>() {
            public MarketDescriptionFragment call() {
                return find(shared.getSupportFragmentManager(), MarketDescriptionFragment.class);
            }
        });
        String page = waitFor(shared, new Callable<String>() {
            public String call() {
                // Polls the WebView's last loadDataWithBaseURL call; data stays null until the
                // fragment has rendered its page.
                ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) play.getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
                return data != null ? data.data : null;
            }
        });

        assertTrue(page, page.contains("Синхронизация между устройствами") && page.contains("Быстрые заметки"));
        // The fragment's title holds the Play version name that the details answer returned.
        assertEquals("2.1", play.getTitle());
        assertEquals("com.example.notes", Host.playServer.getRequests("/fdfe/details").get(0).params.get("doc"));
        // The forum page's Play link names the same package: Play is asked for no other.
        waitFor(shared, new Callable<Object>() {
            public Object call() {
                return Host.appServer.getRequests("setAppInfo.php").isEmpty() ? null : true;
            }
        });
        Host.frames(shared, 2000);
        for (PlayServer.Request details : Host.playServer.getRequests("/fdfe/details")) {
            assertEquals("com.example.notes", details.params.get("doc"));
        }
    }

    /**
     * Four packages at version 1.0 are installed. Play must not be asked in bulk until the
     * full-version flag is on; after that, exactly one bulkDetails call must go out, and at least
     * two setMarketInfo.php reports must follow.
     */
    @Test
    public void refreshesPlayVersionsInABatchBehindTheFullVersion() throws Exception {
        for (String name : new String[]{"com.example.notes", "com.example.racer", "com.example.puzzle", "com.example.emu"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionName = "1.0";
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Each package needs an applicationInfo with a source path, or the app list cannot
            // describe it.
            info.applicationInfo.sourceDir = "target/" + name + ".apk";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        MainActivity activity = Host.start();
        PrefHelper settings = PrefHelper.getInstance(activity);
        signIn(activity);
        settings.put("google_play", true);
        // Two seconds of frames with Play on but no full version; the empty bulkDetails log shows
        // the gate held.
        Host.frames(activity, 2000);
        assertTrue(Host.playServer.getRequests("/fdfe/bulkDetails").isEmpty());

        // Behind the full-version gate, after the server's last answer.
        settings.setFullVersion(true);
        // The batch's new versions are then asked one by one and sent again: the job is done.
        List<AppServer.Request> sent = waitFor(activity, new Callable<List<AppServer.Request>>() {
            public List<AppServer.Request> call() {
                List<AppServer.Request> sent = Host.appServer.getRequests("setMarketInfo.php");
                // Keeps polling until the second setMarketInfo.php report, the one the test
                // comment says follows the one-by-one checks.
                return sent.size() < 2 ? null : sent;
            }
        });

        assertEquals(1, Host.playServer.getRequests("/fdfe/bulkDetails").size());
        Set<String> packages = new TreeSet<>();
        // play_store_data holds entries joined by "|", each starting with a package name followed
        // by '#'. For example, an entry that starts with "com.example.racer#" yields
        // com.example.racer; the TreeSet makes the comparison independent of order.
        for (String entry : sent.get(0).get("play_store_data").split("\\|")) {
            packages.add(entry.substring(0, entry.indexOf('#')));
        }
        assertEquals("[com.example.notes, com.example.racer]", packages.toString());
    }

    /**
     * Play details are fetched for a free app and an unbought paid app, and each is downloaded
     * from its dialog. The free one must go through one purchase and one delivery call and then
     * fetch the file from the forum; the paid one must show the get-URL error and cause no forum
     * request.
     */
    @Test
    public void downloadsAFreeAppFromPlayAndRefusesAnUnpaidOne() throws Exception {
        final MainActivity activity = Host.start();
        final ForumServer forum = ForumServer.start(new File("stubs/servers/data/forum"));
        try {
            // The Play server is given the forum's base URL, and the forum file path requested
            // below must match it.
            Host.playServer.setForumUrl(forum.getBaseUrl());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The forum session cookies are set so the file request is sent as a signed-in member.
            PrefHelper.getInstance(activity).setCookies("member_id=1001; pass_hash=forum-session");
            signIn(activity);
            // Play's data for the apps, as the description pages get it.
            Listener listener = new Listener();
            MarketClient.getInstance(activity).addListener(listener);
            MarketClient.getInstance(activity).fetchAppsAsync(Arrays.asList("com.example.notes", "com.example.photo"));
            // complete ends the wait on any onComplete call, successful or not.
            waitFor(activity, complete(listener));

            // Index 0 and 1 rely on the listener receiving the apps in the order they were asked
            // for.
            download(activity, listener.apps.get(0));
            waitFor(activity, new Callable<Object>() {
                public Object call() {
                    for (ForumServer.Request request : forum.getRequests()) {
                        if (request.path.equals("/forum/dl/post/700001/notes-manual.txt")) {
                            return true;
                        }
                    }
                    return null;
                }
            });
            Host.frames(activity, 1000);
            assertEquals(1, Host.playServer.getRequests("/fdfe/purchase").size());
            assertEquals(1, Host.playServer.getRequests("/fdfe/delivery").size());

            // A paid app that was not bought: Play gives no download, and the app says so.
            int downloads = forum.getRequests().size();
            download(activity, listener.apps.get(1));
            waitFor(activity, new Callable<Object>() {
                public Object call() {
                    Fragment error = activity.getSupportFragmentManager().findFragmentByTag("DownloadFileDialog");
                    // The dialog under the download tag must be a MessageDialog that is showing
                    // and whose text contains the get-URL error string.
                    return error instanceof MessageDialog && ((MessageDialog) error).getDialog() != null
                            && Host.texts(((MessageDialog) error).getDialog().getWindow().getDecorView())
                            .contains(activity.getString(R.string.google_play_error_get_url)) ? true : null;
                }
            });
            assertEquals(downloads, forum.getRequests().size());
        } finally {
            // Stopped in finally so the forum server's port is released even when an assertion
            // fails.
            forum.stop();
        }
    }

    // helpers

    /** The download dialog of an app from Play, confirmed. */
    private static void download(MainActivity activity, AppInfo app) {
        // Shows the dialog under the tag the error check above looks for, lets it lay out, then
        // confirms it with the positive button.
        DownloadFileDialog dialog = DownloadFileDialog.newInstance(new AppItem(app));
        dialog.show(activity.getSupportFragmentManager(), "DownloadFileDialog");
        Host.frames(activity, 500);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.frames(activity, 500);
    }

    /**
     * listener.complete is null until onComplete runs, then TRUE or FALSE, both non-null, so a
     * failed fetch also ends the wait.
     */
    private static Callable<Object> complete(final Listener listener) {
        return new Callable<Object>() {
            public Object call() {
                return listener.complete;
            }
        };
    }

    /**
     * Depth-first search for the first fragment of the given type, checking each fragment before
     * its children. Null entries and fragments with no host are not descended into, and a missing
     * fragment list counts as empty.
     */
    private static <T> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments() != null ? manager.getFragments() : new ArrayList<Fragment>()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment != null && fragment.getHost() != null ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The device's Google services: the android id it was given by its own check-in. */
    public static class Gservices extends ContentProvider {
        static final long ANDROID_ID = 3871295519238124561L;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
            if (selectionArgs != null && Arrays.asList(selectionArgs).contains("android_id")) {
                // The id is given as a decimal string; the sign-in test expects the stored id in
                // hexadecimal.
                cursor.addRow(new Object[]{"android_id", String.valueOf(ANDROID_ID)});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Creating the provider succeeds; the other overrides do nothing, as only query is
            // used.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Collects what the Play client tells its listeners. */
    static class Listener implements MarketClient.AppsListener {
        final List<AppInfo> apps = new CopyOnWriteArrayList<>();
        volatile Boolean complete;

        /**
         * Errors are ignored; the tests watch complete and the servers' logs instead.
         */
        public void onError(String errorMessage) {
        }

        public void onAppsLoaded(List<AppInfo> loaded) {
            apps.addAll(loaded);
        }

        public void onComplete(boolean success) {
            complete = success;
        }
    }

    /** Signs in to Play with a password through the client, as the sign-in screen does. */
    private static void signIn(MainActivity activity) throws Exception {
        PrefHelper.getInstance(activity).setGoogleAccountEmail("tester@example.com");
        MarketClient.getInstance(activity).login("tester@example.com", "play-secret", null, null, false, null);
        waitFor(activity, token());
    }

    /**
     * Reads the application's PrefHelper on each poll, so the wait ends as soon as the token is
     * saved.
     */
    private static Callable<Object> token() {
        return new Callable<Object>() {
            public Object call() {
                return PrefHelper.getInstance(RuntimeEnvironment.getApplication()).getPlayStoreToken();
            }
        };
    }

    /**
     * Shows a new sign-in fragment and waits a second of frames so that its view exists before it
     * is read back.
     */
    private static AuthGoogleFragment openAuth(MainActivity activity) {
        activity.showFragment(new AuthGoogleFragment(), "Test");
        Host.frames(activity, 1000);
        return (AuthGoogleFragment) Host.content(activity);
    }

    /** The step behind the licence gate: the fragment's own start of the sign-in. */
    private static void startLogin(AuthGoogleFragment auth) throws Exception {
        // getDeclaredMethod finds the private method, and setAccessible lets it be invoked from
        // outside the class.
        Method startLogin = AuthGoogleFragment.class.getDeclaredMethod("startLogin");
        startLogin.setAccessible(true);
        startLogin.invoke(auth);
    }

    /** What a person reads off the picture that the captcha dialog shows. */
    private static String readCaptcha(DialogFragment captcha) throws Exception {
        // The captcha dialog keeps the picture's address in a private field; the Play server maps
        // that address to the text it will accept.
        Field url = captcha.getClass().getDeclaredField("captchaUrl");
        url.setAccessible(true);
        return Host.playServer.readCaptcha((String) url.get(captcha));
    }

    /**
     * Gives the fragment only once it is a DialogFragment whose Dialog exists, that is, once it is
     * being shown.
     */
    private static Callable<DialogFragment> dialog(final MainActivity activity, final String tag) {
        return new Callable<DialogFragment>() {
            public DialogFragment call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null ? (DialogFragment) fragment : null;
            }
        };
    }

    /** Runs the looper until the condition gives a value, for at most 30 s. */
    private static <T> T waitFor(MainActivity activity, Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Host.frames(activity, 100);
        }
        throw new AssertionError("Timed out");
    }
}
