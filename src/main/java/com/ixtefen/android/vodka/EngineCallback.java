/*
 * Follows a PCM dump upload: the engine reports each state through onResult, the SDK through
 * onUploadStatus; either reaches the implementer's one method.
 */
package com.ixtefen.android.vodka;

public interface EngineCallback {
    enum UploadStatus {
        UPLOADING,
        SUCCESS,
        FAILED,
        CANCELLED
    }

    void onResult(UploadStatus status, String message);

    default void onUploadStatus(UploadStatus status, String message) {
        onResult(status, message);
    }
}
