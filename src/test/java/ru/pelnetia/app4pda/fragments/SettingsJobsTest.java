/*
 * Robolectric tests that go through the settings screen the way a person does and then check the
 * values the app reads: PrefHelper getters, stored preferences, the toolbar colour, the static
 * executor of DownloadService and a restarted activity. openScreen is the way into a sub-screen:
 * it taps the preference in the settings list, catches the PREFERENCES intent this starts and
 * hands it back to the running MainActivity. clickPreference, preference and list find rows in the
 * current content's ListView by their title. tapInDialog answers the latest dialog by its shown
 * text. Screens that need the full version are reached only after becomeFullVersion, which waits
 * until the server traffic settles before setting the flag.
 */
package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelnetia.app4pda.Host.content;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.GravityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velleno.materialcolorpicker.views.ColorCircleView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.CacheDatabase;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.services.AppListJobsTest;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The settings screen as a person uses it: opened from the drawer, each sub-screen opened through the
 * PREFERENCES intent that comes back to MainActivity, preferences clicked in the list and the dialogs
 * answered; then what the code reads is checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    @Test
    public void interfaceScreenSetsThemeLanguageAndBottomBarButtons() throws Exception {
        // Installs Notes so the apps page has a row on which the "more" button can be checked
        // after the restart.
        AppListJobsTest.install("com.example.notes", "Notes", "2.0", 20, false);
        MainActivity activity = openScreen(Host.start(), R.string.settings_ui);
        assertEquals(activity.getString(R.string.settings_ui), ((SettingsFragment) content(activity)).getSubtitle());
        PrefHelper settings = PrefHelper.getInstance(activity);

        // Only the Material themes take a colour of their own.
        clickPreference(activity, R.string.settings_ui_theme);
        // A non-Material theme disables the colour preference and puts a warning in its summary.
        tapInDialog(activity, "Светлая");
        Preference colour = preference(activity, R.string.settings_ui_theme_color);
        assertFalse(colour.isEnabled());
        assertEquals(activity.getString(R.string.settings_ui_theme_color_warning), String.valueOf(colour.getSummary()));
        clickPreference(activity, R.string.settings_ui_theme);
        tapInDialog(activity, "Material светлая");
        assertTrue(colour.isEnabled());
        // The chosen theme is stored at once, but it applies only after a restart, as the toast
        // says.
        assertEquals(R.style.AppTheme_MaterialLight, settings.getThemeResId());
        assertEquals(activity.getString(R.string.settings_need_restart), ShadowToast.getTextOfLatestToast());

        // Only the languages the app has texts for are offered.
        clickPreference(activity, R.string.settings_ui_language);
        // Only the language list is checked here, so "English" must be absent from it.
        assertFalse(texts(ShadowDialog.getLatestDialog()).contains("English"));
        tapInDialog(activity, "Русский");
        assertEquals("ru", settings.getLanguage());

        // The bottom bar dialog offers the catalog but not the moderator entry, since this user is
        // not a moderator.
        clickPreference(activity, R.string.settings_ui_show_actionbar_button);
        List<String> buttons = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(buttons.toString(), buttons.contains(activity.getString(R.string.drawer_catalog)));
        assertFalse(buttons.toString(), buttons.contains(activity.getString(R.string.moderate)));
        tapInDialog(activity, activity.getString(R.string.drawer_catalog));
        // getActionbarButtons is keyed by menu id: the catalog is now on, the update button is
        // off.
        assertTrue(settings.getActionbarButtons().get(R.id.menu_catalog));
        assertFalse(settings.getActionbarButtons().get(R.id.menu_update));
        clickPreference(activity, R.string.settings_ui_use_context_menu);
        assertTrue(settings.isUseContextMenu());

        // The restart the toast asks for: the new activity takes the theme and the language, and
        // the list's rows come without their "more" button.
        activity = Host.start();
        assertEquals(Integer.valueOf(R.style.AppTheme_MaterialLight), shadowOf(activity).callGetThemeResId());
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        View apps = AppListJobsTest.page(activity, "Приложения").getView();
        Host.waitFor("Notes", () -> Host.find(apps, "Notes") != null);
        View row = Host.find(apps, "Notes");
        // Climbs from the text of the app's name to the nearest ancestor that holds R.id.more,
        // that is, its list row.
        while (row.findViewById(R.id.more) == null) {
            row = (View) row.getParent();
        }
        assertEquals(View.GONE, row.findViewById(R.id.more).getVisibility());
    }

    @Test
    public void themeColourIsPickedFromThePalettesAndColoursTheActionBar() throws Exception {
        MainActivity activity = openScreen(Host.start(), R.string.settings_ui);

        clickPreference(activity, R.string.settings_ui_theme_color);
        // The palette first shows 20 main colours; touching #F44336 replaces them with its 14
        // shades, and touching #B71C1C picks that shade.
        assertEquals(20, colourCells().size());
        touch(activity, Color.parseColor("#F44336"));
        assertEquals(14, colourCells().size());
        touch(activity, Color.parseColor("#B71C1C"));

        // Picking a shade closes the dialog, stores the colour under ui_theme_color and colours
        // the toolbar at once.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Color.parseColor("#B71C1C"), PrefHelper.getInstance(activity).getInt("ui_theme_color", 0));
        assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void historySwitchesAndNotificationsChangeWhatTheAppReads() throws Exception {
        MainActivity activity = openScreen(Host.start(), R.string.settings_apps);
        // Each click toggles a switch from its default, turning both history entries off.
        clickPreference(activity, R.string.settings_apps_history_installations);
        clickPreference(activity, R.string.settings_apps_history_downloads);
        // The first back press leaves the sub-screen and the second leaves the settings, so the
        // drawer is rebuilt from the new values.
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        Host.frames(activity, 1000);
        List<String> drawer = Host.texts(activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView());
        assertFalse(drawer.toString(), drawer.contains(activity.getString(R.string.drawer_history_installs)));
        assertFalse(drawer.toString(), drawer.contains(activity.getString(R.string.drawer_history_downloads)));
        // Only the two history entries go away; my_devices stays.
        assertTrue(drawer.toString(), drawer.contains(activity.getString(R.string.my_devices)));

        // Notifications are a full-version screen.
        PrefHelper settings = PrefHelper.getInstance(activity);
        // The drawer is closed before becomeFullVersion waits, so the settings list can be clicked
        // afterwards.
        activity.getDrawerLayout().closeDrawers();
        becomeFullVersion(activity);
        activity = openScreen(activity, R.string.settings_notify);
        clickPreference(activity, R.string.settings_notify_enable);
        // The default passed is true, so false proves the click stored a value.
        assertFalse(settings.getBoolean("notify_enable", true));

        clickPreference(activity, R.string.settings_notify_sound);
        // The sound preference starts the system ringtone picker for a result; receiveResult feeds
        // back the chosen URI, which is stored as a string.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound.toString(), settings.getString("notify_sound", null));
    }

    @Test
    public void downloadsFolderThreadsAndForumStyleAreChosen() throws Exception {
        File apps = new File(Environment.getExternalStorageDirectory(), "Download/4pda/apps");
        File styles = new File(Environment.getExternalStorageDirectory(), "styles");
        // The && chain asserts that every folder and file is newly created: the downloads folder,
        // the styles folder, one .css file and one .txt file.
        assertTrue(apps.mkdirs() && styles.mkdirs() && new File(styles, "dark.css").createNewFile()
                && new File(styles, "notes.txt").createNewFile());
        MainActivity activity = Host.start();
        // The downloads screen starts the download queue, whose thread count the setting changes.
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_downloads));
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity = openScreen(activity, R.string.settings_downloads);
        PrefHelper settings = PrefHelper.getInstance(activity);

        clickPreference(activity, R.string.settings_downloads_path);
        // Taps the "apps" folder, then confirms with the system "yes" button.
        tapInDialog(activity, "apps");
        tapInDialog(activity, activity.getString(android.R.string.yes));
        // The stored path ends with a separator.
        assertEquals(apps.getPath() + File.separator, settings.getDownloadPath());

        clickPreference(activity, R.string.settings_downloads_threads);
        tapInDialog(activity, "5");
        // The executor is a private static field, read by reflection; its core pool size follows
        // the choice of 5.
        Field executor = DownloadService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        assertEquals(5, ((ThreadPoolExecutor) executor.get(null)).getCorePoolSize());

        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity = openScreen(activity, R.string.settings_forum);
        clickPreference(activity, R.string.settings_forum_style);
        // The style picker has no "yes" button: a file is chosen by tapping it.
        assertFalse(texts(ShadowDialog.getLatestDialog()).contains(activity.getString(android.R.string.yes)));
        tapInDialog(activity, "styles");
        // Inside the folder only the .css file is offered, not notes.txt.
        assertFalse(texts(ShadowDialog.getLatestDialog()).contains("notes.txt"));
        tapInDialog(activity, "dark.css");
        assertEquals(new File(styles, "dark.css").getPath(), settings.getString("forum_style", null));

        // The picker opens again in the style's folder, and its reset drops the style.
        clickPreference(activity, R.string.settings_forum_style);
        // When it opens again, the dialog shows the folder of the chosen style.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(styles.getPath()));
        tapInDialog(activity, activity.getString(R.string.reset));
        assertNull(settings.getString("forum_style", null));
    }

    @Test
    public void reserveAndTestServersAreSwitched() throws Exception {
        MainActivity activity = openScreen(Host.start(), R.string.settings_extended);
        PrefHelper settings = PrefHelper.getInstance(activity);
        // Without test_server_available the test server row is not in the list at all.
        assertNull(preference(activity, R.string.settings_test_server));

        clickPreference(activity, R.string.settings_reserve_server);
        // The reserve server switch moves the master server id to 2, and the second tap below
        // returns it to 1.
        assertEquals(2, settings.getMasterServerId());

        // The test server is offered only where it is available.
        settings.put("test_server_available", true);
        // Leaving the screen and opening it again builds its list afresh, now with the test server
        // row.
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity = openScreen(activity, R.string.settings_extended);
        clickPreference(activity, R.string.settings_test_server);
        assertTrue(settings.isTestServerActive());
        clickPreference(activity, R.string.settings_reserve_server);
        assertEquals(1, settings.getMasterServerId());
    }

    @Test
    public void forumCacheSizeIsShownAndCleared() throws Exception {
        // The cache lives on the mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Host.start();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_settings));
        // The forum cache needs the full version.
        PrefHelper settings = PrefHelper.getInstance(activity);
        // The settings were opened once before the flag is set, so they have already stored their
        // defaults by then.
        becomeFullVersion(activity);
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity = openScreen(activity, R.string.settings_forum);
        clickPreference(activity, R.string.settings_forum_cache);
        assertTrue(settings.isForumCache());

        // A forum page stored in the cache, as the description screen stores it.
        CacheDatabase.getInstance(activity).put(1001, 1, new byte[3000]);
        activity.onBackPressed();
        Host.frames(activity, 1000);
        // The screen is reopened so the clear-cache summary is computed with the new entry.
        activity = openScreen(activity, R.string.settings_forum);
        Preference clear = preference(activity, R.string.settings_extended_service_clear_cache);
        assertEquals(activity.getString(R.string.settings_extended_service_clear_cache_ext, "3 КБ"),
                String.valueOf(clear.getSummary()));

        clickPreference(activity, R.string.settings_extended_service_clear_cache);
        tapInDialog(activity, activity.getString(android.R.string.ok));
        // Clearing runs in the background: the loop polls up to 50 times, 100 ms apart, and stops
        // early once the total is 0.
        for (int i = 0; i < 50 && CacheDatabase.getInstance(activity).getTotalSize() > 0; i++) {
            Host.idle(100);
        }
        assertEquals(0, CacheDatabase.getInstance(activity).getTotalSize());
        // With nothing left to clear, the preference is disabled.
        assertFalse(clear.isEnabled());
    }

    @Test
    public void aboutAndChangelogShowTheirTextsForThisVersion() throws Exception {
        MainActivity activity = openScreen(Host.start(), R.string.settings_about);
        // The version is taken from the about row's summary and must appear in both the about text
        // and the changelog.
        String version = String.valueOf(preference(activity, R.string.settings_about).getSummary());
        clickPreference(activity, R.string.settings_about);
        List<String> about = texts(ShadowDialog.getLatestDialog());
        assertTrue(about.toString(), about.toString().contains(version));
        tapInDialog(activity, activity.getString(R.string.action_close));
        clickPreference(activity, R.string.settings_about_changelog);
        List<String> changes = texts(ShadowDialog.getLatestDialog());
        assertTrue(changes.toString(), changes.toString().contains(version));
    }

    @Test
    public void fullVersionPreferencesStayDisabledWithoutIt() throws Exception {
        MainActivity activity = Host.start();
        Host.clickInDrawer(activity, activity.getString(R.string.drawer_settings));
        Preference notify = preference(activity, R.string.settings_notify);
        assertFalse(notify.isEnabled());
        assertEquals(activity.getString(R.string.settings_available_in_full_version), String.valueOf(notify.getSummary()));
        // A click on the disabled row starts no PREFERENCES intent, so nothing is found.
        clickPreference(activity, R.string.settings_notify);
        assertNull(preferencesIntent(activity));

        activity = openScreen(activity, R.string.settings_ui);
        assertFalse(preference(activity, R.string.settings_ui_animation).isEnabled());
        // Clicks on the disabled rows must leave their values unchanged, as the checks at the end
        // show.
        clickPreference(activity, R.string.settings_ui_animation);
        activity.onBackPressed();
        Host.frames(activity, 1000);
        activity = openScreen(activity, R.string.settings_forum);
        assertFalse(preference(activity, R.string.settings_forum_cache).isEnabled());
        assertFalse(preference(activity, R.string.settings_forum_cache_size).isEnabled());
        clickPreference(activity, R.string.settings_forum_cache);

        PrefHelper settings = PrefHelper.getInstance(activity);
        assertFalse(settings.getBoolean("ui_animation", false));
        assertFalse(settings.isForumCache());
    }

    /** Opens the settings from the drawer unless they are open, then the sub-screen titled so. */
    static MainActivity openScreen(MainActivity activity, int title) {
        // Opens the settings only when they are not already the content, so calling it again from
        // inside the settings does not navigate away.
        if (!(content(activity) instanceof SettingsFragment)) {
            Host.clickInDrawer(activity, activity.getString(R.string.drawer_settings));
        }
        clickPreference(activity, title);
        Intent intent = preferencesIntent(activity);
        assertNotNull(activity.getString(title), intent);
        // The intent has to name MainActivity itself, not a separate settings activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity is singleTop: the system hands the intent to the running activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        // Gives the activity time to replace its content with the sub-screen; the same activity
        // object is returned.
        Host.frames(activity, 1500);
        return activity;
    }

    /** The PREFERENCES intent the screen started last, if any. */
    private static Intent preferencesIntent(MainActivity activity) {
        Intent found = null;
        // Drains every activity started so far and keeps the last PREFERENCES one, so a later call
        // sees only intents started after this one. Gives null when none was started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if ("android.intent.action.PREFERENCES".equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * The server's answers carry licensed=false, so the full version is set as the server's answer would set
     * it, once the app has had its last answer: when no request has come for a while. (The settings, opened
     * for the first time, store their defaults, and the app list is loaded again for hide_not_launched_apps.)
     */
    private static void becomeFullVersion(MainActivity activity) {
        // Each 500 ms round counts the recorded requests; quiet counts the rounds with no change.
        // Counts 4, 6, 6, 6, 6 give quiet 0, 0, 1, 2, 3 and end the wait. At most 40 rounds are
        // run.
        for (int i = 0, quiet = 0, last = -1; i < 40 && quiet < 3; i++) {
            Host.frames(activity, 500);
            int count = Host.appServer.getRequests().size();
            quiet = count == last ? quiet + 1 : 0;
            last = count;
        }
        // Set only after the wait, so that a late server answer cannot overwrite it.
        PrefHelper.getInstance(activity).setFullVersion(true);
        Host.frames(activity, 500);
    }

    private static ListView list(MainActivity activity) {
        // The settings content's preference list, found by the platform's list id.
        return (ListView) content(activity).getView().findViewById(android.R.id.list);
    }

    private static Preference preference(MainActivity activity, int title) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matches by the title's text; gives null when no row has that title.
            if (item instanceof Preference && activity.getString(title).equals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        return null;
    }

    /** Scrolls the settings list to the row with that title and taps it. */
    static void clickPreference(MainActivity activity, int title) {
        ListView list = list(activity);
        Preference preference = preference(activity, title);
        assertNotNull(activity.getString(title), preference);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // setSelection scrolls the row into view and the wait lets it be laid out; its
                // child index is its position minus the first visible position.
                list.setSelection(i);
                Host.frames(activity, 300);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                // Checks that the child found is really the row with that title before clicking
                // it.
                assertTrue(Host.texts(row).contains(activity.getString(title)));
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                Host.frames(activity, 1000);
                return;
            }
        }
    }

    private static List<String> texts(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }

    /** Taps the row or button of the open dialog that shows the text. */
    private static void tapInDialog(MainActivity activity, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text, dialog.isShowing());
        View view = Host.find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + texts(dialog), view);
        // Climbs until the view is clickable or sits directly in an AdapterView, which covers both
        // dialog buttons and list rows.
        while (!(view.getParent() instanceof AdapterView) && !view.isClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> rows = (AdapterView<?>) view.getParent();
            int position = rows.getPositionForView(view);
            // A list row with no click handler of its own is clicked through its AdapterView, so
            // the dialog's item listener gets the position.
            if (!view.isClickable() || !view.performClick()) {
                rows.performItemClick(view, position, rows.getItemIdAtPosition(position));
            }
        } else {
            view.performClick();
        }
        Host.frames(activity, 1000);
    }

    private static List<ColorCircleView> colourCells() {
        List<ColorCircleView> cells = new ArrayList<>();
        collectCells(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cells);
        return cells;
    }

    private static void collectCells(View view, List<ColorCircleView> cells) {
        // Collects only visible cells and does not look inside a cell, so hidden palette levels
        // are not counted.
        if (view instanceof ColorCircleView && view.getVisibility() == View.VISIBLE) {
            cells.add((ColorCircleView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCells(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    /** Puts a finger on the palette's cell of that colour. */
    private static void touch(MainActivity activity, int color) {
        for (ColorCircleView cell : colourCells()) {
            if (cell.getColor() == color) {
                long now = SystemClock.uptimeMillis();
                // A down and an up at (10, 10), 50 ms apart, make a tap the cell handles as a
                // touch.
                cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
                Host.frames(activity, 1000);
                return;
            }
        }
        // No cell of that colour: the failure names it in hex, so #B71C1C shows as "ffb71c1c".
        fail(Integer.toHexString(color));
    }
}
