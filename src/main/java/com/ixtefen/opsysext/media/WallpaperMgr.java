/*
 * Checks whether the device lets the app change its wallpaper and, when it does, schedules the
 * change as unique WorkManager work carried out by WallpaperWorker. setWallpaper validates
 * synchronously and returns an error string, or an empty string once the request is handed to its
 * executor. The final outcome arrives later through the static callback, either from the executor
 * when enqueueing fails or from the worker by way of onSetWallpaper. A callback must be set first,
 * because setWallpaper refuses requests without one.
 */
package com.ixtefen.opsysext.media;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WallpaperMgr {
    private static final String LOG_TAG = "WallpaperMgr";
    private static IWallpaperMgrCallback _Callback = null;
    private static ThreadPoolExecutor _Executor;

    static {
        // Same arrangement as MediaMgr's pool, so at most one thread runs; here it only moves
        // enqueueing off the caller's thread.
        _Executor = new ThreadPoolExecutor(
                0, 4,
                10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue());
    }

    // check if setting wallpaper is allowed on device at runtime
    public static boolean isSetWallpaperAllowed() {
        if (!isSupported()) return false;

        // WallpaperManager.isSetWallpaperAllowed is available only from API 24, so older devices
        // report not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(UnityPlayer.currentActivity);
        return wallpaperManager.isSetWallpaperAllowed();
    }

    public static boolean isSupported() {
        // isWallpaperSupported is available only from API 23, and WallpaperManager needs the
        // activity as its context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        return wallpaperManager.isWallpaperSupported();
    }

    /**
     * Receives WallpaperWorker's results, posted on the main thread, and forwards them to
     * whichever callback is set at that moment.
     */
    public static void onSetWallpaper(long id, String resource, String msg) {
        if (_Callback != null)
            _Callback.onSetWallpaper(id, resource, msg);
    }

    public static void setCallback(IWallpaperMgrCallback callback) {
        _Callback = callback;
    }

    public static String setWallpaper(long id, String resource, int flags) {
        if (!isSupported()) return "not supported";

        // check `isSetWallpaperAllowed()`
        if (!isSetWallpaperAllowed()) return "not allowed";

        // basic param check
        if (_Callback == null) return "no callback";
        if (resource == null || resource.isEmpty()) return "invalid parameter: resource";
        // Only FLAG_SYSTEM, FLAG_LOCK or both combined (1, 2 or 3) pass; e.g. 4 returns "invalid
        // parameter: target = 4".
        if (flags != WallpaperManager.FLAG_SYSTEM && flags != WallpaperManager.FLAG_LOCK && flags != (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)) return "invalid parameter: target = " + flags;

        _Executor.execute(() -> {
            if (UnityPlayer.currentActivity == null) {
                if (_Callback != null) _Callback.onSetWallpaper(id, resource, "UnityPlayer.currentActivity is null");
                return;
            }

            // hand the wallpaper change to the work manager as unique work
            try {
                // These keys and the value 1 must match what WallpaperWorker.doWork reads; any
                // other work_type is ignored there.
                Data inputData = new Data.Builder()
                        .putInt("work_type", 1) /* 1 - SetWallpaper*/
                        .putLong("id", id)
                        .putString("resource", resource)
                        .putInt("target", flags)
                        .build();

                OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WallpaperWorker.class)
                        .setInputData(inputData)
                        .build();

                // One name per id under REPLACE, so a second request with the same id cancels the
                // earlier pending or running work instead of queueing beside it.
                String workName = "WallPaperMgr.setWallpaper_" + id;
                WorkManager.getInstance(UnityPlayer.currentActivity)
                        .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest);

                Log.d(LOG_TAG, "Wallpaper work enqueued: " + workName);
            } catch (Throwable ex) {
                if (_Callback != null) _Callback.onSetWallpaper(id, resource, ex.getMessage());
            }
        });

        // Empty means accepted for scheduling, not that the wallpaper has been set.
        return "";
    }
}
