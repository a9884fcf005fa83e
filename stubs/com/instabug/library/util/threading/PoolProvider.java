package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the bug-reporting SDK's thread pools: main-thread tasks are posted to the main
 * looper.
 */
public class PoolProvider {
    public static void postMainThreadTask(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
