/*
 * Stand-in for Unity's player view (the game engine is not rebuilt here): a plain FrameLayout that
 * the activity shows, the current activity, and UnitySendMessage, which prints each message the
 * Java side sends to a game object instead of delivering it to the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        // Like Unity's view, it takes focus, so key and captured pointer events reach it.
        setFocusableInTouchMode(true);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
