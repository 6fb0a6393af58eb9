/*
 * Handles package installer session results delivered under the app's own install and delete
 * actions. When the system needs the user to confirm, it relaunches the confirmation intent
 * carried in the extra, but only when that intent resolves to another package's activity, and only
 * after clearing URI grant flags and pinning it to that activity. Any other status is logged by
 * name, with the optional message and package.
 */
package ru.pelnetia.app4pda.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.SparseArray;

import org.apache.http.util.TextUtils;

public class PackageInstallerReceiver extends BroadcastReceiver {

    private static final String PACKAGE_INSTALL = "ru.exampledev.app4pda.intent.action.PACKAGE_INSTALL";
    private static final String PACKAGE_DELETE = "ru.exampledev.app4pda.intent.action.PACKAGE_DELETE";

    /**
     * Maps result codes to log names; a code not listed here, such as pending user action, gives
     * null from get.
     */
    private final static SparseArray<String> statusMessages = new SparseArray<String>() {{
        put(PackageInstaller.STATUS_SUCCESS, "SUCCESS");
        put(PackageInstaller.STATUS_FAILURE, "FAILURE");
        put(PackageInstaller.STATUS_FAILURE_BLOCKED, "FAILURE BLOCKED");
        put(PackageInstaller.STATUS_FAILURE_ABORTED, "FAILURE ABORTED");
        put(PackageInstaller.STATUS_FAILURE_INVALID, "FAILURE INVALID");
        put(PackageInstaller.STATUS_FAILURE_CONFLICT, "FAILURE CONFLICT");
        put(PackageInstaller.STATUS_FAILURE_STORAGE, "FAILURE STORAGE");
        put(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "FAILURE INCOMPATIBLE");
    }};

    /**
     * PackageInstaller and its extras exist only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PACKAGE_INSTALL.equals(intent.getAction()) || PACKAGE_DELETE.equals(intent.getAction())) {
            String op = (PACKAGE_INSTALL.equals(intent.getAction()))?"Install":"Uninstall";
            // A missing status extra is treated as a plain failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent install = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (install != null) {
                    ComponentName target = install.resolveActivity(context.getPackageManager());
                    // Nothing is started when no activity resolves or when the target would be
                    // inside this app.
                    if (target == null || context.getPackageName().equals(target.getPackageName())) {
                        Log.w("InstallerReceiver", "Ignoring intent from extra (" + install + ")");
                        return;
                    }
                    try {
                        // Removing the grant flags keeps the relaunch from passing this app's URI
                        // permissions to the target.
                        install.setFlags(install.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        // Pinning the resolved component makes the started activity the same one
                        // that was checked above.
                        install.setComponent(target);
                        // A receiver context has no activity task, so a new task is required to
                        // start an activity.
                        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Log.d("InstallerReceiver", "Start intent from extra (" + install + ")");
                        context.startActivity(install);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String msg = statusMessages.get(status);
                // For example, a storage failure on install with message "x" for package "a.b"
                // logs "Install FAILURE STORAGE (x) (pkg: a.b)".
                Log.d("InstallerReceiver", op + " " + msg + ((statusMessage != null ? " (" + statusMessage + ")" : ""))+(!TextUtils.isEmpty(packageName)? " (pkg: "+packageName+")":""));
            }
        }
    }

}
