package com.ralretia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts plain system message notifications without importing any androidx.* class.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "umbra_messages_v2";
    /**
     * Each call uses a new ID so messages stack instead of replacing each other. The counter
     * restarts at 1 with the process.
     */
    private static int nextId = 1;

    public static void show(Context ctx, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Settings apply only when the channel is first created.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            ch.enableLights(true);
            nm.createNotificationChannel(ch);
        }

        Notification.Builder b = new Notification.Builder(ctx, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(ctx.getApplicationInfo().icon)
            .setAutoCancel(true);

        nm.notify(nextId++, b.build());
    }
}
