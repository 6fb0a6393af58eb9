package ru.pelnetia.app4pda.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.fragments.AppListFragment;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The installed-apps list: WorkService reads the package manager, asks the app server, fills the
 * pages and the groups with their counters and the launcher badge, and follows installs and
 * removals by their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppListJobsTest {

    /** Installs a package into the package manager as the system's installer would. */
    public static void install(String name, String label, String version, int code, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.versionCode = code;
        info.lastUpdateTime = 1788000000000L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + name + "/base.apk";
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The user's apps of the first test: one with a forum update, a game, one the server doesn't know, a system app. */
    public static MainActivity startWithApps() throws Exception {
        install("com.example.notes", "Notes", "2.0", 20, false);
        install("com.example.racer", "Racer", "1.4", 14, false);
        install("com.example.unknown", "Unknown", "1.0", 1, false);
        install("com.example.emu", "Emu", "0.9", 9, true);
        MainActivity activity = Host.start();
        Host.frames(activity, 3000);
        return activity;
    }

    public static AppListFragment page(MainActivity activity, String title) {
        for (Fragment fragment : Host.content(activity).getChildFragmentManager().getFragments()) {
            if (fragment instanceof AppListFragment && title.equals(((AppListFragment) fragment).getTitle())) {
                return (AppListFragment) fragment;
            }
        }
        throw new AssertionError("No page " + title);
    }

    static List<String> drawer(MainActivity activity) {
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        List<String> texts = Host.texts(activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView());
        activity.getDrawerLayout().closeDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        return texts;
    }

    static void broadcast(String action, String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_UID, 10100));
    }


    /** Presses the "more" button of the list row that shows the text and clicks the popup's entry. */
    public static void rowMenu(MainActivity activity, Fragment list, String row, String entry) {
        View view = Host.find(list.getView(), row);
        assertNotNull(row, view);
        while (view.findViewById(R.id.more) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.more).performClick();
        Host.frames(activity, 500);
        popupClick(activity, entry);
    }

    /** Clicks the entry of the popup menu on the screen. */
    public static void popupClick(MainActivity activity, String entry) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListView entries = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? (ListView) popup.getContentView().findViewById(android.R.id.list) : Host.find(popup.getContentView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) entries.getAdapter().getItem(i)).getTitle()));
        }
        int position = titles.indexOf(entry);
        assertTrue(titles.toString(), position >= 0);
        entries.performItemClick(null, position, entries.getAdapter().getItemId(position));
        Host.frames(activity, 2000);
    }

    static AppServer.Request last(String script) {
        List<AppServer.Request> requests = Host.appServer.getRequests(script);
        assertFalse(script, requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    @Test
    public void listActionsFavouriteHideHideUpdatesLinkAndUnlink() throws Exception {
        MainActivity activity = startWithApps();

        rowMenu(activity, page(activity, "Приложения"), "Notes", activity.getString(R.string.favorites));
        AppServer.Request favourite = last("setAppInfo.php");
        assertEquals("com.example.notes", favourite.get("app_fav"));
        assertEquals("1001", favourite.get("app_url"));
        assertEquals("add", favourite.get("action"));
        assertTrue(Host.texts(page(activity, "Избранное").getView()).contains("Notes"));

        // Hiding an app moves it to the hidden group, counted in the drawer.
        rowMenu(activity, page(activity, "Без темы"), "Unknown", activity.getString(R.string.menu_app_hidden));
        assertFalse(Host.texts(page(activity, "Без темы").getView()).contains("Unknown"));
        List<String> drawer = drawer(activity);
        assertEquals(drawer.toString(), "1", drawer.get(drawer.indexOf(activity.getString(R.string.hidden)) + 1));

        // Hiding the forum's updates of Notes takes it off the updates screen.
        Host.clickInDrawer(activity, activity.getString(R.string.available_updates));
        assertTrue(Host.texts(Host.content(activity).getView()).contains("Notes"));
        rowMenu(activity, Host.content(activity), "Notes", activity.getString(R.string.menu_app_hide_update_4pda));
        assertFalse(Host.texts(Host.content(activity).getView()).contains("Notes"));
        activity.onBackPressed();
        Host.frames(activity, 1000);

        // Notes takes another topic of its package from the found topics; the server's best link
        // stays the first one, so the list offers to unlink it, which the server is told.
        rowMenu(activity, page(activity, "Приложения"), "Notes", activity.getString(R.string.menu_exists_links));
        Host.click(activity, Host.content(activity).getView(), "Notes Lite");
        popupClick(activity, activity.getString(R.string.menu_link_topic));
        rowMenu(activity, page(activity, "Приложения"), "Notes", activity.getString(R.string.menu_app_unlink));
        AppServer.Request unlink = last("setAppInfo.php");
        assertEquals("del", unlink.get("action"));
        assertEquals("1006", unlink.get("app_url"));
        assertEquals("com.example.notes", unlink.get("package"));
        assertTrue(Host.texts(page(activity, "Без темы").getView()).contains("Notes"));

        // Without a topic, a tap looks it up in the catalog by name and package, and linking is told too.
        Host.click(activity, page(activity, "Без темы").getView(), "Notes");
        Host.click(activity, Host.content(activity).getView(), "Notes Pro");
        popupClick(activity, activity.getString(R.string.menu_link_topic));
        AppServer.Request link = last("setAppInfo.php");
        assertEquals("add", link.get("action"));
        assertEquals("1001", link.get("app_url"));
        assertTrue(Host.texts(page(activity, "Приложения").getView()).contains("Notes"));
    }

    @Test
    public void listFillsPagesGroupsCountersAndBadgeAndFollowsInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A launcher that shows badges (ShortcutBadger's default broadcast).
        install("com.example.launcher", "Launcher", "1", 1, true);
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("home_badger", true).commit();

        MainActivity activity = startWithApps();
        AppServer.Request list = null;
        for (AppServer.Request request : Host.appServer.getRequests("getAppInfo.php")) {
            if (list == null && request.get("packages") != null) {
                list = request;
            }
        }
        assertEquals("1", list.get("ext"));
        assertTrue(list.toString(), list.get("packages").contains("com.example.notes"));
        assertFalse("system apps are not sent", list.get("packages").contains("com.example.emu"));

        List<String> apps = Host.texts(page(activity, "Приложения").getView());
        assertTrue(apps.toString(), apps.contains("Notes") && apps.contains("2.1"));
        assertTrue(Host.texts(page(activity, "Игры").getView()).contains("Racer"));
        List<String> notLinked = Host.texts(page(activity, "Без темы").getView());
        assertTrue(notLinked.toString(), notLinked.contains("Unknown") && !notLinked.contains("Notes"));
        // The update of Notes: the page's counter on its tab and the launcher badge; the two system apps in the drawer.
        assertEquals(1, page(activity, "Приложения").getPageBadge());
        assertTrue(Host.texts(activity.getWindow().getDecorView()).contains("ПРИЛОЖЕНИЯ 1"));
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        List<String> drawer = drawer(activity);
        assertEquals(drawer.toString(), "2", drawer.get(drawer.indexOf(activity.getString(R.string.systems)) + 1));
        // Hiding the apps without a launcher icon and showing them again reloads the list, counted anew.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hide_not_launched_apps", true).commit();
        Host.frames(activity, 3000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hide_not_launched_apps", false).commit();
        Host.frames(activity, 3000);
        drawer = drawer(activity);
        assertEquals(drawer.toString(), "2", drawer.get(drawer.indexOf(activity.getString(R.string.systems)) + 1));

        // An install: the new app is reported and shows on its page with the server's data.
        install("com.example.photo", "Photo", "5.0.3", 503, false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.photo");
        Host.frames(activity, 3000);
        AppServer.Request installed = withAction("install");
        assertEquals("install", installed.get("action"));
        assertEquals("com.example.photo", installed.get("packages"));
        assertTrue(Host.texts(page(activity, "Приложения").getView()).contains("Photo"));

        // A removal: REMOVED, then FULLY_REMOVED as Android sends them.
        shadowOf(app.getPackageManager()).deletePackage("com.example.photo");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.photo");
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.photo");
        Host.frames(activity, 3000);
        AppServer.Request removed = withAction("uninstall");
        assertEquals("uninstall", removed.get("action"));
        assertEquals("com.example.photo", removed.get("packages"));
        assertFalse(Host.texts(page(activity, "Приложения").getView()).contains("Photo"));
    }

    /** An app updated from an older version opens its database, and a Play row without data hides none after it. */
    @Test
    public void olderDatabasesOpenAndPlayRowsWithoutDataAreSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        for (int version : new int[] {13, 15}) {
            app.deleteDatabase("app4pda.db");
            SQLiteDatabase old = app.openOrCreateDatabase("app4pda.db", 0, null);
            old.execSQL("CREATE TABLE app_install_list(_id INTEGER PRIMARY KEY, package_name TEXT DEFAULT '')");
            old.setVersion(version);
            old.close();
            AppDatabase database = new AppDatabase(app);
            database.upsertMarketInfo("com.example.unknown", new Date(), null);
            database.upsertMarketInfo("com.example.notes", new Date(), new byte[0]);
            assertTrue(database.getMarketInfos().containsKey("com.example.notes"));
        }
    }

    private static AppServer.Request withAction(String action) {
        for (AppServer.Request request : Host.appServer.getRequests("getAppInfo.php")) {
            if (action.equals(request.get("action"))) {
                return request;
            }
        }
        throw new AssertionError("no getAppInfo.php with action=" + action);
    }
}
