/*
 * Starts MainActivity with SEND and VIEW intents and checks that each ends on the right app's
 * description. The intents carry a Play store link, a file uri or a content uri of a package
 * archive. assertDescription is the shared check: the package must appear in some getAppInfo.php
 * request to the stub server. The content must also be a DescriptionPagerFragment whose action bar
 * shows the server's title. One test routes the server through a relay that holds its answers
 * until the activity is stopped, so the description must open on return. The archives are built
 * for each run with the aapt tool.
 */
package ru.pelnetia.app4pda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.fragments.DescriptionPagerFragment;
import ru.pelnetia.app4pda.fragments.StateFragment;
import ru.pelnetia.app4pda.stubs.AppServer;

/**
 * A Play link shared to the app or opened with it, and a shared .apk, open the app's description
 * (MainActivity's SEND and VIEW intents).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {

    private static void assertDescription(MainActivity activity, String packageName, String title) {
        List<AppServer.Request> asked = Host.appServer.getRequests("getAppInfo.php");
        boolean found = false;
        for (AppServer.Request request : asked) {
            // The package may be in any request, not only the last, so the flag is or-ed over all
            // of them.
            found |= packageName.equals(request.get("package"));
        }
        assertTrue(asked.toString(), found);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DescriptionPagerFragment);
        assertEquals(title, String.valueOf(activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void sharedPlayLinkOpensTheDescription() throws Exception {
        // The link follows free text and carries an hl parameter after the id, so the app must
        // pull the id out of the shared text.
        MainActivity activity = Host.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Photo Editor https://play.google.com/store/apps/details?id=com.example.photo&hl=ru"));
        assertDescription(activity, "com.example.photo", "Photo Editor");
    }

    /** The user leaves the app before the server answers: the description opens when they come back. */
    @Test
    public void sharedPlayLinkOpensTheDescriptionWhenTheUserComesBack() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Photo Editor https://play.google.com/store/apps/details?id=com.example.photo"));
        // The app server's answers are held until the app is in the background.
        Host.Relay relay = new Host.Relay(Host.appServer.getPort());
        // A body limit of zero makes the relay hold the answers. The server url preference is
        // pointed at the relay before setup, so the first request goes through it.
        relay.bodyLimit = 0;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("app_server_url", relay.url(Host.appServer.getBaseUrl().replaceFirst("http://[^/]*", ""))).commit();
        // The activity goes through setup, pause, saved state and stop while its answer is still
        // held, as when the user leaves the app.
        controller.setup().pause().saveInstanceState(new Bundle()).stop();
        // Raising the limit lets the held answer through now that the activity is stopped.
        relay.bodyLimit = Long.MAX_VALUE;
        Host.waitFor("asked", () -> Host.appServer.getRequests("getAppInfo.php").toString().contains("com.example.photo"));
        // Extra idle time lets the answer arrive and be handled while the activity is in the
        // background.
        Host.idle(3000);
        // The description must open only now, on restart and resume, from the answer that came in
        // meanwhile.
        controller.restart().resume();
        Host.frames(controller.get(), 1000);
        assertDescription(controller.get(), "com.example.photo", "Photo Editor");
    }

    @Test
    public void viewedPlayLinkOpensTheDescription() throws Exception {
        MainActivity activity = Host.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.racer")));
        // The VIEW intent carries only the uri, so the title must come from the stub server's
        // entry for this package.
        assertDescription(activity, "com.example.racer", "Space Racer");
    }

    @Test
    public void sharedApkOpensTheDescriptionAndAnUnknownOneNothing() throws Exception {
        MainActivity activity = Host.start(share(apk("com.example.photo")));
        assertDescription(activity, "com.example.photo", "Photo Editor");

        // A package the stub server does not know leaves the app on a StateFragment rather than a
        // description.
        activity = Host.start(share(apk("com.example.nowhere")));
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof StateFragment);
    }

    /** Other apps share a file as a content uri, which the app reads through the content resolver. */
    @Test
    public void sharedContentApkOpensTheDescription() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/share/photo.apk");
        // The shadow resolver hands this stream to whoever opens the uri, so the app reads the
        // archive without a real provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(apk("com.example.photo")));
        MainActivity activity = Host.start(share(uri));
        assertDescription(activity, "com.example.photo", "Photo Editor");
    }

    private static Intent share(File apk) {
        return share(Uri.fromFile(apk));
    }

    private static Intent share(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri);
        // The uri goes in both EXTRA_STREAM and the clip data, so the app finds the same uri
        // whichever it reads.
        intent.setClipData(ClipData.newRawUri("apk", uri));
        return intent;
    }

    /** A package archive with only its manifest, made by aapt as the build makes the app's. */
    private static File apk(String packageName) throws Exception {
        // Each package gets its own folder under target/share, which is reused across runs. The -f
        // flag lets aapt overwrite an earlier archive.
        File dir = new File("target/share/" + packageName);
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileWriter out = new FileWriter(manifest)) {
            out.write("<manifest package=\"" + packageName + "\"><application/></manifest>");
        }
        File apk = new File(dir, packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-F", apk.getPath())
                .inheritIO().start();
        // aapt must be on the PATH. A non-zero exit fails the test here, rather than later with a
        // missing file.
        assertEquals(0, aapt.waitFor());
        return apk.getAbsoluteFile();
    }
}
