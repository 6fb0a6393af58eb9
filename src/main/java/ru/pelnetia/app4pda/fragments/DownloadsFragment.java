/*
 * Lists the download directory as a sorted, filterable list that mixes active downloads,
 * downloaded files and groups of files sharing one package, and lets the user install, rename,
 * delete, pause or resume them. onActivityCreated wires the shared helpers, registers a package
 * broadcast receiver and schedules loadDownloads. loadDownloads fills itemList on a worker thread,
 * and the loading flag keeps refreshes off until it ends. Download and backup callbacks post their
 * view work to the UI thread, where entries in itemList are updated, replaced or regrouped.
 * Installing over an installed package whose signature differs goes through an optional backup and
 * a system uninstall; the removal broadcast then opens the installer through pendingUninstall, and
 * onDestroyView undoes the registrations.
 */
package ru.pelnetia.app4pda.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.internal.view.SupportMenuInflater;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.adapters.AppInfoRecyclerAdapter;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.dialog.ChoiceDialog;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.dialog.RenameFileDialog;
import ru.pelnetia.app4pda.fragments.base.BaseRecyclerFragment;
import ru.pelnetia.app4pda.items.AppFileItem;
import ru.pelnetia.app4pda.items.DownloadFileItem;
import ru.pelnetia.app4pda.items.DownloadItem;
import ru.pelnetia.app4pda.items.DownloadPackageGroup;
import ru.pelnetia.app4pda.items.InstalledPackageItem2;
import ru.pelnetia.app4pda.items.ItemSource;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.SectionedInfoList;
import ru.pelnetia.app4pda.items.PackageOwner;
import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.BackupManager;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.backup.NotificationHelper;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.icon.BackgroundTask;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.collection.SortedFilterMap;

public class DownloadsFragment extends BaseRecyclerFragment {
    /**
     * Serves as the fragment's local tag and as the fragment-manager tag of the backup prompt.
     */
    private static String TAG = "DownloadsFragment";
    /**
     * Read once from settings in onActivityCreated. addFile joins it to file names by plain
     * concatenation, so it must end with a separator for those paths to point at the file.
     */
    private String downloadDir;
    /**
     * Stays true until the loadDownloads worker finishes. While it is set, sortList, refreshList
     * and the per-item refresh in onDownloadUpdated do nothing, so the adapter is not redrawn
     * while the worker is still filling itemList.
     */
    private boolean loading = true;
    private AppDatabase database;
    private PackageHelper packageHelper;
    private DownloadService downloadQueue;
    private NotificationHelper notificationHelper;
    private String title;
    private AppInfoRecyclerAdapter adapter;
    private BackupManager backupManager;
    /**
     * Set by deletePackage when waitFor is true. packageReceiver opens the installer for it when
     * its package is removed, and clears it on any removal broadcast that carries a package name.
     */
    private InstalledPackageItem2 pendingUninstall;
    /**
     * Registered with the app context in onPrepareView and cleared in onDestroyView, so other code
     * can get a snapshot of the downloads in itemList only while the view exists.
     */
    private ru.pelnetia.app4pda.DownloadsProvider downloadsProvider = new ru.pelnetia.app4pda.DownloadsProvider() {
        @Override
        public HashMap<String, DownloadItem> getDownloadedPackages() {
            // Keyed by describe() of every download currently in the list.
            HashMap<String, DownloadItem> files = new HashMap<>();
            Collection<ListItem> items = itemList.values();
            for (ListItem item : items) {
                if (item instanceof DownloadItem)
                    files.put(item.describe(), (DownloadItem) item);
            }
            return files;
        }
    };
    /**
     * Each callback posts its work to the UI thread before it touches dialogs, snackbars or
     * toasts.
     */
    private BackupManager.BackupListener backupCallback = new BackupManager.BackupListener() {
        // Created lazily by onProgress and set to null by onFinished, so the next backup gets a
        // fresh dialog.
        private ProgressDialog dialog;

        @Override
        public void onFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }

