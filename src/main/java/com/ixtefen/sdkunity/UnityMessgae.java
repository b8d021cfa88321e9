package com.ixtefen.sdkunity;

import com.unity3d.player.UnityPlayer;

import j.d.d.e;

import org.json.JSONObject;

/**
 * Singleton that serializes SDK results and sends them to the fixed Unity object GarenaMSDK.
 */
public class UnityMessgae {
    private static final UnityMessgae instance = new UnityMessgae();
    private final String SdkUnityObjectName = "GarenaMSDK";
    private e gson = new e();

    private UnityMessgae() {
    }
    public static UnityMessgae getInstance() {
        return instance;
    }
    public void sendToUnity(String method, Object obj) {
        // Objects are turned into JSON with the shared serializer before sending.
        sendToUnity(method, gson.t(obj));
    }
    public void sendToUnity(String method, String result) {
        SdkUnity.Log("@UnityMessage.sendToUnity(): " + method + ": " + result);
        // Every message is logged first, including its full payload.
        UnityPlayer.UnitySendMessage(SdkUnityObjectName, method, result);
    }
    public void sendToUnity(String method, JSONObject result) {
        sendToUnity(method, result.toString());
    }
}
