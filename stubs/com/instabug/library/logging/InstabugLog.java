package com.instabug.library.logging;

import android.util.Log;

/**
 * Stands in for the bug-reporting SDK's log, which goes with its reports: here the lines go to
 * the Android log under the tag "InstabugLog".
 */
public class InstabugLog {
    private static final String TAG = "InstabugLog";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void wtf(String message) {
        Log.wtf(TAG, message);
    }
}
