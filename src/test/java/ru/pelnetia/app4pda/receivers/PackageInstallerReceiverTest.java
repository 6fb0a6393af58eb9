/*
 * Checks that PackageInstallerReceiver, given an install status of STATUS_PENDING_USER_ACTION,
 * starts the confirmation intent carried in EXTRA_INTENT. The started intent must reach the
 * matching installer activity and carry exactly FLAG_ACTIVITY_NEW_TASK. When no activity handles
 * that intent, nothing is started.
 */
package ru.pelnetia.app4pda.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageInstallerReceiverTest {

    private static final String ACTION = "ru.exampledev.app4pda.intent.action.PACKAGE_INSTALL";

    /**
     * Builds the status broadcast for a session that waits for the user, with the confirm intent
     * as its extra.
     */
    private Intent result(Intent confirm) {
        return new Intent(ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
    }

    @Test
    public void startsTheConfirmIntentOnPendingUserAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter("android.content.pm.action.CONFIRM_INSTALL");
        // Implicit startActivity resolution needs CATEGORY_DEFAULT in the filter, or the confirm
        // intent would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        new PackageInstallerReceiver().onReceive(app, result(confirm));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(installer, started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // No activity answers this action, so nothing must be started.
        new PackageInstallerReceiver().onReceive(app, result(new Intent("nobody.handles.this")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
