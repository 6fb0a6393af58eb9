/*
 * Launches MainActivity through Host and checks the starting screens. The main fragment must fill
 * the content frame and the menu fragment the drawer frame. It saves pictures of the screen before
 * and after the drawer opens, and prints the texts found in each. A second test walks a table of
 * drawer entries, each a string resource with the fragment class it must open. After each entry it
 * goes back to the main screen.
 */
package ru.pelnetia.app4pda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelnetia.app4pda.Host.content;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.fragments.AppListFragment;
import ru.pelnetia.app4pda.fragments.DownloadsFragment;
import ru.pelnetia.app4pda.fragments.MainFragment;
import ru.pelnetia.app4pda.fragments.MenuFragment;
import ru.pelnetia.app4pda.fragments.SettingsFragment;

/**
 * Starts the app the way the launcher does and shows what is on the screen: the texts, the
 * drawer's entries, and pictures of the screen in target/start.png and target/drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnTheMainScreenWithTheDrawer() throws Exception {
        MainActivity activity = Host.start();
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu);
        assertTrue(String.valueOf(content(activity)), content(activity) instanceof MainFragment);
        assertTrue(menu instanceof MenuFragment);

        View screen = activity.getWindow().getDecorView();
        Host.picture(screen, "start.png");
        // Printed for whoever reads the test output; of the drawer's texts only the downloads
        // entry is asserted.
        System.out.println("Screen: " + Host.texts(screen));
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        // Frames are run so the drawer has finished opening before its picture is taken and its
        // texts are read.
        Host.frames(activity, 1000);
        Host.picture(screen, "drawer.png");
        List<String> drawer = Host.texts(menu.getView());
        System.out.println("Drawer: " + drawer);
        assertTrue(drawer.toString(), drawer.contains(activity.getString(R.string.drawer_downloads)));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = Host.start();
        // Three entries expect the same AppListFragment class. The check tells only which class
        // opened, not which list it shows.
        Object[][] entries = {
                {R.string.available_updates, AppListFragment.class},
                {R.string.drawer_downloads, DownloadsFragment.class},
                {R.string.systems, AppListFragment.class},
                {R.string.hidden, AppListFragment.class},
                {R.string.drawer_settings, SettingsFragment.class},
        };
        for (Object[] entry : entries) {
            Host.clickInDrawer(activity, activity.getString((Integer) entry[0]));
            assertEquals(activity.getString((Integer) entry[0]), entry[1], content(activity).getClass());
            // Each entry must lead back to MainFragment, so every click in the loop starts from
            // the same screen.
            activity.onBackPressed();
            Host.frames(activity, 1000);
            assertTrue(content(activity) instanceof MainFragment);
        }
    }
}
