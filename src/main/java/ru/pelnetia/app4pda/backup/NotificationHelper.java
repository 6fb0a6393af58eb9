package ru.pelnetia.app4pda.backup;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {
    private static NotificationHelper instance;
    private final NotificationManager notificationManager;

    private NotificationHelper(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }
}
