/*
 * Backs up and restores another app's private data folder with root shell commands. createBackup
 * packs the package folder into <package>.tar in the app's external files folder. restoreBackup
 * unpacks that archive back into the data folder, gives the files back to the package's uid and
 * deletes the archive. Each public operation runs on its own thread and passes through a chain of
 * CommandCallback objects, where empty error text means success, before reporting to the shared
 * BackupListener. The singleton holds one listener, which each getInstance call replaces, so
 * messages go to whoever asked last.
 */
package ru.pelnetia.app4pda.backup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.items.InstalledPackageItem2;
import ru.pelnetia.app4pda.util.AppUtils;

public class BackupManager {
    /**
     * Receiver of progress, status and error messages; it may be null, and the notify helpers and
     * worker threads copy it to a local first so a concurrent clearListener cannot null it between
     * the check and the call.
     */
    private BackupListener listener;
    private Context context;
    /**
     * Cached parent folder of all app data folders, ending in a separator; getDataDir computes it
     * once.
     */
    private String dataDir;
    /**
     * Cached external files folder with a trailing separator; it stays null while the system gives
     * no folder, so getExternalDir tries again on the next call.
     */
    private String externalDir;
    private static BackupManager instance = null;
    private static String TAG = "BackupManager";

    /**
     * Runs only on the first successful getInstance; no listener is set yet at this point, so a
     * failure in createBackupDir reaches only the log.
     */
    private BackupManager(Context context) {
        this.context = context;
        createBackupDir();
        installBusybox();
    }

