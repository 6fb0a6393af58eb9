/*
 * Receives push messages from the cloud messaging service and turns them into saved update
 * records, notifications and toasts. A message from the expected sender may carry update data
 * (topic, version, forum and post timestamps), a toast text and a server notice. The update data
 * is checked against the installed app stored under that topic and saved when it passes. It is
 * also handed to the work service, which is started and awaited through a one-shot callback when
 * not yet bound. On registration the new ID is sent to the server, and the server's answer is
 * recorded.
 */
package ru.pelnetia.app4pda;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.util.AppUtils;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.ui.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Set at the start of each message and read by the private helpers and by the deferred service
     * callback, so those must only run after onMessage has assigned it.
     */
    private PrefHelper settings;
    private AppDatabase updateStore;

    private Handler handler;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs on the main thread, so posts go to the main looper while
        // onMessage itself runs on the intent service's worker thread.
        handler = new Handler();
    }

    @Override
    protected void onMessage(final Context context, Intent intent) {
        if (intent == null) return;
        final Bundle extras = intent.getExtras();
        if (extras == null) return;

        Log.d("GCMIntentService", "Message received: "+extras.toString());

        // Refreshed on every message before any helper uses these fields.
        settings = PrefHelper.getInstance(this);
        updateStore = AppDatabase.getInstance(getApplicationContext());

        // Messages whose "from" differs from the sender ID are ignored completely, including their
        // toast and notice parts.
        if ("YOUR_GCM_SENDER_ID".equals(extras.getString("from"))) {
            final String topicId = extras.getString("app_id");
            // Strips every apostrophe, so "'1.2'" becomes "1.2" before any version comparison.
            final String version = extras.getString("ver") != null? extras.getString("ver").replaceAll("'",""):null;
            final String forumUpd = extras.getString("forum_upd");
            final String postUpd = extras.getString("post_upd");

            // The update path needs both a version and a forum timestamp, while the topic and post
            // timestamp may still be absent.
            if (version != null && forumUpd != null) {
                handleUpdateInfo(topicId, version, AppUtils.parseLong(forumUpd));

                final app4pda app = (app4pda) getApplicationContext();
                IWorkService service = app.getUpdateService();
                if (service != null) {
                    try {
                        service.schedule(AppUtils.parseIntOrZero(topicId), version, AppUtils.parseLong(forumUpd), AppUtils.parseLong(postUpd));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    // When the service is not bound yet, scheduling waits for the connection. The
                    // callback removes itself first so it runs once, and it stops the service
                    // again afterwards if the close-service setting is on.
                    app.addServiceCallback(new ru.pelnetia.app4pda.ActivityMenuCallback() {
                        @Override
                        public void onWorkServiceConnected() {
                            app.removeServiceCallback(this);
                            IWorkService service = app.getUpdateService();
                            if (service != null) {
                                try {
                                    service.schedule(AppUtils.parseIntOrZero(topicId), version, AppUtils.parseLong(forumUpd), AppUtils.parseLong(postUpd));
                                    if (settings.isCloseService()) app.stopWorkService();
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    Log.d("GCMIntentService", "Start service.");
                    app.startWorkService();
                }
            }

            String message = extras.getString("message");
            if (message != null && message.length() > 0) {
                // Toasts must be shown from the main thread, so the text is posted through the
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            String notify = extras.getString("notify");
            // A fixed notification ID, so each new server notice replaces the previous one rather
            // than stacking.
            if (notify != null && notify.length() > 0) showNotification(getString(R.string.notify_from_server), notify, 21844);
        }
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.w("GCMIntentService", "Error : " + errorId);
    }

    @Override
    protected void onRegistered(final Context context, String registrationId) {
        HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(context);
        request.setScriptName("registerGCM.php");
        request.addPostParam("reg_id", registrationId);
        HttpHelper.getInstance(context).requestJson(request, new HttpHelper.EmptyJsonListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a response whose "status" is exactly "ok" marks the device as registered on
                // the server; a null response or any other status records false.
                boolean ok = response != null && response.optString("status").equals("ok");
                GCMRegistrar.setRegisteredOnServer(context, ok);
            }
        });
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.w("GCMIntentService", "Unregistered : " + registrationId);
    }

    private void handleUpdateInfo(String topicId, String version, long forumTimestamp) {
        // Default log text for when no stored app matches. The forum timestamp is shifted by the
        // timezone offset before it is turned into a date.
        String msg = "topic_id = " + topicId + ", version = " + version + "forum_update = " + new Date(AppUtils.getTimezoneOffsetMillis() + forumTimestamp);
        // Topic IDs that parse to zero or less skip the lookup, and only the default text is
        // logged.
        if (AppUtils.parseIntOrZero(topicId) > 0) {
            // Installed apps are looked up in a map keyed by topic ID string.
            AppInfo2 topic = updateStore.getInstalledAppsByUpdate("topic_id").get(topicId);
            if (topic != null) {
                msg = topic.toString() + "; new version = " + version + "; ";
                int versionLevel = settings.getVersionLevel();
                int compareApp = AppUtils.compareVersions(topic.getVersion2(), version, versionLevel);
                int compareForum = AppUtils.compareVersions(topic.getVersion(), version, versionLevel);

                msg += "compareVersion = " + String.valueOf(compareApp) + "; compareForumVersion = " + String.valueOf(compareForum) + "; ";
                msg += "HIDE_UPDATE_4PDA = " + ((topic.getHiddenUpdates() & 1) != 0) + "; app_visible = " + topic.isListed();

                // An update is stored only when both comparisons return 2, bit 0 of the hidden
                // flags is clear and the app is listed; for example, hidden flags 3 give 3 & 1 = 1
                // and block it, while 2 gives 0 and lets it through.
                if (compareApp == 2 && compareForum == 2 && (topic.getHiddenUpdates() & 1) == 0 && topic.isListed()) {
                    int hideUpdate = 0;
                    String storedVersion = updateStore.getLatestVersion(topic.getCount());
                    // If a latest version is already stored and it does not compare as 2 against
                    // the new one, the record is saved but marked hidden.
                    if (storedVersion != null && AppUtils.compareVersions(storedVersion, version, versionLevel) != 2) {
                        hideUpdate = 1;
                    }
                    updateStore.saveUpdate(topic.getCount(), version, topic.getTitleText(), hideUpdate);
                    notifyAvailableUpdates();
                }
            } else {
                msg += ", app not found";
            }
        }
        Log.d("GCMIntentService", "Received update info: " + msg);
    }

    private void notifyAvailableUpdates() {
        // Update notifications are on unless the "notify_enable" setting is turned off.
        if (settings.getBoolean("notify_enable", true)) {
            // Entries are joined with newlines. The first key is shown as the count in the title
            // and the first value as the body.
            SparseArray<String> updates = updateStore.getUpdatesSummary("\n");
            if (updates.size() > 0 && updates.valueAt(0) != null)
                showNotification(getString(R.string.available_updates_args, String.valueOf(updates.keyAt(0))), updates.valueAt(0), 21590);
        }
    }

    private void showNotification(String title, String message, int notificationId) {
        // Request code 0 means both notification IDs share this tap intent to
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // The expanded view keeps the newlines, while the collapsed text below turns each one into
        // ", ".
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText(message.replace("\n", ", "))
                .setContentTitle(title)
                .setTicker(title)
                .setContentIntent(contentIntent)
                .setSound(Uri.parse(settings.getString("notify_sound", "content://settings/system/notification_sound")))
                .setStyle(bigStyle)
                .setSmallIcon(R.drawable.ic_notify);

        // LED blinks 300 ms on and 2000 ms off in the stored colour or the resource default.
        if (settings.getBoolean("notify_led_enable", true))
            builder.setLights(settings.getInt("notify_led_color", getResources().getInteger(R.integer.COLOR_LED_NOTIFY)), 300, 2000);
        // Pattern: no delay, vibrate 100 ms, pause 500 ms.
        if (settings.getBoolean("notify_vibration", true))
            builder.setVibrate(new long[]{0L, 100, 500});

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
    }
}
