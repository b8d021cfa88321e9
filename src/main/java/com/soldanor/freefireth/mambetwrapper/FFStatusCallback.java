/*
 * Relays VoiceDataSender connection and mic-focus callbacks to MambetWrapper's static handlers,
 * which forward them to Unity on the UI thread.
 */
package com.soldanor.freefireth.mambetwrapper;

import com.obriren.gamesdk.VoiceDataSender;

class FFStatusCallback implements VoiceDataSender.OnStatusCallback {
    public void onConnectChanged(boolean connected) {
        MambetWrapper.onConnectChanged(connected);
    }

    public void onMicFocusChanged(boolean hasFocus) {
        MambetWrapper.onMicFocusChanged(hasFocus);
    }
}