    /**
     * The tar of backups and restores runs the app's own busybox copy, from its assets.
     */
    private void installBusybox() {
        File busybox = new File(app4pda.getAppFilesPath(context) + "busybox");
        // An IOException from the asset or the copy is only printed, so construction goes ahead
        // without the binary.
        try {
            AppUtils.copyToFile(context.getAssets().open("busybox"), busybox);
            // The tar commands run this path directly as a program, so it must carry the execute
            // bit.
            busybox.setExecutable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no instance exists yet and com.g.b.a_2.c() is false; the check is repeated
     * on later calls until it passes. Once created, the instance lives for the process, and each
     * call swaps in the given listener, even null, so earlier callers stop receiving messages.
     */
    public static BackupManager getInstance(Context context, BackupListener listener) {
        if (instance == null && com.g.b.a_2.c()) {
            // The application context is stored so the long-lived singleton does not keep the
            // caller's activity alive.
            instance = new BackupManager(context.getApplicationContext());
        }
        if (instance != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /**
     * Looks up the package uid and recursively makes that uid both owner and group of the
     * package's data folder. An unknown package reports code -4 and runs no command. Example: uid
     * 10123 and package a.b give chown -R 10123:10123 '<dataDir>a.b'.
     */
    private void chownPackageData(String packageName, CommandCallback callback) {
        ApplicationInfo app = null;
        try {
            app = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(-4, "[find uid exception] " + e.getMessage());
        }
        if (app != null) {
            String command = "chown -R " + app.uid + ":" + app.uid + " " + shellQuote(getDataDir() + packageName);
            runRootCommand(command, "chown", callback);
        }
    }

    /**
     * Archives the package folder relative to the data folder (-C dataDir, then the bare package
     * name). The tar entries therefore start with the package name, and extracting with the same
     * -C puts them back in place. The output file is <externalDir><tarFileName>.
     */
    private void createTar(String packageName, String tarFileName, CommandCallback callback) {
        String command = app4pda.getAppFilesPath(context) + "busybox tar -cf " + shellQuote(getExternalDir() + tarFileName) + " -C " + shellQuote(getDataDir()) + " " + shellQuote(packageName);
        runRootCommand(command, "create tar", callback);
    }

    /**
     * Extracts only the package's own entries into the data folder, then chains chownPackageData;
     * callback receives either the tar failure or the chown result, never both.
     */
    private void extractTar(String tarFileName, final String packageName, final CommandCallback callback) {
        // After a successful extraction the restored data gets the package's uid back
        CommandCallback commandCallback = new CommandCallback() {
            @Override
            public void onResult(int resultCode, String error) {
                if (TextUtils.isEmpty(error)) {
                    chownPackageData(packageName, callback);
                } else {
                    if (callback != null)
                        callback.onResult(resultCode, error);
                }
            }
        };
        String command = app4pda.getAppFilesPath(context) + "busybox tar -xf " + shellQuote(getExternalDir() + tarFileName) + " -C " + shellQuote(getDataDir()) + " " + shellQuote(packageName);
        runRootCommand(command, "extract tar", commandCallback);
    }

    /**
     * Wraps the value in single quotes for the shell and turns each embedded quote into '\''
     * (close, escaped quote, reopen), so spaces or quotes in a path stay one argument; for example
     * it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Lazily finds the folder that holds every app's data folder by climbing from this app's files
     * path to the folder named after its package. Example: for files path /data/data/a.b/files and
     * package a.b, the climb stops at a.b and the result is /data/data/.
     */
    private String getDataDir() {
        if (dataDir == null) {
            // Walk up from the app's files path to its package directory; the parent holds all app data dirs
            File curDir = new File(app4pda.getAppFilesPath(context));
            boolean needSearchPath = true;
            while (needSearchPath) {
                if (context.getPackageName().equals(curDir.getName())) {
                    dataDir = curDir.getParent();
                    // The trailing separator lets callers append a package name directly.
                    if (!dataDir.endsWith(File.separator)) {
                        dataDir += File.separator;
                    }
                    needSearchPath = false;
                } else if (curDir.getParentFile() != null) {
                    curDir = curDir.getParentFile();
                } else {
                    // No folder on the path is named after the package: the files folder's
                    // parent is then the app's data folder.
                    dataDir = new File(app4pda.getAppFilesPath(context)).getParentFile().getParent() + File.separator;
                    needSearchPath = false;
                }
            }
        }
        return dataDir;
    }

    /**
     * Returns null while the system offers no external files folder, for example when shared
     * storage is unavailable.
     */
    private String getExternalDir() {
        if (externalDir == null) {
            File backupDir = context.getExternalFilesDir(null);
            if(backupDir != null){
                externalDir = backupDir.toString();
                if (!externalDir.endsWith(File.separator)) {
                    externalDir += File.separator;
                }
            }
        }
        return externalDir;
    }

    /**
     * Makes sure the archive folder exists; it is skipped when no external folder is available,
     * and a failed mkdirs is reported with code -3.
     */
    private void createBackupDir() {
        String externalDir = getExternalDir();
        if (externalDir == null) {
            return;
        }
        File backupDir = new File(externalDir);
        if (!backupDir.exists()) {
            if (!backupDir.mkdirs()) {
                String error = context.getString(R.string.error_create_backup,-3, "Error create backup dir : " + backupDir.getPath());
                notifyError(error);
                Log.w(TAG, error);
            }
        }
    }

    /**
     * Detaches the receiver; operations still running then drop their messages instead of
     * delivering them.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Sends the progress message on the calling thread, then tars the package on a new thread.
     * callback.onCreated runs only when tar reports no error text, so callback must not be null.
     * onFinished is still sent when com.g.b.a_2.b() is false or the item has no package info, and
     * in that case no archive is made.
     */
    public void createBackup(final InstalledPackageItem2 item, final BackupCreatedCallback callback) {
        if (listener != null) {
            listener.onProgress(context.getString(R.string.backup_create));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (com.g.b.a_2.b() && item != null && item.getPackageInfo() != null) {
                        createTar(item.getPackageName(), item.getPackageName() + ".tar", new CommandCallback() {
                            @Override
                            public void onResult(int resultCode, String error) {
                                if (TextUtils.isEmpty(error)) {
                                    callback.onCreated(item);
                                    notifyStatus(context.getString(R.string.backup_create_complete));
                                } else {
                                    String errorMsg = context.getString(R.string.error_create_backup, resultCode, error);
                                    notifyError(errorMsg);
                                    Log.w(TAG, errorMsg);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Read once into a local so a clearListener on another thread cannot null it
                // between the check and the call; this point is reached even after a caught
                // exception.
                BackupListener currentListener = listener;
                if (currentListener != null)
                    currentListener.onFinished();
            }
        }).start();
    }

    /**
     * Does nothing, not even onProgress or onFinished, when <package>.tar is missing from the
     * external folder. Otherwise it extracts the archive on a new thread and restores ownership.
     * The archive is deleted only after both steps report no error text, so a failed restore
     * leaves it in place for another try.
     */
    public void restoreBackup(final String packageName) {
        final File archive = new File(getExternalDir() + packageName + ".tar");
        if (archive.exists()) {
            if (listener != null) {
                listener.onProgress(context.getString(R.string.backup_extract));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (com.g.b.a_2.b()) {
                            extractTar(packageName + ".tar", packageName, new CommandCallback() {
                                @Override
                                public void onResult(int resultCode, String error) {
                                    if (TextUtils.isEmpty(error)) {
                                        if (archive.delete()) {
                                            notifyStatus(context.getString(R.string.backup_extract_complete));
                                        } else {
                                            // The data is already restored at this point; code -5
                                            // only reports that the archive could not be removed.
                                            notifyError(context.getString(R.string.error_restore_backup, -5, "Error delete archive : " + archive.getPath()));
                                        }
                                    } else {
                                        String errorMsg = context.getString(R.string.error_restore_backup, resultCode, error);
                                        notifyError(errorMsg);
                                        Log.w(TAG, errorMsg);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BackupListener currentListener = listener;
                    if (currentListener != null) {
                        currentListener.onFinished();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs one shell command through com.g.a.b.a_2 as root, logging it first when extended logging
     * is on. The anonymous subclass keeps the last line its String override receives. Its int
     * override passes the int argument and that line to callback, prefixed with the tag, e.g.
     * "[chown] Operation not permitted"; empty text is passed unchanged. Callers judge success by
     * empty text alone, so any recorded line counts as failure. A thrown exception is reported as
     * code -2.
     */
    private void runRootCommand(String command, final String tag, final CommandCallback callback) {
        if (PrefHelper.getInstance(context).isExtendedLog()) {
            Log.d(TAG, "Start root command : " + command);
        }
        com.g.a.b.a_2 root = new com.g.a.b.a_2(0, new String[]{command}) {
            // Last output line of the command
            private String error;
            @Override
            public void a(int id, int exitCode) {
                super.a(id, exitCode);
                if (callback != null) {
                    callback.onResult(exitCode, TextUtils.isEmpty(error) ? error : ("[" + tag + "] " + error));
                }
            }

            @Override
            public void a(int id, String line) {
                super.a(id, line);
                this.error = line;
            }
        };
        try {
            com.g.b.a_2.a(true).a(root);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(-2, "[" + tag + " exception] " + e.getMessage());
        }
    }

    /**
     * Both notify helpers copy the listener first, so messages are dropped rather than failing
     * when it has been cleared.
     */
    private void notifyStatus(String msg) {
        BackupListener currentListener = listener;
        if (currentListener != null)
            currentListener.onMessage(msg);
    }

    private void notifyError(String msg) {
        BackupListener currentListener = listener;
        if (currentListener != null)
            currentListener.onError(msg);
    }

    /**
     * Receives the item whose archive was written without error text.
     */
    public interface BackupCreatedCallback {
        void onCreated(InstalledPackageItem2 item);
    }

    /**
     * onProgress is sent on the caller's thread at the start; onMessage, onError and onFinished
     * may arrive from background threads, so receivers that touch views must move to the main
     * thread themselves.
     */
    public interface BackupListener {
        void onFinished();

        void onProgress(String msg);

        void onError(String msg);

        void onMessage(String msg);
    }

    /**
     * Result of one step: null or empty error text means success whatever the code; codes -2 and
     * -4 come from this class itself rather than from a command.
     */
    private interface CommandCallback {
        void onResult(int resultCode, String error);
    }
}
