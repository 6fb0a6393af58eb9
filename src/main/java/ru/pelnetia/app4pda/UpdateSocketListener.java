/*
 * Receives update pushes over a WebSocket, records newer versions of tracked apps in the local
 * database, raises a notification and hands each update to the work service. Text frames arrive in
 * onMessage and are parsed as JSON: a "ping" action refreshes the app's liveness state and replies
 * with an echo, while "update_app" goes to handleUpdateMessage. That method calls
 * handleUpdateInfo, which decides whether to save the update and notify, and then calls schedule
 * on the service, starting the service first if it is not bound. Open, failure and close events
 * are logged and reported back to the app object.
 */
package ru.pelnetia.app4pda;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseArray;

import java.util.Date;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelnetia.app4pda.backup.AppDatabase;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.ui.MainActivity;
import ru.pelnetia.app4pda.util.AppUtils;

public class UpdateSocketListener extends WebSocketListener {

    private final app4pda app;
    private final PrefHelper prefs;

    public UpdateSocketListener(app4pda app) {
        this.app = app;
        this.prefs = PrefHelper.getInstance(app);
    }

    /**
     * Builds one summary notification for all stored updates, but only while the "notify_enable"
     * preference is on (default true).
     */
    private void notifyAvailableUpdates() {
        if (prefs.getBoolean("notify_enable", true)) {
            // Only the first entry of the returned array is read: its key goes into the title and
            // its value, joined with "\n", becomes the body. An empty array means no notification.
            SparseArray<String> map = AppDatabase.getInstance(app).getUpdatesSummary("\n");

            String text = null;
            if (map.size() > 0) {
                text = map.valueAt(0);
            }

            if (text != null) {
                String title = app.getString(R.string.available_updates_args, String.valueOf(map.keyAt(0)));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Both branches use the same fixed id, so a new summary replaces the one
                    // already shown rather than adding another.
                    showNotificationChannel(title, text, 21590);
                } else {
                    showUpdateNotification(title, text, 21590);
                }
            }
        }
    }

    /**
     * Pre-Oreo path: sound, LED and vibration are set per notification from preferences, because
     * there is no channel to carry them.
     */
    private void showUpdateNotification(String title, String text, int notificationId) {
        Intent intent = new Intent(app, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);
        // The collapsed line joins the entries with ", ", while the big-text style keeps one entry
        // per line when expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app)
                .setContentText(text.replace("\n", ", "))
                .setContentTitle(title)
                .setTicker(title)
                .setContentIntent(activity)
                .setSound(Uri.parse(prefs.getString("notify_sound", "content://settings/system/notification_sound")))
                .setStyle(bigTextStyle)
                .setSmallIcon(R.drawable.ic_notify);
        if (prefs.getBoolean("notify_led_enable", true)) {
            // The LED is on for 300 ms and off for 2000 ms; the colour falls back to the app's
            // resource value when no preference is stored.
            builder.setLights(prefs.getInt("notify_led_color", app.getResources().getInteger(R.integer.COLOR_LED_NOTIFY)), 300, 2000);
        }
        if (prefs.getBoolean("notify_vibration", true)) {
            // The pattern has no initial delay, vibrates for 100 ms, then pauses for 500 ms.
            builder.setVibrate(new long[]{0, 100, 500});
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Decides whether a pushed version counts as an update for an installed, tracked app. Whatever
     * the outcome, it logs a one-line description of the decision.
     */
    private void handleUpdateInfo(String id, String version, long date) {
        StringBuilder info = new StringBuilder();
        info.append("topic_id = ").append(id).append(", version = ").append(version)
                .append("forum_update = ").append(new Date(date + AppUtils.getTimezoneOffsetMillis()));
        int topicId = AppUtils.parseIntOrZero(id);
        // Ids that do not parse to a positive number are only logged, without any database lookup.
        if (topicId > 0) {
            AppDatabase db = AppDatabase.getInstance(app);
            // The lookup map is keyed by the id string as received, not by the parsed integer.
            AppInfo2 item = db.getInstalledAppsByUpdate("topic_id").get(id);
            if (item != null) {
                // once the app is found, the log starts over from its description
                info.setLength(0);
                info.append(item.toString()).append("; new version = ").append(version).append("; ");
                int versionLevel = prefs.getVersionLevel();
                int compareVersion = AppUtils.compareVersions(item.getVersion2(), version, versionLevel);
                int compareForumVersion = AppUtils.compareVersions(item.getVersion(), version, versionLevel);
                info.append("compareVersion = ").append(compareVersion).append("; ");
                info.append("compareForumVersion = ").append(compareForumVersion).append("; ");
                info.append("HIDE_UPDATE_4PDA = ").append((item.getHiddenUpdates() & 1) != 0).append("; ");
                info.append("app_visible = ").append(item.isListed());
                // An update is saved only when both version comparisons return 2, bit 1 of the
                // hidden-updates mask is clear and the app is listed. Any other comparison result
                // skips saving and notification.
                if (compareVersion == 2 && compareForumVersion == 2 && (item.getHiddenUpdates() & 1) == 0 && item.isListed()) {
                    boolean hideUpdate = false;
                    String storedVersion = db.getLatestVersion(item.getCount());
                    if (storedVersion != null) {
                        // If a version is already stored for this app, the new one is saved as
                        // hidden unless it also compares as 2 against that stored version. With no
                        // stored version it is saved visible.
                        hideUpdate = AppUtils.compareVersions(storedVersion, version, versionLevel) != 2;
                    }

                    // The summary is rebuilt from the database after the save, so it includes this
                    // update.
                    db.saveUpdate(item.getCount(), version, item.getTitleText(), hideUpdate ? 1 : 0);
                    notifyAvailableUpdates();
                }
            } else {
                info.append(", app not found");
            }
        }

        Log.d("ServerWebSocketListener", "Received update info: " + info.toString());
    }

    /**
     * Reads the "update_app" payload. Missing keys become empty strings through optString.
     */
    private void handleUpdateMessage(JSONObject data) {
        final String id = data.optString("app_id");
        // Single quotes are removed from the version before it is checked or compared.
        final String version = data.optString("ver").replaceAll("'", "");
        final String forumUpd = data.optString("forum_upd");
        final String postUpd = data.optString("post_upd");
        // Both a version and a forum timestamp are required; a message that lacks either is
        // dropped without logging or scheduling.
        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(forumUpd)) {
            handleUpdateInfo(id, version, AppUtils.parseLong(forumUpd));

            IWorkService service = app.getWorkService();
            if (service != null) {
                try {
                    service.schedule(AppUtils.parseIntOrZero(id), version, AppUtils.parseLong(forumUpd), AppUtils.parseLong(postUpd));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // With no bound service, a one-shot callback is registered before the service is
                // started, so the connection event cannot be missed. The callback uses the
                // captured final values.
                app.addServiceCallback(new ru.pelnetia.app4pda.ActivityMenuCallback() {
                    @Override
                    public void onWorkServiceConnected() {
                        // The callback removes itself first so later reconnections do not schedule
                        // the same update again.
                        app.removeServiceCallback(this);
                        IWorkService service = app.getWorkService();
                        if (service != null) {
                            try {
                                service.schedule(AppUtils.parseIntOrZero(id), version, AppUtils.parseLong(forumUpd), AppUtils.parseLong(postUpd));
                                // The service is stopped after this single job only when the
                                // "close service" preference is set.
                                if (prefs.isCloseService()) {
                                    app.stopWorkService();
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                Log.d("ServerWebSocketListener", "Start service.");
                app.startWorkService();
            }
        }
    }

    /**
     * Oreo and later path. Sound and vibration come from the channel, which is created or
     * refreshed on every call under the same id. Once the channel exists, the framework does not
     * apply new sound or vibration settings to it through this call.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void showNotificationChannel(String title, String text, int notificationId) {
        String notifyChannel = "ru.pelnetia.app4pda.UPDATES";
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Service.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(notifyChannel, "UPDATE APP", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setSound(Uri.parse(prefs.getString("notify_sound", "content://settings/system/notification_sound")), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            channel.enableVibration(prefs.getBoolean("notify_vibration", true));
            if (prefs.getBoolean("notify_vibration", true)) {
                channel.setVibrationPattern(new long[]{0, 100, 500});
            }
            notificationManager.createNotificationChannel(channel);

            Intent intent = new Intent(app, MainActivity.class);
            PendingIntent activity = PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle().bigText(text);
            Notification.Builder builder = new Notification.Builder(app, notifyChannel)
                    .setContentText(text.replace("\n", ", "))
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentIntent(activity)
                    .setSound(Uri.parse(prefs.getString("notify_sound", "content://settings/system/notification_sound")))
                    .setStyle(bigTextStyle)
                    .setSmallIcon(R.drawable.ic_notify);
            if (prefs.getBoolean("notify_led_enable", true)) {
                builder.setLights(prefs.getInt("notify_led_color", app.getResources().getInteger(R.integer.COLOR_LED_NOTIFY)), 300, 2000);
            }
            if (prefs.getBoolean("notify_vibration", true)) {
                builder.setVibrate(new long[]{0, 100, 500});
            }
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Not an override of the listener. It tolerates a null socket and only logs.
     */
    public void onReconnected(WebSocket webSocket) {
        Log.d("ServerWebSocketListener", "Reconnected: " + ((webSocket != null) ? webSocket.request() : "null"));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        // Marks the connection alive as soon as the handshake completes, before any ping arrives.
        app.onSocketAlive();
        Log.d("ServerWebSocketListener", "Open: " + webSocket.request());
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        // Stays true for every frame except a ping, so pings are not logged but malformed JSON and
        // unknown actions are.
        boolean isDataResponse = true;
        try {
            JSONObject response = new JSONObject(text);
            String action = response.optString("action");
            if ("ping".equals(action)) {
                isDataResponse = false;
                app.onSocketAlive();
                // Answers each ping with an echo frame on the same socket.
                webSocket.send("{\"action\":\"echo\"}");
            }
            if ("update_app".equals(action)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    handleUpdateMessage(data);
                }
            }
        } catch (JSONException e) {
            // Parse errors are printed and then fall through to the log below, with the raw text
            // included.
            e.printStackTrace();
        }

        if (isDataResponse) {
            Log.d("ServerWebSocketListener", "Response message: " + text);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Log.d("ServerWebSocketListener", "Failure: " + t.getMessage());
        // Tells the app the socket failed, after the error message has been logged.
        app.onSocketFailure();
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("ServerWebSocketListener", "Close: " + webSocket.request());
    }

}
