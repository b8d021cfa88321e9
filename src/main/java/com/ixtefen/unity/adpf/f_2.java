package com.ixtefen.unity.adpf;

import android.app.GameState;

/**
 * Builds the platform's GameState (Android 13) with a label and quality, for
 * GameModeManager.setGameState(isLoading, mode, label, quality).
 */
final class f_2 {
    private f_2() {}

    static GameState a(boolean isLoading, int mode, int label, int quality) {
        return new GameState(isLoading, mode, label, quality);
    }
}
