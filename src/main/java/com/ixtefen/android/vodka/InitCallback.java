/*
 * Receives the result of VodkaSDK.login on the main thread.
 */
package com.ixtefen.android.vodka;

public interface InitCallback {
    void onInitResult(int code, String message);
}
