/*
 * Five static wrappers, each passing its tag and message unchanged to the android.util.Log call of
 * the same priority, from verbose to error, with no filtering or throwable argument.
 */
package com.OBDELIN.android.PBGM;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class AppLog {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
