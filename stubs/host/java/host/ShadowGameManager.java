/*
 * Stand-in for the device's game service behind android.app.GameManager (Android 12+), which
 * Robolectric lacks: a Robolectric shadow (robolectric.properties) that reports the game mode the
 * device is in (standard unless set) and keeps the game state the game reported last.
 */
package host;

import android.app.GameManager;
import android.app.GameState;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GameManager.class, minSdk = Build.VERSION_CODES.S)
public class ShadowGameManager {
    private static volatile int gameMode = GameManager.GAME_MODE_STANDARD;
    private static volatile GameState gameState;

    @Implementation
    protected void __constructor__(Context context, Handler handler) {
    }

    @Implementation
    protected int getGameMode() {
        return gameMode;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected void setGameState(GameState state) {
        gameState = state;
    }

    public static void setDeviceGameMode(int mode) {
        gameMode = mode;
    }

    public static GameState getLastGameState() {
        return gameState;
    }
}
