/*
 * Robolectric tests that start MainActivity against Host.appServer and check what its replies lead
 * to: a notice dialog whose read mark is stored and sent back on the next refresh, setAppInfo.php
 * reports for an app with no working icon, and uploadIcon.php uploads of a favourite app's icon.
 * The last test then restarts the app as another device model and checks that the uploaded icon
 * shows in the catalog. Every test begins with JobSteps.signIn, and each checks its results
 * through the requests the server recorded.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.ui.CatalogJobsTest;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * What the app server's answers start besides the lists: its notices, the report of an app icon
 * that is gone, and the upload of a favourite app's icon, which another device then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {

    @Test
    public void noticeIsShownUntilRead() throws Exception {
        JobSteps.signIn();
        MainActivity activity = Host.start();
        // The notice dialog appears on the first start without any click, so its texts are read
        // straight from the window.
        String notice = Host.texts(JobSteps.dialog().getWindow().getDecorView()).toString();
        assertTrue(notice, notice.contains("Сервер обновлён: добавлен раздел эмуляторов"));
        JobSteps.ok(activity);
        // Confirming the notice stores the value it carried under notice_update in the app's
        // preferences.
        assertEquals(1789000000000L, PrefHelper.getInstance(activity).getLong("notice_update", 0));

        // Forgets the dialogs shown so far, so the final null check sees only a dialog that the
        // refresh itself would open.
        ShadowAlertDialog.reset();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_update));
        Host.frames(activity, 2000);
        List<AppServer.Request> refreshes = Host.appServer.getRequests("getAppInfo.php");
        // The refresh sends back the stored value, and with it the notice is not shown again.
        assertEquals("1789000000000", refreshes.get(refreshes.size() - 1).get("notice_update"));
        assertNull(JobSteps.dialog());
    }

    @Test
    public void deadIconOfAnAppIsReported() throws Exception {
        JobSteps.signIn();
        MainActivity activity = Host.start();
        // Both the role and the full version are set after the start, before the digest screen
        // whose rows load the icons.
        JobSteps.fullVersionAndModerator();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_digest_light));
        Host.frames(activity, 2000);
        List<AppServer.Request> reports = Host.appServer.getRequests("setAppInfo.php");
        // At least one report must come; the loop then checks that every report names app 1006 and
        // sends no icon URL.
        assertFalse(reports.isEmpty());
        for (AppServer.Request report : reports) {
            assertEquals("1006", report.get("app_url"));
            assertEquals("", report.get("icon_url"));
        }
    }

    @Test
    public void iconOfAFavouriteAppIsUploadedOnWifi() throws Exception {
        JobSteps.signIn();
        // Both history switches are turned off before the start.
        JobSteps.putBoolean("history_installations", false);
        JobSteps.putBoolean("history_downloads", false);
        // A package of version 5.0.3 (code 503) installed through the shadow package manager, with
        // an existing archive as its source paths.
        PackageInfo photo = new PackageInfo();
        photo.packageName = "com.example.photo";
        photo.versionName = "5.0.3";
        photo.versionCode = 503;
        photo.applicationInfo = new ApplicationInfo();
        photo.applicationInfo.packageName = photo.packageName;
        photo.applicationInfo.sourceDir = photo.applicationInfo.publicSourceDir = new File("target/resources.ap_").getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(photo);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi, the condition under which the upload
        // is tested.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The other device's favourite becomes this one's and the refresh marks it so.
        MainActivity activity = Host.start();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.my_devices));
        // Copies the favourites of the other device, "Example Tab 10", to this one, and confirms.
        JobSteps.more(activity, JobSteps.row(screen, "Example Tab 10"), activity.getString(R.string.menu_copy_favs));
        JobSteps.ok(activity);
        activity.onBackPressed();
        Host.frames(activity, 1000);
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_update));
        Host.frames(activity, 2000);
        // No upload yet, because the icon was loaded before the app was a favourite.
        assertTrue(Host.appServer.getRequests("uploadIcon.php").isEmpty());
        // Its icon, loaded before it was a favourite, is kept; the settings' "clear image cache"
        // drops it, and the next start loads it as a favourite's.
        ImageFetcher.getInstance(activity).clearCache();
        // After the cache is cleared, the restart loads the icon again, this time as a
        // favourite's.
        JobSteps.restart();
        List<AppServer.Request> uploads = Host.appServer.getRequests("uploadIcon.php");
        // One upload per load of its icon (the favourites and the apps page may each load it).
        assertFalse(uploads.isEmpty());
        // Each upload names the file as the package plus ".png" and the version code 503 from the
        // installed PackageInfo.
        for (AppServer.Request upload : uploads) {
            assertEquals("com.example.photo.png", upload.get("uploadedfile"));
            assertEquals("503", upload.get("version_code"));
        }

        // Another device, where the app isn't installed, shows that icon on its catalog row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.photo");
        ShadowBuild.setModel("Other Phone");
        // Both the static field and the stored preference are cleared, so the restart builds the
        // device info again from the new model name.
        PrefHelper.deviceInfo = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("device_info").commit();
        activity = JobSteps.restart();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_catalog));
        Host.click(activity, Host.content(activity).getView(), "Мультимедиа");
        // CatalogJobsTest.icon reads the icon of the "Photo Editor" row in the Мультимедиа
        // category.
        assertNotNull(CatalogJobsTest.icon(Host.find(Host.content(activity).getView(), "Photo Editor")));
    }
}
