/*
 * Tests the two digest screens reached from the MainActivity drawer; each must end in a
 * DigestPagerFragment. The light digest test checks the order of entries on screen. It also checks
 * that every getAppInfo.php request the server logged either lacks digest_light or sets it to 1.
 * The draft test types two topic ids into the draft dialog and checks they are stored as ints in
 * PrefHelper.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The light digest from the app server (full version) and the moderator's draft digest topics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigestJobsTest {

    @Test
    public void lightDigestListsTheNewestAppsAndGamesOfTheServer() throws Exception {
        JobSteps.signIn();
        MainActivity activity = Host.start();
        // Called after start here, unlike the draft test, which calls it both before and after
        // start.
        JobSteps.fullVersionAndModerator();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_digest_light));
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DigestPagerFragment);
        List<String> texts = Host.texts(screen);
        // Apps page: its date range, then newest first; the games page follows.
        int range = texts.indexOf("25.07.2026 - 10.09.2026");
        assertTrue(texts.toString(), range >= 0 && texts.indexOf("Notes Pro") > range
                && texts.indexOf("Photo Editor") > texts.indexOf("Notes Pro") && texts.contains("Space Racer"));
        for (AppServer.Request request : Host.appServer.getRequests("getAppInfo.php")) {
            assertTrue(request.toString(), !request.params.containsKey("digest_light") || request.get("digest_light").equals("1"));
        }
    }

    @Test
    public void draftDigestTopicsAreAskedForAndKept() throws Exception {
        JobSteps.signIn();
        JobSteps.fullVersionAndModerator();
        MainActivity activity = Host.start();
        // Repeated after start, so the state is set both before launch and while the drawer is
        // used.
        JobSteps.fullVersionAndModerator();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_digest));
        // Off Wi-Fi the digest asks first.
        JobSteps.ok(activity);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DigestPagerFragment);

        // The options menu entry opens the draft dialog; the two ids typed in are read back as
        // ints once it is confirmed.
        shadowOf(activity).clickMenuItem(R.id.menu_digest_draft);
        Host.frames(activity, 1000);
        ((EditText) JobSteps.dialog().findViewById(R.id.apps_topic_id)).setText("1800");
        ((EditText) JobSteps.dialog().findViewById(R.id.games_topic_id)).setText("1801");
        JobSteps.ok(activity);
        PrefHelper settings = PrefHelper.getInstance(activity);
        assertEquals(1800, settings.getInt("digest_draft_apps_topic_id", 0));
        assertEquals(1801, settings.getInt("digest_draft_games_topic_id", 0));
        // Confirming the dialog must leave the back stack at exactly two entries.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
