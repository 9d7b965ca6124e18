/*
 * Shows notifications for the app either at once or after a delay, and checks or opens the app's
 * notification settings. sendNotification posts immediately when the delay is 0 or less. Otherwise
 * it schedules an exact alarm whose broadcast reaches NotificationReceiver, which builds the
 * notification at that time. Each scheduled alarm takes a request code from a counter kept in the
 * "notification" shared preferences: getAlarmId increments it, and cancelAlarm resets it to 0 and
 * cancels every code below the old value. The constructor registers the channel on API 26 and
 * later, and the NotificationManager is fetched lazily and cached per instance.
 */
package com.obvifen.base_lib;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NotificationHelper {

    private static final String TAG = "[Base]Notification";
    /**
     * NotificationReceiver posts to a channel with the same ID.
     */
    private static final String CHANNEL_ID = "GamesInformation";
    private static final String CHANNEL_NAME = "Games Update";
    private static final String CHANNEL_DESCRIPTION = "To update games' information & activity";
    /**
     * Action on the alarm intents. cancelAlarm rebuilds intents with this action and the same
     * target class so they match the scheduled ones.
     */
    private static final String TIMER_ACTION = "com.obvifen.TIMER_ACTION";
    private static final String SHARE_KEY = "notification";

    private Context mContext;
    private NotificationManager mManager;

    /**
     * On API 26 and later the channel must exist before anything is posted to CHANNEL_ID, so it is
     * created here.
     */
    public NotificationHelper(Context pContext) {
        mContext = pContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    private void createNotificationChannel() {
        // High importance lets the notification make sound and appear as a heads-up. Creating a
        // channel whose ID already exists does not create a second one.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(CHANNEL_DESCRIPTION);
        notificationChannel.setShowBadge(false);
        try {
            // Wrapped in a catch for Error so that a failure in this call does not stop the
            // channel from being created below.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        }catch (Error e){
            e.printStackTrace();
        }
        getManager().createNotificationChannel(notificationChannel);
    }

    private NotificationManager getManager() {
        if (mManager == null)
            mManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return mManager;
    }

    /**
     * 发送通知
     * @param pTitle   标题
     * @param pContent 内容
     * @param pSecond  多久后发送(秒)
     */
    public void sendNotification(String pTitle, String pContent, long pSecond) {
        QLog.Log(TAG,"sendNotification after " + pSecond + "s "+ pTitle + " " + pContent);
        // Any positive delay schedules an alarm; 0 or a negative value shows the notification now.
        if (pSecond > 0) {
            Intent intent = new Intent(TIMER_ACTION);
            intent.putExtra("title", pTitle);
            intent.putExtra("content", pContent);
            intent.setClass(mContext, NotificationReceiver.class);
            // The counter value becomes the PendingIntent request code, so each alarm gets its own
            // PendingIntent instead of replacing the previous one. Title and content travel as
            // extras, which PendingIntent matching does not compare.
            int alarmId = getAlarmId();
            PendingIntent pendingIntent;
            // API 31 and later require a mutability flag, so FLAG_IMMUTABLE is used there; older
            // versions use FLAG_ONE_SHOT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, PendingIntent.FLAG_ONE_SHOT);
            }

            // Schedule the alarm!
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            // RTC_WAKEUP uses wall-clock time and wakes the device. pSecond is a long, so 60
            // seconds becomes now + 60000 ms without int overflow.
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (pSecond * 1000), pendingIntent);
        } else {
            try {
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the channel sets the importance; below that, the builder's
                    // priority is raised to the maximum instead.
                    builder = new Notification.Builder(mContext, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(mContext);
                    builder.setPriority(Notification.PRIORITY_MAX);
                }
                builder.setContentTitle(pTitle);
                builder.setContentText(pContent);
                builder.setDefaults(Notification.DEFAULT_SOUND);
                // The small icon is looked up by resource name through ResUtil.
                builder.setSmallIcon(ResUtil.getDrawable(mContext, "push_icon_new"));
                builder.setAutoCancel(true);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏不隐藏

                // Tapping the notification opens the app's launch activity. Request code 0 is
                // reused, so every such notification shares one PendingIntent.
                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                }
                builder.setContentIntent(pendingIntent);
                // The id comes from uptime milliseconds, so successive notifications usually do
                // not replace one another. The int cast keeps the low 32 bits, so after about 24.8
                // days of uptime the ids wrap to negative values.
                int notificationId = (int) SystemClock.uptimeMillis();
                getManager().notify(notificationId, builder.build());
            }catch (Error e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消所有闹钟
     */
    public void cancelAlarm() {
        QLog.Log(TAG,"cancel all alarm");
        // Reading and resetting the counter happen in one step, so the next scheduled alarm starts
        // again at request code 0.
        int alarmId = cleanAlarm();
        if (alarmId == 0) {
            return;
        }
        // A counter of 3, for example, cancels request codes 0, 1 and 2. The rebuilt intent needs
        // no extras, because matching compares the action, target class and request code, not
        // extras.
        for (int i = 0; i < alarmId; ++i) {
            Intent intent = new Intent(TIMER_ACTION);
            intent.setClass(mContext, NotificationReceiver.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getBroadcast(mContext, i, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(mContext, i, intent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

    /**
     * 获取该id，并更新，内部用AlarmId存储，从0开始
     */
    private int getAlarmId() {
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // second call in the same process sees the incremented value.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARE_KEY, Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt("alarmId", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarmId", id + 1);
        editor.apply();
        return id;
    }

    /**
     * 清除闹钟，返回id
     */
    private int cleanAlarm(){
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARE_KEY, Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt("alarmId", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("alarmId", 0);
        editor.apply();
        return id;
    }

    /**
     * 判断通知是否开启
     */
    public boolean isNotificationOpen(){
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 the app-ops check is used. A reflection failure makes that path return
            // false, while the API 26 path returns true on failure.
            result = isEnableV26(mContext);
            Log.i(TAG, "isNotificationOpen.O.res: " + result);
        } else {
            result = isEnabledV19(mContext);
            Log.i(TAG, "isNotificationOpen.KITKAT.res: " + result);
        }
        return result;
    }

    private static boolean isEnabledV19(Context context){
        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
        // Both checkOpNoThrow and the OP_POST_NOTIFICATION constant are reached by reflection. The
        // constant is a static field, so the argument passed to get is ignored.
        AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class appOpsClass = null;
        try {
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (int)opPostNotificationValue.get(Integer.class);
            // Notifications count as enabled only when the mode is MODE_ALLOWED; any other mode
            // gives false.
            return ((int)checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isEnableV26(Context context){
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Reaches the notification service through the hidden getService method and asks it
            // about this package and uid. Every exception returns true, so the check defaults to
            // "enabled" when it cannot be made.
            Method sService = mNotificationManager.getClass().getDeclaredMethod("getService");
            sService.setAccessible(true);
            Object sObject = sService.invoke(mNotificationManager);

            Method areNotificationsEnabledForPackageMethod = sObject.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            areNotificationsEnabledForPackageMethod.setAccessible(true);
            return (boolean)areNotificationsEnabledForPackageMethod.invoke(sObject, pkg, uid);
        } catch (Exception e) {
            return true;
        }
    }
    public static void goSetting(Context mContext){
        Intent intent = new Intent();
        // On API 26 and later the app details screen opens for this package, with NEW_TASK so a
        // non-activity context can start it. Otherwise the notification settings action is used,
        // with package and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", mContext.getApplicationContext().getPackageName(), null));
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", mContext.getApplicationContext().getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
        }
        mContext.startActivity(intent);
    }
}
