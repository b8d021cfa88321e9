package com.ixtefen.unity.adpf;

import android.os.PowerManager;

import java.time.Duration;

/**
 * The platform's battery discharge prediction (Android 12), for ThermalManager.
 */
final class p_2 {
    private p_2() {}

    static Duration a(PowerManager powerManager) {
        return powerManager.getBatteryDischargePrediction();
    }
}
