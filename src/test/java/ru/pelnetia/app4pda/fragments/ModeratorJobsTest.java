/*
 * Robolectric tests that sign in, start MainActivity and move through the moderator screens by
 * drawer clicks, then check both the rows on screen and the parameters recorded by Host.appServer
 * for moderators.php. The moderator role is set with JobSteps.fullVersionAndModerator, and it is
 * set again after each server exchange the test expects to have reset it. Several helpers do the
 * shared steps: startAsModerator prepares the activity, toggleChecked and page switch between and
 * read the queue's pages, field builds protobuf bytes for a Play record, and complain fills and
 * sends the link complaint dialog.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.stubs.AppServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The moderator screens on moderators.php (the job queue with its links, the hidden apps) and the
 * complaint a user sends about a link. The stand-in never makes anyone a moderator: the tests
 * begin behind that gate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeratorJobsTest {

    /** A moderator whose role the server had sent before: the drawer is built with its entries. */
    private MainActivity startAsModerator() throws Exception {
        // Sign-in comes first, so the start below already runs with a session.
        JobSteps.signIn();
        // Set before the start so the drawer is built with the moderator entries.
        JobSteps.fullVersionAndModerator();
        MainActivity activity = Host.start();
        // Set again after the start, whose server replies can carry the role as false, so the
        // moderator actions later in the test are allowed.
        JobSteps.fullVersionAndModerator();
        return activity;
    }

    @Test
    public void jobQueueOpensTheLinksOfAComplaintAndBlocksOne() throws Exception {
        MainActivity activity = startAsModerator();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.moderate_complaints));
        // The tab label is matched exactly as shown: the page title in capitals, a space and its
        // count, here 2.
        Host.click(activity, screen, activity.getString(R.string.page_complaint_unlock).toUpperCase() + " 2");
        View complaint = JobSteps.row(screen, "Ссылка ведёт не на ту тему");
        complaint.performClick();
        // Gives the fragment transaction and the load of the complaint's links time to finish
        // before the content fragment is checked.
        Host.frames(activity, 2000);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof ModeratorLinkFragment);

        View links = Host.content(activity).getView();
        // Chooses block from the row's "more" menu; JobSteps.ok then confirms the dialog that
        // follows.
        JobSteps.more(activity, JobSteps.row(links, "Гонки в космосе"), activity.getString(R.string.menu_link_block));
        JobSteps.ok(activity);
        List<AppServer.Request> requests = Host.appServer.getRequests("moderators.php");
        // The last moderators.php request names the blocked link as "<id>:<package>", here 1003
        // and com.example.racer.
        assertEquals("1003:com.example.racer", requests.get(requests.size() - 1).get("links"));
        // Once blocked, the link offers to be unblocked.
        JobSteps.more(activity, JobSteps.row(links, "Гонки в космосе"), activity.getString(R.string.menu_link_unblock));
    }

    @Test
    public void jobQueueIsSortedAndShowsTheCheckedComplaints() throws Exception {
        MainActivity activity = startAsModerator();
        View screen = activity.getWindow().getDecorView();
        // A Play user's app has sent the racer's Play record (its id, title and package), as
        // WorkService does.
        ByteString racer = ByteString.copyFromUtf8("com.example.racer");
        // Nested length-delimited fields: the package as field 1, the title as field 5, and field
        // 13 wrapping a message whose field 1 wraps a message whose field 14 holds the package
        // again.
        ByteString play = field(1, racer).concat(field(5, ByteString.copyFromUtf8("Space Racer HD")))
                .concat(field(13, field(1, field(14, racer))));
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(activity);
        request.setScriptName("setMarketInfo.php");
        // The post value joins the package, the Base64 of the record and a trailing 1 with '#'
        // separators.
        request.addPostParam("play_store_data", "com.example.racer#" + Base64.encodeToString(play.toByteArray(), Base64.DEFAULT) + "#1");
        // Sent directly, before the queue is opened, so the queue's reply can already carry the
        // Play title.
        HttpHelper.getInstance(activity).requestJsonDefault(request);
        Host.frames(activity, 1000);
        // The setMarketInfo.php reply may reset the role, so it is set again before the drawer is
        // used.
        JobSteps.fullVersionAndModerator();
        Host.clickInDrawer(activity, activity.getString(R.string.moderate_complaints));
        // Newest topic update first, then by name once that is chosen. The app name is Play's.
        List<String> rows = Host.texts(Host.content(activity).getView());
        assertTrue(rows.toString(), rows.contains("Space Racer HD"));
        // With the default order the complaint about the wrong topic comes before the one about
        // another game.
        assertTrue(rows.toString(), rows.indexOf("Ссылка ведёт не на ту тему") < rows.indexOf("В теме другая игра"));
        activity.findViewById(R.id.menu_sorting).performClick();
        Host.frames(activity, 1000);
        ListView choices = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Picks the third sorting choice (position 2); the request it triggers carries sorting
        // "2", as asserted below.
        choices.performItemClick(null, 2, 2);
        Host.frames(activity, 2000);
        rows = Host.texts(Host.content(activity).getView());
        // The >= 0 check is needed because indexOf gives -1 for a missing row, which would pass
        // the less-than on its own.
        assertTrue(rows.toString(), rows.indexOf("В теме другая игра") >= 0 && rows.indexOf("В теме другая игра") < rows.indexOf("Ссылка ведёт не на ту тему"));
        List<AppServer.Request> requests = Host.appServer.getRequests("moderators.php");
        assertEquals("2", requests.get(requests.size() - 1).get("sorting"));

        // The page shown lists its checked complaints by the toggle that the bar shows while the
        // drawer is open, and its open ones again when toggled back.
        toggleChecked(activity);
        // The blocked-links page now lists its checked complaint and no longer its open one.
        rows = Host.texts(page(activity, R.string.page_complaint_block));
        assertTrue(rows.toString(), rows.contains("Пакет не из этой темы") && !rows.contains("Тема закрыта, файлы в другой"));
        assertTrue(Host.texts(page(activity, R.string.page_complaint_unlock)).contains("Ссылка ведёт не на ту тему"));
        toggleChecked(activity);
        assertTrue(Host.texts(page(activity, R.string.page_complaint_block)).contains("Тема закрыта, файлы в другой"));
        // Switching to the other page and toggling again shows that this page, too, lists its
        // checked complaints in place of the open ones.
        Host.click(activity, screen, activity.getString(R.string.page_complaint_unlock).toUpperCase() + " 2");
        toggleChecked(activity);
        rows = Host.texts(page(activity, R.string.page_complaint_unlock));
        assertTrue(rows.toString(), rows.contains("Старая версия в теме") && !rows.contains("Ссылка ведёт не на ту тему"));
    }

    /**
     * Opens the drawer, taps the first ToggleButton found in the window, closes the drawer and
     * waits long enough for the reload.
     */
    private static void toggleChecked(MainActivity activity) {
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        Host.find(activity.getWindow().getDecorView(), ToggleButton.class).performClick();
        activity.getDrawerLayout().closeDrawer(GravityCompat.START);
        Host.frames(activity, 2000);
    }

    /** The view of the moderator queue's page with that title. */
    private static View page(MainActivity activity, int title) {
        // Searches only the pages held by the current content fragment's child manager; gives null
        // when no ModeratorJobFragment has that title.
        for (Fragment page : Host.content(activity).getChildFragmentManager().getFragments()) {
            if (page instanceof ModeratorJobFragment && activity.getString(title).equals(((ModeratorJobFragment) page).getTitle())) {
                return page.getView();
            }
        }
        return null;
    }

    @Test
    public void hiddenAppIsShownAgain() throws Exception {
        MainActivity activity = startAsModerator();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.moderate_hidden));
        // Choosing the date column again reverses the order, and once more restores it.
        for (String sorting : new String[] {"-1", "1"}) {
            activity.findViewById(R.id.menu_sorting).performClick();
            Host.frames(activity, 1000);
            Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
            Host.frames(activity, 2000);
            List<AppServer.Request> requests = Host.appServer.getRequests("moderators.php");
            assertEquals(sorting, requests.get(requests.size() - 1).get("sorting"));
        }
        // The list's reply carried the stand-in's moderator=false; a moderator's server says true.
        JobSteps.fullVersionAndModerator();
        // Unhides "Old Tool" through its "more" menu and confirms; the row then has to leave the
        // list at once.
        JobSteps.more(activity, JobSteps.row(screen, "Old Tool"), activity.getString(R.string.menu_app_unhide));
        JobSteps.ok(activity);
        assertTrue(Host.texts(screen).toString(), Host.find(screen, "Old Tool") == null);

        // The server no longer lists it as hidden.
        JobSteps.fullVersionAndModerator();
        // Going back and reopening the screen makes it load the list again, so the second check
        // tests the server's list, not the screen's local removal.
        activity.onBackPressed();
        Host.frames(activity, 1000);
        Host.clickInDrawer(activity, activity.getString(R.string.moderate_hidden));
        assertTrue(Host.texts(screen).toString(), Host.find(screen, "Old Tool") == null);
    }

    @Test
    public void complaintAboutALinkIsSentAndARepeatIsWarnedOf() throws Exception {
        // Unlike the moderator tests, the role is set only after the start, since complaining
        // about a link is a user action.
        JobSteps.signIn();
        MainActivity activity = Host.start();
        JobSteps.fullVersionAndModerator();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_digest_light));
        Host.click(activity, screen, "Photo Editor");
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DescriptionPagerFragment);

        complain(activity, "Не та тема");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.complaint_send)));
        // Index 0 is this test's first moderators.php request, so it is the first complaint whose
        // comment is checked.
        assertEquals("Не та тема", Host.appServer.getRequests("moderators.php").get(0).get("comment"));

        complain(activity, "Ещё раз");
        // The second complaint about the same link is answered with a warning toast, not the sent
        // toast.
        assertTrue(ShadowToast.showedToast("Вы уже сообщали об этой привязке"));

        // A dialog open when the screen is recreated, as on rotation, is closed, not shown empty.
        shadowOf(activity).clickMenuItem(R.id.menu_complaint_link);
        Host.frames(activity, 1000);
        // Host.recreate returns the new activity, whose fragment manager must no longer hold the
        // dialog by its tag.
        activity = Host.recreate();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ComplaintLinkDialog"));
    }

    /** One length-delimited protobuf field. */
    private static ByteString field(int number, ByteString value) throws IOException {
        // writeBytes emits the tag (number << 3 | 2), a varint length and the bytes; for field 5
        // with "Space Racer HD" that is 42, 14 and then the 14 characters. The flush is needed
        // because CodedOutputStream buffers until flushed.
        ByteString.Output bytes = ByteString.newOutput();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeBytes(number, value);
        out.flush();
        return bytes.toByteString();
    }

    private static void complain(MainActivity activity, String comment) {
        // Opens the complaint dialog from the options menu, types the comment into its edit box
        // and confirms with JobSteps.ok.
        shadowOf(activity).clickMenuItem(R.id.menu_complaint_link);
        Host.frames(activity, 1000);
        ((EditText) JobSteps.dialog().findViewById(R.id.editText)).setText(comment);
        JobSteps.ok(activity);
    }
}
