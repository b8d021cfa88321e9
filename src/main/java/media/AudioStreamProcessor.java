/*
 * Writes the captured audio frames of a call to a PCM file in the dump folder while the server
 * enables the PCM dump; EngineFeatures uploads and deletes those files.
 */
package media;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import frame.AudioFrame;
import logging.Logger;

/**
 * One dump file is open at a time. start, process and stop share the stream under the instance
 * lock, and a null stream means no dump is running.
 */
public class AudioStreamProcessor {
    private final File dumpDir;
    private final VodkaNetConfigs netConfigs;
    private OutputStream out;

    public AudioStreamProcessor(Context context, JavaAudioDeviceModule module, VodkaNetConfigs netConfigs) {
        // The cache folder is used when there is one, with the files folder as the fallback, so
        // the dump folder always has a parent.
        File base = context.getCacheDir() != null ? context.getCacheDir() : context.getFilesDir();
        this.dumpDir = new File(base, "vodka_pcm_dump");
        this.netConfigs = netConfigs;
    }

    public synchronized void start() {
        // A second start keeps the first file. With the dump disabled in the net configs nothing
        // opens, and process drops every frame.
        if (out != null || !netConfigs.isAudioPcmDumpEnable()) {
            return;
        }
        try {
            dumpDir.mkdirs();
            // Each start opens a new file named capture_<millis>.pcm. When opening fails, the
            // stream stays null and frames are dropped.
            out = new FileOutputStream(new File(dumpDir, "capture_" + System.currentTimeMillis() + ".pcm"));
        } catch (IOException e) {
            Logger.warn(e, "Failed to open PCM dump file");
        }
    }

    public synchronized void process(AudioFrame frame) {
        if (out == null || frame == null) {
            return;
        }
        try {
            out.write(frame.data);
        } catch (IOException e) {
            Logger.warn(e, "Failed to write PCM dump");
            // One write failure ends the dump, and later frames are dropped until start opens a
            // new file.
            stop();
        }
    }

    public synchronized void stop() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the dump ends here either way
            }
            // The stream is cleared even when close fails, so a later start can open a new file.
            out = null;
        }
    }

    public void release() {
        stop();
    }
}
