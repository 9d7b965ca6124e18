/*
 * Drives the Firebase messaging service and the "PushServiceIsWork" script call under Robolectric
 * and checks what each produces: log lines, the notification channel, posted notifications and the
 * running-service answer. Two tests start MainActivity through the shared base class; the other
 * two build the service on its own, so no activity is involved there. Posted notifications are
 * read back through the shadow NotificationManager, which counts each one.
 */
package com.obvifen.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.messaging.RemoteMessage;
import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.MainActivity;
import com.obvifen.x3dgame.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends GameTestBase {

    @Test
    public void startChecksPlayServicesAndStopsWithoutThem() {
        // Robolectric reports Play Services as SERVICE_INVALID, so the only line logged under the
        // service's tag is that result code.
        start();
        assertEquals(List.of("isGoolgePlayServiceAvailable resultCode " + ConnectionResult.SERVICE_INVALID),
                ShadowLog.getLogsForTag("FirebaseMessagingService").stream().map(item -> item.msg).toList());
    }

    @Test
    public void pushServiceIsWorkWhileItRunsForThisApp() {
        start();
        // No running services are listed on the shadow ActivityManager yet, so the call answers
        // the string "false".
        assertEquals("false", call("PushServiceIsWork", "", ""));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, FirebaseMessagingService.class);
        // The entry names this app's service class and this process's uid, as a running service of
        // this app would be listed.
        running.uid = Process.myUid();
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        assertEquals("true", call("PushServiceIsWork", "", ""));
    }

    @Test
    public void notificationPayloadIsShownAndOpensTheGame() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the service is enough to register the "game_push" channel, before any message
        // arrives.
        assertEquals("game_push", manager.getNotificationChannel("game_push").getName().toString());

        // message builds a bundle shaped like one FCM delivers with a notification payload, so
        // this goes through the notification path.
        service.onMessageReceived(message("Event", "Double rewards today"));
        assertEquals(1, shadowOf(manager).size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double rewards today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("game_push", n.getChannelId());
        assertEquals(R.drawable.ic_push, n.getSmallIcon().getResId());
        // The notification's PendingIntent holds an intent aimed at MainActivity, so tapping it
        // opens the game.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithoutBodyShowsNothing() {
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // Neither input posts anything: this one has a title but no body, and the next bundle has
        // data keys only.
        service.onMessageReceived(message("Event", null));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("orderId", "42");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** A message with a notification payload, as FCM delivers it */
    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        // The "gcm.n.e" flag makes RemoteMessage treat the bundle as carrying a notification part,
        // read from the "gcm.notification." keys.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", title);
        // Leaving the body key out, rather than storing null, gives a payload with a title only.
        if (body != null) {
            bundle.putString("gcm.notification.body", body);
        }
        return new RemoteMessage(bundle);
    }
}
