/*
 * Runs DownloadService against the forum server and checks the downloaded files, the
 * notifications, the database rows and the forum's request log. The downloads are started from the
 * dialog, from a VIEW intent or directly, and one test sets the thread count. Each test gets a new
 * forum server and an empty FileProvider path cache. The finished-download check looks up the
 * notification by the hash of the file name, while the notification-button helpers look it up by
 * the hash of the URL. A Relay sits between the app and the forum, so tests can hold a download at
 * a byte count or drop the Range header.
 */
package ru.pelnetia.app4pda.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelnetia.app4pda.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.Host.Relay;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.DownloadFileDialog;
import ru.pelnetia.app4pda.fragments.DownloadsFragment;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.DownloadItem;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.stubs.ForumServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * Downloads from the forum stand-in: the start from the download dialog and from a VIEW intent, the
 * queue and its thread count, the notification's buttons, the finished notification and the
 * report of a downloaded APK.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    /**
     * The files the forum serves; each download is compared byte for byte with its source here.
     */
    private static final File FILES = new File("stubs/servers/data/forum/files");
    private ForumServer forum;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startForum() throws Exception {
        // A new server for each test, stopped in the @After method.
        forum = ForumServer.start(new File("stubs/servers/data/forum"));
        // As in a new process: FileProvider keeps the folders of the last test's storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so reflection is needed to clear it; without that, URIs
        // could point into folders from a previous test.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopForum() {
        forum.stop();
    }

    /** The app started with storage granted and the forum cookies the login leaves. */
    private MainActivity start(Intent intent) throws Exception {
        // Storage is granted before the activity starts, and the forum cookies are written to the
        // application's PrefHelper after it starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = intent != null ? Host.start(intent) : Host.start();
        PrefHelper.getInstance(app).setCookies("member_id=1001; pass_hash=5f2b9c0e");
        return activity;
    }

    private static void clickDialog(MainActivity activity, String tag, int button) {
        // The cast fails unless a DialogFragment with this tag exists and shows an AlertDialog, so
        // a missing dialog ends the test there. The 300 ms idle lets the click's effects run.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        Host.idle(300);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
    }

    private File downloaded(String name) {
        // Resolves the name against the current download path setting, so it follows any change
        // made by a test.
        return new File(PrefHelper.getInstance(app).getDownloadPath(), name);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 or 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // left open: closing a provider's stream needs java.io opened to Robolectric
        return out.toByteArray();
    }

    private Callable<Boolean> complete(final String name) throws IOException {
        // The expected bytes are read once, when the condition is built, not on every poll.
        final byte[] data = Files.readAllBytes(new File(FILES, name).toPath());
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // True only when the size matches, the finished notification for the name exists
                // and the content is equal. The cheap checks come first, so the file is read in
                // full only when they pass.
                return downloaded(name).length() == data.length && notifications().getNotification(Math.abs(name.hashCode())) != null
                        && java.util.Arrays.equals(data, Files.readAllBytes(downloaded(name).toPath()));
            }
        };
    }

    /**
     * The finished notification's tap must open the file through the app's FileProvider with an
     * immutable PendingIntent, the right type and read permission. Reading that URI must give the
     * same bytes, and answering the DownloadManager dialog with yes must show the downloads
     * screen.
     */
    @Test
    public void theDialogStartsADownloadWhoseNotificationOpensTheFileThroughTheFileProvider() throws Exception {
        MainActivity activity = start(null);
        String url = forum.getBaseUrl() + "/forum/dl/post/700001/notes-manual.txt";
        DownloadFileDialog.newInstance(new DownloadFile(url, 100001)).show(activity.getSupportFragmentManager(), "DownloadFileDialog");
        Host.idle(300);
        clickDialog(activity, "DownloadFileDialog", AlertDialog.BUTTON_POSITIVE);
        waitFor("downloaded", complete("notes-manual.txt"));

        // Finished notifications are keyed by the absolute hash of the file name.
        PendingIntent tap = notifications().getNotification(Math.abs("notes-manual.txt".hashCode())).contentIntent;
        assertTrue((shadowOf(tap).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("ru.pelnetia.app4pda.fileprovider", open.getData().getAuthority());
        assertEquals("text/plain", open.getType());
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(new File(FILES, "notes-manual.txt").toPath()),
                read(app.getContentResolver().openInputStream(open.getData())));

        // "Open the downloads?" answered yes
        clickDialog(activity, "DownloadManager", AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DownloadsFragment);
    }

    @Test
    public void aViewIntentWithAUrlStartsADownloadAndDownloadOpenShowsTheList() throws Exception {
        String url = forum.getBaseUrl() + "/forum/dl/post/700021/photo-filters.txt";
        // The VIEW intent alone opens the download dialog, so the test only has to confirm it.
        MainActivity viewer = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        PrefHelper.getInstance(app).setOpenDownloads("not_open");
        clickDialog(viewer, "DownloadFileDialog", AlertDialog.BUTTON_POSITIVE);
        waitFor("downloaded", complete("photo-filters.txt"));

        // A second start with the DOWNLOAD_OPEN action must land on the downloads screen.
        MainActivity activity = start(new Intent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_OPEN"));
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DownloadsFragment);
    }

    /**
     * With one thread taken by a server that never answers, a second download must not reach the
     * forum. After the thread count is raised to 5 in preferences, it must finish without being
     * started again.
     */
    @Test
    public void theQueueRunsAsManyDownloadsAsTheThreadCountSetting() throws Exception {
        MainActivity activity = start(null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("open_downloads", "not_open")
                .putString("downloads_threads", "1").commit();
        // A server that takes the request and never answers holds the only thread.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        try {
            String stalled = "http://127.0.0.1:" + silent.getLocalPort() + "/stalled.bin";
            DownloadService.startDownload(activity, stalled, "stalled.bin", 0, 0, false, false);
            // Running downloads are keyed by the absolute hash of the URL, so this waits until the
            // stalled download has started.
            waitFor("started", () -> notifications().getNotification(Math.abs(stalled.hashCode())) != null);

            String url = forum.getBaseUrl() + "/forum/dl/post/700002/notes-changes.txt";
            DownloadService.startDownload(activity, url, "notes-changes.txt", 100001, 0, false, false);
            Host.idle(1000);
            // Status 8 is what a download waiting behind a full queue has here; the forum log
            // confirms post 700002 was never asked for.
            assertEquals(8, AppDatabase.getInstance(app).getDownloadByUrl(url).getStatus());
            assertTrue(forum.getRequests().toString(), forum.getRequests().toString().indexOf("700002") < 0);

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("downloads_threads", "5").commit();
            waitFor("downloaded with more threads", complete("notes-changes.txt"));
        } finally {
            // Closing the socket ends the stalled connection after the test.
            silent.close();
        }
    }

    /**
     * The network between the app and the forum: one request a connection, the body passed on up to
     * bodyLimit bytes; with stripRange it drops the Range header, as a proxy may.
     */
    private int statusOf(String url) {
        // -1 means the database has no row for the URL, which the cancel check relies on.
        DownloadItem item = AppDatabase.getInstance(app).getDownloadByUrl(url);
        return item != null ? item.getStatus() : -1;
    }

    /** Starts the download and lets 100 bytes through, so that it is running. */
    private String running(MainActivity activity, Relay relay, String path, String name) throws Exception {
        // The relay stops after 100 bytes, so the download stays at status 1 instead of finishing.
        // The returned URL goes through the relay, not straight to the forum.
        relay.bodyLimit = 100;
        final String url = relay.url(path);
        DownloadService.startDownload(activity, url, name, 100001, 0, false, false);
        waitFor("running", () -> statusOf(url) == 1);
        return url;
    }

    private String firstAction(String url) {
        // Gives the title of the notification's first button, or null while there is no
        // notification or no button; the tests read a paused state from that button showing
        // proceed.
        Notification notification = notifications().getNotification(Math.abs(url.hashCode()));
        return notification != null && notification.actions != null && notification.actions.length > 0
                && notification.actions[0] != null ? notification.actions[0].title.toString() : null;
    }

    /**
     * Finds the button by its shown title, checks that its PendingIntent is immutable, fires it
     * and idles 200 ms. An AssertionError naming the button means no button had that title.
     */
    private void press(String url, String button) throws Exception {
        Notification notification = notifications().getNotification(Math.abs(url.hashCode()));
        assertNotNull(notification);
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(button)) {
                assertTrue((shadowOf(action.actionIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
                action.actionIntent.send();
                Host.idle(200);
                return;
            }
        }
        throw new AssertionError(button);
    }

    /**
     * Four cases run in one relay: stop then resume with a Range request, resume when the server
     * ignores Range, delete while paused, and cancel while running. Each case starts its own file
     * through running.
     */
    @Test
    public void theNotificationButtonsPauseResumeCancelAndDelete() throws Exception {
        MainActivity activity = start(null);
        PrefHelper.getInstance(app).setOpenDownloads("not_open");
        final String stop = app.getString(R.string.menu_downloads_stop), proceed = app.getString(R.string.menu_downloads_proceed);
        final String cancel = app.getString(R.string.menu_downloads_cancel);
        final Relay relay = new Relay(forum.getPort());
        try {
            // pause, and resume with Range
            String url = running(activity, relay, "/forum/dl/post/700001/notes-manual.txt", "notes-manual.txt");
            press(url, stop);
            // After the stop press, the limit rises to 110, so a few more bytes can arrive; the
            // next assertion checks that more than the first 100 bytes were kept.
            relay.bodyLimit = 110;
            waitFor("paused", () -> proceed.equals(firstAction(url)));
            long part = downloaded("notes-manual.txt").length();
            assertTrue(part > 100 && part < new File(FILES, "notes-manual.txt").length());
            relay.bodyLimit = Long.MAX_VALUE;
            press(url, proceed);
            waitFor("resumed", complete("notes-manual.txt"));
            // The resume must ask for the bytes after the part already on disk. For example, with
            // part 104 the last forum request carries Range "bytes=104-".
            assertEquals("bytes=" + part + "-", forum.getRequests().get(forum.getRequests().size() - 1).header("Range"));

            // a resume answered with the whole file (200) writes the file anew
            String whole = running(activity, relay, "/forum/dl/post/700021/photo-filters.txt", "photo-filters.txt");
            press(whole, stop);
            relay.bodyLimit = 110;
            waitFor("paused", () -> proceed.equals(firstAction(whole)));
            relay.bodyLimit = Long.MAX_VALUE;
            // Without the Range header the forum answers with the whole file, which must replace
            // the partial file rather than be appended, or the byte comparison in complete fails.
            relay.stripRange = true;
            press(whole, proceed);
            waitFor("downloaded whole", complete("photo-filters.txt"));
            // Reset so the next cases resume normally.
            relay.stripRange = false;

            // delete when paused
            String paused = running(activity, relay, "/forum/dl/post/700002/notes-changes.txt", "notes-changes.txt");
            press(paused, stop);
            relay.bodyLimit = 110;
            waitFor("paused", () -> proceed.equals(firstAction(paused)));
            press(paused, cancel);
            // Cancelling a paused download removes the partial file, the database row and the
            // notification.
            assertFalse(downloaded("notes-changes.txt").exists());
            assertNull(AppDatabase.getInstance(app).getDownloadByUrl(paused));
            assertNull(notifications().getNotification(Math.abs(paused.hashCode())));

            // cancel while running
            String cancelled = running(activity, relay, "/forum/dl/post/700051/notes-plus-2.1.apk", "notes-plus-2.1.apk");
            press(cancelled, cancel);
            // Raising the limit lets the stalled connection move again, so the cancel can finish.
            // The wait then needs the row, the file and the notification all gone.
            relay.bodyLimit = 110;
            waitFor("cancelled", () -> statusOf(cancelled) == -1 && !downloaded("notes-plus-2.1.apk").exists()
                    && notifications().getNotification(Math.abs(cancelled.hashCode())) == null);
        } finally {
            // Closing the relay's socket frees its port even when a case fails.
            relay.socket.close();
        }
    }

    /**
     * While a download is held at 100 bytes, the downloads screen must show a row with a progress
     * bar and the file name. Once the download is let through and finishes, the name must still be
     * listed.
     */
    @Test
    public void aRunningDownloadsRowOnTheDownloadsScreenShowsItsName() throws Exception {
        MainActivity activity = start(null);
        PrefHelper.getInstance(app).setOpenDownloads("not_open");
        Relay relay = new Relay(forum.getPort());
        try {
            running(activity, relay, "/forum/dl/post/700001/notes-manual.txt", "notes-manual.txt");
            Host.clickInDrawer(activity, activity.getString(R.string.drawer_downloads));
            // the running row, with its progress bar, shows the file name
            android.view.View screen = Host.content(activity).getView();
            assertNotNull(Host.find(screen, android.widget.ProgressBar.class));
            assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains("notes-manual.txt"));
        } finally {
            // In finally, the body limit is lifted and the download is waited on, so this download
            // does not keep running after the test.
            relay.bodyLimit = Long.MAX_VALUE;
            waitFor("downloaded", complete("notes-manual.txt"));
            relay.socket.close();
        }
        // Done, it stays listed as a downloaded file.
        Host.frames(activity, 1000);
        assertTrue(Host.texts(Host.content(activity).getView()).contains("notes-manual.txt"));
    }

    /**
     * The package manager is given the package data for the path the APK will land on, taken from
     * the archive's manifest certificate. The finished download must then be reported to
     * setFileInfo.php with that data plus the file's size, CRC32, topic and file id.
     */
    @Test
    public void aDownloadedApkIsReportedToTheServer() throws Exception {
        MainActivity activity = start(null);
        PrefHelper.getInstance(app).setOpenDownloads("not_open");
        File apk = new File(FILES, "notes-plus-2.1.apk");
        // Android's package parser as the package manager stand-in: what the archive's manifest and
        // certificate say, registered for the path the download lands on.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.notesplus";
        info.versionName = "2.1";
        info.versionCode = 21;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Заметки Плюс";
        try (JarFile jar = new JarFile(apk)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // A JarEntry gives its certificates only after its stream has been read to the end, so
            // the manifest is read before getCertificates is called.
            read(jar.getInputStream(manifest));
            info.signatures = new Signature[]{new Signature(manifest.getCertificates()[0].getEncoded())};
        }
        // Registered for the download path, not for the source file, because the app inspects the
        // file it downloaded.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloaded(apk.getName()).getPath(), info);

        String url = forum.getBaseUrl() + "/forum/dl/post/700051/notes-plus-2.1.apk";
        DownloadService.startDownload(activity, url, apk.getName(), 100005, 0, false, false);
        waitFor("downloaded", complete(apk.getName()));
        // The report may come after the file is complete, so it gets its own wait.
        waitFor("reported", () -> !Host.appServer.getRequests("setFileInfo.php").isEmpty());

        AppServer.Request report = Host.appServer.getRequests("setFileInfo.php").get(0);
        byte[] data = Files.readAllBytes(apk.toPath());
        CRC32 crc = new CRC32();
        crc.update(data);
        // MD5 of the signature bytes, read as a positive number and printed as 32 uppercase hex
        // digits with leading zeros kept.
        String signature = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray())));
        assertEquals("org.example.notesplus", report.get("package"));
        assertEquals("Заметки Плюс", report.get("app_name"));
        assertEquals("2.1", report.get("version_name"));
        assertEquals("21", report.get("version_code"));
        assertEquals("21", report.get("sdk"));
        // The expected flags are the bitwise OR of the two constants, sent as a decimal string.
        assertEquals(String.valueOf(0x10000 | 0x2000), report.get("flags"));
        assertEquals(signature, report.get("signature"));
        assertEquals(String.valueOf(crc.getValue()), report.get("crc32"));
        assertEquals(String.valueOf(data.length), report.get("file_size"));
        // The topic id is the one passed to startDownload, and the file id is the post number in
        // the download URL.
        assertEquals("100005", report.get("topic_id"));
        assertEquals("700051", report.get("file_id"));
        assertEquals(apk.getName(), report.get("file_name"));
    }
}
