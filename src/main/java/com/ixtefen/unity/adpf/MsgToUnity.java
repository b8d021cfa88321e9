/*
 * Forwards string messages from Java into Unity through UnityPlayer.UnitySendMessage, and drops
 * and logs any message that cannot reach a target.
 */
package com.ixtefen.unity.adpf;

import android.app.Activity;
import android.util.Log;

import com.soldanor.freefireth.FFMainActivity;
import com.unity3d.player.UnityPlayer;

public class MsgToUnity {
    /**
     * Static, so a target object name set through any subclass instance is shared by all of them.
     */
    private static String _GameObjectName = null;

    protected String LogTag() {
        return "MsgToUnity";
    }

    public void setGameObjectName(String name) {
        _GameObjectName = name;
    }

    /**
     * msg is the Unity method name; the message is dropped with a warning when there is no current
     * activity, when an FFMainActivity reports it is being destroyed, or when the object name or
     * method is null or empty.
     */
    protected void toUnity(String msg, String data) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            Log.w(LogTag(), msg + ": UnityPlayer.currentActivity == null!");
            return;
        }

        if (unityActivity instanceof FFMainActivity) {
            if (FFMainActivity.FFDestroying()) {
                Log.w(LogTag(), msg + ": FFMainActivity.FFDestroying()!");
                return;
            }
        }

        if (_GameObjectName == null || _GameObjectName.length() <= 0) {
            Log.w(LogTag(), "invalid gameObjectName!");
            return;
        }

        if (msg == null || msg.length() <= 0) {
            Log.w(LogTag(), "invalid method!");
            return;
        }

        UnityPlayer.UnitySendMessage(_GameObjectName, msg, data);
    }
}
