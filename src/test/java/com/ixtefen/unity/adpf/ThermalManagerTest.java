/*
 * Checks the thermal listener. Starting returns 1 the first time and 0 when it is already
 * listening; stopping returns 1. Status changes go to the named Unity object as
 * OnThermalStatusChanged only while a name is set. So only the change to 4 is sent: the change to
 * 5 happens while the name is empty, and the change to 1 after stopping. Battery discharge
 * prediction is reported in whole seconds, and the personalized flag as 0 or 1.
 */
package com.ixtefen.unity.adpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class ThermalManagerTest {
    private static final String T = "com.ixtefen.unity.adpf.ThermalManager.";

    @Test
    public void listenerSendsStatusChangesToUnityUntilStopped() throws Exception {
        EngineHost.startGame();
        String out = Calls.run(
                T + "setUnitySendMessageGameObjectName(\"Adpf\")",
                "a = " + T + "startListeningThermalStatusChanges()",
                "b = " + T + "startListeningThermalStatusChanges()",
                "power = com.unity3d.player.UnityPlayer.currentActivity.getSystemService(\"power\")",
                "device = org.robolectric.Shadows.shadowOf(power)",
                "device.setCurrentThermalStatus(4)",
                T + "setUnitySendMessageGameObjectName(\"\")",
                "device.setCurrentThermalStatus(5)",
                "c = " + T + "stopListeningThermalStatusChanges()",
                T + "setUnitySendMessageGameObjectName(\"Adpf\")",
                "device.setCurrentThermalStatus(1)",
                "d = " + T + "getCurrentThermalStatus()");
        // The trailing newline stops, for example, "a = 1" from matching a longer number.
        assertTrue(out, out.contains("a = 1\n") && out.contains("b = 0\n") && out.contains("c = 1\n") && out.contains("d = 1\n"));
        assertTrue(out, out.contains("UnitySendMessage(Adpf, OnThermalStatusChanged, 4)"));
        // Exactly one status message appears in the whole transcript.
        assertEquals(out, 1, out.split("OnThermalStatusChanged", -1).length - 1);
    }

    @Test
    public void dischargePredictionIsInWholeSeconds() throws Exception {
        Activity activity = EngineHost.startGame();
        // 90700 ms is cut to 90 s, not rounded to 91.
        activity.getSystemService(PowerManager.class).setBatteryDischargePrediction(Duration.ofMillis(90700), false);
        String out = Calls.run("p = " + T + "getBatteryDischargePrediction()",
                "q = " + T + "isBatteryDischargePredictionPersonalized()");
        // A prediction that is not personalized is reported as 0.
        assertTrue(out, out.contains("p = 90\n") && out.contains("q = 0\n"));
    }
}
