/*
 * Queues file downloads and runs them on a shared thread pool, reporting progress in system
 * notifications and keeping each item in a persisted download store. startDownload picks a route
 * from the "download_app" setting: the platform DownloadManager, the app's own queue through
 * enqueueDownload and submit, or a browser intent. submit either marks an item IN_QUEUE and starts
 * a DownloadTask on the executor, or leaves it waiting, and stores it in both cases. Each
 * DownloadTask runs doInBackground, which calls downloadFile to stream the body to disk with HTTP
 * Range resume and then settles notifications and the store from the final status. The pool size
 * follows the "downloads_threads" preference through the singleton's listener.
 */
package ru.pelnetia.app4pda.backup;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.net.ssl.HttpsURLConnection;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.icon.BackgroundTask;
import ru.pelnetia.app4pda.dialog.MessageDialog;
import ru.pelnetia.app4pda.fragments.DownloadsFragment;
import ru.pelnetia.app4pda.items.DownloadItem;
import ru.pelnetia.app4pda.items.Labeled;
import ru.pelnetia.app4pda.receivers.NotificationDownloadReceiver;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.util.AbiUtils;
import ru.pelnetia.app4pda.util.AppUtils;

import static android.app.Notification.VISIBILITY_PRIVATE;
import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;

public class DownloadService implements PrefHelper.PrefChangeListener {

