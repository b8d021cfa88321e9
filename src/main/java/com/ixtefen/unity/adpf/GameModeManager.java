/*
 * Exposes Android's GameManager to a Unity game as static calls that report the current game mode
 * and push game state hints. The system service is looked up lazily from
 * UnityPlayer.currentActivity and cached in a static field. Each public call first checks the
 * device API level through the support methods, so on older devices getGameMode returns
 * RESULT_UNSUPPORTED and setGameState does nothing.
 */
package com.ixtefen.unity.adpf;

import android.app.Activity;
import android.app.GameManager;
import android.app.GameState;
import android.os.Build;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class GameModeManager extends MsgToUnity {
    private static final String LOG_TAG = "GameModeMgr";
    public static final int RESULT_UNSUPPORTED = -1;

    private static final GameModeManager _I = new GameModeManager();

    private static GameManager _GameMgr = null;
    private static Gson _Gson = null;

    /**
     * Caches the service only once it is found; while there is no activity or the API level is
     * below S it returns null and retries on the next call.
     */
    private static GameManager GameMgr() {
        if (_GameMgr == null) {
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    _GameMgr = unityActivity.getSystemService(GameManager.class);
                }
            }
        }
        return _GameMgr;
    }

    private static final GameModeManager I() {
        return _I;
    }

    private static void _ToUnity(String name, String msg) {
        I().toUnity(name, msg);
    }

    public static int getGameMode() {
        final int rst;
        if (supportGameModeRetrieving()) {
            rst = GameMgr().getGameMode();
        } else {
            rst = RESULT_UNSUPPORTED;
        }
        return rst;
    }

    private static Gson gson() {
        if (_Gson == null) {
            _Gson = new Gson();
        }
        return _Gson;
    }

    public static void setGameState(boolean isLoading, int mode) {
        // GameState and GameManager.setGameState need API 33, which is why this checks TIRAMISU
        // rather than the S level that GameMgr uses.
        if (supportGameStateManeuvering()) {
            GameMgr().setGameState(new GameState(isLoading, mode));
        }
    }

    public static void setGameState(boolean isLoading, int mode, int label, int quality) {
        if (supportGameStateManeuvering()) {
            GameMgr().setGameState(new GameState(isLoading, mode, label, quality));
        }
    }

    public static void setUnitySendMessageGameObjectName(String name) {
        I().setGameObjectName(name);
    }

    public static boolean supportGameModeRetrieving() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    }

    public static boolean supportGameStateManeuvering() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    }

    @Override
    protected String LogTag() {
        return LOG_TAG;
    }
}
