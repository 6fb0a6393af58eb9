/*
 * Drives the app through Robolectric with the Host helper and checks two gates. The month's chart
 * opens only once the full-version flag is set, and it lists the stub server's apps in their
 * order. The similar-apps item on a description first shows the licence message as dialog text. It
 * opens the clone list only after the licensed flag is set. Between steps the test runs frames or
 * polls a condition, because the screens fill in from server answers after the clicks.
 */
package ru.pelnetia.app4pda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.fragments.ChartPagerFragment;
import ru.pelnetia.app4pda.fragments.CloneFragment;
import ru.pelnetia.app4pda.fragments.DescriptionPagerFragment;
import ru.pelnetia.app4pda.stubs.AppServer;

/**
 * The month's chart and similar apps ("clones"), both behind the full-version and licence gates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartJobsTest {

    @Test
    public void chartAndClonesBehindTheirGates() throws Exception {
        MainActivity activity = Host.start();
        String chart = activity.getString(R.string.drawer_chart_month);
        Host.clickInDrawer(activity, chart);
        // With the full-version flag unset, the drawer entry must not reach the chart. The back
        // press and the frames return to the main screen before the flag changes.
        assertFalse(Host.content(activity) instanceof ChartPagerFragment);
        activity.onBackPressed();
        Host.frames(activity, 1000);

        // Behind the gate, as the server's answer would set it for a licensed user.
        PrefHelper.getInstance(activity).setFullVersion(true);
        Host.clickInDrawer(activity, chart);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof ChartPagerFragment);
        List<String> rows = Host.texts(Host.content(activity).getView());
        // A missing Photo Editor gives -1 and fails the first half. A missing Notes Pro gives -1
        // and fails the second. So the check covers both presence and order.
        assertTrue(rows.toString(), rows.indexOf("Photo Editor") >= 0 && rows.indexOf("Photo Editor") < rows.indexOf("Notes Pro"));
        assertTrue(Host.appServer.getRequests("getAppInfo.php").toString().contains("app_chart=0"));

        // Similar apps from a description's bar, where the item shows once the forum page is in:
        // the licence first, its message read as text.
        Host.click(activity, Host.content(activity).getView(), "Notes Pro");
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof DescriptionPagerFragment);
        View screen = activity.getWindow().getDecorView();
        String similar = activity.getString(R.string.clone);
        // The item appears only once the forum page has loaded, so the test polls for it instead
        // of clicking at once.
        Host.waitFor(similar, () -> Host.find(screen, similar) != null);
        Host.click(activity, screen, similar);
        List<String> message = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(message.toString(), message.contains(activity.getString(R.string.licensing_not_allow))
                && message.contains("Эта функция доступна только в полной версии."));
        // The message dialog is dismissed so the next click reaches the description screen and not
        // the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        PrefHelper.getInstance(activity).setLicensed(true);
        Host.click(activity, screen, similar);
        Host.frames(activity, 1000);
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof CloneFragment);
        List<AppServer.Request> asked = Host.appServer.getRequests("getAppInfo.php");
        // The clone search is expected to send the app's name in this rewritten form in its last
        // getAppInfo.php request.
        assertTrue(asked.get(asked.size() - 1).get("app_name").startsWith(">Notes >Pro"));
        assertTrue(Host.texts(Host.content(activity).getView()).contains("Notes Lite"));
    }
}
