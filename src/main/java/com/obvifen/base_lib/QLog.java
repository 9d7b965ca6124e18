/*
 * Writes messages at info level; a null message logs as "null".
 */
package com.obvifen.base_lib;

import android.util.Log;

public class QLog {
    public static void Log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
