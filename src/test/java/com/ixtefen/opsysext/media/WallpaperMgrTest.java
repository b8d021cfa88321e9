/*
 * Checks that a picture saved through MediaMgr becomes the system wallpaper. The wallpaper is set
 * through WorkManager, with the result reported to the callback. Requests that fail the checks
 * return an error string from setWallpaper at once.
 */
package com.ixtefen.opsysext.media;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMgrTest {
    private static final String W = "com.ixtefen.opsysext.media.WallpaperMgr.";

    @Test
    public void savedImageBecomesTheWallpaperThroughWorkManager() throws Exception {
        Activity activity = EngineHost.startGame();
        // WorkManager keeps one instance per process; tests share the process, so each gets its own
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.getApplication());
        Calls.until(W + "setCallback(callback:com.ixtefen.opsysext.media.IWallpaperMgrCallback)\n"
                + "com.ixtefen.opsysext.media.MediaMgr.saveImageFileToAlbum(1L, \"examples/qr.png\", \"qr.png\", \"\")",
                "onSaveImageToAlbumResult(1, \"content://media/external/images/media/1\", \"\")");
        // Request 2 names the saved content URI and succeeds. Request 3 names a missing path and
        // reports "file not exists" through the callback.
        Calls.until(W + "setWallpaper(2L, \"content://media/external/images/media/1\", 1)\n"
                + W + "setWallpaper(3L, \"no/such.png\", 1)",
                "onSetWallpaper(2, \"content://media/external/images/media/1\", \"\")",
                "onSetWallpaper(3, \"no/such.png\", \"file not exists\")");
        // Robolectric's wallpaper shadow now holds a bitmap for the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void requestsAreCheckedBeforeTheyAreQueued() throws Exception {
        Activity activity = EngineHost.startGame();
        // Each of these is refused directly: no callback registered, an empty resource, and target
        // 4.
        String out = Calls.run(
                W + "setCallback(null)",
                W + "setWallpaper(1L, \"a.png\", 1)",
                W + "setCallback(callback:com.ixtefen.opsysext.media.IWallpaperMgrCallback)",
                W + "setWallpaper(2L, \"\", 1)",
                W + "setWallpaper(3L, \"a.png\", 4)");
        // With wallpaper changes disallowed on the shadow, an otherwise valid request returns "not
        // allowed".
        shadowOf(WallpaperManager.getInstance(activity)).setIsSetWallpaperAllowed(false);
        out += Calls.run(W + "setWallpaper(4L, \"a.png\", 3)");
        assertTrue(out, out.contains("= \"no callback\""));
        assertTrue(out, out.contains("= \"invalid parameter: resource\""));
        assertTrue(out, out.contains("= \"invalid parameter: target = 4\""));
        assertTrue(out, out.contains("= \"not allowed\""));
    }
}
