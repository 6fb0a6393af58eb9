package ru.pelnetia.app4pda.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.services.WorkService;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * Steps the job tests of the app server share: the signed-in user of the stand-in's data, the
 * server's licence and moderator answers, a row's "more" menu and a dialog's OK.
 */
final class JobSteps {
    private JobSteps() {
    }

    /** Logged in on the forum (its cookie checked today) with the Google account that owns the stand-in's other device. */
    static void signIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cookies", "member_id=77; pass_hash=abc").putString("auth_username", "tester")
                .putLong("date_forum_cookie_checked", System.currentTimeMillis())
                .putString("google_account_email", "tester@example.com").commit();
    }

    /** What meta.licensed and meta.moderator set when the server grants them (the stand-in never does). */
    static void fullVersionAndModerator() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("full_version", true).putBoolean("moderator", true).commit();
    }

    static void putBoolean(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** A new process of the app against the stand-ins already running, as after the app is restarted. */
    static MainActivity restart() throws Exception {
        Host.freshProcess();
        WorkService service = Robolectric.buildService(WorkService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), WorkService.class), service.onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Host.frames(activity, 3000);
        return activity;
    }

    /** The list row that shows the text. */
    static View row(View root, String text) {
        View view = Host.find(root, text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        assertNotNull(text, view);
        return view;
    }

    /** Opens the row's "more" menu and picks the entry. */
    static void more(MainActivity activity, View row, String entry) {
        row.findViewById(R.id.more).performClick();
        Host.frames(activity, 1000);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.find(list.getChildAt(i), entry) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Host.frames(activity, 1000);
                return;
            }
        }
        throw new AssertionError(entry + " not in " + Host.texts(content));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the positive button of the dialog on the screen. */
    static void ok(MainActivity activity) {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.frames(activity, 2000);
    }
}
