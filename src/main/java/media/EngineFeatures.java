/*
 * The engine's PCM dump: whether the server enabled it, the dump folder's files, and their
 * upload to the report address, one POST a file, with each state reported to the callback.
 */
package media;

import com.ixtefen.android.vodka.EngineCallback;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;
import util.ThreadHops;

/**
 * The uploading flag is the only guard against two uploads at once. cancelled is a request flag
 * that the upload thread polls between files.
 */
public class EngineFeatures {
    private static final MediaType PCM = MediaType.get("application/octet-stream");
    private volatile boolean dumpConfigured;
    /**
     * An empty folder means there is no dump folder, which makes isDumpSupported false and
     * dumpFiles empty.
     */
    private volatile String dumpDir = "";
    private final AtomicBoolean uploading = new AtomicBoolean(false);
    private volatile boolean cancelled;

    public void configure(VodkaNetConfigs netConfigs, String dumpDir) {
        // No files are touched here; a new folder only changes which files the other methods see.
        this.dumpConfigured = netConfigs.isAudioPcmDumpEnable();
        this.dumpDir = dumpDir == null ? "" : dumpDir;
    }

    public boolean isDumpConfigured() {
        return dumpConfigured;
    }

    public boolean isDumpSupported() {
        return !dumpDir.isEmpty();
    }

    /** This engine starts no AEC dump. */
    public boolean isAecDumpRunning() {
        return false;
    }

    public boolean isPcmDumpRunning() {
        // True only while startDump's background upload runs, not while audio is being captured.
        return uploading.get();
    }

    public boolean hasPcmDumpFiles() {
        return dumpFiles().length > 0;
    }

    public boolean deletePcmDumpFiles() {
        // Deleting is refused while an upload may be reading the files. The result is false if any
        // file could not be deleted, and true for an empty folder.
        if (uploading.get()) {
            return false;
        }
        boolean deleted = true;
        for (File file : dumpFiles()) {
            deleted &= file.delete();
        }
        return deleted;
    }

    /** Stops a running upload before its next file; false when none runs. */
    public boolean cancelDump() {
        if (!uploading.get()) {
            return false;
        }
        // The flag is read before the next file, so a file already being sent still completes.
        cancelled = true;
        return true;
    }

    public boolean startDump(String token, String reportUrl, String accountId, EngineCallback callback) {
        // The file list is taken once here, and files added during the upload wait for the next
        // startDump.
        File[] files = dumpFiles();
        if (files.length == 0) {
            // These two failures are reported on the caller's thread; every later status comes
            // from the background thread.
            notify(callback, EngineCallback.UploadStatus.FAILED, "No PCM dump files");
            return false;
        }
        // compareAndSet lets exactly one of two concurrent callers win. The loser gets FAILED and
        // the running upload goes on.
        if (!uploading.compareAndSet(false, true)) {
            notify(callback, EngineCallback.UploadStatus.FAILED, "Upload already running");
            return false;
        }
        // Resetting here clears a cancel left over from an earlier upload that ended before it saw
        // the flag.
        cancelled = false;
        ThreadHops.runOnBackground(() -> {
            try {
                OkHttpClient client = new OkHttpClient();
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        notify(callback, EngineCallback.UploadStatus.CANCELLED, "Upload cancelled");
                        return;
                    }
                    // The count starts at one, e.g. "2/3 <name>" for the second of three files.
                    notify(callback, EngineCallback.UploadStatus.UPLOADING, (i + 1) + "/" + files.length + " " + files[i].getName());
                    // The capture may still be writing this file, so the bytes read now are sent
                    // and their count is the length the request declares.
                    byte[] pcm;
                    try (BufferedSource source = Okio.buffer(Okio.source(files[i]))) {
                        pcm = source.readByteArray();
                    }
                    // OkHttp rejects null header values, so a missing token or account is sent as
                    // an empty string.
                    Request request = new Request.Builder()
                            .url(reportUrl)
                            .header("token", token == null ? "" : token)
                            .header("account_id", accountId == null ? "" : accountId)
                            .header("file_name", files[i].getName())
                            .post(RequestBody.create(PCM, pcm))
                            .build();
                    try (Response response = client.newCall(request).execute()) {
                        // Any non-2xx answer ends the upload, and the files after it are not sent.
                        if (!response.isSuccessful()) {
                            notify(callback, EngineCallback.UploadStatus.FAILED, "HTTP " + response.code());
                            return;
                        }
                    }
                }
                // Uploaded files stay in the folder until deletePcmDumpFiles removes them.
                notify(callback, EngineCallback.UploadStatus.SUCCESS, files.length + " file(s) uploaded");
            } catch (Exception e) {
                Logger.warn(e, "PCM dump upload failed");
                notify(callback, EngineCallback.UploadStatus.FAILED, String.valueOf(e.getMessage()));
            } finally {
                // This runs on every exit (success, HTTP failure, cancel or exception), so a new
                // upload can start afterwards.
                uploading.set(false);
            }
        });
        return true;
    }

    private File[] dumpFiles() {
        // listFiles returns null when the path is not a readable folder, and that becomes an empty
        // array. Only names ending in .pcm count.
        File[] files = dumpDir.isEmpty() ? null : new File(dumpDir).listFiles(file -> file.getName().endsWith(".pcm"));
        return files == null ? new File[0] : files;
    }

    private static void notify(EngineCallback callback, EngineCallback.UploadStatus status, String message) {
        if (callback != null) {
            callback.onResult(status, message);
        }
    }
}
