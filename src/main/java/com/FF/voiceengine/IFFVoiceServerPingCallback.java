/*
 * Static bridge that copies mCallbackServerPing to a local and passes the ping result on, skipping
 * the call when none is set.
 */
package com.FF.voiceengine;

public class IFFVoiceServerPingCallback {

	public static void onGetServerPingComplete(String ipPingResult) {
		FFVoiceCallBackInterfaceServerPing callback = mCallbackServerPing;
		if (callback != null) {
			callback.onGetServerPingComplete(ipPingResult);
		}
	}

	public static FFVoiceCallBackInterfaceServerPing mCallbackServerPing;

}
