/*
 * Checks the start video shown over the game. When the engine settings file asks for it, the video
 * goes through its states, Start, then Loop, Ending and Over, as the main-looper clock moves. A
 * call from the game ends the loop, and at Over the video view is removed and a record flag is
 * saved. A flag of 3 left by the last run keeps the video off and rewrites the settings file.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class StartVideoTest {
    /**
     * Settings bytes that make the game show the video.
     */
    private static final byte[] VIDEO_ON = {0, 0, 0, 0x10};

    /**
     * Writes the bytes to "CustomSettings" in the external files folder unless they are null.
     * Returns the file either way.
     */
    private static File engineSettings(byte[] word) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "CustomSettings");
        if (word != null) Files.write(file.toPath(), word);
        return file;
    }

    /**
     * Reads the saved record flag from player prefs, or -1 if none has been saved.
     */
    private static int recordFlag() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.soldanor.freefireth.v2.playerprefs", Context.MODE_PRIVATE)
                .getInt("StartVideoFlag", -1);
    }

    /**
     * Moves the main looper's clock forward, which drives the video's state changes.
     */
    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startThenLoopUntilTheGameEndsItThenEnding() throws Exception {
        engineSettings(VIDEO_ON);
        FFMainActivity game = (FFMainActivity) EngineHost.startGame();
        MediaViewWrapper video = game.mMediaViewWrapper;
        assertEquals(MediaViewWrapper.MediaState.Start, video.mState);
        // About 1.1 s after starting, the video has moved from Start to Loop.
        play(1100);
        assertEquals(MediaViewWrapper.MediaState.Loop, video.mState);
        // Loop continues, with no time limit, until the game ends it.
        play(3000);
        assertEquals(MediaViewWrapper.MediaState.Loop, video.mState);

        Calls.run("com.soldanor.freefireth.FFAPI.MainActivity.mMediaViewWrapper.end()");
        // After `end()`, it takes about 1 s to reach Ending, then 0.5 s more to reach Over.
        play(1000);
        assertEquals(MediaViewWrapper.MediaState.Ending, video.mState);
        play(500);
        assertEquals(MediaViewWrapper.MediaState.Over, video.mState);
        // At Over, the activity drops the wrapper and its container has no child views left.
        assertNull(game.mMediaViewWrapper);
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(0, ((ViewGroup) content.getChildAt(0)).getChildCount());
        assertEquals(MediaViewWrapper.RecordFlag.NormalOver.getValue(), recordFlag());
    }

    @Test
    public void anInterruptedLastRunTurnsTheVideoOff() throws Exception {
        // A saved flag of 3 with these settings bytes makes the start skip the video.
        File settings = engineSettings(new byte[] {1, 0, 0, 0x10});
        RuntimeEnvironment.getApplication().getSharedPreferences("com.soldanor.freefireth.v2.playerprefs",
                Context.MODE_PRIVATE).edit().putInt("StartVideoFlag", 3).commit();
        FFMainActivity game = (FFMainActivity) EngineHost.startGame();
        assertNull(game.mMediaViewWrapper);
        // Only the last byte is cleared. The first byte stays as it was.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, Files.readAllBytes(settings.toPath()));
    }
}
