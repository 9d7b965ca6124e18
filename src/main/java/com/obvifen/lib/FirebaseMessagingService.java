/*
 * Receives Firebase Cloud Messaging events and turns notification payloads into system
 * notifications. `onCreate` builds the notification manager and, on API 26 and later, creates the
 * channel named by the `default_notification_channel_id` string resource. `sendNotification` later
 * posts to that same channel, so the two lookups must match. `onMessageReceived` forwards only
 * messages whose notification body is non-null; data-only messages are just logged. The static
 * `fetchToken`, called by `FirebaseManager`, requests the registration token asynchronously and
 * logs it. Resource ids are resolved by name at runtime through `getIdentifier`.
 */
package com.obvifen.lib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obvifen.x3dgame.MainActivity;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingService";


    /**
     * Set in `onCreate`; `sendNotification` relies on it being present.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "create service");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O = 26 8
            // From API 26 a notification is shown only if its channel exists, so the channel is
            // created here before any message arrives; the resource string serves as both the
            // channel id and its visible name.
            NotificationChannel mChannel = new NotificationChannel(getString(getStringId(getApplicationContext(),"default_notification_channel_id")), getString(getStringId(getApplicationContext(),"default_notification_channel_id")), NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);

        }


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "data: " + remoteMessage.getData());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // A payload with a title but no body is logged but not shown.
            if (remoteMessage.getNotification().getBody() != null) {
                sendNotification(remoteMessage);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "Refreshed token: " + token);
    }

    /**
     * Shows the received notification payload as a system notification.
     *
     * @param remoteMessage message carrying the notification payload
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        String title = remoteMessage.getNotification().getTitle();
        String messageBody = remoteMessage.getNotification().getBody();

        // call activity when tapped
        Intent intent = new Intent(this, MainActivity.class);
        // If `MainActivity` is already running, activities above it are cleared and it is brought
        // to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and an identical intent mean every notification shares one PendingIntent.
        // `FLAG_IMMUTABLE` is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(getStringId(getApplicationContext(), "default_notification_channel_id"));
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Seconds since the epoch, truncated to int. Two messages within the same second get the
        // same id, so the later one replaces the earlier one.
        int notificationId = (int) (System.currentTimeMillis() / 1000L);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(getDrawableId(getApplicationContext(), "ic_push")) // small icon
                        .setContentTitle(title) // title bar
                        .setContentText(messageBody) // content bar
                        .setAutoCancel(true) // tapped to notification bar disappared
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        mNotificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Fetches the current FCM registration token and logs it.
     */
    public static void fetchToken(@NonNull Context context) {
        // `getToken` returns at once; the listener runs when the task completes, and a failure is
        // only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.i(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Log it
                        Log.i(TAG, "getToken firbase token :" + token);
                    }
                }
        );
    }

    private int getDrawableId(Context context, String drawableName) {
        Resources resources = context.getResources();
        // `getIdentifier` returns 0 when no resource has that name.
        int resourceId = resources.getIdentifier(drawableName, "drawable",
                context.getPackageName());
        return resourceId;
    }

    private int getStringId(Context context, String stringName) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(stringName, "string",
                context.getPackageName());
        return resourceId;
    }
}
