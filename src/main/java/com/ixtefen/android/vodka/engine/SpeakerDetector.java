/*
 * Tells when the local user starts and stops speaking, from the energy of the captured audio:
 * a run of loud VAD frames starts speaking and a run of quiet ones stops it. The app hears the
 * built-in VAD thresholds; signalling hears its own thresholds and holds a stop for the hangover.
 * Each captured block is also handed on to the listener as a frame (the PCM dump).
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.webrtc.audio.JavaAudioDeviceModule;

import frame.AudioFrame;

public class SpeakerDetector {
    public interface Listener {
        void onSpeakingStart();

        void onSpeakingStop();

        void onSignalingSpeakingStart();

        void onSignalingSpeakingStop();

        void onCapturedFrame(AudioFrame frame);
    }

    /** RMS of 16-bit samples above which a frame counts as speech. */
    private static final double SPEECH_RMS = 500.0;

    private final JavaAudioDeviceModule module;
    private final int sampleRate;
    private final int vadFrameMs;
    private final Listener listener;
    private int speechThreshold;
    private int silenceThreshold;
    private int signalingSpeechThreshold;
    private int signalingSilenceThreshold;
    private int hangoverFrames;
    private int loudRun;
    private int quietRun;
    private boolean speaking;
    private boolean signalingSpeaking;
    private volatile boolean released;

    public SpeakerDetector(JavaAudioDeviceModule module, int sampleRate, int vadFrameMs, int frameSizeMs, Listener listener) {
        this.module = module;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs > 0 ? vadFrameMs : frameSizeMs;
        this.listener = listener;
    }

    public synchronized void configure(VodkaNetConfigs netConfigs) {
        speechThreshold = netConfigs.getAudioVadSpeechThreshold();
        silenceThreshold = netConfigs.getAudioVadSilenceThreshold();
        signalingSpeechThreshold = netConfigs.getAudioSignalingVadSpeechThreshold();
        signalingSilenceThreshold = netConfigs.getAudioSignalingVadSilenceThreshold();
        hangoverFrames = netConfigs.getAudioSignalingSpeakingStatusHangoverMs() / vadFrameMs;
        module.setSamplesReadyCallback((rate, channels, pcm16) -> {
            listener.onCapturedFrame(new AudioFrame(pcm16, rate, channels));
            onSamples(pcm16, channels);
        });
    }

    public synchronized boolean isSpeaking() {
        return speaking;
    }

    /** Whether signalling was last told that the user speaks. */
    public synchronized boolean isSignalingSpeaking() {
        return signalingSpeaking;
    }

    /** Forgets any speaking state, telling the listener when it was on. */
    public synchronized void reset() {
        loudRun = 0;
        quietRun = 0;
        if (speaking) {
            speaking = false;
            listener.onSpeakingStop();
        }
        if (signalingSpeaking) {
            signalingSpeaking = false;
            listener.onSignalingSpeakingStop();
        }
    }

    public synchronized void release() {
        reset();
        released = true;
        module.setSamplesReadyCallback(null);
    }

    public boolean isReleased() {
        return released;
    }

    private synchronized void onSamples(byte[] pcm16, int channels) {
        int frameBytes = sampleRate * vadFrameMs / 1000 * 2 * Math.max(1, channels);
        for (int offset = 0; !released && offset + frameBytes <= pcm16.length; offset += frameBytes) {
            onFrame(rms(pcm16, offset, frameBytes) >= SPEECH_RMS);
        }
    }

    private void onFrame(boolean loud) {
        loudRun = loud ? loudRun + 1 : 0;
        quietRun = loud ? 0 : quietRun + 1;
        if (!speaking && loudRun >= speechThreshold) {
            speaking = true;
            listener.onSpeakingStart();
        } else if (speaking && quietRun >= silenceThreshold) {
            speaking = false;
            listener.onSpeakingStop();
        }
        if (!signalingSpeaking && loudRun >= signalingSpeechThreshold) {
            signalingSpeaking = true;
            listener.onSignalingSpeakingStart();
        } else if (signalingSpeaking && quietRun >= signalingSilenceThreshold + hangoverFrames) {
            signalingSpeaking = false;
            listener.onSignalingSpeakingStop();
        }
    }

    private static double rms(byte[] pcm16, int offset, int length) {
        double sum = 0;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            int sample = (short) ((pcm16[i] & 0xFF) | (pcm16[i + 1] << 8));
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / (length / 2.0));
    }
}
