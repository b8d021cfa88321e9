/*
 * Checks that a JSON input map handed to the input manager reaches the input-mapping client's
 * provider. The script fetches the client for the current activity and asks its provider for the
 * map twice: once after the valid JSON, and once after the unreadable "{not json". Seeing the same
 * map both times shows the bad update left the earlier map in place. Clearing the mapping leaves
 * the client with a null provider.
 */
package com.ixtefen.playgames.input_sdk_unity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class InputSDKManagerTest {
    private static final String I = "com.ixtefen.playgames.input_sdk_unity.InputSDKManager.";

    @Test
    public void gameMapReachesTheClientUntilCleared() throws Exception {
        EngineHost.startGame();
        // Quotes are escaped twice, once for Java and once for the quoted string inside the script
        // line.
        String json = "{\\\"InputGroups\\\":[{\\\"GroupLabel\\\":\\\"Fire\\\",\\\"InputActions\\\":[{\\\"ActionLabel\\\":\\\"Shoot\\\",\\\"UniqueId\\\":7,"
                + "\\\"InputControls\\\":{\\\"MouseActions\\\":[1]}},{\\\"ActionLabel\\\":\\\"Aim\\\",\\\"UniqueId\\\":8}]}]}";
        String out = Calls.run(
                I + "updateInputMapping(\"" + json + "\")",
                "activity = com.unity3d.player.UnityPlayer.currentActivity",
                "client = com.google.android.libraries.play.games.inputmapping.Input.getInputMappingClient(activity)",
                "client.provider.onProvideInputMap()",
                I + "updateInputMapping(\"{not json\")",
                "client.provider.onProvideInputMap()",
                I + "clearInputMapping()",
                "provider = client.provider");
        // Aim gives no InputControls in the JSON, so it maps to inputControls=null; no mouse
        // settings are given either, so mouseSettings is null.
        String map = "= InputMap{inputGroups=[InputGroup{groupLabel=Fire, inputActions=["
                + "InputAction{actionLabel=Shoot, uniqueId=7, inputControls=InputControls{keycodes=[], mouseActions=[1]}}, "
                + "InputAction{actionLabel=Aim, uniqueId=8, inputControls=null}]}], mouseSettings=null}";
        // A first index that differs from the last index means the expected map text was printed
        // at least twice.
        assertTrue(out, out.indexOf(map) != out.lastIndexOf(map));
        assertTrue(out, out.contains("provider = null"));
    }
}
