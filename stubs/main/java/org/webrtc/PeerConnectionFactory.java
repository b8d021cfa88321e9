/* Stand-in for WebRTC's PeerConnectionFactory (org.webrtc), which no registry here serves: it
 * makes in-process peer connections, audio sources and tracks around one audio device module,
 * and runs every observer callback on its one signalling thread. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Field trials are only logged, and the tracer flag and the Context are ignored, whereas WebRTC
 * applies them when it initializes. Audio sources ignore their constraints. Sender and receiver
 * capabilities are a fixed list of four audio codecs and an empty list for video, whereas WebRTC
 * reports the codecs its built-in factories support, video included.
 */
public class PeerConnectionFactory {
    static final List<RtpCapabilities.CodecCapability> AUDIO_CODECS = Collections.unmodifiableList(Arrays.asList(
            new RtpCapabilities.CodecCapability(111, "opus", 48000, 2),
            new RtpCapabilities.CodecCapability(9, "G722", 8000, 1),
            new RtpCapabilities.CodecCapability(0, "PCMU", 8000, 1),
            new RtpCapabilities.CodecCapability(8, "PCMA", 8000, 1)));
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final String fieldTrials;
        final Loggable loggable;
        final Logging.Severity severity;

        private InitializationOptions(Builder builder) {
            fieldTrials = builder.fieldTrials;
            loggable = builder.loggable;
            severity = builder.severity;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private Loggable loggable;
            private Logging.Severity severity = Logging.Severity.LS_INFO;

            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options.loggable != null) {
            Logging.inject(options.loggable, options.severity);
        }
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "field trials: " + options.fieldTrials);
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** No mic touch detector is built in. */
    public static boolean isMicTouchDetectorSupported() {
        return false;
    }

    final JavaAudioDeviceModule audioDeviceModule;
    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger trackIds = new AtomicInteger();
    private volatile boolean disposed;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(this, configuration, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        return new AudioTrack(id == null ? "audio" + trackIds.incrementAndGet() : id);
    }

    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        return new RtpCapabilities(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? AUDIO_CODECS : Collections.emptyList());
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        return getRtpSenderCapabilities(mediaType);
    }

    /** No AEC dump is ever written, so there is none to stop. */
    public void stopAecDump() {
    }

    public void dispose() {
        disposed = true;
        signalingThread.shutdown();
    }

    private void checkAlive() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
