package com.ixtefen.unity.adpf;

import android.app.GameState;

/**
 * Builds the platform's GameState (Android 13) for GameModeManager.setGameState(isLoading, mode).
 */
final class g_2 {
    private g_2() {}

    static GameState a(boolean isLoading, int mode) {
        return new GameState(isLoading, mode);
    }
}
