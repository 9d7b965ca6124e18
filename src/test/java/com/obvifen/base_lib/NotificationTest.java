/*
 * Checks ScheduleNotification, UnscheduleAllNotifications and the exact-alarm permission dialog
 * against Robolectric's alarm and notification shadows. A positive delay becomes an RTC_WAKEUP
 * alarm whose firing posts the notification. A zero delay posts at once, and no alarm is set while
 * exact alarms are not allowed. Alarm request codes are expected to count from 0 and start again
 * after unscheduling. Tapped notifications must open MainActivity even on API 30.
 */
package com.obvifen.base_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.obvifen.x3dgame.CheckAlarmUtil;
import com.obvifen.x3dgame.GameTestBase;
import com.obvifen.x3dgame.MainActivity;
import com.obvifen.x3dgame.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends GameTestBase {

    @Test
    public void delayedIsAnAlarmTheReceiverPostsNoDelayPostsAtOnce() throws JSONException {
        start();
        // Without exact-alarm permission the delayed notification is dropped and no alarm is
        // scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(60, "Harvest", "Your crops are ready");
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(60, "Harvest", "Your crops are ready");
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger is 60 s after now, with 1 s allowed for the time spent scheduling.
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1_000);
        // Firing the alarm and idling posts the notification in the GamesInformation channel, with
        // push_icon_new as its small icon.
        alarms().fireAlarm(alarm);
        idle();
        Notification fired = notifications().get(0);
        assertEquals("Harvest", fired.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", fired.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("GamesInformation", fired.getChannelId());
        assertEquals(R.drawable.push_icon_new, fired.getSmallIcon().getResId());

        // A zero delay sets no alarm and posts straight away, so the newest notification is "Now".
        schedule(0, "Now", "Posted at once");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        List<Notification> all = notifications();
        assertEquals("Now", all.get(all.size() - 1).extras.getString(Notification.EXTRA_TITLE));
        // the notification service's answer; Robolectric's stands in with "not enabled"
        assertEquals("false", call("IsNotificationOpen", "", ""));
    }

    @Test
    public void beforeAndroid12EachNotificationStillOpensTheGameAfterAnotherIsTapped() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        start();
        // SDK level and target are lowered to 30 after start(), so only the scheduling and tapping
        // below run as on API 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        activity.getApplicationInfo().targetSdkVersion = 30;
        // Two immediate posts and two alarms give four notifications. Each alarm is fired a
        // millisecond apart so their ids differ as well.
        schedule(0, "First", "C");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // a new notification id
        schedule(0, "Second", "C");
        schedule(60, "Third", "C");
        schedule(120, "Fourth", "C");
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            alarms().fireAlarm(alarm);
        }
        idle();
        List<Notification> all = notifications();
        assertEquals(4, all.size());
        // Each contentIntent, sent in turn, must still start MainActivity after the ones before it
        // were sent.
        for (Notification tapped : all) {
            tapped.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void alarmIdsCountFromZeroAndUnscheduleCancelsThem() throws JSONException {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        start();
        for (int delay = 60; delay <= 180; delay += 60) {
            schedule(delay, "T" + delay, "C");
        }
        // Three alarms carry request codes 0, 1 and 2. They are sorted because the shadow's order
        // need not follow scheduling order.
        assertEquals(List.of(0, 1, 2), alarms().getScheduledAlarms().stream()
                .map(alarm -> shadowOf(alarm.operation).getRequestCode()).sorted().toList());
        call("UnscheduleAllNotifications", "", "");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        schedule(60, "Again", "C");
        // After unscheduling, the next alarm starts again at request code 0.
        assertEquals(0, shadowOf(alarms().peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void exactAlarmCheckShowsTextsAndOpensSystemScreen() {
        start();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With exact alarms refused, the check shows a dialog with the given title, message and
        // negative text. Its positive button opens the system's REQUEST_SCHEDULE_EXACT_ALARM
        // screen.
        CheckAlarmUtil.checkScheduleAlarmPermission(activity, "Reminders", "Allow exact alarms", "Open", "Later");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reminders", shadowOf(dialog).getTitle().toString());
        assertEquals("Allow exact alarms", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void schedule(long delaySeconds, String title, String content) throws JSONException {
        // A notification request is JSON with delaySeconds, title and content.
        call("ScheduleNotification", new JSONObject().put("delaySeconds", delaySeconds)
                .put("title", title).put("content", content).toString(), "");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
