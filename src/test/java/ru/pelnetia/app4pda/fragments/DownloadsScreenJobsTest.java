/*
 * Tests DownloadsFragment over real files copied into the app's download folder before each test.
 * downloadedFiles clears the FileProvider path cache, grants storage permission and copies three
 * files with modification times one minute apart. It also registers archive info for the apk.
 * rowMenu and clickDialog drive row popup menus and fragment dialogs by tag, started polls for the
 * next activity intent with a given action, and packageBroadcast sends package events. The install
 * test runs in a fixed order: uninstall, backup archive, removal, install intent, new package,
 * restore.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The downloads screen over the files in the download folder: the list and its sorting, rename,
 * delete, install, and the uninstall of a differently signed package with a backup of its data
 * that is restored once the new package is in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenJobsTest {
    /**
     * Source folder of the copied files, resolved against the working directory of the test run.
     */
    private static final File FILES = new File("stubs/servers/data/forum/files");
    private static final String PACKAGE = "org.example.notesplus";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download folder, set by downloadedFiles before each test.
     */
    private File dir;

    @Before
    public void downloadedFiles() throws Exception {
        // As in a new process: FileProvider keeps the folders of the last test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(PrefHelper.getInstance(app).getDownloadPath());
        dir.mkdirs();
        // photo-filters.txt gets the base time, notes-manual.txt one minute later and the apk two
        // minutes later, which gives the newest-first order checked in the listing test.
        String[] names = {"photo-filters.txt", "notes-manual.txt", "notes-plus-2.1.apk"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            Files.copy(new File(FILES, names[i]).toPath(), file.toPath());
            file.setLastModified(1700000000000L + i * 60000L);
        }
        // Android's package parser as the package manager stand-in: what the archive's manifest says.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(dir, names[2]).getPath(), packageInfo(new byte[]{1, 2, 3}));
    }

    /**
     * Builds the package info used both for the archive and for the installed app. Only the
     * signature bytes passed in differ between the two.
     */
    private static PackageInfo packageInfo(byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "2.1";
        info.versionCode = 21;
        info.signatures = new Signature[]{new Signature(certificate)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = "Заметки Плюс";
        info.applicationInfo.uid = 10123;
        // sourceDir points at the source apk in FILES, not at the copy in the download folder.
        info.applicationInfo.sourceDir = new File(FILES, "notes-plus-2.1.apk").getAbsolutePath();
        return info;
    }

    private MainActivity openDownloads() throws Exception {
        MainActivity activity = Host.start();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_downloads));
        assertTrue(Host.content(activity) instanceof DownloadsFragment);
        return activity;
    }

    private static List<String> rows(MainActivity activity) {
        return Host.texts(Host.content(activity).getView());
    }

    /**
     * Presses a button of the AlertDialog behind the dialog fragment with the given tag, then runs
     * 1000 ms of frames so its effect reaches the screen.
     */
    private static void clickDialog(MainActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        Host.frames(activity, 1000);
    }

    /** The row's "more" button, then the entry of its popup menu. */
    private static void rowMenu(MainActivity activity, String row, String entry) {
        View view = Host.find(Host.content(activity).getView(), row);
        assertNotNull(row, view);
        // Climbs from the text view to the first ancestor that contains a more button, which is
        // the row itself.
        while (view.findViewById(R.id.more) == null) {
            view = (View) view.getParent();
        }
        view.findViewById(R.id.more).performClick();
        Host.frames(activity, 300);
        // The popup is taken as the latest PopupWindow the shadow application has seen. Entries
        // are matched by exact title and clicked by position, and an AssertionError names an entry
        // that was not found.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = Host.find(popup.getContentView(), ListView.class);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (entry.equals(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                Host.frames(activity, 1000);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    @Test
    public void listsSortsRenamesAndDeletesTheDownloadedFiles() throws Exception {
        MainActivity activity = openDownloads();
        List<String> rows = rows(activity);
        // newest first
        assertTrue(rows.toString(), rows.indexOf("Заметки Плюс") < rows.indexOf("notes-manual.txt")
                && rows.indexOf("notes-manual.txt") < rows.indexOf("photo-filters.txt"));

        // The sorting dialog is opened by passing the fragment a menu item directly; item 1 of its
        // list gives the smallest-first order.
        Host.content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_sorting));
        Host.frames(activity, 500);
        DialogFragment sorting = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SortingDialog");
        ((AlertDialog) sorting.getDialog()).getListView().performItemClick(null, 1, 1);
        Host.frames(activity, 1000);
        rows = rows(activity);
        // smallest first
        assertTrue(rows.toString(), rows.indexOf("photo-filters.txt") < rows.indexOf("notes-manual.txt")
                && rows.indexOf("notes-manual.txt") < rows.indexOf("Заметки Плюс"));

        rowMenu(activity, "photo-filters.txt", activity.getString(R.string.menu_downloads_rename));
        DialogFragment rename = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RenamedDialog");
        ((EditText) rename.getDialog().findViewById(R.id.name)).setText("filters.txt");
        // Confirming renames the file on disk as well as the row in the list.
        clickDialog(activity, "RenamedDialog", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(dir, "filters.txt").exists());
        assertFalse(new File(dir, "photo-filters.txt").exists());
        assertTrue(rows(activity).toString(), rows(activity).contains("filters.txt"));
        assertFalse(rows(activity).toString(), rows(activity).contains("photo-filters.txt"));

        rowMenu(activity, "notes-manual.txt", activity.getString(R.string.menu_delete));
        clickDialog(activity, "RemoveDialog", AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(dir, "notes-manual.txt").exists());
        assertFalse(rows(activity).toString(), rows(activity).contains("notes-manual.txt"));

        // Dialogs open when the screen is recreated, as on rotation, are closed.
        Host.content(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_download_sorting));
        Host.frames(activity, 500);
        activity = Host.recreate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SortingDialog"));
        rowMenu(activity, "filters.txt", activity.getString(R.string.menu_downloads_rename));
        activity = Host.recreate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RenamedDialog"));
    }

    /**
     * Takes started activity intents one by one and skips those with another action, sleeping 50
     * ms only when none is queued. After 100 rounds it fails with the action name.
     */
    private Intent started(String action) {
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && action.equals(intent.getAction())) {
                return intent;
            }
            if (intent == null) {
                Host.idle(50);
            }
        }
        throw new AssertionError(action);
    }

    private void packageBroadcast(MainActivity activity, String action) {
        // The data is a package: URI for PACKAGE, the form the app's package added and removed
        // handling receives here.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", PACKAGE, null)));
        Host.frames(activity, 500);
    }

    @Test
    public void installsADifferentlySignedAppAfterUninstallKeepingItsDataThroughTheRootShell() throws Exception {
        // The installed app, signed otherwise, with its data.
        shadowOf(app.getPackageManager()).installPackage(packageInfo(new byte[]{9, 9, 9}));
        // The path is built two levels above this app's files folder, under the other package's
        // name, as a sibling of this app's data folder.
        File data = new File(app.getFilesDir().getParentFile().getParentFile(), PACKAGE + "/shared_prefs/notes.xml");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "<map><int name=\"notes\" value=\"7\" /></map>".getBytes("UTF-8"));

        // Backups turned on in the settings screen; the backup runs through the app's own busybox copy.
        MainActivity activity = SettingsJobsTest.openScreen(Host.start(), R.string.settings_downloads);
        SettingsJobsTest.clickPreference(activity, R.string.settings_downloads_backup);
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_downloads));
        Host.click(activity, Host.content(activity).getView(), "Заметки Плюс");
        // Tapping the apk row asks to uninstall the old app. Confirming must start an
        // ACTION_DELETE intent and leave a tar of its data in the external files folder.
        clickDialog(activity, "DownloadsFragment", AlertDialog.BUTTON_POSITIVE);
        Intent uninstall = started(Intent.ACTION_DELETE);
        assertEquals("package:" + PACKAGE, uninstall.getDataString());
        File archive = new File(app.getExternalFilesDir(null), PACKAGE + ".tar");
        assertTrue(archive.exists());

        // the system removes the app and its data; the installer opens with the new file
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        data.delete();
        packageBroadcast(activity, Intent.ACTION_PACKAGE_REMOVED);
        Intent install = started(Intent.ACTION_VIEW);
        // The apk is handed over through the app's own FileProvider authority with the package
        // archive MIME type.
        assertEquals("ru.pelnetia.app4pda.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // once installed, the data comes back from the backup
        shadowOf(app.getPackageManager()).installPackage(packageInfo(new byte[]{1, 2, 3}));
        packageBroadcast(activity, Intent.ACTION_PACKAGE_ADDED);
        for (int i = 0; i < 100 && archive.exists(); i++) {
            Host.idle(50);
        }
        assertFalse(archive.exists());
        // The restored file must hold exactly the bytes written before the uninstall.
        assertEquals("<map><int name=\"notes\" value=\"7\" /></map>", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
    }
}
