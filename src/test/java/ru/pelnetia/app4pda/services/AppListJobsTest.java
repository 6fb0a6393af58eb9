package ru.pelnetia.app4pda.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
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
        AppServer.Request list = Host.appServer.getRequests("getAppInfo.php").get(1);
        assertEquals("1", list.get("ext"));
        assertTrue(list.toString(), list.get("packages").contains("com.example.notes"));
        assertFalse("system apps are not sent", list.get("packages").contains("com.example.emu"));

        List<String> apps = Host.texts(page(activity, "Приложения").getView());
        assertTrue(apps.toString(), apps.contains("Notes") && apps.contains("2.1"));
        assertTrue(Host.texts(page(activity, "Игры").getView()).contains("Racer"));
        List<String> notLinked = Host.texts(page(activity, "Без темы").getView());
        assertTrue(notLinked.toString(), notLinked.contains("Unknown") && !notLinked.contains("Notes"));
        // The update of Notes: the page's counter and the launcher badge; the two system apps in the drawer.
        assertEquals(1, page(activity, "Приложения").getPageBadge());
        Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        List<String> drawer = drawer(activity);
        assertEquals(drawer.toString(), "2", drawer.get(drawer.indexOf(activity.getString(R.string.systems)) + 1));

        // An install: the new app is reported and shows on its page with the server's data.
        install("com.example.photo", "Photo", "5.0.3", 503, false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.photo");
        Host.frames(activity, 3000);
        AppServer.Request installed = Host.appServer.getRequests("getAppInfo.php").get(2);
        assertEquals("install", installed.get("action"));
        assertEquals("com.example.photo", installed.get("packages"));
        assertTrue(Host.texts(page(activity, "Приложения").getView()).contains("Photo"));

        // A removal: REMOVED, then FULLY_REMOVED as Android sends them.
        shadowOf(app.getPackageManager()).deletePackage("com.example.photo");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.photo");
        broadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.photo");
        Host.frames(activity, 3000);
        AppServer.Request removed = Host.appServer.getRequests("getAppInfo.php").get(3);
        assertEquals("uninstall", removed.get("action"));
        assertEquals("com.example.photo", removed.get("packages"));
        assertFalse(Host.texts(page(activity, "Приложения").getView()).contains("Photo"));
    }
}
