/*
 * Drives GGPluginActivityCompat as a game would and checks that its screen waits before asking a
 * platform app to sign in: nothing after 100 ms of main-looper time, an ACTION_AUTH intent after
 * 140 ms, then the app's answer makes the screen finish.
 */
package com.zalsabex.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalsabex.sdk.PlatformApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class GGPluginActivityCompatTest {
    @Test
    public void runsThePluginByIdAndHandsItTheResult() throws Exception {
        Activity game = EngineHost.startGame();
        GGPluginActivityCompat.start(game, "vk.auth", 7);
        // Taking this intent off the queue leaves only what the plugin screen starts for the
        // checks below.
        Intent intent = shadowOf(game).getNextStartedActivity();
        GGPluginActivityCompat screen = Robolectric.buildActivity(GGPluginActivityCompat.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(game).peekNextStartedActivity() == null);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        // Peeking leaves the sign-in intent queued, so PlatformApp.answer can take it and reply
        // with user id 5.
        assertEquals(PluginManager.ACTION_AUTH, shadowOf(game).peekNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());
        PlatformApp.answer(screen, "5");
        assertTrue(screen.isFinishing());
    }
}
