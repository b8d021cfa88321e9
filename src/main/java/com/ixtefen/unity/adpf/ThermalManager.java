/*
 * Gives Unity static access to PowerManager thermal and battery queries and to thermal status
 * change events. Each query checks the API level first and maps its result to a small int
 * (RESULT_TRUE, RESULT_FALSE, RESULT_UNSUPPORTED), a count of seconds or a JSON string, so the
 * value crosses into Unity as a plain type. Once startListeningThermalStatusChanges has registered
 * the single listener, status changes are pushed back through the inherited toUnity path.
 * stopListeningThermalStatusChanges removes that same listener.
 */
package com.ixtefen.unity.adpf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

public class ThermalManager extends MsgToUnity {
    /**
     * Shape of the JSON that getThermalHeadroom returns; Gson writes the fields under these exact
     * names, e.g. {"NaN":false,"Result":0.75}.
     */
    public static class ThermalHeadroomPrediction {
        public boolean NaN;
        public float Result;
    }

    private static final String LOG_TAG = "ThermalMgr";
    public static final int RESULT_FALSE = 0;
    public static final int RESULT_TRUE = 1;
    public static final int RESULT_UNSUPPORTED = -1;

    private static final ThermalManager _I = new ThermalManager();

    private static PowerManager.OnThermalStatusChangedListener _ThermalStatusChangedListener = null;
    private static PowerManager _PowerMgr = null;
    private static Gson _Gson = null;

    private static final ThermalManager I() {
        return _I;
    }

    /**
     * Looking up POWER_SERVICE has no API gate here, so the service is cached as soon as an
     * activity exists.
     */
    private static PowerManager PowerMgr() {
        if (_PowerMgr == null) {
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity != null) {
                _PowerMgr = (PowerManager) unityActivity.getSystemService(Context.POWER_SERVICE);
            }
        }
        return _PowerMgr;
    }

    private static void _ToUnity(String name, String msg) {
        I().toUnity(name, msg);
    }

    public static long getBatteryDischargePrediction() {
        long rst = RESULT_UNSUPPORTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Duration predict = PowerMgr().getBatteryDischargePrediction();
            // A null prediction is reported as 0 seconds; any other value is cut to whole seconds
            // by getSeconds.
            rst = predict == null ? 0 : predict.getSeconds();
        }
        return rst;
    }

    public static int getCurrentThermalStatus() {
        if (supportThermalStatus()) {
            return PowerMgr().getCurrentThermalStatus();
        }
        return RESULT_UNSUPPORTED;
    }

    private static Gson gson() {
        if (_Gson == null) {
            _Gson = new Gson();
        }
        return _Gson;
    }

    public static String getThermalHeadroom(int forecastSeconds) {
        String rst;
        if (supportThermalHeadroomPrediction()) {
            // A NaN from the platform is flagged in the NaN field and replaced by 0 in Result, so
            // Unity always reads a number; on unsupported devices the string is empty instead.
            float predict = PowerMgr().getThermalHeadroom(forecastSeconds);
            ThermalHeadroomPrediction prediction = new ThermalHeadroomPrediction();
            prediction.NaN = Float.isNaN(predict);
            prediction.Result = prediction.NaN ? 0.0f : predict;
            rst = gson().toJson(prediction);
        } else {
            rst = "";
        }
        return rst;
    }

    public static String getThermalHeadroomThresholds() {
        String rst;
        if (supportThermalHeadroomThresholds()) {
            rst = "";
        } else {
            rst = "";
        }
        return rst;
    }

    public static int isBatteryDischargePredictionPersonalized() {
        int rst = RESULT_UNSUPPORTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rst = PowerMgr().isBatteryDischargePredictionPersonalized() ? RESULT_TRUE : RESULT_FALSE;
        }
        return rst;
    }

    public static int isIgnoringBatteryOptimizations(String packageName) {
        int rst = RESULT_UNSUPPORTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rst = PowerMgr().isIgnoringBatteryOptimizations(packageName) ? RESULT_TRUE : RESULT_FALSE;
        }
        return rst;
    }

    public static int isPowerSaveMode() {
        return PowerMgr().isPowerSaveMode() ? RESULT_TRUE : RESULT_FALSE;
    }

    public static void setUnitySendMessageGameObjectName(String name) {
        I().setGameObjectName(name);
    }

    public static int startListeningThermalStatusChanges() {
        if (supportThermalStatus()) {
            // Only one listener is kept: a second start returns RESULT_FALSE without registering
            // again.
            if (_ThermalStatusChangedListener == null) {
                _ThermalStatusChangedListener = new PowerManager.OnThermalStatusChangedListener() {
                    @Override
                    public void onThermalStatusChanged(int status) {
                        // Sends the new status as a decimal string to the Unity method
                        // OnThermalStatusChanged on the configured game object.
                        _ToUnity("OnThermalStatusChanged", String.valueOf(status));
                    }
                };
                PowerMgr().addThermalStatusListener(_ThermalStatusChangedListener);
                return RESULT_TRUE;
            }
            return RESULT_FALSE;
        }
        return RESULT_UNSUPPORTED;
    }

    public static int stopListeningThermalStatusChanges() {
        if (supportThermalStatus()) {
            if (_ThermalStatusChangedListener != null) {
                PowerMgr().removeThermalStatusListener(_ThermalStatusChangedListener);
                // Clearing the field lets a later start register a fresh listener.
                _ThermalStatusChangedListener = null;
                return RESULT_TRUE;
            }
            return RESULT_FALSE;
        }
        return RESULT_UNSUPPORTED;
    }

    /**
     * PowerManager.getThermalHeadroom needs API 30 (R); the thermal status calls need only API 29
     * (Q).
     */
    public static boolean supportThermalHeadroomPrediction() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }

    public static boolean supportThermalHeadroomThresholds() {
        return false;
    }

    public static boolean supportThermalStatus() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    }

    @Override
    protected String LogTag() {
        return LOG_TAG;
    }
}
