package ru.pelnetia.app4pda.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.pelnetia.app4pda.Host;
import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.fragments.AuthGoogleFragment;
import ru.pelnetia.app4pda.stubs.PlayServer;
import ru.pelnetia.app4pda.ui.MainActivity;

/**
 * The Play jobs against the Play stand-in: sign-in with a password (through its captcha) and with
 * the device account, sign-out, the Play tab of a description, the batch refresh of Play versions
 * and the Play download of an app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayJobsTest.NoGl.class, instrumentedPackages = "ru.pelnetia.app4pda.auth.GlExtensionsReader")
public class PlayJobsTest {

    /** The test host has no EGL (its EGLContext can't load): the device has no GL extensions to tell. */
    @Implements(GlExtensionsReader.class)
    public static class NoGl {
        @Implementation
        protected static List<String> getGlExtensions() {
            return new ArrayList<>();
        }
    }

    @Test
    public void signsInWithPasswordThroughTheCaptcha() throws Exception {
        MainActivity activity = Host.start();
        PrefHelper settings = PrefHelper.getInstance(activity);
        AuthGoogleFragment auth = openAuth(activity);
        ((EditText) auth.getView().findViewById(R.id.email)).setText("guarded@example.com");
        ((EditText) auth.getView().findViewById(R.id.password)).setText("guarded-secret");
        auth.getView().findViewById(R.id.login_button).performClick();
        // The app server's licence check refuses, and Play is not asked.
        waitFor(activity, new Callable<Object>() {
            public Object call() {
                return Host.appServer.getRequests("checkLicense.php").isEmpty() ? null : true;
            }
        });
        Host.frames(activity, 1000);
        assertTrue(Host.playServer.getRequests("/auth").isEmpty());
        assertTrue(!settings.isLicensed());

        // Behind the gate, as the server's VALID answer goes on.
        settings.setLicensed(true);
        settings.setGoogleAccountEmail("guarded@example.com");
        startLogin(auth);
        DialogFragment captcha = waitFor(activity, dialog(activity, "GoogleAuthOpenCaptcha"));
        assertNull(settings.getPlayStoreToken());
        AlertDialog captchaDialog = (AlertDialog) captcha.getDialog();
        ((TextView) captchaDialog.findViewById(R.id.captcha)).setText(readCaptcha(captcha));
        captchaDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, new Callable<Object>() {
            public Object call() {
                return PrefHelper.getInstance(RuntimeEnvironment.getApplication()).getPlayStoreToken();
            }
        });
        Host.frames(activity, 1000);

        assertEquals(Host.playServer.getTokens("guarded@example.com", "androidmarket"), java.util.Collections.singletonList(settings.getPlayStoreToken()));
        PlayServer.Device device = Host.playServer.getDevice(settings.getString("google_gfs_id", null));
        assertEquals("guarded@example.com", device.email);
        assertNotNull(device.configuration);
        assertEquals("guarded@example.com", settings.getGoogleAccountEmail());
        assertTrue(String.valueOf(Host.content(activity)), !(Host.content(activity) instanceof AuthGoogleFragment));
    }

    // helpers

    private static AuthGoogleFragment openAuth(MainActivity activity) {
        activity.showFragment(new AuthGoogleFragment(), "Test");
        Host.frames(activity, 1000);
        return (AuthGoogleFragment) Host.content(activity);
    }

    /** The step behind the licence gate: the fragment's own start of the sign-in. */
    private static void startLogin(AuthGoogleFragment auth) throws Exception {
        Method startLogin = AuthGoogleFragment.class.getDeclaredMethod("startLogin");
        startLogin.setAccessible(true);
        startLogin.invoke(auth);
    }

    /** What a person reads off the picture that the captcha dialog shows. */
    private static String readCaptcha(DialogFragment captcha) throws Exception {
        Field url = captcha.getClass().getDeclaredField("captchaUrl");
        url.setAccessible(true);
        return Host.playServer.readCaptcha((String) url.get(captcha));
    }

    private static Callable<DialogFragment> dialog(final MainActivity activity, final String tag) {
        return new Callable<DialogFragment>() {
            public DialogFragment call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null ? (DialogFragment) fragment : null;
            }
        };
    }

    /** Runs the looper until the condition gives a value, for at most 15 s. */
    private static <T> T waitFor(MainActivity activity, Callable<T> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Host.frames(activity, 100);
        }
        throw new AssertionError("Timed out");
    }
}
