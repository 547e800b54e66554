/*
 * A lazily created singleton wrapping one Handler on the main looper. The plain post returns
 * whether the runnable was queued. The delayed post returns the runnable itself, or null if
 * queuing failed, so it can later be passed to cancelRunOnMainThread.
 */
package com.telbemex.w4b.businessforwhatsapp.pojo;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread for PooledMessage. A delayed post returns its runnable as the
 * token that cancels it.
 */
public class ClickToSendResources {

    private static ClickToSendResources instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so two first callers cannot create two instances.
     */
    public static synchronized ClickToSendResources getInstance() {
        if (instance == null) {
            instance = new ClickToSendResources();
        }
        return instance;
    }

    public boolean runOnMainThread(Runnable runnable) {
        return mainHandler.post(runnable);
    }

    public Object runOnMainThread(Runnable runnable, long delay) {
        return mainHandler.postDelayed(runnable, delay) ? runnable : null;
    }

    public void cancelRunOnMainThread(Object token) {
        mainHandler.removeCallbacks((Runnable) token);
    }
}
