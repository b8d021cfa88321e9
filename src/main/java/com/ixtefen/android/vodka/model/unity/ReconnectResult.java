/*
 * The outcome of a reconnect after a dropped connection, sent to Unity as OnReconnectResult.
 */
package com.ixtefen.android.vodka.model.unity;

public class ReconnectResult extends BaseResult {
    public ReconnectResult(int resultCode, String message) {
        super(resultCode, message);
    }
}
