/*
 * Writes info-level messages to the Android log under AppSettings.TAG.
 */
package net.pelvania.hackers.util;

import android.util.Log;

public class Logger {
    public static void info(String message) {
        Log.i(AppSettings.TAG, message);
    }
}
