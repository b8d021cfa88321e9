/*
 * Checks that the manager reads the game mode the device reports, set here through the shadow
 * GameManager. It also checks that setGameState passes a GameState to the system. The two-argument
 * form sets the loading flag and the mode; the four-argument form also sets the label and quality.
 */
package com.ixtefen.unity.adpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.GameManager;
import android.app.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;
import host.ShadowGameManager;

@RunWith(RobolectricTestRunner.class)
public class GameModeManagerTest {
    @Test
    public void gameModeIsTheDevicesAndGameStatesReachIt() throws Exception {
        EngineHost.startGame();
        ShadowGameManager.setDeviceGameMode(GameManager.GAME_MODE_PERFORMANCE);
        String g = "com.ixtefen.unity.adpf.GameModeManager.";
        String out = Calls.run(g + "getGameMode()", g + "setGameState(true, 4)");
        // Restored only after the script has already read the performance mode.
        ShadowGameManager.setDeviceGameMode(GameManager.GAME_MODE_STANDARD);
        // GAME_MODE_PERFORMANCE is 2, so "= 2" is the printed mode.
        assertTrue(out, out.contains("= 2"));
        GameState state = ShadowGameManager.getLastGameState();
        assertTrue(state.isLoading());
        // The mode value 4 passed in the script is GameState.MODE_CONTENT.
        assertEquals(GameState.MODE_CONTENT, state.getMode());

        Calls.run(g + "setGameState(false, 3, 5, 6)");
        state = ShadowGameManager.getLastGameState();
        assertFalse(state.isLoading());
        assertEquals(3, state.getMode());
        assertEquals(5, state.getLabel());
        assertEquals(6, state.getQuality());
    }
}
