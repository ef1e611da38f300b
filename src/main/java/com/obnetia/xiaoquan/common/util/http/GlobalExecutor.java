/*
 * Dispatches a runnable either to a shared cached thread pool or to the main thread. Work not
 * meant for the UI always goes to the pool. UI work runs at once when the caller is already on the
 * main looper, and is otherwise posted to a main-looper handler.
 */
package com.obnetia.xiaoquan.common.util.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GlobalExecutor {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable, boolean isUi) {
        if (!isUi) {
            sExecutor.execute(runnable);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sHandler.post(runnable);
        }
    }
}
