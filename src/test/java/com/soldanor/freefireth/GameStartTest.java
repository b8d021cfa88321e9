/*
 * Checks app and game startup: the application class, the context holder, the launcher activity
 * registered with both `FFAPI` and `UnityPlayer`, and the Unity view as the first content child.
 * It then sends one message and confirms it is forwarded to Unity.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bootstrap.AppContextInitializer;
import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    @Test
    public void launcherShowsUnityAndMessagesReachIt() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof FFApplication);
        // The application object is the same instance the context initializer hands out.
        assertSame(RuntimeEnvironment.getApplication(), AppContextInitializer.getAppContext());

        Activity activity = EngineHost.startGame();
        assertTrue(activity instanceof FFMainActivity);
        assertSame(activity, FFAPI.MainActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The Unity player view sits at index 0 of the content frame.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);

        // `FFSendToUnity` passes its three arguments straight through as a `UnitySendMessage`.
        String out = Calls.run("com.soldanor.freefireth.FFMainActivity.FFSendToUnity(\"Game\", \"OnReady\", \"yes\")");
        assertTrue(out, out.contains("UnitySendMessage(Game, OnReady, yes)"));
    }
}
