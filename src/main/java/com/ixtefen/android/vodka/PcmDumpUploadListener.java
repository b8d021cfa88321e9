/*
 * The app's side of a PCM dump upload: it implements onUploadStatus alone.
 */
package com.ixtefen.android.vodka;

public interface PcmDumpUploadListener extends EngineCallback {
    @Override
    void onUploadStatus(UploadStatus status, String message);

    @Override
    default void onResult(UploadStatus status, String message) {
        onUploadStatus(status, message);
    }
}
