package com.ixtefen.sdkunity;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The game's entry to the sign-in SDK: its key, its log and the activity that Unity runs in.
 */
public class SdkUnity {
    private static final String TAG = "SdkUnity";

    /** The application key that the game sets before any session is built. */
    public static String appKey;

    public static void Log(String message) {
        Log.d(TAG, message);
    }

    public static void LogError(String message) {
        Log.e(TAG, message);
    }

    public static Activity getGameActivity() {
        return UnityPlayer.currentActivity;
    }
}
