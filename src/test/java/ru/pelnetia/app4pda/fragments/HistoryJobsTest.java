package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.internal.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The histories of installs and of downloads from the app server: the other device of the same
 * Google account gets its own tab, and a row of it is deleted on the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobsTest {

    @Test
    public void installHistoryOfAnotherDeviceLosesADeletedApp() throws Exception {
        List<String> after = deleteOnOtherDevice(R.string.history_installations, "Puzzle Box");
        assertTrue(after.toString(), after.contains("Notes Pro"));
        assertEquals("com.example.puzzle", Host.appServer.getRequests("setAppInfo.php").get(0).get("package"));
    }

    @Test
    public void downloadHistoryOfAnotherDeviceLosesADeletedFile() throws Exception {
        deleteOnOtherDevice(R.string.history_downloads, "Notes Pro");
        assertEquals("70001", Host.appServer.getRequests("setFileInfo.php").get(0).get("files_id"));
    }

    /** Opens the history, goes to the other device's tab, selects the row and deletes it. */
    private List<String> deleteOnOtherDevice(int history, String name) throws Exception {
        JobSteps.signIn();
        MainActivity activity = Host.start();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(history));
        // The other device's tab, with its count beside the name.
        for (String text : Host.texts(screen)) {
            if (text.startsWith("EXAMPLE TAB 10")) {
                Host.click(activity, screen, text);
            }
        }
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).contains(name));

        JobSteps.row(screen, name).performLongClick();
        Host.frames(activity, 1000);
        View delete = action(screen, R.id.menu_delete);
        assertTrue("the delete action of the selection", delete != null);
        delete.performClick();
        Host.frames(activity, 1000);
        JobSteps.ok(activity);
        List<String> after = Host.texts(screen);
        assertFalse(after.toString(), after.contains(name));
        return after;
    }

    private static View action(View root, int id) {
        if (root instanceof ActionMenuItemView && ((ActionMenuItemView) root).getItemData().getItemId() == id) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = action(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
