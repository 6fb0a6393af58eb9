/*
 * Drives the login dialog of MainActivity end to end against the forum server held by Host. It
 * covers a captcha login, a cookie file written for another client, and the cookie check the app
 * runs on start. Each test starts the activity with Host.start and waits for
 * ForumJobsTest.waitForRules before it reads login state, cookies and user data from PrefHelper.
 * Waits use Host.idle and Host.frames loops, which stop on a condition or after a bounded number
 * of rounds.
 */
package ru.pelnetia.app4pda.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.fragments.ForumJobsTest;
import ru.pelnetia.app4pda.stubs.ForumServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * Forum login with a captcha, logout, another client's cookie file, the daily cookie check and
 * the user's avatar in the drawer, against the forum stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobsTest {

    @Test
    public void loginWithCaptchaShowsTheUserAndAvatarThenLogsOut() throws Exception {
        MainActivity activity = Host.start();
        ForumJobsTest.waitForRules();
        PrefHelper prefs = PrefHelper.getInstance(activity);
        // the login dialog the first start shows, its captcha fetched again now that the rules have come
        LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        View form = dialog.getDialog().getWindow().getDecorView();
        // The refresh button requests a new captcha. The loop waits up to 100 rounds of 50 ms
        // until the server has issued one, so its URL can be read back further down.
        form.findViewById(R.id.captcha_update).performClick();
        for (int i = 0; i < 100 && Host.forumServer.getLastCaptchaUrl() == null; i++) {
            Host.idle(50);
        }
        Host.frames(activity, 500);
        fill(form, R.id.username, "tester");
        fill(form, R.id.password, "secret");
        // The code "0000" is expected not to match, so the first submit must leave the user logged
        // out.
        fill(form, R.id.captcha, "0000");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.frames(activity, 1000);
        assertFalse("a wrong captcha is refused", prefs.isLoggedIn());

        // The correct answer is read from the server for the last captcha URL it issued, which is
        // why that URL had to be waited for earlier.
        fill(form, R.id.captcha, Host.forumServer.readCaptcha(Host.forumServer.getLastCaptchaUrl()));
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.frames(activity, 2000);
        assertTrue(prefs.getCookieString(), prefs.isLoggedIn());
        // The user id 1001 and the avatar path built from it are what the test server is expected
        // to return for the user tester.
        assertEquals(1001, prefs.getUserId());
        assertEquals(Host.forumServer.getBaseUrl() + "/forum/uploads/av-1001.png", prefs.getAvatarUrl());
        activity.getDrawerLayout().openDrawer(android.support.v4.view.GravityCompat.START);
        Host.frames(activity, 1000);
        View drawer = activity.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView();
        assertTrue(Host.texts(drawer).toString(), Host.texts(drawer).contains("tester"));
        assertNotNull(((android.widget.ImageView) drawer.findViewById(R.id.user_icon)).getDrawable());

        // Opening the user entry and then the profile item shows a second login dialog, tagged
        // MenuFragment; its positive button logs the user out.
        Host.click(activity, drawer, "tester");
        Host.click(activity, drawer, activity.getString(R.string.drawer_forum_profile));
        LoginDialog again = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("MenuFragment");
        ((android.app.AlertDialog) again.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void cookieFileOfAnotherClientSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A package with this name is installed in the shadow package manager, and storage write
        // permission is granted, before the activity starts, so both are present from the first
        // launch.
        PackageInfo client = new PackageInfo();
        client.packageName = "org.softeg.slartus.forpdaplus";
        client.applicationInfo = new ApplicationInfo();
        client.applicationInfo.packageName = client.packageName;
        shadowOf(app.getPackageManager()).installPackage(client);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Host.start();
        ForumJobsTest.waitForRules();
        PrefHelper prefs = PrefHelper.getInstance(activity);
        // the other client's session, saved in its own file
        ForumJobsTest.logIn("tester", "secret");
        String session = prefs.getCookieString();
        prefs.setCookies("");
        File cookies = new File(PrefHelper.externalDir, "forpda_cookies.txt");
        try (FileOutputStream out = new FileOutputStream(cookies)) {
            // Turns the cookie string into one "name: value" line per cookie and appends a
            // user_name line. For example, "a=1; b=2; " becomes "a: 1" and "b: 2" on separate
            // lines, followed by "user_name: tester".
            out.write(session.replace("=", ": ").replace("; ", "\n").concat("user_name: tester\n").getBytes("UTF-8"));
        }

        LoginDialog dialog = (LoginDialog) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        View form = dialog.getDialog().getWindow().getDecorView();
        // Switching to cookie mode and opening the path chooser shows a file picker dialog.
        // Picking the file by name fills the user name from its user_name line.
        form.findViewById(R.id.use_4pda_cookie).performClick();
        form.findViewById(R.id.choice_path_to_cookie).performClick();
        Host.frames(activity, 1000);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileDirectoryPickerDialog");
        Host.click(activity, picker.getDialog().getWindow().getDecorView(), cookies.getName());
        assertEquals("tester", ((TextView) form.findViewById(R.id.username_cookie)).getText().toString());
        Host.click(activity, form, activity.getString(R.string.auth_save));
        // Signing in from a cookie file is expected to leave the auth use counter at 0.
        assertEquals(0, prefs.getAuthUses());
        assertTrue(prefs.isLoggedIn());
        final Boolean[] valid = {null};
        // The saved cookie is checked against the server. onCookieChecked fills the one-element
        // array, and its null start lets the loop tell "no answer yet" from a false answer.
        HttpHelper.getInstance(activity).checkCookie(prefs.getCookieString(), new HttpHelper.CookieCheckCallback() {
            @Override
            public void onCookieChecked(boolean isValid) {
                valid[0] = isValid;
            }

            @Override
            public void onFinished() {
            }
        });
        for (int i = 0; i < 100 && valid[0] == null; i++) {
            Host.idle(50);
        }
        assertEquals(Boolean.TRUE, valid[0]);
    }

    @Test
    public void dailyCookieCheckDropsASessionTheForumRefuses() throws Exception {
        // A fresh process plus a cookie stored before start makes the app check that session on
        // launch.
        Host.freshProcess();
        PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setCookies("member_id=1001; pass_hash=00ff; ");
        MainActivity activity = Host.start();
        ForumJobsTest.waitForRules();
        PrefHelper prefs = PrefHelper.getInstance(activity);
        // Waits up to 100 rounds of 50 ms for the app to replace the cookies with the marker value
        // forum_cookie_not_valid.
        for (int i = 0; i < 100 && !"forum_cookie_not_valid".equals(prefs.getCookies()); i++) {
            Host.idle(50);
        }
        assertEquals("forum_cookie_not_valid", prefs.getCookies());
        // The first request the server logged must be the check: a fav query carrying the refused
        // pass_hash cookie. The stored check time must also be set.
        ForumServer.Request check = Host.forumServer.getRequests().get(0);
        assertTrue(check.toString(), check.query.contains("act=fav") && check.header("Cookie").contains("pass_hash=00ff"));
        assertTrue(prefs.getLong("date_forum_cookie_checked", 0) > 0);
    }

    /**
     * Sets the text of the form field with the given id, which is cast to TextView.
     */
    private static void fill(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }
}
