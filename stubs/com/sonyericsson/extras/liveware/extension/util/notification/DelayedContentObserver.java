/*
 * Stand-in for the host's extension library: a content observer that waits for changes to settle.
 */
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Reports a burst of changes once: each change restarts the delay, and
 * onChangeDelayed() runs when it has passed without a change.
 */
public abstract class DelayedContentObserver extends ContentObserver {

    private final Handler mHandler;

    private final long mDelay;

    private final Runnable mDelayedChange = new Runnable() {
        @Override
        public void run() {
            onChangeDelayed();
        }
    };

    /**
     * @param handler The handler to run onChangeDelayed() on.
     * @param delay The delay in milliseconds.
     */
    public DelayedContentObserver(Handler handler, long delay) {
        super(handler);
        mHandler = handler;
        mDelay = delay;
    }

    @Override
    public void onChange(boolean selfChange) {
        mHandler.removeCallbacks(mDelayedChange);
        mHandler.postDelayed(mDelayedChange, mDelay);
    }

    /**
     * Called once the changes have settled.
     */
    public abstract void onChangeDelayed();
}
