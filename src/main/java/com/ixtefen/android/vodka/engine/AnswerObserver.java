/*
 * Carries a server-offer answer through: once the answer is created it is set as the local
 * description, and the callback gets its SDP, or the failure.
 */
package com.ixtefen.android.vodka.engine;

import media.SdpCallbackAdapter;

import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import logging.Logger;

class AnswerObserver implements SdpObserver {
    private final WebRTCEngine engine;
    private final PeerConnection connection;
    /**
     * Used only in the log line.
     */
    private final int version;
    private final WebRTCEngine.SdpCallback callback;

    AnswerObserver(WebRTCEngine engine, PeerConnection connection, int version, WebRTCEngine.SdpCallback callback) {
        this.engine = engine;
        this.connection = connection;
        this.version = version;
        this.callback = callback;
    }

    @Override
    public void onCreateSuccess(SessionDescription answer) {
        // The answer is set as the local description first. The callback gets the SDP only once
        // that succeeds.
        connection.setLocalDescription(new SdpCallbackAdapter() {
            @Override
            public void onSetSuccess() {
                Logger.tag("AnswerObserver").debug("Answer set for version %d, channel %s", version, engine.getChannelId());
                if (callback != null) {
                    callback.onSuccess(answer.description);
                }
            }

            @Override
            public void onSetFailure(String error) {
                onFailure("Set local answer failed: " + error);
            }
        }, answer);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        onFailure("Create answer failed: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        onFailure(error);
    }

    private void onFailure(String error) {
        // The callback may be null, in which case failures are dropped.
        if (callback != null) {
            callback.onFailure(error);
        }
    }
}
