/*
 * Receives the result of VodkaSDK.muteUser on the main thread.
 */
package com.ixtefen.android.vodka;

public interface MuteUserCallback {
    void onResult(boolean success, String message);
}
