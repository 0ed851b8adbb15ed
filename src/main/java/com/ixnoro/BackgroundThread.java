package com.ixnoro;

import android.os.Handler;
import android.os.HandlerThread;

// The thread on which commands and their follow-up work run, off the UI thread.
public class BackgroundThread extends HandlerThread {

    private Handler mHandler;

    BackgroundThread() {
        super("DHBackgroundThread");
    }

    // Blocks until the thread's looper exists, so call it after start().
    public synchronized Handler handler() {
        if (null == mHandler) {
            mHandler = new Handler(getLooper());
        }
        return mHandler;
    }
}
