package com.talrinix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class BTHandler {

    /**
     * Always posts to the main looper, also when called on it, so the runnable sees what the caller
     * sets right after the call.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
