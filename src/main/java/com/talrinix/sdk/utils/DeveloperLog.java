/*
 * Thin wrappers over android.util.Log. The one-argument LogD uses the tag "Talrinix".
 */
package com.talrinix.sdk.utils;

import android.util.Log;

public class DeveloperLog {

    private static final String LOG_TAG = "Talrinix";

    public static void LogD(String msg) {
        LogD(LOG_TAG, msg);
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Errors always take the caller's tag.
     */
    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