    /**
     * Builds every worker as a DownloadThread named "DownloadTask #n", with n counting up from 1,
     * so the executor can record the running task on the thread.
     */
    private final static ThreadFactory threadFactory = new ThreadFactory() {

        // Atomic, so two threads created at the same moment never get the same number.
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new DownloadThread(runnable, "DownloadTask #" + counter.getAndIncrement());
        }
    };
    /**
     * Static, so every DownloadTask of every DownloadService shares one pool; it starts with 3
     * core threads until the constructor applies the preference.
     */
    private final static DownloadExecutor executor = new DownloadExecutor(3, threadFactory);
    /**
     * Assigned by getInstance on first use and never cleared in this class.
     */
    private static DownloadService instance;
    private final Context context;
    private final PrefHelper settings;
    private final NotificationManager notificationManager;
    /**
     * Held weakly; reportDownloadInfo checks get() for null and skips the stats request when the
     * helper is gone.
     */
    private final WeakReference<HttpHelper> statsSender;
    private final PackageHelper packageHelper;
    private final AppDatabase downloadStore;


    /**
     * Takes the application context from getInstance, registers for preference changes and sizes
     * the shared pool from "downloads_threads", falling back to 3 when parseIntOrDefault cannot
     * read the stored string.
     */
    private DownloadService(Context mContext) {
        context = mContext;
        packageHelper = PackageHelper.getInstance(context);
        statsSender = new WeakReference<>(HttpHelper.getInstance(context));
        downloadStore = AppDatabase.getInstance(context);
        settings = PrefHelper.getInstance(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Registration is what lets onSharedPreferenceChanged resize the pool later without
        // rebuilding the service.
        settings.addListener(this);
        int threadCount = AppUtils.parseIntOrDefault(settings.getString("downloads_threads", "3"), 3);
        executor.setCorePoolSize(threadCount);
    }

    /**
     * Passes the application context down, so the long-lived singleton does not keep an activity
     * reachable.
     */
    public static DownloadService getInstance(final Context context) {
        if (instance == null) {
            instance = new DownloadService(context.getApplicationContext());
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void startDownload(final Context context, final String url, final String title, final int fileId, final int postId, boolean startPaused, boolean ignoreNetwork) {
        final PrefHelper settings = PrefHelper.getInstance(context);
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                && settings.getString("download_app", "0").equals("1")
        ) {
            // Used only when "download_path" has no stored value.
            String defaultDirProject = Environment.getExternalStorageDirectory().toString() + "/download/4pda";
            String path = settings.getString("download_path", defaultDirProject);

            // Unlike enqueueDownload, no uniqueFile call is made here; the sanitized title is used
            // as the file name as it is.
            File file = new File(path + File.separator + AppUtils.sanitizeFileName(title));
            final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Sends the app's stored cookie string with the system manager's request.
            request.addRequestHeader("Cookie", settings.getCookieString());
            // setNotificationVisibility exists only from Honeycomb on, so older systems keep the
            // manager's default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(file));

            // If the system manager refuses the request, a warning dialog offers the app's own
            // queue; a positive click calls enqueueDownload with the same arguments.
            try {
                downloadManager.enqueue(request);
            } catch (Exception ex) {
                Log.w("DownloadManager", ex.getMessage());
                final MessageDialog dialog = MessageDialog.newInstance(context.getString(R.string.warning), context.getString(R.string.warning_error_download_system_manager));
                dialog.setListener(new MessageDialog.NoOpDialogListener() {
                    @Override
                    public void onPositiveClick(Bundle data) {
                        enqueueDownload(context, url, title, fileId, postId, startPaused, ignoreNetwork);
                    }
                });
                dialog.show(getActivity(context).getSupportFragmentManager(), "");
            }

        }
        // use app download
        else if (settings.getString("download_app", "0").equals("0")) {
            enqueueDownload(context, url, title, fileId, postId, startPaused, ignoreNetwork);
        }
        // open in browser
        else {
            final MainActivity activity = getActivity(context);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivityForResult(intent, 4626);
        }
    }

    /**
     * Maps the Labeled fields onto the argument list: getTitle2 as the URL, getSubtitle as the
     * title, getStartValue as fileId and getEndValue as postId.
     */
    public static void startDownload(final Context context, final Labeled labeled, boolean startPaused, boolean ignoreNetwork) {
        startDownload(context, labeled.getTitle2(), labeled.getSubtitle(), labeled.getStartValue(), labeled.getEndValue(), startPaused, ignoreNetwork);
    }

    /**
     * Writes only when extended logging is switched on; the settings null check matters because
     * the constructor may not have assigned it yet.
     */
    private void logDebug(String message) {
        if (settings != null && settings.isExtendedLog()) {
            Log.d("DownloadManager", message);
        }
    }

    /**
     * A plain cast: a context that is not a MainActivity throws ClassCastException here.
     */
    private static MainActivity getActivity(final Context context) {
        return (MainActivity) context;
    }

    /**
     * Reuses a stored DownloadItem with the same URL, or makes a new one with a unique file name
     * in the download path, then submits it unless it is already DOWNLOADED, and finally opens or
     * offers the downloads screen per the "open downloads" setting.
     */
    private static void enqueueDownload(final Context context, final String url, final String title, final int fileId, final int postId, boolean startPaused, boolean ignoreNetwork) {
        final MainActivity activity = getActivity(context);
        final PrefHelper settings = PrefHelper.getInstance(context);

        DownloadItem downloadItem = AppDatabase.getInstance(context).getDownloadByUrl(url);

        if (downloadItem == null) {
            String splitterFormat = PrefHelper.getInstance(context).getString("splitter_format_name", "-");
            // uniqueFile receives the splitter format, so the name it picks next to existing files
            // follows the user's "splitter_format_name" choice.
            final File file = AppUtils.uniqueFile(settings.getDownloadPath(), AppUtils.sanitizeFileName(title), splitterFormat);

            downloadItem = new DownloadItem(url, file, fileId, postId);

            // ignoreNetwork is applied after startPaused, so when both are true the item ends in
            // WAIT_WIFI.
            if (startPaused)
                downloadItem.setStatus(DownloadItem.WAIT);
            if (ignoreNetwork)
                downloadItem.setStatus(DownloadItem.WAIT_WIFI);
        }

        // A DOWNLOADED item is not resubmitted. The flags are applied again here because an item
        // found in the store skipped the block above and must still take the caller's paused or
        // Wi-Fi choice.
        if (downloadItem.getStatus() != DownloadItem.DOWNLOADED) {
            if (startPaused)
                downloadItem.setStatus(DownloadItem.WAIT);
            if (ignoreNetwork)
                downloadItem.setStatus(DownloadItem.WAIT_WIFI);

            DownloadService.getInstance(context).submit(downloadItem);
        }

        // "open" shows the downloads fragment at once, "ask" shows a dialog, and any other value,
        // such as "not_open", does nothing.
        String openDownloads = settings.getOpenDownloads();
        if (openDownloads.equals("open")) {
            DownloadsFragment fragment = new DownloadsFragment();
            activity.showFragment(fragment, "DownloadManager");
        } else if (openDownloads.equals("ask")) {
            final MessageDialog dialog = MessageDialog.newInstance(context.getString(R.string.open_downloads), null);
            dialog.setListener(new MessageDialog.NoOpDialogListener() {
                @Override
                public void onPositiveClick(Bundle data) {
                    if (activity != null) {
                        if (dialog.isCheckBoxChecked()) {
                            // A ticked checkbox turns later prompts into automatic opening; the
                            // negative branch instead stores "not_open", which skips both branches
                            // next time.
                            settings.setOpenDownloads("open");
                        }
                        DownloadsFragment fragment = new DownloadsFragment();
                        activity.showFragment(fragment, "DownloadManager");
                    }
                }

                @Override
                public void onNegativeClick() {
                    if (dialog.isCheckBoxChecked()) {
                        settings.setOpenDownloads("not_open");
                    }
                }
            });
            dialog.setCheckBoxText(context.getString(R.string.not_ask));
            dialog.show(activity.getSupportFragmentManager(), "DownloadManager");
        }
    }

    /**
     * Starts a task only when the item is not WAIT and either is not WAIT_WIFI or Wi-Fi is
     * connected. For example, a WAIT_WIFI item on mobile data is only stored and keeps waiting,
     * while on Wi-Fi it becomes IN_QUEUE and runs. The store write comes after the status change,
     * so it records IN_QUEUE when the task starts.
     */
    public void submit(DownloadItem download) {
        if (!download.isStatus(DownloadItem.WAIT)
                && (!download.isStatus(DownloadItem.WAIT_WIFI)
                || NetworkUtils.isWifiConnected(context))) {
            download.setStatus(DownloadItem.IN_QUEUE);
            // Runs on the shared executor; with its unbounded queue, tasks beyond the core size
            // wait in line rather than being rejected.
            new DownloadTask(download).executeOnExecutor(executor);
        }
        downloadStore.upsertDownload(download);
    }

    @Override
    public void onSharedPreferenceChanged(String key) {
        if (key != null && key.equals("downloads_threads")) {
            int threadCount = AppUtils.parseIntOrDefault(settings.getString("downloads_threads", "3"), 3);
            executor.setCorePoolSize(threadCount);
        }
    }

    /**
     * Thread pool that records on each DownloadThread which task it is running.
     */
    private static class DownloadExecutor extends ThreadPoolExecutor {

        public DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        }

        public DownloadExecutor(int nThreads, ThreadFactory threadFactory) {
            // The queue is unbounded, so tasks beyond the core size wait in the queue instead of
            // being rejected. The maximum is left open, so the core size may be set above nThreads.
            this(nThreads, Integer.MAX_VALUE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory);
        }

        /**
         * Runs on the worker thread just before each task. The reference is not cleared after the
         * task ends, so getRunnable can still return the last task until the next one replaces it
         * or it is collected.
         */
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            if (t instanceof DownloadThread) {
                ((DownloadThread) t).runnableRef = new WeakReference<>(r);
            }
        }
    }

    /**
     * Worker thread that exposes its current task and the shared queue, for code that holds only
     * the thread.
     */
    public static class DownloadThread extends Thread {
        /**
         * Weak, so an idle thread does not keep a finished task alive.
         */
        private WeakReference<Runnable> runnableRef;

        public DownloadThread(Runnable runnable, String threadName) {
            super(runnable, threadName);
        }

        /**
         * Returns null before the first task on this thread or after the task has been collected.
         */
        public Runnable getRunnable() {
            return runnableRef != null ? runnableRef.get() : null;
        }

        /**
         * Returns the static executor's pending queue, the same one for every DownloadThread.
         */
        public BlockingQueue<Runnable> getQueue() {
            return executor.getQueue();
        }
    }

    /**
     * One task per submitted item. As an inner class it uses the service's settings, store and
     * notificationManager. It keeps one notification builder for the item's id and updates it
     * through the started, progress, paused and end states.
     */
    public class DownloadTask extends BackgroundTask<Void, Integer, Void> {
        private final DownloadItem download;
        private final String splitterFormat;
        /**
         * Exactly one of builder and compatBuilder is set, chosen by API level in the constructor;
         * the end notifications replace it with a fresh builder to drop old actions and progress.
         */
        private Notification.Builder builder;
        private NotificationCompat.Builder compatBuilder;
        /**
         * Taken from the item's note when that is non-empty, in which case a fixed userAgent is
         * also set; otherwise the app's cookie string is used and userAgent stays null, so no
         * User-Agent header is sent.
         */
        private String cookie;
        private String userAgent;

        private DownloadTask(DownloadItem download) {
            super(Process.THREAD_PRIORITY_FOREGROUND);
            this.download = download;
            if (SDK_INT >= O) {
                // On O and later a notification must name an existing channel. This runs for every
                // task, and creating a channel with an id that already exists does not add a
                // second one.
                this.createChannel();
                builder = new Notification.Builder(context, "ru.pelnetia.app4pda.NOTIFY");
            } else
                compatBuilder = new NotificationCompat.Builder(context);

            // Read once, when the task is built, and used if doInBackground has to pick a new file
            // name.
            splitterFormat = settings.getString("splitter_format_name", "-");

            if (this.download.getNote() != null && this.download.getNote().length() > 0) {
                cookie = this.download.getNote();
                userAgent = "Android-Market/2 (sapphire PLAT-RC33); gzip";
            } else {
                cookie = settings.getCookieString();
            }
        }


        /**
         * Builds the PendingIntent for a notification button: a broadcast to
         * NotificationDownloadReceiver carrying the action plus the item's description and
         * notification id.
         */
        private PendingIntent buildBroadcastIntent(final String action) {
            Intent intent = new Intent(context, NotificationDownloadReceiver.class);
            // Lets the broadcast reach the app even while its package is in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction(action);
            intent.putExtra("KEY", download.getDescription());
            intent.putExtra("NOTIFICATION_ID", download.getHashCode());
            // one request code per download, so the extras of other downloads are not overwritten
            return PendingIntent.getBroadcast(context.getApplicationContext(), download.getHashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Posts the stopped state: a pause icon, resume and delete actions,
         * and setOngoing(false) so the user can swipe it away. It is called after the read loop
         * ends with status 3.
         */
        private void showPausedNotification(int progress) {
            if (SDK_INT >= O) {
                builder.setContentTitle(download.getFileName());
                builder.setContentText(context.getString(R.string.notify_start));
                builder.setSmallIcon(R.drawable.ic_menu_pause_dark);
                builder.setCategory(Notification.CATEGORY_PROGRESS);

                builder.setProgress(100, progress, false);

                Notification.Action.Builder actionBuilder1 = new Notification.Action.Builder(R.drawable.ic_menu_play_dark, context.getString(R.string.menu_downloads_proceed), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_START"));
                Notification.Action.Builder actionBuilder2 = new Notification.Action.Builder(R.drawable.ic_menu_close, context.getString(R.string.menu_downloads_cancel), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_DELETE"));

                // setActions replaces the whole action list, so the stop and cancel buttons of the
                // started state disappear.
                builder.setActions(actionBuilder1.build(), actionBuilder2.build());


                builder.setOngoing(false);
                builder.setContentIntent(buildOpenIntent());
                notificationManager.notify(download.getHashCode(), builder.build());
            } else {
                compatBuilder.setContentTitle(download.getFileName());
                compatBuilder.setContentText(context.getString(R.string.notify_start));
                compatBuilder.setSmallIcon(R.drawable.ic_menu_pause_dark);
                compatBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

                compatBuilder.setProgress(100, progress, false);

                // The compat builder has no call that replaces actions, so its list is cleared
                // first; without this the resume and delete buttons would be added after the old
                // ones.
                compatBuilder.mActions.clear();
                compatBuilder.addAction(R.drawable.ic_menu_play_dark, context.getString(R.string.menu_downloads_proceed), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_START"));
                compatBuilder.addAction(R.drawable.ic_menu_close, context.getString(R.string.menu_downloads_cancel), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_DELETE"));

                compatBuilder.setOngoing(false);
                compatBuilder.setContentIntent(buildOpenIntent());
                notificationManager.notify(download.getHashCode(), compatBuilder.build());
            }
        }

        /**
         * Returns true when doInBackground should finish the item: cancel the progress
         * notification and store or report the outcome. Returns false when this method has already
         * ended things itself: the file could not be created, the download was paused, or it was
         * deleted.
         */
        private boolean downloadFile(String url, final File file) {
            // Becomes true once any chunk has been read. A socket timeout after that restarts
            // downloadFile, which resumes through Range from the new file length; a timeout before
            // any data is reported as an error.
            boolean retry = false;
            try {
                download.setStatus(DownloadItem.PENDING);
                // Indeterminate bar while connecting and waiting for the response.
                if (SDK_INT >= O) {
                    builder.setProgress(0, 0, true);
                    notificationManager.notify(download.getHashCode(), builder.build());
                } else {
                    compatBuilder.setProgress(0, 0, true);
                    notificationManager.notify(download.getHashCode(), compatBuilder.build());
                }

                HttpURLConnection connection;
                URL urlUrl = new URL(url);
                // Both kinds are used through HttpURLConnection; the https branch only casts to
                // the subclass.
                if (url.startsWith("https://")) {
                    connection = (HttpsURLConnection) urlUrl.openConnection();
                } else {
                    connection = (HttpURLConnection) urlUrl.openConnection();
                }

                connection.setRequestProperty("Cookie", cookie);
                if (userAgent != null && userAgent.length() > 0)
                    connection.setRequestProperty("User-Agent", userAgent);

                // Resumes from the bytes already on disk. For example, 4096 bytes present sends
                // "Range: bytes=4096-", and a 206 body is appended to the file.
                if (file.length() > 0)
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");

                // 30-second connect and read timeouts; a stalled read throws the
                // SocketTimeoutException caught below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.connect();
                // A 302 is followed by calling downloadFile again with the Location header and the
                // same file, and that call's result is returned. This method sets no limit on how
                // many redirects it follows.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    return downloadFile(location, file);
                }

                // -1 when the server sends no length. For a 206 it counts only the remaining
                // bytes, which is why only a 200 stores it as the size below.
                final int fileLength = connection.getContentLength();
                // Any status other than 200 or 206 ends here with true. A 301 is followed through
                // Location by a nested call, and anything else stores an error naming the code and
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                        String location = connection.getHeaderField("Location");
                        connection.disconnect();
                        downloadFile(location, file);
                    } else {
                        download.setError(context.getString(R.string.error_connection_download, connection.getResponseCode(), connection.getResponseMessage()));
                        logDebug("Error download : " + download);
                        connection.disconnect();
                    }
                    return true;
                }
                // A file that cannot be created returns false, so doInBackground skips its end
                // handling for this item.
                if (!file.exists() && !file.createNewFile()) {
                    download.setError(context.getString(R.string.error_create_file));
                    logDebug("Error download : " + download);
                    connection.disconnect();
                    return false;
                }
                // Only a 200 replaces the stored size, since its length is the whole file; after a
                // 206 the size saved earlier is kept.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    download.setSize(fileLength);
                    downloadStore.upsertDownload(download);
                }

                // download the file
                int progress = 0;
                // The body is copied in 1024-byte chunks.
                byte data[] = new byte[1024];
                // A 200 answer carries the whole file, even to a Range request, so the file is
                // written anew.
                boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                // When appending, counting starts from the bytes already on disk, so progress
                // covers the whole file. For example, 4096 bytes on disk plus a 1024-byte chunk
                // gives total 5120.
                long total = append ? file.length() : 0;
                long currentStamp = System.currentTimeMillis();
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(download.getFilePath(), append);
                int count;
                // Reads until isActive() turns true or the stream ends. setStatus(DOWNLOADED) returns true
                // only on a change, so the item is stored once rather than per chunk.
                while (!download.isActive() && (count = input.read(data)) > 0) {
                    if (download.setStatus(DownloadItem.DOWNLOADED)) {
                        downloadStore.upsertDownload(download);
                    }

                    // From here on a timeout counts as mid-transfer and leads to a resume.
                    retry = true;
                    total += count;
                    output.write(data, 0, count);
                    long now = System.currentTimeMillis();
                    long stamp = now - currentStamp;
                    // Percent of the stored size; a zero size divides by 1 instead of throwing.
                    // With size 10000 and total 2500 this gives 25; with size 0 and total 5000 it
                    // gives 500000, which is capped at 100 when shown.
                    progress = (int) (total * 100 / (download.getSize() == 0 ? 1 : download.getSize()));
                    // Notification and downloaded-count updates happen only when more than 500 ms
                    // have passed since the last one, so not on every chunk.
                    if (stamp > 500) {
                        currentStamp = now;
                        download.setDownloaded(total);
                        onProgress(progress > 100 ? 100 : progress);
                    }
                }
                // A final update after the loop, because the last chunks may have fallen inside a
                // 500 ms window.
                download.setDownloaded(total);
                onProgress(progress > 100 ? 100 : progress);
                input.close();
                // The loop ended on the isActive() flag: it is reset, and unless the item is
                // stopped it becomes STOPPED with the paused notification, and false is returned.
                // A stopped item falls through to the deletion below instead.
                if (download.isActive()) {
                    download.setActive(false);
                    if (!download.isStopped()) {
                        download.setStatus(DownloadItem.STOPPED);
                        showPausedNotification(progress);
                        output.close();
                        return false;
                    }
                }
                output.flush();
                output.close();
                // Removes a stopped download completely: file, notification and store entry.
                // notifyRemoved is called only when the file was actually deleted.
                if (download.isStopped()) {
                    if (file.delete()) {
                        download.notifyRemoved();
                    }
                    notificationManager.cancel(download.getHashCode());
                    downloadStore.deleteDownload(download);
                    logDebug("Deleted download : " + download);
                    return false;
                }
                // Complete when the bytes counted reach the size; for example 10000 of 10000. If a
                // 200 gave no length, the size is -1 and any count passes. Otherwise the item
                // keeps the DOWNLOADED status set in the loop, and doInBackground turns it into
                // STOPPED.
                if (download.getDownloaded() >= download.getSize()) {
                    download.setStatus(DownloadItem.COMPLETED);
                    showProcessedNotification();
                    reportDownloadInfo();
                }
                return true;
            } catch (SocketTimeoutException ex) {
                if (retry) {
                    return downloadFile(url, file);
                }
                ex.printStackTrace();
                download.setError(ex.getMessage());
                logDebug("Error download : " + download);
                return true;
            } catch (Exception e) {
                // With no network connection an unfinished item is parked as WAIT_INTERNET and
                // stored, with no error set; with a connection the exception message becomes the
                // item's error.
                if (!download.isStatus(DownloadItem.COMPLETED) && !NetworkUtils.isConnected(context)) {
                    download.setStatus(DownloadItem.WAIT_INTERNET);
                    downloadStore.upsertDownload(download);
                    return true;
                }
                e.printStackTrace();
                download.setError(e.getMessage());
                logDebug("Error download : " + download);
                return true;
            }
        }


        @RequiresApi(api = Build.VERSION_CODES.O)
        private void createChannel() {
            // Low importance with lights, vibration and sound off; the id matches the one every
            // builder in this class uses.
            NotificationChannel notificationChannel = new NotificationChannel("ru.pelnetia.app4pda.NOTIFY", "Downloads", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            // Private visibility hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        /**
         * Posts the running state under the item's id: an ongoing notification the user cannot
         * swipe away, with an indeterminate bar and stop and cancel buttons.
         */
        private void showStartedNotification() {
            if (SDK_INT >= O) {
                builder.setContentTitle(download.getFileName());
                builder.setContentText(context.getString(R.string.notify_start));
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setCategory(Notification.CATEGORY_PROGRESS);

                builder.setProgress(0, 0, true);

                Notification.Action.Builder actionBuilder1 = new Notification.Action.Builder(R.drawable.ic_menu_pause_dark, context.getString(R.string.menu_downloads_stop), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_STOP"));
                Notification.Action.Builder actionBuilder2 = new Notification.Action.Builder(R.drawable.ic_menu_close, context.getString(R.string.menu_downloads_cancel), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_CANCEL"));

                builder.setActions(actionBuilder1.build(), actionBuilder2.build());

                builder.setOngoing(true);
                builder.setContentIntent(buildOpenIntent());
                notificationManager.notify(download.getHashCode(), builder.build());
            } else {
                compatBuilder.setContentTitle(download.getFileName());
                compatBuilder.setContentText(context.getString(R.string.notify_start));
                compatBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                compatBuilder.setCategory(NotificationCompat.CATEGORY_PROGRESS);

                compatBuilder.setProgress(0, 0, true);

                compatBuilder.mActions.clear();
                compatBuilder.addAction(R.drawable.ic_menu_pause_dark, context.getString(R.string.menu_downloads_stop), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_STOP"));
                compatBuilder.addAction(R.drawable.ic_menu_close, context.getString(R.string.menu_downloads_cancel), buildBroadcastIntent("ru.pelnetia.app4pda.intent.action.DOWNLOAD_CANCEL"));

                compatBuilder.setOngoing(true);
                compatBuilder.setContentIntent(buildOpenIntent());
                notificationManager.notify(download.getHashCode(), compatBuilder.build());
            }
        }


        /**
         * A fresh builder drops the progress bar and the buttons of the earlier states. Posted
         * under the same id, it replaces the progress notification, and tapping it opens the main
         * activity.
         */
        private void showProcessedNotification() {
            if (SDK_INT >= O) {
                builder = new Notification.Builder(context, "ru.pelnetia.app4pda.NOTIFY");
                builder.setContentTitle(download.getFileName());
                builder.setContentText(context.getString(R.string.notify_processed));
                builder.setContentIntent(buildMainIntent());
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                notificationManager.notify(download.getHashCode(), builder.build());
            } else {
                compatBuilder = new NotificationCompat.Builder(context);
                compatBuilder.setContentTitle(download.getFileName());
                compatBuilder.setContentText(context.getString(R.string.notify_processed));
                compatBuilder.setContentIntent(buildMainIntent());
                compatBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                notificationManager.notify(download.getHashCode(), compatBuilder.build());
            }
        }

        /**
         * Tapping the notification opens MainActivity with a download-open action and the same
         * extras as the button intents.
         */
        private PendingIntent buildOpenIntent() {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("ru.pelnetia.app4pda.intent.action.DOWNLOAD_OPEN");
            intent.putExtra("KEY", download.getDescription());
            intent.putExtra("NOTIFICATION_ID", download.getHashCode());
            // one request code per download, so the extras of other downloads are not overwritten
            return PendingIntent.getActivity(context.getApplicationContext(), download.getHashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Request code 0 and no extras: a plain launch of the main screen.
         */
        private PendingIntent buildMainIntent() {
            Intent intent = new Intent(context, MainActivity.class);
            return PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        /**
         * Posts the end result. On success, tapping opens the file in a viewer for its MIME type;
         * on error, the message includes the error and tapping opens the app as buildOpenIntent
         * does.
         */
        private void showFinishedNotification() {
            Intent intent;
            PendingIntent contentIntent;

            // Falls back to the file name when the item has no title, for example when
            // reportDownloadInfo did not set one.
            String titleNotif = download.getTitle() == null ? download.getFileName() : download.getTitle();
            String message;

            if (!download.hasError()) {
                message = context.getString(R.string.notify_complete);
                intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(download.getFilePath());
                Uri outputFileUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
                } else {
                    outputFileUri = Uri.fromFile(file);
                }

                String extension = MimeTypeMap.getFileExtensionFromUrl(outputFileUri.toString());
                // getMimeTypeFromExtension returns null for an unknown extension, so the intent
                // then carries only the URI with no type.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                intent.setDataAndType(outputFileUri, mimeType);
                // Grants the viewer app read access to the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                message = context.getString(R.string.notify_failed, download.getError());
                contentIntent = buildOpenIntent();
            }

            Notification notification;

            if (SDK_INT >= O) {
                builder = new Notification.Builder(context, "ru.pelnetia.app4pda.NOTIFY");
                builder.setContentIntent(contentIntent);
                Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
                bigStyle.bigText(message);

                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                builder.setContentTitle(titleNotif);
                builder.setContentText(message);
                builder.setProgress(0, 0, false);
                builder.setTicker(titleNotif);
                builder.setStyle(bigStyle);
                notification = builder.build();
            } else {
                compatBuilder = new NotificationCompat.Builder(context);
                compatBuilder.setContentIntent(contentIntent);
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.bigText(message);

                compatBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                compatBuilder.setContentTitle(titleNotif);
                compatBuilder.setContentText(message);
                compatBuilder.setProgress(0, 0, false);
                compatBuilder.setTicker(titleNotif);
                compatBuilder.setStyle(bigStyle);
                notification = compatBuilder.build();
            }
            // Auto-cancel removes the notification when it is tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Uses an id from the file name rather than getHashCode, so this notification is
            // separate from the progress one cancelled just before in doInBackground. Math.abs of
            // Integer.MIN_VALUE stays negative, which is still a usable id.
            int hash = Math.abs(download.getFileName().hashCode());

            notificationManager.notify(hash, notification);
        }

        /**
         * Acts only on file names ending in ".apk". An APK whose package info cannot be read gets
         * an error text; a readable one with getCount() above 0 has its label, signature hash,
         * CRC32, minimum SDK and ABI flags collected, sets the item's package info and title, and
         * sends them to setFileInfo.php. Any exception is printed and dropped, so the completed
         * download is not affected.
         */
        private void reportDownloadInfo() {
            try {
                int topicId = download.getCount();
                if (download.getFileName().endsWith(".apk")) {
                    String file = download.getFilePath();
                    PackageInfo packageInfo = packageHelper.getPackageInfo(file, PackageManager.GET_SIGNATURES);
                    if (packageInfo != null) {
                        if (topicId > 0) {
                            String appName = packageHelper.getAppLabel(packageInfo, file);
                            String signature = packageHelper.getSignatureHash(packageInfo.signatures);
                            long crc32 = calculateCrc32();
                            download.setPackageInfo(packageInfo);
                            download.setTitle(appName);
                            int minSdk = PackageRequirements.getMinSdk(file);
                            int abiFlags = AbiUtils.getApkAbiFlags(file);

                            String fileName;
                            // A negative post id takes the name from the URL; otherwise
                            // getLabel2() is used.
                            if (download.getPostId() < 0) {
                                fileName = download.getUrl();
                            } else {
                                fileName = download.getLabel2();
                            }

                            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(context);
                            request.setScriptName("setFileInfo.php");

                            boolean addToHistory = PrefHelper.getInstance(context).getBoolean("history_downloads", true);
                            // When download history is turned off the request carries
                            // action=no_save; the remaining fields are sent either way.
                            if (!addToHistory) {
                                request.addPostParam("action", "no_save");
                            }
                            request.addPostParam("package", packageInfo.packageName);
                            request.addPostParam("app_name", appName);
                            request.addPostParam("file_name", fileName);
                            request.addPostParam("version_name", packageInfo.versionName);
                            request.addPostParam("version_code", String.valueOf(packageInfo.versionCode));
                            request.addPostParam("file_size", String.valueOf(download.getSize()));
                            request.addPostParam("topic_id", topicId);
                            request.addPostParam("sdk", minSdk);
                            request.addPostParam("flags", abiFlags);
                            request.addPostParam("signature", signature);
                            request.addPostParam("crc32", String.valueOf(crc32));
                            request.addPostParam("file_id", download.getPostId());
                            request.addPostParam("post_id", download.getType());
                            request.addPostParam("download_date", String.valueOf(new Date().getTime()));

                            if (statsSender.get() != null) {
                                statsSender.get().requestJsonDefault(request);
                            }
                        }
                    } else {
                        download.setErrorText(context.getString(R.string.error_wrong_apk));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the downloaded file in 8096-byte chunks. On an IOException it returns the checksum
         * of the bytes read so far, which is 0 if nothing was read.
         */
        private long calculateCrc32() {
            logDebug("Started calculation CRC32 for file " + download.getLabel2());
            CRC32 crc = new CRC32();
            try {
                InputStream inputStream = new FileInputStream(download.getFile());
                byte[] buf = new byte[8096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    crc.update(buf, 0, len);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            logDebug("Finished calculation CRC32 for file " + download.getLabel2());
            return crc.getValue();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (download.isActive()) {
                logDebug("Cancel download : " + download);
                return null;
            }

            download.setDownloadTask(this);
            download.setStatus(DownloadItem.PENDING);
            download.setError(null);
            showStartedNotification();

            logDebug("Start download : " + download);

            File file = download.getFile();
            File dir = file.getParentFile();
            // Without the parent directory the file cannot be created, so the item ends with an
            // error and no network request.
            if (!dir.exists() && !dir.mkdirs()) {
                download.setError(context.getString(R.string.error_create_dir));
                logDebug("Error download : " + download);
                return null;
            }
            // An item that is not in progress gets a new unique file and a downloaded count of 0,
            // so it starts over. An item in progress keeps its file, so downloadFile can resume
            // with Range from its length.
            if (!download.isInProgress()) {
                file = AppUtils.uniqueFile(settings.getDownloadPath(), AppUtils.sanitizeFileName(download.getLabel2()), splitterFormat);
                download.setFile(file);
                download.setDownloaded(0);
                downloadStore.upsertDownload(download);
            }
            // After a true result the progress notification is cancelled. COMPLETED removes the
            // item from the store and shows the finished notification; ERROR shows it with the
            // error and keeps the item; WAIT_INTERNET is kept as it is; any other status becomes
            // STOPPED before the item is stored.
            if (downloadFile(download.getUrl(), file)) {
                notificationManager.cancel(download.getHashCode());

                if (download.isStatus(DownloadItem.COMPLETED)) {
                    downloadStore.deleteDownload(download);
                    showFinishedNotification();
                } else {
                    if (download.isStatus(DownloadItem.ERROR)) {
                        showFinishedNotification();
                    } else if (!download.isStatus(DownloadItem.WAIT_INTERNET)) {
                        download.setStatus(DownloadItem.STOPPED);
                    }
                    downloadStore.upsertDownload(download);
                }
                logDebug("Finish download : " + download);
            }
            return null;
        }

        public DownloadItem getDownload() {
            return download;
        }


        @Override
        protected void onResult(Void result) {

        }

        @Override
        protected void onProgress(Integer... progress) {
            if (progress != null && progress.length > 0) {
                int percent = progress[0];

                if (SDK_INT >= O) {
                    builder.setContentText(download.getInfoText(context));
                    builder.setSubText((percent) + " %");
                    builder.setProgress(100, percent, false);
                    notificationManager.notify(download.getHashCode(), builder.build());
                } else {
                    compatBuilder.setContentText(download.getInfoText(context));
                    compatBuilder.setContentInfo((percent) + " %");
                    compatBuilder.setProgress(100, percent, false);
                    notificationManager.notify(download.getHashCode(), compatBuilder.build());
                }
            }
        }

        @Override
        protected void finishTask(Void result) {
            super.finishTask(result);
        }
    }
}
