package com.ixtefen.opsysext.media;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class WallpaperWorker extends Worker {
    public WallpaperWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private void notifyResult(long id, String resource, String msg) {
        // deliver the result on the main thread
        new Handler(Looper.getMainLooper()).post(() -> WallpaperMgr.onSetWallpaper(id, resource, msg));
    }

    /**
     * Returns false for every failure so WorkManager records the work as failed; the failure
     * message has already been posted by then.
     */
    private boolean setWallpaperInternal(long id, String resource, int flags) {
        try {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                notifyResult(id, resource, "UnityPlayer.currentActivity is null");
                return false;
            }

            InputStream inputStream = null;
            try {
                if (resource.startsWith("content://")) {
                    Uri uri = Uri.parse(resource);
                    if (uri != null)
                        inputStream = activity.getContentResolver().openInputStream(uri);
                    else {
                        notifyResult(id, resource, "uri is null");

                        // terminate the work
                        return false;
                    }
                } else {
                    File file = new File(resource);
                    if (!file.exists()) {
                        notifyResult(id, resource, "file not exists");

                        // terminate the work
                        return false;
                    }

                    if (!file.canRead()) {
                        notifyResult(id, resource, "file not readable");

                        // terminate the work
                        return false;

                    }

                    inputStream = new FileInputStream(file);
                }

                // openInputStream may return null, which this check catches for the content
                // branch.
                if (inputStream == null) {
                    notifyResult(id, resource, "input stream is null");
                    return false;
                }

                WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);

                // From N the flags choose the system screen, the lock screen or both, with no crop
                // and backup allowed; earlier versions use the one-argument call, which takes no
                // flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    wallpaperManager.setStream(inputStream, null, true, flags);
                else
                    wallpaperManager.setStream(inputStream);

                notifyResult(id, resource, "");
            } finally {
                // Runs on every path, including the early returns above, and a close failure is
                // only logged, so it cannot change the result already posted.
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (Exception ex) {
                    Log.w("SetWallpaperWorker", "Failed to close input stream", ex);
                }
            }
        }
        catch(Exception ex) {
            // Also catches a null resource, whose startsWith call throws, and errors raised by
            // setStream.
            Log.e("SetWallpaperWorker", "setWallpaperInternal failed", ex);
            notifyResult(id, resource, ex.getMessage());
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            // read work type and data from doWork input
            int workType = getInputData().getInt("work_type", 0);
            Log.d("SetWallpaperWorker", "WallpaperWorker started: work type = " + workType);
            boolean isWorkSucceed = true;
            switch (workType) {
                case 1: // SetWallpaper
                    String resource = getInputData().getString("resource");
                    int flags = getInputData().getInt("target", 0);
                    long id = getInputData().getLong("id", 0L);

                    Log.d("SetWallpaperWorker", String.format("WallpaperWorker.doWork: set: id = %d, res = %s, target = %d", id, resource, flags));
                    isWorkSucceed = setWallpaperInternal(id, resource, flags);
                    break;
                // An unknown type posts no result and, because isWorkSucceed stays true, the work
                // still ends as success.
                default:
                    Log.d("SetWallpaperWorker", "WallpaperWorker.doWork: unknown type: " + workType);
                    break;
            }
            return isWorkSucceed? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
        } catch (Exception ex) {
            Log.e("SetWallpaperWorker", "WallpaperWorker failed", ex);
        }

        // Reached only when reading the input or logging throws; setWallpaperInternal catches its
        // own errors.
        return ListenableWorker.Result.failure();
    }
}
