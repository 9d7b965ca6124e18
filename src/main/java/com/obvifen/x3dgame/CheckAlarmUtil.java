/*
 * Makes sure the app may schedule exact alarms. On Android 12 and later, when AlarmManager says it
 * cannot, it shows a dialog with caller-supplied texts whose positive button opens the system
 * settings screen for this permission. Earlier versions and granted cases only log.
 */
package com.obvifen.x3dgame;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class CheckAlarmUtil {
    private static final String TAG = "CheckAlarmUtil";

    //Request user to go to Setting, enable "Alarm & reminders"
    public static void checkScheduleAlarmPermission(Context context, String title, String content, String positiveBtnStr, String negativeBtnStr) {
        Log.i(TAG, "Game call checkScheduleAlarmPermission");
        // Fetched before the version check but queried only on API 31 and later, where
        // canScheduleExactAlarms exists.
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before Android 12 (API 31), nothing to check
            Log.i(TAG, "checkScheduleAlarmPermission AlarmManager: Build.VERSION.SDK_INT < Build.VERSION_CODES.S");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmMgr.canScheduleExactAlarms()) {
            // In Android 12 (API 31) or higher, Via AlarmManager.canScheduleExactAlarms() to check.
            Log.i(TAG, "checkScheduleAlarmPermission AlarmManager: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S and alarmMgr.canScheduleExactAlarms");
        } else {
            //Request user to go to Setting, enable "Alarm & reminders"
            Log.i(TAG, "checkScheduleAlarmPermission AlarmManager: Go to Setting Request SCHEDULE_EXACT_ALARM");
            // Only this branch prompts; the user grants the permission on the settings screen, and
            // this code does not grant it.
            scheduleAlarmDialog(context, title, content, positiveBtnStr, negativeBtnStr);
        }
    }

    /**
     * Public, so callers can show the prompt without the permission check; it shows the dialog on
     * every call.
     */
    public static void scheduleAlarmDialog(Context context, String title, String content, String positiveBtnStr, String negativeBtnStr) {
        Log.i(TAG, "scheduleAlarmDialog Go to Setting Request SCHEDULE_EXACT_ALARM");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(positiveBtnStr, new DialogInterface.OnClickListener() {
            // Opens the system screen for this permission.
            final Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Log.i(TAG, "setPositiveButton");
                // The dialog closes on its own after a button click, so only the settings screen
                // is started here.
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton(negativeBtnStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Log.i(TAG, "setNegativeButton");
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // Not cancelable, so the back key cannot close it and the user must pick one of the two
        // buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
