/*
 * Repeats a runnable on a Handler's thread. SuperRunnable runs it, swallows any Throwable, and
 * posts itself again interval ms after the run ends, for as long as the running flag is set.
 */
package ru.talriria.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs a runnable periodically on a handler
 */
public class Periodic {
    private final Runnable mSuperRunnable;
    private final Handler mHandler;
    private final Runnable mRunnable;
    private int mInterval;
    private boolean mRunningFlag = true;
    class SuperRunnable implements Runnable {
        @Override
        public void run() {
            try {
                mRunnable.run();
            } catch (Throwable exc) {
                // just ignore
            }
            // The gap is measured from the end of each run, so a 100 ms job with a 1000 ms
            // interval repeats about every 1100 ms. A new setInterval value takes effect at the
            // next re-post.
            if (mRunningFlag)
                mHandler.postAtTime(this,
                    SystemClock.uptimeMillis() + mInterval);
        } // run
    } // SuperRunnable
    public final int getInterval() {
        return(mInterval);
    } // getInterval
    public final void setInterval(int interval) {
        // at least 1 ms
        mInterval = ((interval <= 0) ? 1 : interval);
    } // setInterval
    public Periodic(Handler handler, int interval, Runnable runnable) {
        mHandler = handler;
        mRunnable = runnable;
        setInterval(interval);
        mSuperRunnable = new SuperRunnable();
        // Construction already schedules the first run. start removes any queued copy before
        // posting, so calling it again never adds a second chain.
        start();
    } // constructor
    public void start() {
        mRunningFlag = true;
        mHandler.removeCallbacks(mSuperRunnable);
        mHandler.post(mSuperRunnable); // 1st run immediately
    } // start
    public final void stop() {
        mRunningFlag = false;
        mHandler.removeCallbacks(mSuperRunnable);
    } // stop
};
