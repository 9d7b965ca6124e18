package com.obvifen.base_lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Registered for ACTION_BATTERY_CHANGED while the game activity is resumed. It keeps the last
 * battery state it heard, which Unity3DHelper's battery getters answer from. Until a broadcast
 * arrives both values are -1.
 */
public class BatteryReceiver extends BroadcastReceiver {
    private static final String TAG = "[Base]BatteryReceiver";

    /** Charge in percent, 0-100. */
    private static int sLevel = -1;
    /** Voltage in millivolts. */
    private static int sVoltage = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // EXTRA_LEVEL counts up to EXTRA_SCALE; for example 50 of 200 is 25 %.
        sLevel = (level >= 0 && scale > 0) ? level * 100 / scale : level;
        sVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        QLog.Log(TAG, "battery level: " + sLevel + "%, voltage: " + sVoltage + "mV");
    }

    public static int getLevel() {
        return sLevel;
    }

    public static int getVoltage() {
        return sVoltage;
    }
}
