package com.talrinix.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: it is in the background once every started activity has stopped.
 */
public class LifeCycleTrack implements Application.ActivityLifecycleCallbacks {

    private Application mApplication;
    private int mStartedCount;
    private volatile boolean mBackGround;

    public static LifeCycleTrack getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Called on every timer tick, the first time since initTime: from then on the running
     * application's activities are followed. Those started before count as in the foreground.
     */
    public synchronized void update(long initTime) {
        Application application = BTUtil.getApplication();
        if (application != null && application != mApplication) {
            application.registerActivityLifecycleCallbacks(this);
            mApplication = application;
        }
    }

    public boolean isBackGround() {
        return mBackGround;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mStartedCount++;
        mBackGround = false;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        mStartedCount = Math.max(0, mStartedCount - 1);
        mBackGround = mStartedCount == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private static final class Holder {
        private static final LifeCycleTrack INSTANCE = new LifeCycleTrack();
    }
}