        @Override
        public void onProgress(final String msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A single dialog in the field shows the latest progress message, and
                    // onFinished dismisses it.
                    if (dialog == null) {
                        dialog = new ProgressDialog(getContext());
                        dialog.setCancelable(false);
                    }
                    dialog.setMessage(msg);
                    if (!dialog.isShowing())
                        dialog.show();
                }
            });
        }

        @Override
        public void onError(final String errorMsg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The snackbar stays until it is dismissed and shows only a generic title; the
                    // full error text opens in a dialog with small text when the action is tapped.
                    showSnackbar(getString(R.string.error), Snackbar.LENGTH_INDEFINITE, R.string.action_more, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageDialog dialog = MessageDialog.newInstance(getString(R.string.error), errorMsg);
                            dialog.setMessageTextSize(12);
                            dialog.show(getFragmentManager(), "ErrorDescription");
                        }
                    });
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    /**
     * Installed as the database listener in onActivityCreated. It lets the database reuse the
     * list's own DownloadItem for a file name and attaches progressListener to it, so updates
     * reach this fragment. It returns null when the name is not in the list, or when that key
     * holds a file or group entry.
     */
    private AppDatabase.DownloadResolver lookupCallback = new AppDatabase.DownloadResolver() {
        @Override
        public DownloadItem findDownload(String fileName) {
            if (itemList != null) {
                ListItem item = itemList.findItem(fileName);
                if (item instanceof DownloadItem) {
                    ((DownloadItem) item).setCallback(progressListener);
                    return (DownloadItem) item;
                }
            }
            return null;
        }
    };
    /**
     * Receives download events. Each event changes itemList only inside a Runnable posted to the
     * UI thread.
     */
    private DownloadItem.DownloadListener progressListener = new DownloadItem.DownloadListener() {
        @Override
        public void onFileRenamed(final String oldFile, final String newFile) {
            // The lookup runs on the calling thread before the post. An unknown old name, or a key
            // that holds a file entry, makes the rename a no-op.
            final ListItem file = itemList.findItem(oldFile);
            if (file != null && file instanceof DownloadItem) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same object moves to the new key: it is added under newFile first,
                        // and then the old key is dropped.
                        itemList.addItem(newFile, file);
                        itemList.remove(oldFile);
                        refreshList();
                    }
                });
            }
        }

        @Override
        public void onDownloadUpdated(final DownloadItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On status 0 the download entry is replaced by a file entry for its file. The
                    // download is removed before the file entry is added.
                    if (item.isStatus(DownloadItem.COMPLETED)) {
                        itemList.remove(item.describe());
                        DownloadsFragment.this.addFile(item.getFile(), item.getPackageInfo());
                        refreshList();
                    } else {
                        // When rebindHolder cannot update the bound row in place, the item is
                        // refreshed through the adapter, except during loading.
                        if (!item.rebindHolder(getSelectionFlags())) {
                            if (!loading) {
                                refreshItem(item);
                            }
                        }
                    }
                }
            });
            // The database write happens on the calling thread for every update, completion
            // included, without waiting for the posted UI work.
            database.upsertDownload(item);
        }

        @Override
        public void onDownloadRemoved(final DownloadItem item) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A full refresh happens only when removeItem reports that the list's
                    // membership or order changed.
                    if (removeItem(item)) {
                        refreshList();
                    }
                }
            });
        }
    };
    private SparseArray<InstalledPackageItem2> sparseFiles = new SparseArray<InstalledPackageItem2>();
    /**
     * Downloads always sort before files and groups, and downloads are ordered among themselves by
     * ascending date. Files and groups are compared through a representative file: a group first
     * sorts its own children with this same comparator, then is represented by its first child.
     * Items that are neither a file nor a group compare equal to everything below the download
     * checks.
     */
    private Comparator<ListItem> sortComparator = new Comparator() {
        public int compareItems(ListItem lhs, ListItem rhs) {
            int comparison = 0;

            // The mode is read on every comparison, so a new setting takes effect at the next sort
            // without rebuilding the list.
            int sortMode = mSettings.getSortMode();

            if (lhs instanceof DownloadItem && rhs instanceof DownloadItem) {
                return ((DownloadItem) lhs).getDate().compareTo(((DownloadItem) rhs).getDate());
            } else {
                if (lhs instanceof DownloadItem) {
                    return -1;
                }

                if (rhs instanceof DownloadItem) {
                    return 1;
                }
            }

            DownloadFileItem f1 = (lhs instanceof DownloadFileItem) ? (DownloadFileItem) lhs : null;
            DownloadFileItem f2 = (rhs instanceof DownloadFileItem) ? (DownloadFileItem) rhs : null;

            if (lhs instanceof DownloadPackageGroup) {
                ((DownloadPackageGroup) lhs).sort(sortMode, this);
                f1 = ((DownloadPackageGroup) lhs).getFile(0);
            }
            if (rhs instanceof DownloadPackageGroup) {
                ((DownloadPackageGroup) rhs).sort(sortMode, this);
                f2 = ((DownloadPackageGroup) rhs).getFile(0);
            }

            if (f1 == null || f2 == null)
                return 0;

            if (f1 == f2)
                return 1;

            switch (sortMode) {
                case 0:
                    // Mode 0 swaps the operands, so newer download dates come first. Modes 1 to 3
                    // are ascending: sizes 10 and 20 give -1, which puts the smaller file first.
                    comparison = f2.getDownloadDate().compareTo(f1.getDownloadDate());
                    break;
                case 1:
                    comparison = f1.getFileSize() < f2.getFileSize() ? -1 : (f1.getFileSize() > f2.getFileSize() ? 1 : 0);
                    break;
                case 2:
                    // Mode 2 lowercases both subtitles, so the comparison ignores case; mode 3
                    // compares titles with case. Any other mode leaves comparison at 0, and all
                    // files then compare equal.
                    comparison = f1.getSubtitle().toLowerCase().compareTo(f2.getSubtitle().toLowerCase());
                    break;
                case 3:
                    comparison = f1.getTitle().compareTo(f2.getTitle());
                    break;
            }
            return comparison;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareItems((ListItem) lhs, (ListItem) rhs);
        }
    };
    /**
     * Downloads are keyed by describe(). Files are keyed by package name when one is known and by
     * file name otherwise, so every APK of one package lands under a single key. Order comes from
     * sortComparator.
     */
    private SectionedInfoList<ListItem> itemList = new SectionedInfoList<>(sortComparator);
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A removal of any package clears pendingUninstall, even when it is not the
                // awaited one. The installer opens only when the removed package matches.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && pendingUninstall != null) {
                    Uri data = intent.getData();
                    if (data != null) {
                        String packageName = data.getSchemeSpecificPart();
                        if (packageName != null) {
                            if (TextUtils.equals(packageName, pendingUninstall.getPackageName())) {
                                openInstaller(pendingUninstall);
                            }
                            pendingUninstall = null;
                        }
                    }
                }

                // Every newly added package triggers restoreBackup when backups are enabled. The
                // manager is created lazily with backupCallback, the same way backupAndDelete
                // creates it.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    Uri data = intent.getData();
                    if (data != null) {
                        String packageName = data.getSchemeSpecificPart();
                        if (mSettings.isBackupEnabled() && backupManager == null) {
                            backupManager = BackupManager.getInstance(getActivity(), backupCallback);
                        }
                        if (mSettings.isBackupEnabled() && backupManager != null) {
                            backupManager.restoreBackup(packageName);
                        }
                    }
                }
            }
        }
    };

    /**
     * Called after a new sort mode is chosen. It re-sorts and redraws only once loading has
     * finished.
     */
    private void sortList() {
        if (!loading) {
            itemList.sort();
            refreshAdapter();
        }
    }

    @Override
    protected void selectAll() {
        Collection<ListItem> items = itemList.values();
        for (ListItem item : items) {
            if (item instanceof ItemSource) {
                for (int i = 0; i < ((ItemSource) item).count(); i++) {
                    toggleSelection(((ItemSource) item).get(i), true);
                }
            } else
                toggleSelection(item, true);
        }
    }

    private void refreshList() {
        if (!loading)
            refreshAdapter();
    }

    /**
     * Unwraps a thread's runnable into its download. It returns null for runnables that are not
     * TaskRunnable, for tasks that are not DownloadTask, for finished tasks and for tasks without
     * a download.
     */
    private DownloadItem findDownloadTask(Runnable r) {
        if (r instanceof BackgroundTask.TaskRunnable) {
            BackgroundTask task = ((BackgroundTask.TaskRunnable) r).getTask();
            if (task instanceof DownloadService.DownloadTask && task.getState() != BackgroundTask.TaskState.FINISHED) {
                DownloadItem item = ((DownloadService.DownloadTask) task).getDownload();
                if (item != null)
                    return item;
            }
        }

        return null;
    }

    /**
     * Turns one file into a list entry. An existing download under the same key blocks the file. A
     * single file already under the key is replaced by a group that holds both files, and an
     * existing group takes the file as another child.
     */
    private void addFile(File file, PackageInfo pi) {
        // Missing paths and directories are skipped without adding anything.
        if (file.exists() && file.isFile()) {
            String name = file.getName();
            String title = null;
            // Package info is parsed only for .apk files the caller gave none for. Completed
            // downloads pass their own, which saves a second parse.
            if (name.endsWith(".apk") && pi == null)
                pi = packageHelper.getPackageInfo(downloadDir + name, 0);
            if (pi != null) {
                // Pointing both source paths at the archive lets the label and icon be loaded from
                // the file, not from an installed copy.
                pi.applicationInfo.sourceDir = downloadDir + name;
                pi.applicationInfo.publicSourceDir = downloadDir + name;
                title = packageHelper.getAppLabel(pi, file.getAbsolutePath());
            }
            // For example, two APKs of com.example.app both get the key com.example.app and end up
            // in one group, while a non-APK file such as notes.txt stays keyed by its own name.
            if (pi != null)
                name = pi.packageName;

            ListItem old = itemList.findItem(name);

            // The key still belongs to a download entry, which onDownloadUpdated replaces only
            // after the download completes, so the file is not added.
            if (old != null && old instanceof DownloadItem)
                return;

            InstalledPackageItem2 fileItem = new InstalledPackageItem2(title, file, pi);

            if (old != null) {
                if (old instanceof DownloadFileItem) {
                    // The new group starts with the existing file and gets the same click,
                    // long-click and more listeners as other rows, so its events reach this
                    // fragment.
                    DownloadPackageGroup group = new DownloadPackageGroup((DownloadFileItem) old, sortComparator);
                    group.setClickListener(getItemClickListener());
                    group.setLongClickListener(getItemLongClickListener());
                    group.setItemListener(getMoreClickListener());
                    group.addItem(fileItem);
                    // Adding under the same key replaces the single file entry with the group.
                    itemList.addItem(name, group);
                } else if (old instanceof DownloadPackageGroup) {
                    ((DownloadPackageGroup) old).addItem(fileItem);
                    // The group's first file may have changed, so the list is told the entry
                    // changed and placeKey moves it to its sorted position.
                    itemList.onItemAdded(name, old);
                    itemList.placeKey(name);
                }
            } else {
                itemList.addItem(name, fileItem);
            }

            // The return value is ignored. The call applies the current select filter to the new
            // file through setSelected3.
            isSelectable(fileItem);
        }
    }

    @Override
    public String getLocalTag() {
        return TAG;
    }

    @Override
    public String getTitle() {
        // Cached after the first call made while attached. It returns null before an activity
        // exists.
        if (title == null && getActivity() != null)
            title = getString(R.string.downloads);
        return title;
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        // The adapter is built only once, and the list is switched to the current selection flags
        // before the adapter wraps it.
        if (adapter == null) {
            itemList.setMode(getSelectionFlags());
            adapter = new AppInfoRecyclerAdapter(getActivity(), itemList, getTitle(), getSelectionFlags());
        }
        return adapter;
    }

    @Override
    public void onPrepareView() {
        super.onPrepareView();
        mAppContext.setDownloadsProvider(downloadsProvider);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity activity = getSupportActivity();

        database = AppDatabase.getInstance(mAppContext);
        packageHelper = PackageHelper.getInstance(mAppContext);
        downloadQueue = DownloadService.getInstance(mAppContext);
        // From here on the database resolves file names to list entries through lookupCallback.
        database.setListener(lookupCallback);

        notificationHelper = NotificationHelper.getInstance(mAppContext);

        IntentFilter broadcastFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        broadcastFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        broadcastFilter.addDataScheme("package");
        activity.registerReceiver(packageReceiver, broadcastFilter);

        downloadDir = mSettings.getDownloadPath();

        // Loading is deferred by DELAY_ACTION_DEFAULT rather than started inside
        // onActivityCreated.
        runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                loadDownloads();
            }
        }, DELAY_ACTION_DEFAULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateCustomOptionsMenu(SupportMenu menu, SupportMenuInflater inflater) {
        inflater.inflate(R.menu.menu_downloads, menu);
        return true;
    }

    @Override
    public boolean onCreateCustomSplitActionMenu(SupportMenu menu, SupportMenuInflater inflater) {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mAppContext.setDownloadsProvider(null);

        // The receiver was registered on the activity, so it is unregistered there too.
        if (packageReceiver != null && getActivity() != null)
            getActivity().unregisterReceiver(packageReceiver);

        // Undoes the database listener set in onActivityCreated.
        if (database != null)
            database.setListener(null);

        // Clearing the listener stops the backup manager from calling backupCallback after the
        // view is gone.
        if (backupManager != null) {
            backupManager.clearListener();
            backupManager = null;
        }

        pendingUninstall = null;

        itemList.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_download_sorting:
                // The keys 0 to 3 are the sort modes handled in sortComparator, and the current
                // mode is preselected.
                SparseArray<CharSequence> items = new SparseArray<>();
                items.put(0, getString(R.string.sorting_by_date_download));
                items.put(1, getString(R.string.sorting_by_size));
                items.put(2, getString(R.string.sorting_by_filename));
                items.put(3, getString(R.string.sorting_by_apk_name));
                ChoiceDialog choiceDialog = ChoiceDialog.newInstance(getString(R.string.sorting), items, mSettings.getSortMode());
                choiceDialog.setListener(new ChoiceDialog.ChoiceListener() {
                    @Override
                    public void onItemSelected(int mode) {
                        mSettings.setSortMode(mode);
                        sortList();
                    }
                });
                choiceDialog.show(getFragmentManager(), "SortingDialog");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code 2 used in loadDownloads as a bit test, so any code with that
        // bit set also triggers the reload.
        if ((requestCode & 2) != 0) {
            // Each matching granted entry starts loadDownloads.
            for (int i = 0; i < grantResults.length; i++) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    loadDownloads();
            }
        }
    }

    /**
     * Does nothing when the item is null or its file is missing. From Android N a plain file URI
     * cannot be handed to another app, so a FileProvider URI with the authority package name plus
     * .fileprovider is used, together with a read grant.
     */
    private void openInstaller(InstalledPackageItem2 app) {
        if (app != null) {
            File file = app.getFile();
            if (file.exists()) {
                Intent promptInstall = new Intent(Intent.ACTION_VIEW);

                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }

                // The MIME type comes from the URI's extension; for an .apk that is the
                // package-archive type the installer handles.
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                promptInstall.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // A failed launch is only printed. The notification is still cancelled.
                    startActivity(promptInstall);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cancels the notification whose id is the absolute value of the hash code of the
                // item's subtitle.
                notificationHelper.cancelNotification(Math.abs(app.getSubtitle().hashCode()));
            }
        }
    }

    @Override
    protected boolean isSelectable(ListItem item) {
        boolean selected = false;
        if (item instanceof ItemSource) {
            int count = ((ItemSource) item).count();
            for (int i = 0; i < count; i++) {
                selected |= isSelectable(((ItemSource) item).get(i));
            }
        } else {
            selected |= super.isSelectable(item);
            if (item instanceof AppFileItem)
                selected |= ((AppFileItem) item).setSelected3(mSettings.getSelectFilter());
        }
        return selected;
    }

    @Override
    protected void onSearch(String query) {
        // Filters entries by the query and redraws at once, even during loading.
        itemList.applyFilter(query);
        refreshAdapter();
    }

    /**
     * Checks signatures only when the package is installed and the
     * no_calc_signatyre_app_befor_install setting is off, or when force is set; otherwise it opens
     * the installer directly. With known signatures, a match installs and a mismatch goes to
     * backupAndDelete. With unknown signatures, they are read on a worker thread, and the method
     * calls itself with force. The second pass has signatures stored on the item and so ends in
     * the first branch.
     */
    private void checkSignatureAndInstall(final InstalledPackageItem2 app, boolean force) {
        if (app != null) {
            if ((!mSettings.getBoolean("no_calc_signatyre_app_befor_install", false) && packageHelper.isInstalled(app.getPackageName())) || force) {
                if (app.getPackageInfo() != null && app.getPackageInfo().signatures != null) {
                    if (packageHelper.verifySignature(app.getPackageName(), app.getPackageInfo().signatures))
                        openInstaller(app);
                    else
                        backupAndDelete(app);
                } else {
                    // Without an activity, no dialog is shown, and the check still runs.
                    final ProgressDialog progressDialog = getActivity() != null ? new ProgressDialog(getActivity()) : null;
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.dlg_get_signature));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final PackageInfo pi = packageHelper.getPackageInfo(app.getFile().getAbsolutePath(), PackageManager.GET_SIGNATURES);
                            // The parsed info is stored on the item, so a later check does not
                            // parse the file again.
                            app.setPackageInfo(pi);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null && progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                    if (pi != null && pi.signatures != null)
                                        checkSignatureAndInstall(app, true);
                                    else
                                        openInstaller(app);
                                }
                            });
                        }
                    });
                    thread.start();
                }
            } else
                openInstaller(app);
        }
    }

    /**
     * With backups enabled, the user chooses between backing up before uninstalling and
     * uninstalling without a backup. Otherwise uninstall starts at once. Every path calls
     * deletePackage with waitFor set, so the removal broadcast then opens the installer for the
     * file.
     */
    private void backupAndDelete(final InstalledPackageItem2 app) {
        if (mSettings.isBackupEnabled() && backupManager == null) {
            backupManager = BackupManager.getInstance(getActivity(), backupCallback);
        }
        if (mSettings.isBackupEnabled() && backupManager != null) {
            MessageDialog dlg = MessageDialog.newInstance(getString(R.string.backup), getString(R.string.backup_msg, app.getTitleText()));
            dlg.setNeutralButton(getString(R.string.without_backup));
            dlg.setListener(new MessageDialog.NoOpDialogListener() {
                @Override
                public void onPositiveClick(Bundle bundle) {
                    backupManager.createBackup(app, new BackupManager.BackupCreatedCallback() {
                        @Override
                        public void onCreated(final InstalledPackageItem2 backedUpApp) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The item reported by the backup becomes pendingUninstall,
                                    // and it is posted to the UI thread before the uninstall
                                    // starts.
                                    deletePackage(backedUpApp, true);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onNeutralClick() {
                    deletePackage(app, true);
                }
            });
            dlg.show(getFragmentManager(), TAG);
        } else deletePackage(app, true);
    }

    /**
     * Starts the system uninstall only if the item has a package name and that package is still
     * present. With waitFor, the item is remembered so the removal broadcast can open the
     * installer for its file.
     */
    private void deletePackage(final InstalledPackageItem2 item, boolean waitFor) {
        if (item.hasPackageName() && packageHelper.isInstalled(item.getPackageName())) {
            if (waitFor)
                pendingUninstall = item;
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", item.getPackageName(), null));
            try {
                // The result of this request is not used here. Installation continues from the
                // package-removed broadcast instead.
                startActivityForResult(intent, 25702);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renames only when no file with the new name exists and renameTo succeeds, and the new file
     * is confirmed afterwards. A failed rename leaves the item and the list unchanged.
     */
    private void renameFile(final InstalledPackageItem2 app) {
        RenameFileDialog.newInstance(getActivity(), app, new RenameFileDialog.RenameListener() {
            @Override
            public void onCancelled() {

            }

            @Override
            public void onRenamed(String newName) {
                File file = app.getFile();
                // The new name stays in the same directory as the old file.
                File newFile = new File(file.getParent() + File.separator + newName);
                String oldKey = app.describe();
                if (!newFile.exists() && file.renameTo(newFile) && newFile.exists()) {
                    // Entries keyed by package name keep their key, so in that case only the row
                    // under the key, which may be a group, is redrawn.
                    app.setFile(newFile);
                    // A file without a package is listed under its name, so it moves to the new key.
                    if (itemList.findItem(oldKey) == app && !oldKey.equals(app.describe())) {
                        itemList.addItem(app.describe(), app);
                        itemList.remove(oldKey);
                        refreshList();
                    } else
                        refreshItem(itemList.findItem(app.describe()));
                }
            }
        }).show(getFragmentManager(), "RenamedDialog");
    }

    @Override
    protected boolean canRemoveItem(ListItem item) {
        // The result is the base result ORed with the list's tryFilter for the item's key.
        boolean tryRemove = super.canRemoveItem(item);
        if (item != null) {
            tryRemove |= itemList.tryFilter(item.describe(), false);
        }
        return tryRemove;
    }

    @Override
    protected void clearSuggestions() {
        itemList.clearFilter();
        refreshAdapter();
    }

    // Low 16 bits hold the list position, higher bits the child index inside a group plus one.
    @Override
    protected ListItem getItemAt(int i) {
        // For example, i = 0x20003 gives position 3 and, when that entry is a group, child
        // (0x20003 >> 16) - 1 = 1. Any i up to 0xFFFF returns the group itself, and out-of-range
        // positions return null.
        int key = i & 0xFFFF;
        ListItem val = null;
        if (key >= 0 && key < itemList.size()) {
            val = itemList.getItem(key);
            if (val instanceof ItemSource) {
                if (i > 0xFFFF) {
                    val = ((ItemSource) val).get((i >> 16) - 1);
                }
            }
        }
        return val;
    }

    @Override
    protected int getItemCount() {
        return itemList.size();
    }

    @Override
    protected void setItemFilter(SortedFilterMap.ItemFilter<? super ListItem> filter) {
        itemList.setFilter(filter);
    }

    /**
     * The given item comes first, followed by all selected items. An item that is also selected
     * therefore appears twice.
     */
    private List<ListItem> collectItems(ListItem item) {
        List<ListItem> items = new ArrayList<>();
        if (item != null)
            items.add(item);
        items.addAll(getSelectedItems().values());
        return items;
    }

    /**
     * Runs on the UI thread. For each item, a download whose file exists and whose status is
     * DOWNLOADED is only stopped. Any other existing file is deleted, and only a successful delete
     * removes its entry; for downloads it also cancels the notification and drops the database
     * record. A download with no file is removed the same way, while a file entry whose file is
     * missing stays in the list.
     */
    private void deleteItems(final ListItem item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean remove = false;
                List<ListItem> items = collectItems(item);
                for (int i = 0; i < items.size(); i++) {
                    ListItem file = items.get(i);
                    File f = null;
                    if (file instanceof InstalledPackageItem2)
                        f = new File(downloadDir, ((InstalledPackageItem2) file).getSubtitle());
                    if (file instanceof DownloadItem)
                        f = new File(downloadDir, ((DownloadItem) file).getFileName());
                    if (f != null && f.exists()) {
                        if (file instanceof DownloadItem && ((DownloadItem) file).isStatus(DownloadItem.DOWNLOADED)) {
                            ((DownloadItem) file).setStopped(true);
                        } else if (f.delete()) {
                            remove |= removeItem(file);
                            if (file instanceof DownloadItem) {
                                notificationHelper.cancelNotification(((DownloadItem) file).getHashCode());
                                database.deleteDownload((DownloadItem) file);
                            }
                        }
                    } else {
                        if (file instanceof DownloadItem) {
                            remove |= removeItem(file);
                            notificationHelper.cancelNotification(((DownloadItem) file).getHashCode());
                            database.deleteDownload((DownloadItem) file);
                        }
                    }
                }

                // One refresh covers all removals, and only when at least one entry changed.
                if (remove)
                    refreshList();

                updateActionMode();
            }
        });
    }

    /**
     * Reattaches progressListener, so updates from the queue reach this fragment, marks the
     * download PENDING and submits it.
     */
    private void resumeDownload(final ListItem item) {
        if (item instanceof DownloadItem) {
            ((DownloadItem) item).setCallback(progressListener);
            ((DownloadItem) item).setStatus(DownloadItem.PENDING);
            downloadQueue.submit((DownloadItem) item);
        }
    }

    /**
     * A download waiting for internet becomes STOPPED when part of its file exists and WAIT when
     * none does. One waiting for Wi-Fi becomes WAIT. A queued one is marked active and set to
     * WAIT. Any other status is only marked active.
     */
    private void pauseDownload(final ListItem item) {
        if (item instanceof DownloadItem) {
            DownloadItem download = (DownloadItem) item;

            if (download.isStatus(DownloadItem.WAIT_INTERNET)) {
                if (download.fileExists())
                    download.setStatus(DownloadItem.STOPPED);
                else
                    download.setStatus(DownloadItem.WAIT);
                return;
            }

            if (download.isStatus(DownloadItem.WAIT_WIFI)) {
                download.setStatus(DownloadItem.WAIT);
                return;
            }

            if (download.isStatus(DownloadItem.IN_QUEUE)) {
                download.setActive(true);
                download.setStatus(DownloadItem.WAIT);
                return;
            }

            download.setActive(true);
        }
    }

    /**
     * On Jelly Bean and later, a missing storage permission is requested with code 2 and loading
     * stops; onRequestPermissionsResult calls this again once the permission is granted. The
     * worker adds, in order, downloads held by live download threads, then stored downloads, then
     * every file in the directory. Live objects therefore take their keys before database copies,
     * and downloads before files, whose addFile call then skips those keys.
     */
    private void loadDownloads() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(getSupportActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }

        setRefreshing(true);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When listFiles returns null, as for a missing directory, nothing is added,
                    // but loading is still cleared below.
                    File[] files = new File(downloadDir).listFiles();
                    if (files != null) {
                        // activeCount is only an estimate, and enumerate leaves unused slots null,
                        // which the null check skips.
                        Thread[] threads = new Thread[Thread.activeCount()];
                        Thread.enumerate(threads);

                        for (Thread thread : threads) {
                            if (thread != null && thread instanceof DownloadService.DownloadThread) {
                                // Both the running runnable and each queued runnable of a download
                                // thread are checked, so queued downloads are listed too.
                                Runnable r = ((DownloadService.DownloadThread) thread).getRunnable();

                                DownloadItem download = findDownloadTask(r);
                                if (download != null) {
                                    download.setCallback(progressListener);
                                    itemList.addItem(download.describe(), download);
                                }

                                Collection<Runnable> queue = ((DownloadService.DownloadThread) thread).getQueue();
                                for (Runnable qr : queue) {
                                    download = findDownloadTask(qr);
                                    if (download != null) {
                                        download.setCallback(progressListener);
                                        itemList.addItem(download.describe(), download);
                                    }
                                }
                            }
                        }

                        // Stored downloads are added only under keys not already taken by a live
                        // task's object.
                        Collection<DownloadItem> items = database.getDownloads().values();
                        for (DownloadItem item : items) {
                            if (!itemList.containsKey(item.describe()))
                                itemList.addItem(item.describe(), item);
                        }

                        for (File file : files) {
                            addFile(file, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // loading is cleared even after an exception, because refreshList and
                // sortList do nothing while it is set.
                loading = false;
                // Stops the refresh indicator and draws the finished list on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                        refreshList();
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * When the flags have bit 2 or bit 4 set, downloads get pause or resume and other items get
     * rename. Delete is always added, with an icon only when bit 2 is set. Uninstall is added for
     * a file whose package is installed, again only with those bits.
     */
    @Override
    protected void prepareContextMenu(final Menu menu, final ListItem listItem, final int flags) {
        if (menu instanceof ContextMenu) {
            // The header shows the package icon and title only for items that own a package, and
            // only for a real context menu.
            if (listItem != null && listItem instanceof PackageOwner) {
                ((ContextMenu) menu).setHeaderIcon(mImageLoader.getIcon(((PackageOwner) listItem).getPackageName()));
                ((ContextMenu) menu).setHeaderTitle(listItem.getTitleText());
            }
        }

        if ((flags & 6) != 0 && listItem != null) {
            if (listItem instanceof DownloadItem) {
                // Pause appears for exactly the four statuses pauseDownload handles; any other
                // status offers resume.
                boolean download = ((DownloadItem) listItem).isStatus(DownloadItem.DOWNLOADED) |
                        ((DownloadItem) listItem).isStatus(DownloadItem.IN_QUEUE) |
                        ((DownloadItem) listItem).isStatus(DownloadItem.WAIT_INTERNET);

                download |= ((DownloadItem) listItem).isStatus(DownloadItem.WAIT_WIFI);

                if (download)
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_download_stop, 0, R.string.menu_downloads_stop)
                            .setIcon(isLightTheme() ? R.drawable.ic_menu_pause_dark : R.drawable.ic_menu_pause)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    pauseDownload(listItem);
                                    return true;
                                }
                            }), MenuItem.SHOW_AS_ACTION_ALWAYS);
                else
                    MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_download_proceed, 0, R.string.menu_downloads_proceed)
                            .setIcon(isLightTheme() ? R.drawable.ic_menu_play_dark : R.drawable.ic_menu_play)
                            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    resumeDownload(listItem);
                                    return true;
                                }
                            }), MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_download_rename, 0, R.string.menu_downloads_rename)
                        .setIcon(isLightTheme() ? R.drawable.ic_menu_edit_dark : R.drawable.ic_menu_edit)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (listItem instanceof InstalledPackageItem2)
                                    renameFile((InstalledPackageItem2) listItem);
                                return true;
                            }
                        }), MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Icon 0 leaves the delete entry without an icon.
        int icon = 0;
        if ((flags & 2) != 0) {
            icon = isLightTheme() ? R.drawable.ic_menu_delete_dark : R.drawable.ic_menu_delete;
        }

        MenuItemCompat.setShowAsAction(menu.add(0, R.id.menu_delete, 0, R.string.menu_delete)
                .setIcon(icon)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The confirmation lists the names that deleteItems will act on, and the
                        // delete runs only on the positive button.
                        MessageDialog dlg = MessageDialog.newInstance(getActivity().getString(R.string.menu_delete), buildDeleteMessage(listItem));
                        dlg.setListener(new MessageDialog.NoOpDialogListener() {
                            @Override
                            public void onPositiveClick(Bundle bundle) {
                                deleteItems(listItem);
                            }
                        });
                        dlg.show(getFragmentManager(), "RemoveDialog");
                        return true;
                    }
                }), MenuItem.SHOW_AS_ACTION_ALWAYS);

        if ((flags & 6) != 0
                && listItem != null && listItem instanceof InstalledPackageItem2 && ((InstalledPackageItem2) listItem).hasPackageName()
                && packageHelper.isInstalled(((InstalledPackageItem2) listItem).getPackageName())) {
            menu.add(0, R.id.menu_uninstall, 0, R.string.menu_uninstall)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // waitFor is false here, so no installer opens after this uninstall.
                            deletePackage((InstalledPackageItem2) listItem, false);
                            return true;
                        }
                    });
        }
    }

    /**
     * For example, with ten items, names are appended for i = 0 to 6 and "..." after the seventh,
     * so seven names are shown. Items of neither type add no name but still count toward that
     * limit, and trim drops the final newline.
     */
    private String buildDeleteMessage(ListItem item) {
        StringBuilder sb = new StringBuilder();
        List<ListItem> items = collectItems(item);
        for (int i = 0; i < items.size(); i++) {
            ListItem file = items.get(i);
            String name = null;
            if (file instanceof AppFileItem)
                name = ((AppFileItem) file).getSubtitle();
            if (file instanceof DownloadItem)
                name = ((DownloadItem) file).getFileName();
            if (name != null)
                sb.append(name).append("\n");
            if (i > 5) {
                sb.append("...");
                break;
            }
        }

        return sb.toString().trim();
    }

    /**
     * Only single file entries react to a click, by starting the signature check and install;
     * downloads and groups do nothing here.
     */
    @Override
    protected void onItemClick(View view, ListItem item) {
        if (item instanceof InstalledPackageItem2)
            checkSignatureAndInstall((InstalledPackageItem2) item, false);
    }

    /**
     * Deselects the item, then updates the entry under its key. In a group, the child is removed
     * by description. One child left means the group is replaced by that child. No children left
     * means the key is removed. If the removed index was not 0, the first file is unchanged and
     * the row is only redrawn. Index 0 means the group is re-placed by its new first file. The
     * result tells callers whether a full refresh is needed.
     */
    protected boolean removeItem(ListItem file) {
        String hash = file.describe();
        toggleSelection(file, false);

        ListItem old = itemList.findItem(hash);

        boolean removed;
        if (old instanceof ItemSource) {
            ItemSource group = (ItemSource) old;
            int index = group.removeItem(file.getDescription());
            itemList.onItemAdded(hash, old);
            if (group.count() == 1) {
                itemList.addItem(hash, group.get(0));
                removed = true;
            } else {
                if (group.count() == 0)
                    removed = itemList.remove(hash) != null;
                else if (index != 0) {
                    if (!old.rebindHolder(getSelectionFlags()))
                        refreshItem(old);
                    removed = false;
                } else {
                    // For example, in a group of a, b and c, removing a changes the file the group
                    // sorts by, so it is moved; removing b only redraws the row and returns false.
                    itemList.placeKey(old.describe());
                    removed = true;
                }
            }
        } else
            removed = itemList.remove(hash) != null;

        return removed;
    }
}
