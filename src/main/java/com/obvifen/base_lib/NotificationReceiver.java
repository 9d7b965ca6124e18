/*
 * Builds and shows a notification when a scheduled alarm broadcast arrives, reading its title and
 * content from the intent extras. On API 26 and later it creates the channel first on every
 * receipt. It then builds the notification the same way as NotificationHelper's immediate path,
 * with a tap action that opens the app's launch activity. The context of each call is kept in a
 * field for getManager and the channel setup.
 */
package com.obvifen.base_lib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class NotificationReceiver extends BroadcastReceiver {

    private final String CHANNEL_ID = "GamesInformation";
    private final String CHANNEL_NAME = "GamesUpdate";
    private final String CHANNEL_DESCRIPTION = "Updating games' information & activities";

    private NotificationManager mManager;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored for getManager and createNotificationChannel; the manager is cached after the
        // first receipt on this receiver instance.
        mContext = context;
        // A missing extra gives null, and the notification is built with that null title or text.
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        QLog.Log("[Base]Receiver","be about to push notification " + title + " " + content);
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel must exist before posting to CHANNEL_ID. It shares its ID with
                // NotificationHelper's channel, and creating an existing channel does not add a
                // second one, though it may update the name and description to these values.
                createNotificationChannel();
                builder = new Notification.Builder(mContext, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(mContext);
                builder.setPriority(Notification.PRIORITY_MAX);
            }
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setSmallIcon(ResUtil.getDrawable(mContext, "push_icon_new"));
            builder.setAutoCancel(true);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏不隐藏


            Intent notifyIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, 0);
            }
            builder.setContentIntent(pendingIntent);

            // Uptime-based id, as in NotificationHelper, so alarms firing at different times do
            // not replace each other.
            int notificationId = (int) SystemClock.uptimeMillis();
            getManager().notify(notificationId, builder.build());
        }catch (Error e){
            e.printStackTrace();
        }
    }

    private NotificationManager getManager() {
        if (mManager == null)
            mManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return mManager;
    }

    private void createNotificationChannel() {
        try {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(notificationChannel);
        }catch (Error e){
            e.printStackTrace();
        }
    }
}
