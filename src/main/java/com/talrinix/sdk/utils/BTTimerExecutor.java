/*
 * Runs a single repeating java.util.Timer task that updates LifeCycleTrack and, while the app is
 * in the foreground, DelayPositionUpdate. start schedules the task at most once until stop, and
 * stop cancels the timer and prepares a fresh one.
 */
package com.talrinix.sdk.utils;

import com.talrinix.sdk.core.delaypos.DelayPositionUpdate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BTTimerExecutor {

    private static final long kDelay = 0; // ms
    private static final long kPeriod = 30000; // ms

    private Timer mTimer = null;
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    private static long mInitTime;

    private BTTimerExecutor() {
        mTimer = new Timer();
    }

    /**
     * get the single BTTimerExecutor instance.
     * @return instance
     */
    public static BTTimerExecutor getInstance() {
        return TimerHolder.INSTANCE;
    }

    public void start(long customPeriod, long initTime) {
        // getAndSet makes a second start a no-op until stop resets the flag.
        if (mStarted.getAndSet(true)) {
            return;
        }
        mInitTime = initTime;
        // The custom period is given in seconds. For example, 10 becomes 10000 ms, while 0 or a
        // negative value falls back to 30000 ms. With kDelay at 0, the first update runs
        // immediately.
        long customTime = customPeriod > 0? customPeriod * 1000: kPeriod;
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                update();
            }
        }, kDelay, customTime);
    }

    public void stop() {
        mStarted.set(false);
        mTimer.cancel();
        // A cancelled Timer cannot schedule new tasks, so a new one is created for the next start.
        mTimer = new Timer();
    }

    private void update() {
        LifeCycleTrack.getInstance().update(mInitTime);
        if (!LifeCycleTrack.getInstance().isBackGround()) {
            DelayPositionUpdate.getInstance().update();
        }
    }

    private static final class TimerHolder {
        private static final BTTimerExecutor INSTANCE = new BTTimerExecutor();
    }

}
