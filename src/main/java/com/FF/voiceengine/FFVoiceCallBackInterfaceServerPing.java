/*
 * Listener that receives the server ping outcome as one string.
 */
package com.FF.voiceengine;

public interface FFVoiceCallBackInterfaceServerPing {
	public void onGetServerPingComplete(String ipPingResult);
}
