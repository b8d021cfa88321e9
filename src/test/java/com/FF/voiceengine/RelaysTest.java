/*
 * Checks that the engine's static listener fields pass events from the engine to the game: engine
 * events, server ping results and voice status. The static fields are set directly in the scripts.
 * The second test shows the order of the two voice-status listeners: the general one is called
 * alone when set, Unity's is used only when the general one is null, and nothing is printed when
 * both are null.
 */
package com.FF.voiceengine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AudioDevices;
import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class RelaysTest {
    @Test
    public void engineEventsVoiceStatusAndPingReachTheGame() throws Exception {
        EngineHost.startGame();
        AudioDevices.allowRecording();
        // The general voice-status listener is cleared so that the Unity one receives the
        // preview's status.
        String out = Calls.run(
                "act = com.unity3d.player.UnityPlayer.currentActivity",
                "com.FF.voiceengine.FFVoiceMagicVoiceCallback.callback = callback:com.FF.voiceengine.IFFVoiceMagicVoiceCallback",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatus = null",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = callback:com.FF.voiceengine.FFVoiceCallBackInterfaceVoiceStatusForUnity",
                "com.FF.voiceengine.IFFVoiceServerPingCallback.mCallbackServerPing = callback:com.FF.voiceengine.FFVoiceCallBackInterfaceServerPing",
                "com.FF.magicvoicemgr.FFMagicVoiceMgrApi.LoadSO(act, \"Pixel 8\")",
                "preview = com.FF.magicvoicemgr.FFMagicVoicePreviewMgr.getInstance()",
                "preview.init(act)",
                "com.FF.voiceengine.FFVoiceMagicVoiceChanger.setUserInfo(\"ff-th\", \"10001\", \"\", \"\", \"localhost\")",
                "com.FF.voiceengine.FFVoiceMagicVoiceChanger.setUserInfo(\"ff-th\", \"10001\", \"token\", \"\", \"localhost\")",
                "com.FF.magicvoicemgr.FFMagicVoiceMgrApi.startPreviewMagicVoiceEffect()",
                "wait 1500",
                "com.FF.magicvoicemgr.FFMagicVoiceMgrApi.stopPreviewMagicVoiceEffect()",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = null");
        // Loading reports an "init" event with result 0.
        assertTrue(out, out.contains("callback IFFVoiceMagicVoiceCallback.onEvent(0, 0, \"init\")"));
        // setUserInfo with an empty token gives -2, and with a token gives 0.
        assertTrue(out, out.contains("callback IFFVoiceMagicVoiceCallback.onEvent(-2, 0, \"setUserInfo\")"));
        assertTrue(out, out.contains("callback IFFVoiceMagicVoiceCallback.onEvent(0, 0, \"setUserInfo\")"));
        // The ping result names the host and a number.
        assertTrue(out, out.matches("(?s).*callback FFVoiceCallBackInterfaceServerPing.onGetServerPingComplete\\(\"localhost=\\d+\"\\).*"));
        // The live preview reports the local voice at volume level 4, with no echo or howl.
        assertTrue(out, out.contains("onVoiceStatus(\"ff-th\", \"local\", FFVoiceStatusDataForUnity{volumeLevel=4, hasEcho=false, hasHowl=false})"));
    }

    @Test
    public void theGeneralListenerComesBeforeUnitys() throws Exception {
        // Only the static relays are used here, so no game is started.
        String out = Calls.run(
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatus = callback:com.FF.voiceengine.FFVoiceCallBackInterfaceVoiceStatus",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = callback:com.FF.voiceengine.FFVoiceCallBackInterfaceVoiceStatusForUnity",
                "com.FF.voiceengine.IFFVoiceStatusCallback.onSelfLowVoice(\"room\", 1)",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatus = null",
                "com.FF.voiceengine.IFFVoiceStatusCallback.onHighVoiceComplain(\"room\", \"10002\")",
                "com.FF.voiceengine.IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = null",
                "com.FF.voiceengine.IFFVoiceStatusCallback.onFarendHighVoice(\"room\", \"s1\", 4)");
        // The next command echo follows the general listener's call directly, so Unity's listener
        // was not also called.
        assertTrue(out, out.contains("callback FFVoiceCallBackInterfaceVoiceStatus.onSelfLowVoice(\"room\", 1)\n>"));
        // With the general listener cleared, the Unity listener receives the event.
        assertTrue(out, out.contains("callback FFVoiceCallBackInterfaceVoiceStatusForUnity.onHighVoiceComplain(\"room\", \"10002\")"));
        // With both cleared, nothing is printed after the echo.
        assertTrue(out, out.endsWith("onFarendHighVoice(\"room\", \"s1\", 4)\n"));
    }
}
