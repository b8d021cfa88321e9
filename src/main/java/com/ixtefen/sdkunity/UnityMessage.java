/*
 * Singleton that hands results to the Unity engine. Each overload first turns its payload into a
 * string: Gson for objects and toString for a JSONObject. It then logs the string and passes it
 * through UnityPlayer.UnitySendMessage to one fixed receiving game object.
 */
package com.ixtefen.sdkunity;

import com.unity3d.player.UnityPlayer;

import com.google.gson.Gson;

import org.json.JSONObject;

public class UnityMessage {
    private static final UnityMessage instance = new UnityMessage();
    /**
     * Every message goes to this game object; the engine looks up the receiver by this name and
     * the method string.
     */
    private final String SdkUnityObjectName = "GarenaMSDK";
    private Gson gson = new Gson();

    private UnityMessage() {
    }
    public static UnityMessage getInstance() {
        return instance;
    }
    /**
     * A String or JSONObject argument binds to its own, more specific overload, so only other
     * objects reach this Gson path.
     */
    public void sendToUnity(String method, Object obj) {
        sendToUnity(method, toJson(obj));
    }
    public String toJson(Object obj) {
        return gson.toJson(obj);
    }
    public void sendToUnity(String method, String result) {
        SdkUnity.Log("@UnityMessage.sendToUnity(): " + method + ": " + result);
        UnityPlayer.UnitySendMessage(SdkUnityObjectName, method, result);
    }
    public void sendToUnity(String method, JSONObject result) {
        sendToUnity(method, result.toString());
    }
}
