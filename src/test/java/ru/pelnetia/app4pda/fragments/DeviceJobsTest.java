/*
 * Tests the my devices screen and the licence list through the MainActivity UI, using JobSteps to
 * sign in, set preferences, open row menus and confirm dialogs. The first test acts on another
 * device's row, then leaves and reopens the screen so the list is read again. The second test
 * reaches the licence list through the drawer's user panel and the options menu of
 * AuthGoogleFragment.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * My devices on the app server (copying and deleting favourites and histories, unlinking the
 * licence, removing a device) and the licence list of the Google account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceJobsTest {
    /**
     * Text on the row of the other device, which the first test copies favourites from, clears and
     * finally removes.
     */
    private static final String OTHER = "Example Tab 10";

    @Test
    public void myDevicesCopyAndDeleteOnTheServer() throws Exception {
        JobSteps.signIn();
        // "My devices" takes the drawer's place of the two histories when both are turned off.
        JobSteps.putBoolean("history_installations", false);
        JobSteps.putBoolean("history_downloads", false);
        MainActivity activity = Host.start();
        View screen = activity.getWindow().getDecorView();
        Host.clickInDrawer(activity, activity.getString(R.string.my_devices));
        assertTrue(Host.texts(screen).toString(), Host.texts(screen).toString().contains("Лицензия : tester@example.com"));

        // Copying the other device's favourites shows on this device's row, named robolectric
        // robolectric, whose favourites line becomes 1.
        JobSteps.more(activity, JobSteps.row(screen, OTHER), activity.getString(R.string.menu_copy_favs));
        JobSteps.ok(activity);
        assertEquals("В избранном : 1", line(JobSteps.row(screen, "robolectric robolectric"), "В избранном"));

        JobSteps.more(activity, JobSteps.row(screen, OTHER), activity.getString(R.string.menu_remove_history_installs));
        JobSteps.ok(activity);
        // After the installs are cleared and the licence is unlinked, the other row shows 0
        // installed apps and no licence line at all.
        JobSteps.more(activity, JobSteps.row(screen, OTHER), activity.getString(R.string.menu_unlink_license));
        JobSteps.ok(activity);
        View other = JobSteps.row(screen, OTHER);
        assertEquals("Установлено приложений : 0", line(other, "Установлено приложений"));
        assertFalse(Host.texts(other).toString(), Host.texts(other).toString().contains("Лицензия"));

        JobSteps.more(activity, other, activity.getString(R.string.menu_remove_device));
        JobSteps.ok(activity);
        // Host.find returning null means no view with that text remains on screen.
        assertTrue(Host.texts(screen).toString(), Host.find(screen, OTHER) == null);

        // What the server now holds, as the list reads it again.
        activity.onBackPressed();
        Host.frames(activity, 1000);
        Host.clickInDrawer(activity, activity.getString(R.string.my_devices));
        assertEquals("В избранном : 1", line(JobSteps.row(screen, "robolectric robolectric"), "В избранном"));
        assertTrue(Host.texts(screen).toString(), Host.find(screen, OTHER) == null);
    }

    @Test
    public void licenceListOfTheAccount() throws Exception {
        JobSteps.signIn();
        MainActivity activity = Host.start();
        // The licence list is offered to a licensed install, which only checkLicense.php's VALID makes.
        JobSteps.putBoolean("licensed", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView();
        // The user panel is clicked first, and only then is the account profile entry looked up by
        // its text.
        drawer.findViewById(R.id.userpanel_layout).performClick();
        Host.frames(activity, 1000);
        Host.click(activity, drawer, activity.getString(R.string.drawer_google_profile));
        assertTrue(String.valueOf(Host.content(activity)), Host.content(activity) instanceof AuthGoogleFragment);

        shadowOf(activity).clickMenuItem(R.id.menu_my_licenses);
        Host.frames(activity, 2000);
        // The licence dialog is read as text; it must name licence 501 with one activated device.
        String licences = Host.texts(JobSteps.dialog().getWindow().getDecorView()).toString();
        assertTrue(licences, licences.contains("ID лицензии : 501") && licences.contains("Активировано устройств : 1"));
    }

    /**
     * Returns the first line, across all of the row's texts split on line breaks, that begins with
     * start. When none matches it returns all the row's texts, so a failed assertEquals prints
     * what the row held.
     */
    private static String line(View row, String start) {
        for (String text : Host.texts(row)) {
            for (String line : text.split("\n")) {
                if (line.startsWith(start)) {
                    return line;
                }
            }
        }
        return Host.texts(row).toString();
    }
}
