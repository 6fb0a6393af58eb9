package ru.pelnetia.app4pda.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.fragments.AppListFragment;
import ru.pelnetia.app4pda.fragments.DownloadsFragment;
import ru.pelnetia.app4pda.fragments.MainFragment;
import ru.pelnetia.app4pda.fragments.SettingsFragment;
import ru.pelnetia.app4pda.fragments.MenuFragment;
import ru.pelnetia.app4pda.services.WorkService;

/**
 * Starts the app the way the launcher does and shows what is on the screen: the texts, the
 * drawer's entries, and a picture of the screen in target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** MAIN intent to MainActivity; the host hands WorkService's binder to the app's binding. */
    public static MainActivity start() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        Application app = RuntimeEnvironment.getApplication();
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WorkService.class), service.onBind(null));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(3000);
        return activity;
    }

    /** Runs the main looper and draws the screen, so that animations such as the drawer's run. */
    public static void frames(MainActivity activity, long millis) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 50) {
            idle(50);
            screen.draw(canvas);
        }
    }

    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static void picture(View view, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the drawer and clicks the row that shows the text, as a person would. */
    public static void clickInDrawer(MainActivity activity, String text) throws Exception {
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        frames(activity, 1000);
        View menu = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView();
        picture(activity.getWindow().getDecorView(), "drawer.png");
        View view = find(menu, text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        frames(activity, 2000);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        Object[][] entries = {
                {R.string.available_updates, AppListFragment.class},
                {R.string.drawer_downloads, DownloadsFragment.class},
                {R.string.systems, AppListFragment.class},
                {R.string.hidden, AppListFragment.class},
                {R.string.drawer_settings, SettingsFragment.class},
        };
        for (Object[] entry : entries) {
            clickInDrawer(activity, activity.getString((Integer) entry[0]));
            Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
            assertEquals(activity.getString((Integer) entry[0]), entry[1], content.getClass());
            System.out.println(entry[1] + ": " + texts(content.getView()));
            activity.onBackPressed();
            frames(activity, 1000);
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_content) instanceof MainFragment);
        }
    }

    @Test
    public void startsOnTheMainScreenWithTheDrawer() throws Exception {
        MainActivity activity = start();
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.frame_content);
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu);
        assertTrue(String.valueOf(content), content instanceof MainFragment);
        assertTrue(menu instanceof MenuFragment);

        View screen = activity.getWindow().getDecorView();
        picture(screen, "start.png");
        System.out.println("Screen: " + texts(screen));
        activity.getDrawerLayout().openDrawer(GravityCompat.START);
        frames(activity, 1000);
        picture(screen, "drawer.png");
        List<String> drawer = texts(menu.getView());
        System.out.println("Drawer: " + drawer);
        assertTrue(drawer.toString(), drawer.contains(activity.getString(R.string.drawer_downloads)));
        assertNotNull(activity.getSupportActionBar());
    }
}
