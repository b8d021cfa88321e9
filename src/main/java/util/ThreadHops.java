/*
 * The SDK's threads: one serial worker that engine steps hop onto in order, a pool for blocking
 * work (HTTP, TCP), a timer, and the main thread for app callbacks.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import logging.Logger;

public final class ThreadHops {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(named("vodka-worker"));
    private static final ExecutorService background = Executors.newCachedThreadPool(named("vodka-bg"));
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(named("vodka-timer"));
    private static Handler main;

    private ThreadHops() {
    }

    /** Runs on the serial worker, after whatever was posted before. */
    public static void post(Runnable task) {
        worker.execute(guarded(task));
    }

    public static void runOnBackground(Runnable task) {
        background.execute(guarded(task));
    }

    /** Runs at once on the main thread, or posts it there from any other thread. */
    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            postToMain(task);
        }
    }

    public static void postToMain(Runnable task) {
        mainHandler().post(guarded(task));
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return timer.schedule(guarded(task), delay, unit);
    }

    private static synchronized Handler mainHandler() {
        if (main == null || main.getLooper() != Looper.getMainLooper()) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.error(e, "Task on %s failed", Thread.currentThread().getName());
            }
        };
    }

    private static ThreadFactory named(String name) {
        return r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
