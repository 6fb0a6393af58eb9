/*
 * Carries out the action of a download notification button for the download whose url comes in the
 * "KEY" extra. The item is looked up in three places in turn: the tasks held by live download
 * threads, the downloads provider's list, then the database. A later place is searched only when
 * the earlier ones found nothing. The broadcast's action then decides whether the item is
 * submitted again, flagged, or deleted along with its file, record and notification.
 */
package ru.pelnetia.app4pda.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.app4pda.DownloadsProvider;
import ru.pelnetia.app4pda.app4pda;
import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.DownloadService;
import ru.pelnetia.app4pda.icon.BackgroundTask;
import ru.pelnetia.app4pda.items.DownloadItem;

/**
 * Runs the buttons of the download notifications. "KEY" is the download's url and
 * "NOTIFICATION_ID" the id of its notification.
 */
public class NotificationDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("KEY");
        String action = intent.getAction();
        // Without a url or an action there is nothing to look up or do.
        if (url == null || action == null) {
            return;
        }

        // A running or queued download is stopped through the item its task holds, which the
        // download threads and the open downloads list hand out. Otherwise the stored item is used.
        DownloadItem download = null;
        // activeCount is only an estimate, and threads may start before enumerate runs; the eight
        // spare slots leave room for them, and enumerate returns how many slots it filled.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0 && download == null; i--) {
            if (threads[i] instanceof DownloadService.DownloadThread) {
                // The copy of the waiting queue plus the thread's current runnable covers both
                // queued and running tasks.
                List<Runnable> tasks = new ArrayList<>(((DownloadService.DownloadThread) threads[i]).getQueue());
                tasks.add(((DownloadService.DownloadThread) threads[i]).getRunnable());
                for (Runnable task : tasks) {
                    BackgroundTask t = task instanceof BackgroundTask.TaskRunnable ? ((BackgroundTask.TaskRunnable) task).getTask() : null;
                    // Finished tasks are skipped so that a completed run does not supply the item.
                    if (t instanceof DownloadService.DownloadTask && t.getState() != BackgroundTask.TaskState.FINISHED
                            && url.equals(((DownloadService.DownloadTask) t).getDownload().getUrl())) {
                        download = ((DownloadService.DownloadTask) t).getDownload();
                    }
                }
            }
        }
        DownloadsProvider provider = ((app4pda) context.getApplicationContext()).getDownloadsProvider();
        if (provider != null && download == null) {
            // The loop does not stop at a match, so with duplicate urls the last one in the map's
            // iteration order is used.
            for (DownloadItem item : provider.getDownloadedPackages().values()) {
                if (url.equals(item.getUrl())) {
                    download = item;
                }
            }
        }
        if (download == null) {
            download = AppDatabase.getInstance(context).getDownloadByUrl(url);
        }
        if (download == null) {
            return;
        }

        // An action not listed here leaves the download untouched.
        switch (action) {
            case "ru.pelnetia.app4pda.intent.action.DOWNLOAD_START":
                DownloadService.getInstance(context).submit(download);
                break;
            case "ru.pelnetia.app4pda.intent.action.DOWNLOAD_STOP":
                download.setActive(true);
                break;
            case "ru.pelnetia.app4pda.intent.action.DOWNLOAD_CANCEL":
                download.setStopped(true);
                break;
            case "ru.pelnetia.app4pda.intent.action.DOWNLOAD_DELETE":
                // A paused download has no task left, so its file and record are removed here.
                download.getFile().delete();
                AppDatabase.getInstance(context).deleteDownload(download);
                download.notifyRemoved();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(intent.getIntExtra("NOTIFICATION_ID", 0));
                break;
        }
    }
}
