/*
 * Keeps an Activity's navigation bar hidden in sticky immersive mode. The flags are applied on
 * create, on resume, on destroy and after every global layout pass of the decor view. The Activity
 * is held weakly, so the singleton does not keep it alive. When the reference has been cleared,
 * flag updates do nothing.
 */
package com.talrinix.sdk.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ImmersionUtil implements ViewTreeObserver.OnGlobalLayoutListener{

    /**
     * Starts as an empty reference, so a flag update before onCreate returns at once.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * get the single ImmersionUtil instance.
     * @return instance
     */
    public static ImmersionUtil getInstance() {
        return Holder.INSTANCE;
    }

    public void onCreate(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        initUiFlags();
        View rootView = activity.getWindow().getDecorView();
        if (rootView != null) {
            // Re-applying the flags after each layout pass hides the bars again whenever the
            // system or the layout shows them.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    public void onResume() {
        initUiFlags();
    }

    public void onDestroy() {
        Activity activity = activityRef.get();
        if (activity != null) {
            View rootView = activity.getWindow().getDecorView();
            if (rootView != null) {
                // The listener is removed so the singleton stops reacting to this destroyed
                // activity's layouts. The flags are still applied once more below.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
        initUiFlags();
    }

    @Override
    public void onGlobalLayout() {
        initUiFlags();
    }

    private void initUiFlags() {
        if (activityRef.get() == null) {
            return;
        }
        // The decor view is fetched on the calling thread. Only the flag update is posted to the
        // UI thread.
        final View decorView = activityRef.get().getWindow().getDecorView();
        BTHandler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flags hide the navigation bar and keep it hidden after swipes, while the
                // layout stays stable and extends behind the hidden bar.
                int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                decorView.setSystemUiVisibility(uiFlags);
            }
        });
    }

    private static final class Holder {
        private static final ImmersionUtil INSTANCE = new ImmersionUtil();
    }
}
