/* Stand-in for WebRTC's JavaAudioDeviceModule (org.webrtc.audio), which no registry here serves.
 * It keeps its audio source and callbacks, its speaker-mute and recording state, and tells the
 * record-state callback when recording starts and stops. While recording it reads the microphone
 * through android.media.AudioRecord, 10 ms at a time in real time, and hands each block to the
 * samples listener; no playout device is driven. */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    /** Receives 16-bit PCM as it is captured. */
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(int sampleRate, int channelCount, byte[] pcm16);
    }

    /**
     * The context is ignored in this stub; WebRTC's builder keeps it to reach the system audio
     * services.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        AudioRecordStateCallback stateCallback;
        AudioRecordErrorCallback errorCallback;
        int audioSource;

        /**
         * Ignored in this stub, as are the other setters that only return this; in WebRTC each of
         * them configures the module it builds.
         */
        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            return this;
        }

        public Builder setAudioTrackAttributeCacheEnabled(boolean enabled) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            stateCallback = callback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            errorCallback = callback;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            return this;
        }

        public Builder setUseStereoInput(boolean stereo) {
            return this;
        }

        public Builder setUseStereoOutput(boolean stereo) {
            return this;
        }

        public Builder setOpenSLESMode(int mode) {
            return this;
        }

        public Builder setOpenSLESPerformanceMode(int mode) {
            return this;
        }

        public Builder setInitialCaptureMuteMs(int ms) {
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean enabled) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean enabled) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder settings;
    private volatile boolean recording;
    private volatile boolean speakerMuted;
    private volatile SamplesReadyCallback samplesCallback;
    private volatile Thread captureThread;

    private JavaAudioDeviceModule(Builder settings) {
        this.settings = settings;
    }

    public void setSamplesReadyCallback(SamplesReadyCallback callback) {
        samplesCallback = callback;
    }

    public boolean switchPlayout(boolean music) {
        return true;
    }

    /**
     * This stub only stores the flag, since it drives no playout; WebRTC's module mutes the audio
     * it plays out.
     */
    public void setSpeakerMute(boolean mute) {
        speakerMuted = mute;
    }

    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    public void selfStartRecording(int sampleRate, int channelCount) {
        if (!recording) {
            recording = true;
            captureThread = new Thread(() -> capture(sampleRate, channelCount), "AudioRecordJavaThread");
            captureThread.setDaemon(true);
            captureThread.start();
            if (settings.stateCallback != null) {
                settings.stateCallback.onWebRtcAudioRecordStart();
            }
        }
    }

    private void capture(int sampleRate, int channelCount) {
        byte[] block = new byte[sampleRate / 100 * 2 * channelCount];
        AudioRecord record;
        try {
            record = new AudioRecord(settings.audioSource, sampleRate, channelCount == 2
                    ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, block.length * 10);
            record.startRecording();
        } catch (RuntimeException e) {
            if (settings.errorCallback != null) {
                settings.errorCallback.onWebRtcAudioRecordInitError(String.valueOf(e.getMessage()));
            }
            return;
        }
        // AudioRecord.read blocks until the microphone has the samples, which keeps the loop in real time
        while (captureThread == Thread.currentThread()) {
            int read = record.read(block, 0, block.length);
            if (read <= 0) {
                if (settings.errorCallback != null) {
                    settings.errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + read);
                }
                break;
            }
            SamplesReadyCallback callback = samplesCallback;
            if (callback != null) {
                callback.onWebRtcAudioRecordSamplesReady(sampleRate, channelCount, Arrays.copyOf(block, read));
            }
        }
        record.stop();
        record.release();
    }

    public void selfStopRecording() {
        if (recording) {
            recording = false;
            captureThread = null;
            if (settings.stateCallback != null) {
                settings.stateCallback.onWebRtcAudioRecordStop();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /** No echo canceller runs here, so no stable delay is ever known. */
    public int getAec3StableDelayBlocks() {
        return -1;
    }

    public void release() {
        selfStopRecording();
        samplesCallback = null;
    }
}
