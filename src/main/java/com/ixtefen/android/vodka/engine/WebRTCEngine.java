/*
 * Runs one audio-only WebRTC session. It builds a process-wide PeerConnectionFactory around a
 * configured JavaAudioDeviceModule, then creates a PeerConnection with one send-only Opus
 * transceiver and a configurable number of receive-only ones. Offer, answer and ICE traffic flow
 * through LocalSdpListener and SdpCallback. Microphone requests are coalesced under micLock and
 * drained on a ThreadHops task, and they only take effect while ICE is connected. A version
 * counter, bumped on every new connection and every cleanup, lets late callbacks from an old
 * connection be dropped. Headset route changes come back through AudioRouteManager to switch AEC,
 * the AEC3 delay cache and playout attributes.
 */
package com.ixtefen.android.vodka.engine;

import route.AudioRouteManager;

import memory.MemoryTrimmer;

import media.AecDelayCache;
import media.AudioProcessingConfig;
import media.AudioStreamProcessor;
import media.DataChannelWrapper;
import media.EngineFeatures;
import listener.LocalSdpListener;
import media.QualityMonitor;
import listener.ReportConfig;
import media.SdpCallbackAdapter;
import media.StatsCollector;

import network.ReportSink;

import frame.AudioFrame;

import logging.Logger;

import util.LogSanitizer;
import util.SdpFormatter;
import util.ThreadHops;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import com.ixtefen.android.vodka.EngineCallback;
import com.ixtefen.android.vodka.diagnostics.VodkaNativeDiagnostics;
import com.ixtefen.android.vodka.model.ErrorCode;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaLogLevel;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetEqConfig;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtcError;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

public class WebRTCEngine {
    private static final String TAG = "WebRTCEngine";
    /**
     * Field-trial string actually passed to PeerConnectionFactory.initialize for the whole
     * process. Together with factoryInitialized and webRtcLogSeverity it is only touched under the
     * WebRTCEngine.class lock, and later configs can no longer change it.
     */
    private static String fieldTrials = "";
    /**
     * Set once the global initialization has succeeded; from then on initPeerConnectionFactory
     * only compares requested settings with the active ones and warns.
     */
    private static boolean factoryInitialized = false;
    /**
     * WebRTC log severity in force since global initialization; a later config asking for another
     * severity is logged and ignored.
     */
    private static Logging.Severity webRtcLogSeverity = Logging.Severity.LS_WARNING;
    /**
     * Marks which offer is in flight: DEFAULT for a join, ICE_RESTART for restartIce(). It shows
     * up in join-timing logs and decides which LocalSdpListener success method fires once the
     * local SDP is set.
     */
    private enum JoinStage { DEFAULT, ICE_RESTART }
    private final Context context;

    private PeerConnectionFactory peerConnectionFactory;
    private volatile PeerConnection peerConnection;
    private JavaAudioDeviceModule audioDeviceModule;
    private ReportConfig reportConfig;
    private volatile ReportSink reportSink;

    private AudioProcessingConfig audioProcessingConfig;
    private LocalSdpListener localSdpListener;
    private AudioStreamProcessor audioStreamProcessor;

    private StatsCollector statsCollector;
    private QualityMonitor qualityMonitor;
    /**
     * Generation number of the current PeerConnection. Both createPeerConnection and
     * cleanupResources increment it, and every asynchronous callback captures the value current
     * when it was made, so a callback whose number no longer matches belongs to a torn-down
     * connection and returns early.
     */
    private final AtomicInteger versionCounter = new AtomicInteger(0);
    private AudioRouteManager audioRouteManager;
    private SessionIdSupplier sessionIdSupplier;
    private ChannelIdSupplier channelIdSupplier;
    /**
     * Wall-clock start of the current connect or reconnect attempt in ms, where 0 means unset. It
     * is set by ensureStartTime or onReconnectStart, cleared on a CONNECTED report or when the
     * channel is left, and gives the duration sent to ReportSink.
     */
    private volatile long channelStartTimeMs;
    /**
     * Number of onReconnectStart calls since the last CONNECTED report. It is sent with each
     * connect state and reset to 0 on connect, on channel leave, and whenever ensureStartTime
     * records a fresh start time.
     */
    private volatile int reconnectCount;
    private volatile boolean reconnecting;

    private VodkaNetConfigs netConfigs;

    /**
     * Master playback gain for all remote tracks. Each track gets this value times its per-user
     * volume, so two gains in the 0 to 10 range give a product from 0 to 100.
     */
    private volatile float remoteVolume = 1.0F;
    /**
     * Per-remote-user playback state. The key is the stream id with its server prefix removed, or
     * a track-identity key when the stream has no id; entries made by setUserVolume can exist
     * before any track arrives.
     */
    private final ConcurrentMap<String, RemoteAudioState> remoteAudioStates = new ConcurrentHashMap<>(4);
    /**
     * Last value given to muteSpeaker, kept so applyNetConfigs can push it to the audio device
     * module again after a channel config change.
     */
    private volatile boolean speakerMuted = false;

    /**
     * Tracks and gain for one remote user. CopyOnWriteArrayList lets volume updates iterate the
     * tracks while observer callbacks add or remove them. volumeSet marks a gain chosen through
     * setUserVolume, so cleanup keeps the entry across connections.
     */
    private static class RemoteAudioState {
        final CopyOnWriteArrayList<AudioTrack> remoteTracks =
                new CopyOnWriteArrayList<>();
        volatile float volume = 1.0F;
        volatile boolean volumeSet = false;
    }

    /**
     * Set when ICE enters CHECKING. closeEngine clears it atomically and, if it was set, runs
     * cleanup even when no other resource looks active.
     */
    private final AtomicBoolean iceCheckingFlag = new AtomicBoolean(false);


    /**
     * True from the start of closeEngine until the next createPeerConnection. While set, incoming
     * ICE candidates, remote answers and server offers are dropped and no local track can be
     * added.
     */
    private volatile boolean closing = false;
    /**
     * Set by closePeerConnectionOnly and reset by createPeerConnection; addDownlinkTracks checks
     * it so it stops adding receivers to a connection that is being left.
     */
    private volatile boolean leaving = false;
    /**
     * True between the first CONNECTED report and onChannelLeft. While it is true, ICE CHECKING no
     * longer resets the attempt start time, which leaves reconnect timing to onReconnectStart.
     */
    private volatile boolean connectedFlag;

    /**
     * Data channel wrappers keyed by label. createDataChannel always uses the same label, so that
     * path leaves at most one wrapper here; cleanup stops all of them and clears the map.
     */
    private final ConcurrentMap<String, DataChannelWrapper> dataChannels = new ConcurrentHashMap<>();

    private final EngineFeatures engineFeatures;

    private final MemoryTrimmer memoryTrimmer = new MemoryTrimmer();

    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    private RtpTransceiver audioTransceiver;

    /**
     * Guards micDesired, pendingMicCallback and micDrainScheduled as one unit, so a new request
     * and the drain loop's exit check cannot interleave.
     */
    private final Object micLock = new Object();
    /**
     * Callback for the latest mic request only. Each new request replaces it, and
     * completePendingMic takes it out exactly once.
     */
    private volatile MicCallback pendingMicCallback;
    /**
     * Mic state most recently asked for. The drain loop works toward it, and later steps compare
     * against it to skip work that has since been superseded.
     */
    private volatile boolean micDesired = false;
    /**
     * True while a drainMicRequests run is posted or running. This keeps a single drain at a time;
     * later requests only update micDesired.
     */
    private boolean micDrainScheduled = false;
    /**
     * Incremented for each request that carries a callback. A wrapped callback fires only if the
     * counter still holds its own number, so results for superseded requests are dropped.
     */
    private final AtomicLong micRequestSeq = new AtomicLong(0L);

    private SpeakerDetector speakerDetector;

    /**
     * Stage of the most recent offer; it is only read for join-timing log lines.
     */
    private volatile JoinStage joinStage = JoinStage.DEFAULT;

    /**
     * Builds the route manager right away so mic and headset state are known before any factory
     * exists; the factory itself waits for initializePeerConnectionFactory.
     */
    public WebRTCEngine(Context context) {
        this.context = context;
        this.engineFeatures = new EngineFeatures();
        initAudioManager();
    }

    private static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Accepts finite gains from 0 to 10 inclusive. For example 10.0 passes, while 10.5, -0.1 and
     * NaN are rejected.
     */
    private static boolean isInvalidVolume(float value) {
        return Float.isNaN(value)
                || Float.isInfinite(value)
                || value < 0.0F
                || value > 10.0F;
    }

    /**
     * Turns a whole percent into a decimal fraction using exact BigDecimal division: 5 gives
     * "0.05", 50 gives "0.5" and 100 gives "1".
     */
    private static String formatPercent(int percent) {
        return new BigDecimal(percent)
                .divide(new BigDecimal(100))
                .toPlainString();
    }

    /**
     * Counts as verbose when the log level value is at or below Debug's value; a null config is
     * not verbose.
     */
    private static boolean isDebugLogLevel(VodkaNetConfigs configs) {
        return configs != null && configs.getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    /**
     * Monotonic ms for join-timing logs. When SystemClock throws, it falls back to System.nanoTime
     * divided by 1,000,000.
     */
    private static long elapsedRealtimeMillis() {
        try {
            return SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            return System.nanoTime() / 1_000_000L;
        }
    }

    /**
     * Dump state lives in engineFeatures, which applyDiagnostics configures on every factory init
     * or reuse.
     */
    public boolean isDumpConfigured() {
        return engineFeatures.isDumpConfigured();
    }

    public boolean isDumpSupported() {
        return engineFeatures.isDumpSupported();
    }

    public boolean isAecDumpRunning() {
        return engineFeatures.isAecDumpRunning();
    }

    public boolean isPcmDumpRunning() {
        return engineFeatures.isPcmDumpRunning();
    }

    public boolean hasPcmDumpFiles() {
        return engineFeatures.hasPcmDumpFiles();
    }

    public boolean deletePcmDumpFiles() {
        return engineFeatures.deletePcmDumpFiles();
    }

    public boolean cancelDump() {
        return engineFeatures.cancelDump();
    }

    /**
     * Sends a FAILED connect state only if a report sink exists and is active, and returns whether
     * it did. The duration is the time since the attempt start, or 0 if no start was recorded.
     */
    public boolean reportConnectFailed() {
        ReportSink currentReportSink = reportSink;
        if (currentReportSink != null && currentReportSink.isActive()) {
            long currentDuration = channelStartTimeMs > 0L ? System.currentTimeMillis() - channelStartTimeMs : 0L;
            currentReportSink.reportConnectState(getChannelId(), getRemoteIp(), getRemotePort(), reconnectCount,
                    currentDuration, reconnecting, VodkaConnectState.FAILED);
            return true;
        }
        return false;
    }

    /**
     * Also re-binds the headset route callback so route changes reach this engine; a null manager
     * just clears the field and binds nothing.
     */
    void setAudioRouteManager(AudioRouteManager audioRouteManager) {
        this.audioRouteManager = audioRouteManager;
        bindHeadsetRouteCallback(audioRouteManager);
    }

    /**
     * Suppliers are read on each use, so one can be swapped at any time without touching cached
     * ids.
     */
    public void setSessionIdSupplier(SessionIdSupplier supplier) {
        this.sessionIdSupplier = supplier;
    }

    public void setChannelIdSupplier(ChannelIdSupplier supplier) {
        this.channelIdSupplier = supplier;
    }

    /**
     * Read when a connection is created, to decide whether the stream processor starts, and handed
     * to each new data channel wrapper.
     */
    public void setReportConfig(ReportConfig reportConfig) {
        this.reportConfig = reportConfig;
    }

    /**
     * Receives SDP, ICE, stream and speaking events. The field is read inside each callback, so
     * events after a replacement go to the new listener.
     */
    public void setListener(LocalSdpListener listener) {
        this.localSdpListener = listener;
    }

    /**
     * Applying the configs first clears the desired mic state. The mic is then turned on only when
     * asked, through the normal queued request, so cb gets the result.
     */
    public void updateChannelConfig(VodkaNetConfigs netConfigs, boolean enableMic, MicCallback cb) {
        applyNetConfigs(netConfigs);
        if (enableMic) {
            setMicEnabled(true, cb);
        }
    }

    /**
     * Resets the master remote gain to 1.0 before applying configs; per-user gains in
     * remoteAudioStates are left untouched.
     */
    public void resetChannelConfig(VodkaNetConfigs netConfigs) {
        remoteVolume = 1.0F;
        applyNetConfigs(netConfigs);
    }

    /**
     * Clears the attempt counters first so nothing later reports a stale duration. It then lets
     * the route manager undo the channel's audio route and closes the connection while keeping the
     * factory. The final clear drops every remote state, user-set volumes included, which
     * cleanupResources alone would keep.
     */
    public void onChannelLeft() {
        long totalStart = SystemClock.elapsedRealtime();
        connectedFlag = false;
        reconnecting = false;
        channelStartTimeMs = 0L;
        reconnectCount = 0;
        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager != null) {
            try {
                routeManager.onChannelLeft();
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to cleanup channel audio route");
            }
        }
        long afterAudioManager = SystemClock.elapsedRealtime();
        Logger.tag(TAG).info("[CleanupTiming] audioManager.onChannelLeft took %d ms", afterAudioManager - totalStart);
        // closeEngine is synchronized, so this call can wait for a factory or connection build in
        // progress; the timing log around it includes that wait.
        closePeerConnectionOnly();
        long afterClosePc = SystemClock.elapsedRealtime();
        Logger.tag(TAG).info("[CleanupTiming] closePeerConnectionOnly(incl lock wait) took %d ms", afterClosePc - afterAudioManager);
        remoteAudioStates.clear();
        long totalEnd = SystemClock.elapsedRealtime();
        Logger.tag(TAG).info("[CleanupTiming] onChannelLeft total took %d ms", totalEnd - totalStart);
    }

    /**
     * Tears down the connection, local and remote tracks and data channels, but keeps the factory
     * and audio device module for the next join.
     */
    public void closePeerConnectionOnly() {
        leaving = true;
        closeEngine(false);
    }

    /**
     * Builds the factory or reuses it. Reuse happens only when a factory exists and the settings
     * baked into the audio device module match. Otherwise everything is released and rebuilt in
     * order: process globals, diagnostics, module builder, audio processing, module, factory, then
     * the stream processor. Any failing step logs and returns early with peerConnectionFactory
     * null, so ensureFactory tries again later.
     */
    public synchronized void initializePeerConnectionFactory(VodkaNetConfigs netConfigs) {
        if (isDebugLogLevel(netConfigs)) {
            Logger.debug("initializePeerConnectionFactory %s", LogSanitizer.mask(netConfigs.toString()));
        }
        // On the reuse path the live module keeps its old settings, so only the stored configs,
        // the diagnostics and the descriptive processing config are refreshed.
        if (peerConnectionFactory != null && sameAudioConfig(this.netConfigs, netConfigs)) {
            Logger.tag(TAG).info("initializePeerConnectionFactory: factory reused (audio configs unchanged)");
            this.netConfigs = netConfigs;
            applyDiagnostics(netConfigs);
            rebuildAudioAlgs();
            // Field trials are fixed at process init; a reused factory can only warn about changes.
            warnFieldTrialChange(netConfigs);
            logAlgorithmInfo("initializePeerConnectionFactory[reuse]");
            return;
        }
        // Full release before the rebuild. The old connection and factory are disposed, and the
        // AEC3 delay is cached while the old module still exists.
        releaseAll();
        this.netConfigs = netConfigs;
        try {
            // Process globals are set only on the first call in the process. Later calls return
            // after warnings, and the build goes on with the same globals.
            initPeerConnectionFactory(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).error(e, "Failed to initialize PeerConnectionFactory globals");
            return;
        }
        applyDiagnostics(netConfigs);
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context);
        // The module starts with attributes matching the current mic flag: voice communication
        // when the mic is on, media with music content otherwise.
        AudioAttributes currentAudioAttributes = currentAudioAttributes();
        builder.setAudioAttributes(currentAudioAttributes);
        boolean audioTrackAttributeCacheEnable = this.netConfigs.isAudioTrackAttributeCacheEnable();
        builder.setAudioTrackAttributeCacheEnabled(audioTrackAttributeCacheEnable);
        Logger.tag(TAG).debug("Dual WebRtcAudioTrack output enable=%s", audioTrackAttributeCacheEnable);
        Logger.tag(TAG).warn("AudioTrack usage=%s(%d)", audioUsageName(currentAudioAttributes.getUsage()), currentAudioAttributes.getUsage());
        builder.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                Logger.tag(TAG).debug("Audio record started");
            }

            @Override
            public void onWebRtcAudioRecordStop() {
                Logger.tag(TAG).debug("Audio record stopped");
                // When recording stops, the AEC3 stable delay for the current route is saved to
                // the local cache.
                cacheAecDelayForRoute();
            }
        });
        builder.setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Logger.tag(TAG).error("Audio record error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Logger.tag(TAG).error("Audio record initialization error: %s", errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Logger.tag(TAG).error("Audio record start error: %s, code: %s", errorMessage, errorCode);
            }
        });
        // Capture and playout are mono at the configured Opus sample rate.
        builder.setSampleRate(this.netConfigs.getAudioOpusSampleRate())
                                .setUseStereoOutput(false)
                                .setUseStereoInput(false);
        int openSLESMode = this.netConfigs.getAudioOpenSLESMode();
        // OpenSL ES is configured only for a positive mode; 0 or below leaves the builder default.
        if (openSLESMode > 0) {
            int openSLESPerformanceMode = this.netConfigs.getAudioOpenSLESPerformanceMode();
            builder.setOpenSLESMode(openSLESMode)
                    .setOpenSLESPerformanceMode(openSLESPerformanceMode);
            Logger.tag(TAG).debug("OpenSL ES mode=%d, performanceMode=%s",
                    openSLESMode,
                    VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(openSLESPerformanceMode));
        }
        // On a headset route the AEC algorithm is forced to NONE whatever the config says.
        VodkaNetConfigs.AudioAecAlg resolvedAecAlg = resolveAecAlg();
        Logger.tag(TAG).warn("Initialize audio processing, configuredAecAlg=%s, resolvedAecAlg=%s", this.netConfigs.getAudioAecAlg(), resolvedAecAlg);
        // The config is stored in the field before it is applied, so a failure in the try block
        // has to clear it again, which the catch does.
        AudioProcessingConfig newConfig = audioProcessingConfig = new AudioProcessingConfig(netConfigs, resolvedAecAlg);
        try {
            newConfig.applyTo(builder);
            // When the local cache is enabled, reads the AEC3 delay cached for the current route
            // into the config.
            applyAecDelayCache(audioProcessingConfig);
            configureAudioSource(builder, audioProcessingConfig);

            // A positive value silences that many ms at the start of capture; the warning is only
            // logged then.
            int initialMuteMs = netConfigs.getAudioInitialCaptureMuteMs();
            builder.setInitialCaptureMuteMs(initialMuteMs);
            if (initialMuteMs > 0) {
                Logger.tag(TAG).warn("Initial capture mute enabled: silence first %d ms to mask mic-on pop", initialMuteMs);
            }

        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).error(e, "Failed to configure audio processing");
            audioProcessingConfig = null;
            return;
        }
        try {
            // 创建 AudioDeviceModule
            audioDeviceModule = builder.createAudioDeviceModule();
            // 创建 PeerConnectionFactory
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).error(e, "Failed to create PeerConnectionFactory");
            audioDeviceModule = null;
            peerConnectionFactory = null;
            return;
        }
        // Created only after the module exists, since it is built around it; createPeerConnection
        // starts it when audio reporting is enabled.
        audioStreamProcessor = new AudioStreamProcessor(context, audioDeviceModule, netConfigs);
        logAlgorithmInfo("initializePeerConnectionFactory");
    }

    /**
     * Runtime counterpart of checkAecPolicy. When the headset route changes the resolved AEC
     * algorithm, it swaps the processing config without rebuilding the factory. A live mic source
     * gets the new constraints at once; otherwise they apply when addLocalAudioTrack next builds a
     * source from audioProcessingConfig. Nothing happens before a factory and config exist, or
     * when the algorithm is unchanged.
     */
    public synchronized void refreshAudioProcessingForCurrentRoute() {
        if (peerConnectionFactory == null || audioProcessingConfig == null) {
            return;
        }
        VodkaNetConfigs.AudioAecAlg expectedAecAlg = resolveAecAlg();
        if (audioProcessingConfig.getAecAlg() == expectedAecAlg) {
            return;
        }
        AudioProcessingConfig newConfig;
        try {
            // The new config is applied to a throwaway builder, so the running module is not
            // rebuilt; if this fails, the old config stays.
            newConfig = createAudioProcessing(expectedAecAlg);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).warn(e, "Failed to refresh audio processing for current route");
            return;
        }
        boolean micEnabled = isMicEnabled();
        MediaConstraints mediaConstraints = newConfig.buildConstraints(engineFeatures);
        Logger.tag(TAG).debug("Headset route AEC policy changed at runtime. old=%s, new=%s, micEnabled=%s, connected=%s",
                audioProcessingConfig.getAecAlg(), expectedAecAlg, micEnabled, isConnected());
        if (micEnabled) {
            AudioSource source = localAudioSource;
            if (source != null) {
                try {
                    source.updateConstraints(mediaConstraints);
                    Logger.tag(TAG).debug("AudioSource constraints updated for current route");
                } catch (RuntimeException e) {
                    Logger.tag(TAG).warn(e, "Failed to update AudioSource constraints");
                }
            } else {
                Logger.tag(TAG).warn("AudioSource is null while microphone is enabled; skip route-based AEC refresh");
            }
        }
        audioProcessingConfig = newConfig;
        logAlgorithmInfo("refreshAudioProcessingForCurrentRoute");
        // The detector is rebuilt and then reset, so it starts on the new route with no speaking
        // state carried over.
        configureSpeakerDetector();
        stopSpeakerDetector();
    }

    /**
     * Reloads the cached AEC3 delay for the route now active. It pushes the delay to a live mic
     * source only if the delay config string actually changed; with no active source, the value
     * waits in audioProcessingConfig for the next one. It does nothing when the cache is disabled,
     * before a factory exists, or when AEC3 is not in use.
     */
    public synchronized void refreshAec3DelayCache() {
        VodkaNetConfigs configs = netConfigs;
        if (configs == null || !configs.isAudioAec3LocalDelayCacheEnable()) {
            return;
        }
        if (audioProcessingConfig == null || peerConnectionFactory == null) {
            return;
        }
        if (!audioProcessingConfig.usesAec3()) {
            return;
        }

        String oldDelayConfig = audioProcessingConfig.getAec3DelayConfig();
        applyAecDelayCache(audioProcessingConfig);

        if (Objects.equals(oldDelayConfig, audioProcessingConfig.getAec3DelayConfig())) {
            return;
        }

        if (isMicEnabled()) {
            AudioSource source = localAudioSource;
            if (source != null) {
                try {
                    source.updateConstraints(audioProcessingConfig.buildConstraints(engineFeatures));
                    Logger.tag(TAG).debug("AudioSource constraints updated for AEC3 local delay cache");
                } catch (RuntimeException e) {
                    Logger.tag(TAG).warn(e, "Failed to update AudioSource constraints for AEC3 delay cache");
                }
                return;
            }
        }
        Logger.tag(TAG).debug("AEC3 delay.default_delay updated for route; AudioSource not active yet");
    }

    /**
     * Uses the configured event report interval when it is positive, else 8000 ms. For example a
     * config value of 0, or no config at all, gives 8000.
     */
    public long getQualityUploadIntervalMs() {
        int interval = netConfigs != null && netConfigs.getEventReportInternal() > 0 ? netConfigs.getEventReportInternal() : 8000;
        Logger.tag(TAG).debug("Audio quality upload interval: %d ms", interval);
        return interval;
    }

    public VodkaNetConfigs getNetConfigs() {
        return netConfigs;
    }

    /**
     * Never returns null: a missing supplier and a null id both become an empty string.
     */
    public String getChannelId() {
        ChannelIdSupplier supplier = channelIdSupplier;
        String channelId = supplier != null ? supplier.get() : "";
        return channelId != null ? channelId : "";
    }

    public ReportSink getReportSink() {
        return reportSink;
    }

    public boolean isSpeaking() {
        SpeakerDetector detector = speakerDetector;
        return detector != null && detector.isSpeaking();
    }

    /** Whether signalling was last told that the user speaks (held for the hangover). */
    public boolean isSpeakerActive() {
        SpeakerDetector detector = speakerDetector;
        return detector != null && detector.isSignalingSpeaking();
    }

    public boolean isReportSinkActive() {
        ReportSink currentReportSink = reportSink;
        return currentReportSink != null && currentReportSink.isActive();
    }

    /**
     * An explicit event-report off in configs wins. Otherwise an active report sink is enough;
     * without one, reportConfig must exist and enable events. A null netConfigs does not block
     * reporting.
     */
    public boolean shouldReportEvents() {
        VodkaNetConfigs configs = netConfigs;
        if (configs != null && !configs.isEventReportEnable()) {
            return false;
        }
        if (!isReportSinkActive()) {
            ReportConfig config = reportConfig;
            if (config == null || !config.isEventReportEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queues the request and cancels any pending route update. It sets the route manager's mic
     * flag at once, so isMicEnabled and the attribute choice follow the request before capture
     * changes. The capture change itself runs in drainMicRequests on a ThreadHops post, scheduled
     * only if no drain is pending; otherwise the running drain picks up the new target.
     */
    public void setMicEnabled(boolean enable, MicCallback cb) {
        boolean starting = queueMicRequest(enable, cb);
        cancelAudioRouteUpdate();
        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager != null) {
            try {
                routeManager.setMicEnabled(enable);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to update microphone flag");
            }
        }
        if (starting) {
            ThreadHops.post(this::drainMicRequests);
        } else {
            Logger.tag(TAG).debug("micControl(%s) coalesced while previous update is running", enable);
        }
    }

    /**
     * Order matters. The AEC policy is checked first, since a headset change may require a new
     * processing config; ensureFactory then rebuilds a released factory, and only then is the
     * connection built. The version is bumped before the observer is created, so its callbacks
     * match while older ones are ignored. On failure the listener gets onLocalSdpCreateFailure and
     * nothing else is set up.
     */
    public synchronized void createPeerConnection() {
        setJoinStage(JoinStage.DEFAULT);
        checkAecPolicy();
        ensureFactory();
        if (peerConnectionFactory == null) {
            Logger.tag(TAG).error("PeerConnectionFactory is null, cannot create PeerConnection");
            return;
        }

        if (audioStreamProcessor != null) {
            ReportConfig config = reportConfig;
            if (config != null && config.isReportEnabled()) {
                Logger.tag(TAG).debug("Audio reporting is enabled. Initializing AudioStreamProcessor.");
                audioStreamProcessor.start();
            } else {
                Logger.tag(TAG).debug("Audio reporting is disabled.");
            }
        } else {
            Logger.tag(TAG).warn("AudioStreamProcessor is null, cannot initialize.");
        }

        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(new ArrayList<>());
        // Unified Plan is what the per-transceiver setup below relies on: one send-only
        // transceiver plus receive-only ones.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.bundlePolicy = toBundlePolicy(netConfigs);
        // A value of 0 gathers candidates once; any other value gathers continually.
        rtcConfig.continualGatheringPolicy =
                netConfigs.getAudioIceContinualGatheringPolicy() == 0
                        ? PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                        : PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.audioJitterBufferFastAccelerate = netConfigs.isAudioJitterBufferFastAccelerate();
        rtcConfig.enableDscp = true;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfig.audioJitterBufferMaxPackets = netConfigs.getAudioJitterBufferMaxPackets();
        rtcConfig.audioJitterBufferMinDelayMs = netConfigs.getAudioJitterBufferMinDelayMs();
        rtcConfig.audioJitterBufferMaxDelayMs = netConfigs.getAudioJitterBufferMaxDelayMs();
        // TCP candidates are disabled, so only UDP candidates are gathered.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // Only 1 selects low-cost networks; every other value allows all networks.
        rtcConfig.candidateNetworkPolicy =
                netConfigs.getAudioIceCandidateNetworkPolicy() == 1
                        ? PeerConnection.CandidateNetworkPolicy.LOW_COST
                        : PeerConnection.CandidateNetworkPolicy.ALL;
        applyIceConfig(rtcConfig, netConfigs);

        NetEqConfig.setPostponeDecodingLevel(netConfigs.getAudioJitterBufferPostponeDecodeLevel());
        // Clears the teardown flags so candidates, SDP and local tracks are accepted for the new
        // connection.
        closing = false;
        leaving = false;
        final int connectionVersion = versionCounter.incrementAndGet();
        try {
            peerConnection = peerConnectionFactory.createPeerConnection(
                    rtcConfig,
                    new PeerConnectionObserver(connectionVersion)
            );
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "PeerConnection create crashed");
            peerConnection = null;
        }

        if (peerConnection == null) {
            Logger.tag(TAG).error("Failed to create PeerConnection");
            LocalSdpListener listener = localSdpListener;
            if (listener != null) {
                listener.onLocalSdpCreateFailure("PeerConnection create failed");
            }
            return;
        }
        Logger.tag(TAG).debug("PeerConnection created: %s", peerConnection);
        Logger.tag(TAG).info("%s stage=%s event=peer_connection_created ts_ms=%d",
                "[JoinTiming]", joinStage, elapsedRealtimeMillis());

        try {
            // The first transceiver is send-only and limited to Opus; addLocalAudioTrack later
            // attaches the mic track to its sender. If adding it fails, addLocalAudioTrack creates
            // a transceiver on demand.
            audioTransceiver = peerConnection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY));
            setCodecPreference(audioTransceiver, true);
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to add initial audio transceiver");
            audioTransceiver = null;
        }

        // Receive-only transceivers for remote audio are created after the send one.
        addDownlinkTracks(peerConnection);

        VodkaNetConfigs configs = netConfigs;
        int statsSkipMemberThreshold = configs != null ? configs.getStatsSkipMemberThreshold() : 0;
        // Stats and quality monitoring are bound to this connection; the quality monitor only
        // starts once ICE reaches CONNECTED.
        statsCollector = new StatsCollector(peerConnection, statsSkipMemberThreshold);
        qualityMonitor = new QualityMonitor(statsCollector, this, audioRouteManager);
        configureSpeakerDetector();
    }

    public boolean hasAudioRouteManager() {
        return audioRouteManager != null;
    }

    /**
     * Opens an unordered channel with zero retransmits, so messages arrive at most once and
     * possibly out of order. It needs an existing connection, and a repeat call replaces the map
     * entry under the same label.
     */
    public void createDataChannel() {
        if (peerConnection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot create offer");
            return;
        }
        DataChannel.Init init = new DataChannel.Init();
        init.ordered = false;
        init.maxRetransmits = 0;
        DataChannel dataChannel;
        try {
            dataChannel = peerConnection.createDataChannel("dataChannel", init);
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to create data channel");
            return;
        }
        if (dataChannel == null) {
            Logger.tag(TAG).error("Failed to create data channel");
            return;
        }
        DataChannelWrapper dataChannelWrapper = new DataChannelWrapper(dataChannel, this, reportConfig,
                netConfigs.getAudioDataChannelPingIntervalMs());
        dataChannelWrapper.start();
        dataChannels.put("dataChannel", dataChannelWrapper);
    }

    public void createOffer() {
        createOffer(JoinStage.DEFAULT);
    }

    /**
     * Captures the connection and version first. The SDP observer checks both before acting, so a
     * result that arrives after teardown or after a new connection is dropped. Playout is turned
     * on and recording off before the offer; the mic is started later through the mic request
     * path. Every offer, initial or restart, carries IceRestart=true.
     */
    private void createOffer(JoinStage purpose) {
        setJoinStage(purpose);
        final PeerConnection connection = peerConnection;
        final int version = versionCounter.get();
        if (connection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot create offer");
            return;
        }
        Logger.tag(TAG).debug("Creating offer, purpose: %s", purpose);
        try {
            connection.setAudioPlayout(true);
            connection.setAudioRecording(false);
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to set audio playout/recording before offer");
        }
        final MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        try {
            connection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(final SessionDescription origSdp) {
                    if (!isCurrentConnection(connection, version, "createOffer.onCreateSuccess")) {
                        return;
                    }
                    Logger.tag(TAG).info("%s stage=%s event=offer_created ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    // The created SDP is not used as is: applyLocalSdp rewrites its fmtp and
                    // net-config lines first.
                    applyLocalSdp(origSdp, connection, version, purpose);
                }

                // Set callbacks are not used on this observer; setLocalDescription has its own
                // adapter.
                @Override
                public void onSetSuccess() {
                }

                @Override
                public void onCreateFailure(String error) {
                    if (!isCurrentConnection(connection, version, "createOffer.onCreateFailure")) {
                        return;
                    }
                    Logger.tag(TAG).error("Create offer failed: %s", LogSanitizer.mask(error));
                    if (localSdpListener != null) {
                        localSdpListener.onLocalSdpCreateFailure(error);
                    }
                }

                @Override
                public void onSetFailure(String error) {
                }
            }, mediaConstraints);
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "createOffer crashed");
            LocalSdpListener listener = localSdpListener;
            if (listener != null) {
                listener.onLocalSdpCreateFailure(e.getMessage());
            }
        }
    }

    /**
     * Rewrites the created SDP and sets it as the local description; the listener receives the
     * rewritten SDP, not the original. purpose is passed in rather than read from joinStage, so
     * the listener method matches the offer that produced this SDP even if joinStage has moved on.
     */
    private void applyLocalSdp(
            final SessionDescription origSdp,
            final PeerConnection connection,
            final int version,
            final JoinStage purpose) {

        if (connection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot set local SDP");
            LocalSdpListener listener = localSdpListener;
            if (listener != null) {
                listener.onLocalSdpSetFailure("PeerConnection is null");
            }
            return;
        }
        if (!isCurrentConnection(connection, version, "setLocalSdp")) {
            return;
        }

        // If rewriting fails the original SDP is used; only a missing or empty result stops here.
        final SessionDescription sessionDescription = applySdpFmtp(origSdp);
        if (sessionDescription == null || sessionDescription.description == null || sessionDescription.description.isEmpty()) {
            Logger.tag(TAG).error("Local SDP is empty, cannot set local description");
            LocalSdpListener listener = localSdpListener;
            if (listener != null) {
                listener.onLocalSdpSetFailure("Local SDP is empty");
            }
            return;
        }

        if (isVerboseLogging()) {
            Logger.tag(TAG).debug("setLocalSdp after modifyFMTP = : %s", LogSanitizer.mask(sessionDescription.description));
        }

        try {
            connection.setLocalDescription(new SdpCallbackAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(connection, version, "setLocalSdp.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(TAG).debug("Local description set successfully");
                    Logger.tag(TAG).info("%s stage=%s event=local_sdp_set ts_ms=%d",
                            "[JoinTiming]", purpose, elapsedRealtimeMillis());
                    if (localSdpListener != null) {
                        if (purpose == JoinStage.ICE_RESTART) {
                            localSdpListener.onIceRestartSdpSetSuccess(sessionDescription);
                        } else {
                            localSdpListener.onLocalSdpSetSuccess(sessionDescription);
                        }
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection(connection, version, "setLocalSdp.onSetFailure")) {
                        return;
                    }
                    Logger.tag(TAG).error("Set local description failed: %s", LogSanitizer.mask(error));
                    if (localSdpListener != null) {
                        localSdpListener.onLocalSdpSetFailure(error);
                    }
                }
            }, sessionDescription);
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "setLocalDescription crashed");
            LocalSdpListener listener = localSdpListener;
            if (listener != null) {
                listener.onLocalSdpSetFailure(e.getMessage());
            }
        }
    }

    /**
     * Adds a remote candidate, then parses it only to give the quality monitor a remote address.
     * The pattern matches foundation, component, transport, priority, a dotted IPv4 address, the
     * port and the word after typ. IPv6 or hostname candidates do not match, so for them the
     * monitor's address is left as it was.
     */
    public void addIceCandidate(IceCandidate iceCandidate) {
        if (closing) {
            Logger.tag(TAG).warn("Channel is leaving, drop ICE candidate to avoid teardown deadlock");
            return;
        }
        if (iceCandidate == null || iceCandidate.sdp == null || iceCandidate.sdp.isEmpty()) {
            Logger.tag(TAG).warn("Invalid ICE candidate, skip add");
            return;
        }

        if (peerConnection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot add ICE candidate");
            return;
        }
        try {
            peerConnection.addIceCandidate(iceCandidate);
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to add ICE candidate");
            return;
        }
        String candidate = iceCandidate.sdp;
        Pattern pattern = Pattern.compile("candidate:\\d+ \\d+ \\w+ \\d+ (\\d+\\.\\d+\\.\\d+\\.\\d+) (\\d+) typ (\\w+)");
        Matcher matcher = pattern.matcher(candidate);
        if (matcher.find()) {
            String ipAddress = matcher.group(1);
            String port = matcher.group(2);
            String type = matcher.group(3);
            Logger.tag(TAG).debug("Parsed ICE Candidate - IP: %s, Port: %s, Type: %s", LogSanitizer.mask(ipAddress), port, type);
            // A port that matched the digit pattern but overflows int leaves remotePort at 0.
            int remotePort = 0;
            if (port != null) {
                try {
                    remotePort = Integer.parseInt(port);
                } catch (NumberFormatException e) {
                    Logger.tag(TAG).error(e, "Failed to parse port number: %s", port);
                }
            }
            QualityMonitor monitor = qualityMonitor;
            if (monitor != null) {
                monitor.setRemoteAddress(ipAddress, remotePort);
            }
        }
    }

    /**
     * Collects a stats report asynchronously. It logs RTT and request/response counts for
     * candidate pairs in state succeeded, and address details for every remote candidate; before a
     * connection has created the collector it logs nothing.
     */
    public void logConnectionStats() {
        StatsCollector collector = statsCollector;
        if (collector == null) {
            return;
        }
        collector.collect(rtcStatsReport -> {
            if (rtcStatsReport != null) {
                Logger.tag(TAG).verbose("RTCStatsReport: %s", LogSanitizer.mask(rtcStatsReport.toString()));
                for (RTCStats stats : rtcStatsReport.getStatsMap().values()) {
                    if ("candidate-pair".equals(stats.getType())) {
                        Map<String, Object> members = stats.getMembers();
                        if ("succeeded".equals(members.get("state"))) {
                            Object currentRoundTripTime = members.get("currentRoundTripTime");
                            Object totalRoundTripTime = members.get("totalRoundTripTime");
                            Object requestsSent = members.get("requestsSent");
                            Object responsesReceived = members.get("responsesReceived");

                            Logger.tag(TAG).debug("Connected ICE Candidate Pair Stats - Current RTT: %s, Total RTT: %s, Requests Sent: %s, Responses Received: %s",
                                    currentRoundTripTime, totalRoundTripTime, requestsSent, responsesReceived);
                        }
                    }
                    if ("remote-candidate".equals(stats.getType())) {
                        Map<String, Object> members = stats.getMembers();
                        Object ip = members.get("ip");
                        Object port = members.get("port");
                        Object protocol = members.get("protocol");
                        Object candidateType = members.get("candidateType");
                        Logger.tag(TAG).debug("Remote ICE Candidate - IP: %s, Port: %s, Protocol: %s, Type: %s",
                                LogSanitizer.mask(String.valueOf(ip)), port, protocol, candidateType);
                    }
                }
            }
        });
    }

    /**
     * Mic on selects voice-communication playout and mic off selects music playout. The usage
     * value is only computed for the log, since switchPlayout receives just the music flag.
     */
    private void switchPlayoutMode(boolean enabled) {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module != null) {
            boolean isMusicMode = isMusicMode(enabled);
            int newUsage = isMusicMode ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_VOICE_COMMUNICATION;
            try {
                boolean result = module.switchPlayout(isMusicMode);
                Logger.tag(TAG).info("[Playout] switchPlayout: mic=%s, isMusic=%s, usage=%s(%d), result=%s",
                        enabled, isMusicMode, audioUsageName(newUsage), newUsage, result);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to switch playout");
            }
        }
    }

    /**
     * Chooses attributes from the route manager's requested mic flag, not from actual capture.
     */
    private AudioAttributes currentAudioAttributes() {
        return audioAttributesFor(isMicEnabled());
    }

    private AudioAttributes audioAttributesFor(boolean micEnabled) {
        if (isMusicMode(micEnabled)) {
            return musicAudioAttributes();
        }
        return voiceAudioAttributes();
    }

    /**
     * Music mode is simply the mic being off.
     */
    private boolean isMusicMode(boolean micEnabled) {
        return !micEnabled;
    }

    private AudioAttributes voiceAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    private AudioAttributes musicAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private String audioUsageName(int usage) {
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION) {
            return "VOICE_COMMUNICATION";
        }
        if (usage == AudioAttributes.USAGE_MEDIA) {
            return "MEDIA";
        }
        return String.valueOf(usage);
    }


    /**
     * Receives events for one connection generation. Each callback first compares its version with
     * versionCounter and returns when stale. ICE, candidate and stream events are forwarded to
     * localSdpListener; ICE state changes are posted through ThreadHops and checked again there.
     */
    private class PeerConnectionObserver implements PeerConnection.Observer {
        private final int connectionVersion;

        PeerConnectionObserver(int connectionVersion) {
            this.connectionVersion = connectionVersion;
        }

        private boolean isCurrentVersion(String callbackName) {
            int currentVersion = versionCounter.get();
            if (connectionVersion == currentVersion) {
                return true;
            }
            Logger.tag(TAG).debug("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                    callbackName, connectionVersion, currentVersion);
            return false;
        }

        /**
         * The version is checked again after the hop, because the connection may have been
         * replaced while the task waited.
         */
        private void notifyIceState(PeerConnection.IceConnectionState iceState) {
            final LocalSdpListener listener = localSdpListener;
            if (listener == null) {
                return;
            }
            ThreadHops.post(() -> {
                if (!isCurrentVersion("onIceConnectionChange.notifyListener")) {
                    return;
                }
                listener.onStatusChanged(iceState);
            });
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {

        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceState) {
            if (!isCurrentVersion("onIceConnectionChange")) {
                return;
            }
            if (iceState == null) {
                Logger.tag(TAG).warn("Ignore null IceConnectionState");
                return;
            }
            Logger.tag(TAG).info("Ice State, version=%d, %s => %s", connectionVersion, peerConnection, iceState);
            notifyIceState(iceState);
            // Only CONNECTED and CHECKING change engine state. FAILED, DISCONNECTED and CLOSED are
            // only logged, since the listener has already been notified and handles them.
            switch (iceState) {
                case CONNECTED:
                    Logger.tag(TAG).info("%s stage=%s event=ice_connected ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    // Reports before starting the monitor; reportConnected also clears the attempt
                    // start time and the reconnect count.
                    reportConnected();
                    if (qualityMonitor != null) {
                        try {
                            qualityMonitor.start();
                        } catch (RuntimeException e) {
                            Logger.tag(TAG).warn(e, "Failed to start WebRTC quality monitor");
                        }
                    }
                    logConnectionStats();
                    break;
                case FAILED:
                    Logger.tag(TAG).warn("ICE FAILED - defer recovery to WebRTC listener.");
                    break;
                case DISCONNECTED:
                    Logger.tag(TAG).warn("ICE DISCONNECTED - transient state, not closing connection. Connection may recover automatically.");
                    break;
                case CLOSED:
                    Logger.tag(TAG).debug("ICE CLOSED - defer cleanup to WebRTC listener.");
                    break;
                case CHECKING:
                    // Marks that ICE work has begun, so closeEngine cleans up even if nothing else
                    // is held yet. The start time is set only before the first connect, and only
                    // if it is not set already.
                    iceCheckingFlag.set(true);
                    if (!connectedFlag) {
                        ensureStartTime();
                    }
                    Logger.tag(TAG).info("%s stage=%s event=ice_checking ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (!isCurrentVersion("onIceGatheringChange")) {
                return;
            }
            if (iceGatheringState == null) {
                Logger.tag(TAG).warn("Ignore null IceGatheringState");
                return;
            }
            switch (iceGatheringState) {
                case GATHERING:
                    Logger.tag(TAG).info("%s stage=%s event=ice_gathering_started ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    break;
                case COMPLETE:
                    Logger.tag(TAG).info("%s stage=%s event=ice_gathering_completed ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    break;
                default:
                    break;
            }
        }

        /**
         * Local candidates are handed to the listener directly from this callback; unlike ICE
         * state, they are not posted through ThreadHops.
         */
        @Override
        public void onIceCandidate(final IceCandidate iceCandidate) {
            if (!isCurrentVersion("onIceCandidate")) {
                return;
            }
            if (iceCandidate == null || iceCandidate.sdp == null) {
                Logger.tag(TAG).warn("Ignore null ICE candidate callback");
                return;
            }
            Logger.tag(TAG).info("%s stage=%s event=local_ice_candidate ts_ms=%d",
                    "[JoinTiming]", joinStage, elapsedRealtimeMillis());
            if (isVerboseLogging()) {
                Logger.tag(TAG).debug("onIceCandidate %s", LogSanitizer.mask(iceCandidate.sdp));
            }
            if (localSdpListener != null) {
                localSdpListener.onIceCandidate(iceCandidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Logger.tag(TAG).debug("onIceCandidatesRemoved called");
        }

        /**
         * The stream id with its server prefix removed is the user key, and the own session's
         * stream is ignored, so local audio never enters remote volume handling. Only the first
         * audio track is registered and given its gain. The listener is told even when the stream
         * had no audio tracks.
         */
        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (!isCurrentVersion("onAddStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag(TAG).warn("onAddStream with null MediaStream");
                return;
            }
            Logger.tag(TAG).debug("onAddStream %s", mediaStream.getId());

            String mediaStreamId = extractUserId(mediaStream.getId());
            if (isCurrentSession(mediaStreamId)) {
                Logger.tag(TAG).debug("Ignore self stream for remote audio volume: %s", mediaStream.getId());
                return;
            }

            List<AudioTrack> audioTracks = mediaStream.audioTracks;
            if (audioTracks == null || audioTracks.isEmpty()) {
                Logger.tag(TAG).warn("No audio tracks found in the remote stream");
            } else {
                AudioTrack remoteAudioTrack = mediaStream.audioTracks.get(0);
                addRemoteTrack(mediaStreamId, remoteAudioTrack);
                Logger.tag(TAG).debug("Remote audio track received: %s", remoteAudioTrack.id());
            }

            if (localSdpListener != null) {
                localSdpListener.onAddRemoteStream(mediaStream);
            }
        }

        /**
         * Mirrors onAddStream. It removes the first audio track from the user's state and drops
         * the state once it is empty, unless the state holds a user-set volume.
         */
        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (!isCurrentVersion("onRemoveStream")) {
                return;
            }
            if (mediaStream == null) {
                Logger.tag(TAG).warn("onRemoveStream with null MediaStream");
                return;
            }
            Logger.tag(TAG).debug("onRemoveStream %s", mediaStream.getId());

            String mediaStreamId = extractUserId(mediaStream.getId());
            if (isCurrentSession(mediaStreamId)) {
                Logger.tag(TAG).debug("Ignore self stream removal for remote audio volume: %s", mediaStream.getId());
                return;
            }

            List<AudioTrack> audioTracks = mediaStream.audioTracks;
            if (audioTracks == null || audioTracks.isEmpty()) {
                Logger.tag(TAG).warn("No audio tracks found in the remote stream");
            } else {
                AudioTrack removedRemoteAudioTrack = mediaStream.audioTracks.get(0);
                if (removedRemoteAudioTrack != null) {
                    removeRemoteTrackState(mediaStreamId, removedRemoteAudioTrack);
                    Logger.tag(TAG).debug("Remote audio track removed: %s", removedRemoteAudioTrack.id());
                }
            }

            if (localSdpListener != null) {
                localSdpListener.onRemoveRemoteStream();
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (!isCurrentVersion("onDataChannel")) {
                return;
            }
            if (dataChannel == null) {
                Logger.tag(TAG).warn("onDataChannel with null DataChannel");
                return;
            }
            Logger.tag(TAG).debug("onDataChannel Add %s", dataChannel.state());
        }

        @Override
        public void onRenegotiationNeeded() {
            if (!isCurrentVersion("onRenegotiationNeeded")) {
                return;
            }
            Logger.tag(TAG).debug("onRenegotiationNeeded called");
        }

    }

    /**
     * A null config keeps the stored one but is still passed on to the route manager. The desired
     * mic state is always reset to off here, and the stored speaker mute is pushed to the module
     * again.
     */
    private void applyNetConfigs(VodkaNetConfigs netConfigs) {
        if (netConfigs != null) {
            this.netConfigs = netConfigs;
        }
        setMicDesired(false);
        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager != null) {
            try {
                routeManager.updateChannelAudioMode(netConfigs);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to update channel audio mode state");
            }
        }
        setSpeakerMuted(speakerMuted);
    }

    private void initAudioManager() {
        try {
            setAudioRouteManager(new AudioRouteManager(context));
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to initialize AudioManager");
            setAudioRouteManager(null);
        }
    }

    /**
     * The callback's order matters. The AEC3 delay is saved under the previous route before
     * anything switches. Then the AEC algorithm and the cached delay for the new route are
     * refreshed, and finally playout attributes follow the mic flag.
     */
    private void bindHeadsetRouteCallback(AudioRouteManager audioRouteManager) {
        if (audioRouteManager == null) {
            return;
        }

        audioRouteManager.setHeadsetRouteCallback(previousRoute -> {
            boolean micEnabled = isMicEnabled();
            Logger.tag(TAG).info("[Route] headset route callback: mic=%s previousRoute=%s", micEnabled, previousRoute);
            cacheAec3Delay(previousRoute);
            refreshAudioProcessingForCurrentRoute();
            refreshAec3DelayCache();
            switchPlayoutMode(micEnabled);
        });
    }

    /**
     * Reads the route manager's flag, which setMicEnabled updates before capture actually changes;
     * with no manager it is always false.
     */
    private boolean isMicEnabled() {
        AudioRouteManager routeManager = audioRouteManager;
        return routeManager != null && routeManager.isMicEnabled();
    }

    /**
     * Any failure counts as not a headset, which keeps the configured AEC rather than turning it
     * off.
     */
    private boolean isHeadsetRoute() {
        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager == null) {
            return false;
        }
        try {
            return routeManager.isHeadsetRoute();
        } catch (Exception e) {
            Logger.tag(TAG).warn(e, "Failed to query headset route state, keep AEC enabled");
            return false;
        }
    }

    /**
     * Headset routes get no AEC; all other routes use the configured algorithm, so netConfigs must
     * already be set.
     */
    private VodkaNetConfigs.AudioAecAlg resolveAecAlg() {
        if (isHeadsetRoute()) {
            return VodkaNetConfigs.AudioAecAlg.NONE;
        }
        return netConfigs.getAudioAecAlg();
    }

    /**
     * Called from createPeerConnection when the resolved AEC algorithm no longer matches the
     * current config. It passes the stored configs to initializePeerConnectionFactory. Because
     * they compare equal to themselves, that call takes its reuse path, which rebuilds
     * audioProcessingConfig with the route's AEC algorithm.
     */
    private void checkAecPolicy() {
        if (peerConnectionFactory == null || audioProcessingConfig == null) {
            return;
        }

        VodkaNetConfigs.AudioAecAlg expectedAecAlg = resolveAecAlg();

        if (audioProcessingConfig.getAecAlg() == expectedAecAlg) {
            return;
        }

        Logger.tag(TAG).debug("Headset route AEC policy changed, recreating PeerConnectionFactory. old=%s, new=%s",
                audioProcessingConfig.getAecAlg(), expectedAecAlg);

        initializePeerConnectionFactory(netConfigs);
    }

    /**
     * Builds a config for the given algorithm and applies it to a fresh builder that never becomes
     * a module; the cached AEC3 delay is loaded into the config as well.
     */
    private AudioProcessingConfig createAudioProcessing(VodkaNetConfigs.AudioAecAlg aecAlg) {
        AudioProcessingConfig config = new AudioProcessingConfig(netConfigs, aecAlg);
        config.applyTo(JavaAudioDeviceModule.builder(context));
        applyAecDelayCache(config);
        return config;
    }

    private void setSpeakerMuted(boolean muted) {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module != null) {
            try {
                module.setSpeakerMute(muted);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to set speaker mute");
            }
        }
    }

    /**
     * addIfAbsent keeps a track from being listed twice if its stream is reported again. The
     * combined gain is set as soon as the track is registered, so a volume chosen earlier through
     * setUserVolume takes effect at once.
     */
    private void addRemoteTrack(String mediaStreamId, AudioTrack track) {
        if (track == null) {
            return;
        }

        RemoteAudioState trackState = getOrCreateRemoteState(trackKey(mediaStreamId, track));
        trackState.remoteTracks.addIfAbsent(track);

        applyTrackVolume(track, computeRemoteVolume(trackState), "remote audio volume on add");
    }

    /**
     * remove(key, value) only removes the entry if it is still this state object, so a state
     * replaced concurrently is left alone.
     */
    private void removeRemoteTrackState(String mediaStreamId, AudioTrack track) {
        if (track == null) {
            return;
        }

        String stateKey = trackKey(mediaStreamId, track);
        RemoteAudioState trackState = remoteAudioStates.get(stateKey);
        if (trackState == null) {
            return;
        }

        trackState.remoteTracks.remove(track);
        if (trackState.remoteTracks.isEmpty() && shouldRemoveRemoteState(stateKey, trackState)) {
            remoteAudioStates.remove(stateKey, trackState);
        }
    }

    private boolean shouldRemoveRemoteState(String stateKey, RemoteAudioState trackState) {
        // States carrying a user volume are kept, unless they are keyed by track identity.
        return !trackState.volumeSet || stateKey.startsWith("track:");
    }

    /**
     * putIfAbsent settles races: if two threads create a state for the same key, both end up with
     * whichever was stored first.
     */
    private RemoteAudioState getOrCreateRemoteState(String key) {
        RemoteAudioState state = remoteAudioStates.get(key);
        if (state != null) {
            return state;
        }

        RemoteAudioState newState = new RemoteAudioState();
        RemoteAudioState existing = remoteAudioStates.putIfAbsent(key, newState);
        return existing != null ? existing : newState;
    }

    /**
     * An empty or null stream id falls back to a key built from the track's identity hash,
     * prefixed with track: so shouldRemoveRemoteState can tell the two kinds of key apart.
     */
    private String trackKey(String mediaStreamId, AudioTrack track) {
        if (!isEmptyString(mediaStreamId)) {
            return mediaStreamId;
        }
        return "track:" + System.identityHashCode(track);
    }

    /**
     * For example, a master gain of 2.0 and a user gain of 0.5 give 1.0; a user never configured
     * contributes 1.0.
     */
    private float computeRemoteVolume(RemoteAudioState state) {
        return remoteVolume * state.volume;
    }

    /**
     * Disposed tracks are skipped, and setVolume errors are logged with the caller's label.
     */
    private void applyTrackVolume(AudioTrack track, float volume, String errorMessage) {
        if (track == null || track.isDisposed()) {
            return;
        }
        try {
            track.setVolume(volume);
        } catch (Exception e) {
            Logger.tag(TAG).error(e, "Error setting %s", errorMessage);
        }
    }

    /**
     * Implemented in the native library and called only through setRtpLogging, which tolerates it
     * being absent.
     */
    private static native void nativeSetRtpPacketLoggingEnabled(boolean enabled);

    private static void setRtpLogging(boolean enabled) {
        try {
            nativeSetRtpPacketLoggingEnabled(enabled);
        } catch (UnsatisfiedLinkError e) {
            Logger.tag(TAG).warn("RTP packet diagnostic logging is unsupported by the native library");
        }
    }

    private boolean isVerboseLogging() {
        return isDebugLogLevel(netConfigs);
    }

    /**
     * Only the receiving timeout has to be positive to override the default. The other settings
     * override theirs whenever the config supplies a value at all, 0 included.
     */
    private void applyIceConfig(PeerConnection.RTCConfiguration rtcConfig, VodkaNetConfigs netConfigs) {
        int iceConnectionReceivingTimeoutMs = netConfigs.getAudioIceConnectionReceivingTimeoutMs();
        if (iceConnectionReceivingTimeoutMs > 0) {
            rtcConfig.iceConnectionReceivingTimeout = iceConnectionReceivingTimeoutMs;
        }

        Integer iceUnwritableTimeoutMs = netConfigs.getAudioIceUnwritableTimeoutMs();
        if (iceUnwritableTimeoutMs != null) {
            rtcConfig.iceUnwritableTimeMs = iceUnwritableTimeoutMs;
        }

        Integer iceUnwritableMinChecks = netConfigs.getAudioIceUnwritableMinChecks();
        if (iceUnwritableMinChecks != null) {
            rtcConfig.iceUnwritableMinChecks = iceUnwritableMinChecks;
        }

        Integer iceCheckMinIntervalMs = netConfigs.getAudioIceCheckMinIntervalMs();
        if (iceCheckMinIntervalMs != null) {
            rtcConfig.iceCheckMinInterval = iceCheckMinIntervalMs;
        }

        Integer iceStunCandidateKeepaliveIntervalMs = netConfigs.getAudioIceStunCandidateKeepaliveIntervalMs();
        if (iceStunCandidateKeepaliveIntervalMs != null) {
            rtcConfig.stunCandidateKeepaliveIntervalMs = iceStunCandidateKeepaliveIntervalMs;
        }

        Integer iceStableWritableConnectionPingIntervalMs = netConfigs.getAudioIceStableWritableConnectionPingIntervalMs();
        if (iceStableWritableConnectionPingIntervalMs != null) {
            rtcConfig.stableWritableConnectionPingIntervalMs = iceStableWritableConnectionPingIntervalMs;
        }

        Logger.tag(TAG).debug("ICE connectivity config: receivingTimeoutMs=%d, unwritableTimeoutMs=%s, unwritableMinChecks=%s, checkMinIntervalMs=%s, stunKeepaliveIntervalMs=%s, stableWritablePingIntervalMs=%s, candidateNetworkPolicy=%s(%d), continualGatheringPolicy=%s(%d)",
                iceConnectionReceivingTimeoutMs,
                iceUnwritableTimeoutMs,
                iceUnwritableMinChecks,
                iceCheckMinIntervalMs,
                iceStunCandidateKeepaliveIntervalMs,
                iceStableWritableConnectionPingIntervalMs,
                netConfigs.getAudioIceCandidateNetworkPolicyName(),
                netConfigs.getAudioIceCandidateNetworkPolicy(),
                netConfigs.getAudioIceContinualGatheringPolicyName(),
                netConfigs.getAudioIceContinualGatheringPolicy());
    }

    /**
     * 0 maps to BALANCED and 2 to MAXCOMPAT; 1, any other value and missing configs all map to
     * MAXBUNDLE.
     */
    private PeerConnection.BundlePolicy toBundlePolicy(VodkaNetConfigs netConfigs) {
        int bundlePolicy = netConfigs != null ? netConfigs.getAudioIceBundlePolicy() : 1;
        switch (bundlePolicy) {
            case 0:
                return PeerConnection.BundlePolicy.BALANCED;
            case 2:
                return PeerConnection.BundlePolicy.MAXCOMPAT;
            case 1:
            default:
                return PeerConnection.BundlePolicy.MAXBUNDLE;
        }
    }

    /**
     * Adds getAudioInitialRemoteSpeakingCount receive-only audio transceivers, each limited to
     * Opus. Before each one it checks that the connection is still current and not closing. It
     * stops at the first failure and keeps the ones already added; a count of 0 or less adds none.
     */
    private void addDownlinkTracks(PeerConnection connection) {
        if (connection == null) {
            return;
        }
        VodkaNetConfigs configs = netConfigs;
        if (configs == null) {
            return;
        }

        int count = configs.getAudioInitialRemoteSpeakingCount();
        for (int i = 0; i < count; i++) {
            if (leaving || closing || peerConnection != connection) {
                Logger.tag(TAG).warn("Abort downlink track setup at %d/%d: connection no longer current", i + 1, count);
                return;
            }
            RtpTransceiver transceiver;
            try {
                transceiver = connection.addTransceiver(
                        MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to add downlink audio track %d/%d", i + 1, count);
                break;
            }
            if (transceiver == null) {
                Logger.tag(TAG).warn("Failed to create downlink audio track %d/%d", i + 1, count);
                break;
            }
            setCodecPreference(transceiver, false);
        }

        Logger.tag(TAG).debug("Configured %d downlink audio track(s)", count);
    }

    /**
     * Restricts the transceiver to the first Opus entry in the factory's sender or receiver
     * capabilities. If the capabilities or Opus are missing, or the call fails, the transceiver
     * keeps its default codec list, so negotiation can still pick other codecs.
     */
    private void setCodecPreference(RtpTransceiver transceiver, boolean sender) {
        if (transceiver == null) {
            return;
        }
        PeerConnectionFactory factory = peerConnectionFactory;
        if (factory == null) {
            return;
        }
        try {
            RtpCapabilities capabilities = sender
                    ? factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO)
                    : factory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
            if (capabilities == null || capabilities.codecs == null) {
                Logger.tag(TAG).warn("Audio codec capabilities unavailable; keep default codec list");
                return;
            }
            RtpCapabilities.CodecCapability opusCodec = findOpusCodec(capabilities.codecs);
            if (opusCodec == null) {
                Logger.tag(TAG).warn("Opus capability unavailable; keep default codec list");
                return;
            }
            RtcError result = transceiver.setCodecPreferences(Collections.singletonList(opusCodec));
            if (result != null && !result.isError()) {
                return;
            }
            Logger.tag(TAG).warn(result == null ? null : result.error(), "Failed to restrict audio codec preferences to Opus");
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to restrict audio codec preferences to Opus");
        }
    }

    /**
     * Returns the first capability named opus in any letter case, skipping null entries; null
     * input or no match gives null.
     */
    static RtpCapabilities.CodecCapability findOpusCodec(List<RtpCapabilities.CodecCapability> codecs) {
        if (codecs == null) {
            return null;
        }
        for (RtpCapabilities.CodecCapability codec : codecs) {
            if (codec != null && "opus".equalsIgnoreCase(codec.name)) {
                return codec;
            }
        }
        return null;
    }


    /**
     * Second half of handleServerOffer. After the remote offer is set, the answer is created with
     * empty constraints, and AnswerObserver carries the connection, version and callback onward.
     */
    private void createServerAnswer(final PeerConnection connection, final int version, final SdpCallback sdpCallback) {
        if (connection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot create server answer");
            if (sdpCallback != null) {
                sdpCallback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (!isCurrentConnection(connection, version, "createServerAnswer")) {
            return;
        }
        MediaConstraints mediaConstraints = new MediaConstraints();
        try {
            connection.createAnswer(new AnswerObserver(this, connection, version, sdpCallback), mediaConstraints);
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "createAnswer crashed");
            if (sdpCallback != null) {
                sdpCallback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * A callback counts as current only if its connection is still the active field and no cleanup
     * or new connection has bumped the version since the callback captured it.
     */
    private boolean isCurrentConnection(PeerConnection connection, int version, String callbackName) {
        int currentVersion = versionCounter.get();
        if (connection == peerConnection && version == currentVersion) {
            return true;
        }
        Logger.tag(TAG).debug("Ignore %s from stale PeerConnection version=%d, activeVersion=%d",
                callbackName, version, currentVersion);
        return false;
    }

    /**
     * Dropped at once while closing, so teardown is not held up. Otherwise the connection and
     * version are captured first, and the result only reaches sdpCallback if both are still
     * current. On success an empty string is passed, since an answer yields no SDP to return.
     */
    public void handleRemoteAnswer(String sdp, final SdpCallback sdpCallback) {
        if (closing) {
            Logger.tag(TAG).warn("Channel is leaving, drop remote answer to avoid teardown deadlock");
            if (sdpCallback != null) {
                sdpCallback.onFailure("Channel is leaving");
            }
            return;
        }
        final PeerConnection connection = peerConnection;
        final int version = versionCounter.get();
        if (connection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot handle remote answer");
            if (sdpCallback != null) {
                sdpCallback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (sdp == null || sdp.isEmpty()) {
            Logger.tag(TAG).error("Remote answer SDP is empty");
            if (sdpCallback != null) {
                sdpCallback.onFailure("Remote answer SDP is empty");
            }
            return;
        }

        if (isVerboseLogging()) {
            Logger.tag(TAG).debug("[SdpExtmap Remote ANSWER] %s", SdpFormatter.describeExtmap(sdp));
        }

        try {
            connection.setRemoteDescription(new SdpCallbackAdapter() {
                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(connection, version, "handleRemoteAnswer.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(TAG).debug("Remote answer set successfully");
                    Logger.tag(TAG).info("%s stage=%s event=remote_answer_applied ts_ms=%d",
                            "[JoinTiming]", joinStage, elapsedRealtimeMillis());
                    if (sdpCallback != null) {
                        sdpCallback.onSuccess("");
                    }
                }

                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection(connection, version, "handleRemoteAnswer.onSetFailure")) {
                        return;
                    }
                    Logger.tag(TAG).error("Set remote answer failed: %s", LogSanitizer.mask(error));
                    if (sdpCallback != null) {
                        sdpCallback.onFailure(error);
                    }
                }
            }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "setRemoteDescription(answer) crashed");
            if (sdpCallback != null) {
                sdpCallback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Sets a server-initiated offer as the remote description and, once that succeeds for a
     * still-current connection, creates the answer. On failure the callback gets the unmasked
     * error behind a "Set remote offer failed" prefix, while the log gets the masked text.
     */
    public void handleServerOffer(String sdp, final SdpCallback sdpCallback) {
        if (closing) {
            Logger.tag(TAG).warn("Channel is leaving, drop server offer to avoid teardown deadlock");
            if (sdpCallback != null) {
                sdpCallback.onFailure("Channel is leaving");
            }
            return;
        }
        final PeerConnection connection = peerConnection;
        final int version = versionCounter.get();
        if (connection == null) {
            Logger.tag(TAG).error("PeerConnection is null, cannot handle server offer");
            if (sdpCallback != null) {
                sdpCallback.onFailure("PeerConnection is null");
            }
            return;
        }
        if (sdp == null || sdp.isEmpty()) {
            Logger.tag(TAG).error("Server offer SDP is empty");
            if (sdpCallback != null) {
                sdpCallback.onFailure("Server offer SDP is empty");
            }
            return;
        }

        if (isVerboseLogging()) {
            Logger.tag(TAG).debug("[SdpExtmap Remote OFFER] %s", SdpFormatter.describeExtmap(sdp));
        }

        try {
            connection.setRemoteDescription(new SdpCallbackAdapter() {
                @Override
                public void onSetFailure(String error) {
                    if (!isCurrentConnection(connection, version, "handleServerOffer.onSetFailure")) {
                        return;
                    }
                    String message = String.format("Set remote offer failed: %s", error);
                    Logger.tag(TAG).error("Set remote offer failed: %s", LogSanitizer.mask(error));
                    if (sdpCallback != null) {
                        sdpCallback.onFailure(message);
                    }
                }

                @Override
                public void onSetSuccess() {
                    if (!isCurrentConnection(connection, version, "handleServerOffer.onSetSuccess")) {
                        return;
                    }
                    Logger.tag(TAG).debug("Remote offer set successfully");
                    createServerAnswer(connection, version, sdpCallback);
                }
            }, new SessionDescription(SessionDescription.Type.OFFER, sdp));
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "setRemoteDescription(offer) crashed");
            if (sdpCallback != null) {
                sdpCallback.onFailure(e.getMessage());
            }
        }
    }

    /**
     * Pushes process-level diagnostics from configs on every factory init or reuse: native RTP
     * logging, the thread watchdog (timings set before it is enabled), heap trimming, and dump
     * features with a PCM dump directory.
     */
    private void applyDiagnostics(VodkaNetConfigs netConfigs) {
        boolean rtpLogEnable = netConfigs.isRtpPacketLogEnable();
        setRtpLogging(rtpLogEnable);
        Logger.tag(TAG).info("RTP packet diagnostic logging enabled=%s, interval=1000ms per direction", rtpLogEnable);

        boolean watchdogEnable = netConfigs.isThreadWatchdogEnable();
        int wdHeartbeat = netConfigs.getThreadWatchdogHeartbeatMs();
        int wdStallThreshold = netConfigs.getThreadWatchdogStallThresholdMs();
        int wdReDump = netConfigs.getThreadWatchdogReDumpIntervalMs();
        VodkaNativeDiagnostics.configureWatchdog(wdHeartbeat, wdStallThreshold, wdReDump);
        VodkaNativeDiagnostics.setWatchdogEnabled(watchdogEnable);
        Logger.tag(TAG).info("Thread-stall watchdog enabled=%s, heartbeat=%dms, stall=%dms, reDump=%dms",
                watchdogEnable, wdHeartbeat, wdStallThreshold, wdReDump);

        boolean trimEnable = netConfigs.isAudioHeapTrimEnable();
        int trimInterval = netConfigs.getAudioHeapTrimIntervalMs();
        memoryTrimmer.configure(trimEnable, trimInterval, isDebugLogLevel(netConfigs));
        Logger.tag(TAG).info("Audio heap trim enabled=%s intervalMs=%d", trimEnable, trimInterval);

        engineFeatures.configure(netConfigs, pcmDumpDir());
    }

    /**
     * Prefers the cache dir, then the files dir; with neither it logs and returns an empty path.
     */
    private String pcmDumpDir() {
        File base = context.getCacheDir();
        if (base == null) base = context.getFilesDir();
        if (base == null) {
            Logger.tag(TAG).warn("No cache/files dir available for PCM dump");
            return "";
        }
        return new File(base, "vodka_pcm_dump").getAbsolutePath();
    }

    /**
     * If no start time was recorded it sets one now, so the result is 0 rather than the current
     * epoch time.
     */
    private long callElapsedMs() {
        ensureStartTime();
        return System.currentTimeMillis() - channelStartTimeMs;
    }

    /**
     * Keeps an existing start time so the duration spans all reconnect attempts, and counts the
     * attempts; for example, two calls before reconnecting report reconnectCount 2.
     */
    public void onReconnectStart() {
        if (channelStartTimeMs <= 0L) {
            channelStartTimeMs = System.currentTimeMillis();
        }
        reconnecting = true;
        reconnectCount++;
    }

    /**
     * Reports CONNECTED with the duration since the attempt began, then clears the start time and
     * count so the next attempt starts fresh; without a sink it still updates these fields.
     */
    private void reportConnected() {
        ReportSink currentReportSink = reportSink;
        if (currentReportSink != null) {
            currentReportSink.reportConnectState(
                    getChannelId(), getRemoteIp(), getRemotePort(),
                    reconnectCount, callElapsedMs(), reconnecting, VodkaConnectState.CONNECTED
            );
        }
        connectedFlag = true;
        channelStartTimeMs = 0L;
        reconnectCount = 0;
    }

    private void createReportSink(VodkaNetConfigs netConfigs, String token, String accountId,
                                  String region, String appKey, String sdkVersion, String serverUrl) {
        reportSink = new ReportSink(context, netConfigs, token, accountId, region, appKey, sdkVersion, serverUrl);
    }

    public void setupReportSink(VodkaNetConfigs netConfigs, String token, String accountId,
                                String region, String appKey, String sdkVersion, String serverUrl) {
        createReportSink(netConfigs, token, accountId, region, appKey, sdkVersion, serverUrl);
    }

    /**
     * Frames are dropped silently when no stream processor exists.
     */
    public void processAudioFrame(AudioFrame frame) {
        AudioStreamProcessor processor = audioStreamProcessor;
        if (processor != null) {
            processor.process(frame);
        }
    }

    /**
     * Starts an ICE restart by creating a new offer on the existing connection; the resulting SDP
     * goes to onIceRestartSdpSetSuccess.
     */
    public void restartIce() {
        createOffer(JoinStage.ICE_RESTART);
    }

    /**
     * Average of the per-wrapper receive rates, or 0 with none; for example rates of 10 and 30
     * give 20.
     */
    public double getDataChannelReceiveRate() {
        if (dataChannels.isEmpty()) {
            return 0;
        }
        double receiveRate = 0;
        for (DataChannelWrapper dataChannel : dataChannels.values()) {
            receiveRate += dataChannel.getReceiveRate();
        }
        return receiveRate / dataChannels.size();
    }

    public double getDataChannelSendRate() {
        if (dataChannels.isEmpty()) {
            return 0;
        }
        double sendRate = 0;
        for (DataChannelWrapper dataChannel : dataChannels.values()) {
            sendRate += dataChannel.getSendRate();
        }
        return sendRate / dataChannels.size();
    }

    /**
     * Pairs the configured capture source with the one actually used and the reason, so logs and
     * the processing config can show both.
     */
    private static class AudioRecordSourceChoice {
        final int configuredSource;
        final int effectiveSource;
        final String sourceReason;

        AudioRecordSourceChoice(int configuredSource, int effectiveSource, String sourceReason) {
            this.configuredSource = configuredSource;
            this.effectiveSource = effectiveSource;
            this.sourceReason = sourceReason;
        }
    }

    /**
     * The effective source goes to the module builder, while both values and the reason are
     * recorded on the processing config for its description.
     */
    private void configureAudioSource(JavaAudioDeviceModule.Builder audioDeviceModuleBuilder,
                                      AudioProcessingConfig audioProcessingConfig) {
        AudioRecordSourceChoice sourceChoice = currentAudioSourceChoice();
        audioDeviceModuleBuilder.setAudioSource(sourceChoice.effectiveSource);
        audioProcessingConfig.setAudioRecordSource(
                sourceChoice.configuredSource,
                sourceChoice.effectiveSource,
                sourceChoice.sourceReason);
        Logger.tag(TAG).warn("AudioRecord source=%s, configured=%s, reason=%s, hardwareAEC=%s, hardwareNS=%s, AGC=%s",
                VodkaNetConfigs.formatAudioRecordSource(sourceChoice.effectiveSource),
                VodkaNetConfigs.formatAudioRecordSource(sourceChoice.configuredSource),
                sourceChoice.sourceReason,
                audioProcessingConfig.isHardwareAecEnabled(),
                audioProcessingConfig.isHardwareNsEnabled(),
                audioProcessingConfig.isAgcEnabled());
    }

    private AudioRecordSourceChoice currentAudioSourceChoice() {
        return resolveAudioRecordSource(netConfigs.getAudioRecordSource());
    }

    /**
     * Invalid values fall back to the platform default. UNPROCESSED below Android 7.0 and
     * VOICE_PERFORMANCE below Android 10 fall back to VOICE_RECOGNITION, and anything else is used
     * as configured. For example, UNPROCESSED on Android 6 records from VOICE_RECOGNITION but is
     * still logged as the configured source.
     */
    private AudioRecordSourceChoice resolveAudioRecordSource(int configuredSource) {
        if (!VodkaNetConfigs.isValidAudioRecordSource(configuredSource)) {
            int defaultSource = defaultAudioSource();
            return new AudioRecordSourceChoice(
                    configuredSource,
                    defaultSource,
                    "invalid AUDIO_RECORD_SOURCE, fallback to software default");
        }
        if (configuredSource == MediaRecorder.AudioSource.UNPROCESSED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return new AudioRecordSourceChoice(
                    configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "UNPROCESSED requires Android 7.0+, fallback to VOICE_RECOGNITION");
        }
        if (configuredSource == MediaRecorder.AudioSource.VOICE_PERFORMANCE
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new AudioRecordSourceChoice(
                    configuredSource,
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    "VOICE_PERFORMANCE requires Android 10+, fallback to VOICE_RECOGNITION");
        }
        return new AudioRecordSourceChoice(configuredSource, configuredSource, "explicit net config");
    }

    /**
     * UNPROCESSED from API 24 on, VOICE_RECOGNITION below that.
     */
    private int defaultAudioSource() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? MediaRecorder.AudioSource.UNPROCESSED
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }

    /**
     * When the cache is enabled, loads the delay stored under the current route key into the
     * config; on a cache miss, null is passed.
     */
    private void applyAecDelayCache(AudioProcessingConfig config) {
        if (config != null && netConfigs.isAudioAec3LocalDelayCacheEnable()) {
            String route = AecDelayCache.getRouteKey(audioRouteManager);
            Integer delay = AecDelayCache.load(context, route);
            config.setAec3DefaultDelay(delay);
            if (delay != null) {
                Logger.tag(TAG).debug("AEC3 delay.default_delay=%d from cache route=%s", delay, route);
            } else {
                Logger.tag(TAG).debug("AEC3 local delay cache miss for route=%s", route);
            }
        }
    }

    private void cacheAecDelayForRoute() {
        cacheAec3Delay(AecDelayCache.getRouteKey(audioRouteManager));
    }

    /**
     * Saves the module's AEC3 stable delay for a route only when caching is enabled, AEC3 is in
     * use, the route key is non-empty and a module exists. A negative delay counts as not yet
     * known and is not saved.
     */
    private void cacheAec3Delay(String route) {
        VodkaNetConfigs configs = netConfigs;
        if (configs == null || !configs.isAudioAec3LocalDelayCacheEnable()) return;
        AudioProcessingConfig config = audioProcessingConfig;
        if (config == null || !config.usesAec3()) return;
        if (route == null || route.isEmpty()) return;
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module == null) return;

        int delay;
        try {
            delay = module.getAec3StableDelayBlocks();
            if (delay < 0) return;
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).warn(e, "getAec3StableDelayBlocks failed");
            return;
        }
        AecDelayCache.save(context, route, delay);
        Logger.tag(TAG).debug("AEC3 stable delay %d blocks cached for route=%s", delay, route);
    }

    /**
     * Records the new target and callback, wrapping the callback so it only fires if no later
     * request with a callback has come in; a request without a callback clears the pending one.
     * Returns true only to the caller that must schedule the drain. Example: enable(true, a) then
     * enable(false, b) before the drain runs gives a seq 1 and b seq 2, so only b gets a result.
     */
    private boolean queueMicRequest(boolean enabled, MicCallback cb) {
        synchronized (micLock) {
            micDesired = enabled;
            if (cb != null) {
                final long seq = micRequestSeq.incrementAndGet();
                pendingMicCallback = result -> {
                    if (micRequestSeq.get() == seq) {
                        notifyMicResult(cb, result);
                    }
                };
            } else {
                pendingMicCallback = null;
            }
            if (micDrainScheduled) {
                return false;
            }
            micDrainScheduled = true;
            return true;
        }
    }

    /**
     * Applies the latest target, then checks under the lock whether the target changed meanwhile.
     * If it did, the loop applies the newer one; if not, it clears the scheduled flag and exits.
     * The check and the flag reset share the lock with queueMicRequest, so a request arriving just
     * before exit is either seen here or schedules a new drain.
     */
    private void drainMicRequests() {
        while (true) {
            boolean target;
            synchronized (micLock) {
                target = micDesired;
            }
            // The pending callback is taken when the step completes, not when it started, so it
            // goes to whichever request is newest at that moment.
            changeMicState(target, this::completePendingMic);
            synchronized (micLock) {
                if (micDesired == target) {
                    micDrainScheduled = false;
                    return;
                }
                Logger.tag(TAG).debug("Drain coalesced micControl target: %s -> %s", target, micDesired);
            }
        }
    }

    private boolean isMicDesired(boolean enabled) {
        synchronized (micLock) {
            return micDesired == enabled;
        }
    }

    private void setMicDesired(boolean desired) {
        synchronized (micLock) {
            micDesired = desired;
        }
    }

    /**
     * Takes and clears the pending callback under the lock so it runs at most once, then calls it
     * outside the lock.
     */
    private void completePendingMic(EngineResult result) {
        MicCallback cb;
        synchronized (micLock) {
            cb = pendingMicCallback;
            if (cb != null) {
                pendingMicCallback = null;
            }
        }
        notifyMicResult(cb, result);
    }

    private void notifyMicResult(MicCallback cb, EngineResult result) {
        if (cb != null) {
            try {
                cb.onResult(result);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to run microphone control completion");
            }
        }
    }

    /**
     * With a route manager, the route switch owns the playout change and the completion. Without
     * one, both are posted to ThreadHops, so done still fires asynchronously.
     */
    private void switchMicRoute(boolean enabled, String reason, Runnable done) {
        AudioRouteManager manager = audioRouteManager;
        if (manager != null) {
            manager.switchMicRoute(
                    enabled,
                    reason,
                    () -> switchPlayoutMode(enabled),
                    done == null ? null : () -> runSafely(done));
        } else {
            ThreadHops.post(() -> {
                switchPlayoutMode(enabled);
                runSafely(done);
            });
        }
    }

    /**
     * If the desired state has moved on, the route is left alone but done still runs, so a waiting
     * completion is not lost.
     */
    private void changeMicRouteIfCurrent(boolean enabled, String reason, Runnable done) {
        if (!isMicDesired(enabled)) {
            Logger.tag(TAG).debug("Skip stale mic route update: enabled=%s, reason=%s", enabled, reason);
            runSafely(done);
            return;
        }
        switchMicRoute(enabled, reason, done);
    }

    private void runSafely(Runnable action) {
        if (action != null) {
            try {
                action.run();
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to run microphone control completion");
            }
        }
    }

    /**
     * Refuses to change capture unless ICE is CONNECTED or COMPLETED, reporting INVALID_STATE. If
     * capture already matches, only the route is brought in line and success follows it. Otherwise
     * the speaker detector is reset and capture is changed. A failed enable that is still wanted
     * is rolled back by clearing the desire and switching the route to off, with no callback for
     * the rollback.
     */
    private void changeMicState(boolean micEnabled, MicCallback completion) {
        final boolean before = isMicCapturing();
        final PeerConnection.IceConnectionState iceState = getIceState();

        if (!isIceConnected(iceState)) {
            Logger.tag(TAG).warn("Cannot change microphone state to %s, iceState=%s.", micEnabled ? "enabled" : "disabled", iceState);
            Logger.tag(TAG).debug("micControl(%s) rejected:%s: capture=%s->%s", micEnabled, iceState, before, isMicCapturing());
            notifyMicResult(completion, EngineResult.of(ErrorCode.INVALID_STATE, "PeerConnection is not connected, iceState=" + iceState));
            return;
        }

        if (micEnabled == isMicCapturing()) {
            Runnable done = completion == null ? null : () -> notifyMicResult(completion, EngineResult.success());
            changeMicRouteIfCurrent(micEnabled, "already-state", done);
            Logger.tag(TAG).debug("micControl(%s) already-state: capture=%s->%s", micEnabled, before, isMicCapturing());
            return;
        }
        stopSpeakerDetector();
        if (!setMicCapture(micEnabled, completion)) {
            if (micEnabled && isMicDesired(micEnabled)) {
                setMicDesired(false);
                switchMicRoute(false, "micControl-rollback", null);
            }
            Logger.tag(TAG).debug("micControl(%s) failed: capture=%s->%s", micEnabled, before, isMicCapturing());
            return;
        }
        Logger.tag(TAG).debug("micControl(%s) success: capture=%s->%s", micEnabled, before, isMicCapturing());
    }

    /**
     * Enabling first builds and attaches the local track, then checks that the module exists and
     * that the request is still wanted, undoing the track on any failure. After that, the route
     * switch and the capture change run side by side.
     */
    private boolean setMicCapture(boolean micEnabled, MicCallback completion) {
        if (micEnabled) {
            if (!addLocalAudioTrack()) {
                Logger.tag(TAG).debug("micControl(true) capture start failed");
                notifyMicResult(completion, EngineResult.of(
                        ErrorCode.INTERNAL_ERROR,
                        "Failed to create or attach local audio track"));
                return false;
            }
            if (audioDeviceModule == null) {
                Logger.tag(TAG).error("AudioDeviceModule is null, cannot start recording");
                stopMicCapture();
                notifyMicResult(completion, EngineResult.of(
                        ErrorCode.INTERNAL_ERROR,
                        "AudioDeviceModule is null, cannot start recording"));
                return false;
            }
            if (!isMicDesired(true)) {
                Logger.tag(TAG).debug("micControl(true) cancelled before startRecording: desired flipped to false");
                stopMicCapture();
                notifyMicResult(completion, EngineResult.of(
                        ErrorCode.INVALID_STATE,
                        "Microphone start was superseded before recording began"));
                return false;
            }
        }

        // Completion fires once both the route switch and the capture change are done.
        AtomicInteger pending = completion == null ? null : new AtomicInteger(2);
        // For example, the route finishing first takes the counter from 2 to 1 and the capture
        // step takes it to 0, which sends success. If recording fails, the counter never reaches
        // 0, so an error result is never followed by success.
        Runnable done = completion == null ? null : () -> {
            if (pending.decrementAndGet() == 0) {
                notifyMicResult(completion, EngineResult.success());
            }
        };

        switchMicRoute(micEnabled, "micControl-parallel", done);

        if (micEnabled) {
            try {
                int sampleRate = netConfigs.getAudioOpusSampleRate();
                int channelCount = netConfigs.getAudioChannelCount();
                // Recording starts with the configured rate and channel count as soon as the route
                // switch has been started, without waiting for it to finish.
                audioDeviceModule.selfStartRecording(sampleRate, channelCount);
                Logger.tag(TAG).debug("micControl(true) capture start");
                runSafely(done);
            } catch (RuntimeException e) {
                Logger.tag(TAG).error(e, "Failed to start audio recording");
                stopMicCapture();
                notifyMicResult(completion, EngineResult.of(
                        ErrorCode.INTERNAL_ERROR,
                        "AudioDeviceModule failed to start recording: " + e.getMessage()));
                return false;
            }
        } else {
            stopMicCapture();
            runSafely(done);
        }
        return true;
    }

    /**
     * An empty own session id never matches, so with no supplier every stream counts as remote.
     */
    private boolean isCurrentSession(String sessionId) {
        String currentSessionId = getSessionId();
        return !isEmptyString(currentSessionId) && currentSessionId.equals(sessionId);
    }

    private String getSessionId() {
        SessionIdSupplier supplier = sessionIdSupplier;
        String sessionId = supplier != null ? supplier.get() : "";
        return sessionId != null ? sessionId : "";
    }

    /**
     * Removes a server-sfu-sid- prefix (15 chars) or a mcu-sid- prefix (8 chars); for example
     * mcu-sid-42 becomes 42. Ids with neither prefix, and null or empty ids, come back as given.
     */
    private String extractUserId(String streamId) {
        if (isEmptyString(streamId)) {
            return streamId;
        }
        if (streamId.startsWith("server-sfu-sid-")) {
            return streamId.substring(15);
        }
        return streamId.startsWith("mcu-sid-") ? streamId.substring(8) : streamId;
    }

    /**
     * Either half of the local pipeline counts as capturing, so a half-built track still gets
     * cleaned up by the next disable.
     */
    private boolean isMicCapturing() {
        return localAudioTrack != null || localAudioSource != null;
    }

    /**
     * Creates the mic source from the current processing constraints and a track on it, then
     * attaches the track to the audio transceiver's sender, creating a send-only transceiver if
     * none exists. Every failure disposes both track and source and returns false, so no
     * half-attached pipeline is left. setTrack is called without taking ownership, so the engine
     * still disposes the track itself.
     */
    private synchronized boolean addLocalAudioTrack() {
        AudioProcessingConfig config = audioProcessingConfig;
        // Refuses while closing, or before the factory, connection and processing config all
        // exist.
        if (closing || peerConnectionFactory == null || peerConnection == null || config == null) {
            Logger.tag(TAG).error("Cannot add local audio track, closing=%s, factory=%s, peerConnection=%s, algs=%s",
                    closing, peerConnectionFactory, peerConnection, audioProcessingConfig);
            return false;
        }
        MediaConstraints mediaConstraints = config.buildConstraints(engineFeatures);
        AudioTrack track;
        try {
            AudioSource source = peerConnectionFactory.createAudioSource(mediaConstraints);
            localAudioSource = source;
            if (source == null) {
                Logger.tag(TAG).error("Failed to create local audio source");
                return false;
            }
            track = localAudioTrack = peerConnectionFactory.createAudioTrack("local_audio_track", source);
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to create local audio source or track");
            disposeLocalTrack();
            disposeLocalAudioSource();
            return false;
        }
        if (localAudioSource == null || track == null) {
            Logger.tag(TAG).error("Failed to create local audio source or track");
            disposeLocalTrack();
            disposeLocalAudioSource();
            return false;
        }

        if (audioTransceiver == null) {
            RtpTransceiver transceiver;
            try {
                transceiver = peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                audioTransceiver = transceiver;
            } catch (RuntimeException e) {
                Logger.tag(TAG).error(e, "Failed to add audio transceiver");
                disposeLocalTrack();
                disposeLocalAudioSource();
                return false;
            }
            if (transceiver == null) {
                Logger.tag(TAG).error("Failed to create audio transceiver");
                disposeLocalTrack();
                disposeLocalAudioSource();
                return false;
            }
            try {
                transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to set transceiver direction");
            }
        }
        if (audioTransceiver.getSender() == null) {
            Logger.tag(TAG).error("Audio transceiver sender is null");
            disposeLocalTrack();
            disposeLocalAudioSource();
            return false;
        }
        try {
            if (!audioTransceiver.getSender().setTrack(localAudioTrack, false)) {
                Logger.tag(TAG).error("Failed to attach local audio track to sender");
                disposeLocalTrack();
                disposeLocalAudioSource();
                return false;
            }
        } catch (RuntimeException e) {
            Logger.tag(TAG).error(e, "Failed to attach local audio track to sender");
            disposeLocalTrack();
            disposeLocalAudioSource();
            return false;
        }
        Logger.tag(TAG).debug("Local audio track added: %s", localAudioTrack.id());
        return true;
    }

    /**
     * Stops recording and detaches the sender's track, and only then disposes track and source, so
     * the sender never holds a disposed track.
     */
    private void stopMicCapture() {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module != null) {
            try {
                module.selfStopRecording();
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to stop audio recording");
            }
        }
        RtpTransceiver transceiver = audioTransceiver;
        if (transceiver != null && transceiver.getSender() != null) {
            try {
                audioTransceiver.getSender().setTrack(null, false);
            } catch (RuntimeException e) {
                Logger.tag(TAG).warn(e, "Failed to clear sender track");
            }
        }
        disposeLocalTrack();
        disposeLocalAudioSource();
        Logger.tag(TAG).debug("micControl(false) capture stop");
    }

    /**
     * The field is cleared before disposing, so a second call or a failure during dispose leaves
     * no reference behind.
     */
    private synchronized void disposeLocalTrack() {
        AudioTrack track = localAudioTrack;
        localAudioTrack = null;
        if (track == null) {
            return;
        }
        try {
            if (!track.isDisposed()) {
                track.setEnabled(false);
                track.dispose();
            }
        } catch (Exception e) {
            Logger.tag(TAG).warn(e, "Failed to dispose localAudioTrack");
        }
    }

    private synchronized void disposeLocalAudioSource() {
        AudioSource source = localAudioSource;
        localAudioSource = null;
        if (source == null) {
            return;
        }
        try {
            if (!source.isDisposed()) {
                source.dispose();
            }
        } catch (Exception e) {
            Logger.tag(TAG).warn(e, "Failed to dispose audioSource");
        }
    }

    /**
     * Full release that also disposes the module and the factory.
     */
    private void releaseAll() {
        cleanupResources(true);
    }

    /**
     * Only runs in verbose mode. The dynamic FEC flag is refreshed from the active field trials
     * before describing, so the dump shows what is really applied.
     */
    private void logAlgorithmInfo(String triggerReason) {
        if (!isVerboseLogging()) {
            return;
        }
        AudioProcessingConfig config = audioProcessingConfig;
        if (config == null) {
            Logger.tag(TAG).warn("Algorithm info (%s): <not initialized>", triggerReason);
            return;
        }
        try {
            config.setDynamicFecEnabled(isDynamicFecFieldTrial());
            logAlgorithmLines(triggerReason, audioProcessingConfig.describe());
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to build algorithm info for log, reason=%s", triggerReason);
        }
    }

    /**
     * Logs the description line by line without the verbose check that logAlgorithmInfo applies,
     * and returns it.
     */
    public String getAlgorithmInfo() {
        AudioProcessingConfig config = audioProcessingConfig;
        if (config == null) {
            Logger.tag(TAG).warn("Algorithm info (getAlgorithmInfo): <not initialized>");
            return "Algorithm info is not initialized.";
        }
        String algorithmInfo = config.describe();
        logAlgorithmLines("getAlgorithmInfo", algorithmInfo);
        return algorithmInfo;
    }

    private void logAlgorithmLines(String triggerReason, String algorithmInfo) {
        if (algorithmInfo == null || algorithmInfo.isEmpty()) {
            Logger.tag(TAG).warn("Algorithm info (%s): <empty>", triggerReason);
            return;
        }
        Logger.tag(TAG).debug("Algorithm info (%s) begin", triggerReason);
        for (String line : algorithmInfo.split("\\r?\\n")) {
            Logger.tag(TAG).debug("Algorithm info | %s", line);
        }
        Logger.tag(TAG).debug("Algorithm info (%s) end", triggerReason);
    }

    /**
     * Tears down in dependency order. It drops the mic intent and route updates, bumps the version
     * so late callbacks do nothing, stops monitoring and capture, releases the detector and stream
     * processor, disposes local tracks, drops remote tracks and data channels, then closes the
     * connection. With shutdownModule it also caches the AEC3 delay and disposes the module,
     * factory and processing config; otherwise a running AEC dump is stopped.
     */
    private void cleanupResources(boolean shutdownModule) {
        long start = SystemClock.elapsedRealtime();

        setMicDesired(false);

        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager != null) {
            routeManager.cancelPendingRouteUpdate();
        }

        // Invalidates callbacks from the connection being torn down.
        versionCounter.incrementAndGet();
        releaseQualityMonitor();
        Logger.tag(TAG).info("[CleanupTiming] qualityMonitor+audioRoute took %d ms", SystemClock.elapsedRealtime() - start);

        long micStart = SystemClock.elapsedRealtime();
        try {
            if (isMicCapturing()) {
                setMicCapture(false, null);
            }
        } catch (Exception e) {
            Logger.tag(TAG).warn(e, "Failed to disable microphone while cleaning up");
        } finally {
            // Cleared even if disabling failed, so addLocalAudioTrack never reuses a transceiver
            // from the closed connection.
            audioTransceiver = null;
            iceCheckingFlag.set(false);
        }
        Logger.tag(TAG).info("[CleanupTiming] micControlSetEnabled took %d ms", SystemClock.elapsedRealtime() - micStart);

        long detectorStart = SystemClock.elapsedRealtime();
        releaseSpeakerDetector();
        AudioStreamProcessor processor = audioStreamProcessor;
        if (processor != null) {
            // A full release frees the processor; a channel leave only stops it, so the next
            // createPeerConnection can start it again.
            if (shutdownModule) {
                processor.release();
                audioStreamProcessor = null;
            } else {
                processor.stop();
            }
        }
        Logger.tag(TAG).info("[CleanupTiming] speakerDetector+audioStreamProcessor took %d ms", SystemClock.elapsedRealtime() - detectorStart);

        long localTrackStart = SystemClock.elapsedRealtime();
        disposeLocalTrack();
        disposeLocalAudioSource();
        Logger.tag(TAG).info("[CleanupTiming] disposeLocalTrack+source took %d ms", SystemClock.elapsedRealtime() - localTrackStart);

        long remoteTracksStart = SystemClock.elapsedRealtime();
        // Remote tracks belong to the closing connection and are always forgotten, but states
        // keyed by user id that hold a user-set volume survive to the next connection.
        for (Map.Entry<String, RemoteAudioState> entry : remoteAudioStates.entrySet()) {
            entry.getValue().remoteTracks.clear();
            if (shouldRemoveRemoteState(entry.getKey(), entry.getValue())) {
                remoteAudioStates.remove(entry.getKey(), entry.getValue());
            }
        }
        for (DataChannelWrapper dataChannel : dataChannels.values()) {
            try {
                dataChannel.stop();
            } catch (Exception e) {
                Logger.tag(TAG).warn(e, "Failed to stop data channel");
            }
        }
        dataChannels.clear();
        Logger.tag(TAG).info("[CleanupTiming] remoteTracks+dataChannels took %d ms", SystemClock.elapsedRealtime() - remoteTracksStart);

        // close() comes before dispose(); the field is nulled in finally, so a failure still
        // leaves no handle.
        if (peerConnection != null) {
            try {
                long closeStart = SystemClock.elapsedRealtime();
                peerConnection.close();
                Logger.tag(TAG).info("[CleanupTiming] peerConnection.close took %d ms", SystemClock.elapsedRealtime() - closeStart);
                long disposeStart = SystemClock.elapsedRealtime();
                peerConnection.dispose();
                Logger.tag(TAG).info("[CleanupTiming] peerConnection.dispose took %d ms", SystemClock.elapsedRealtime() - disposeStart);
            } catch (Exception e) {
                Logger.tag(TAG).warn(e, "Failed to dispose peerConnection");
            } finally {
                peerConnection = null;
            }
        }

        statsCollector = null;

        if (shutdownModule) {
            long releaseStart = SystemClock.elapsedRealtime();
            // Has to run before the module is released, because caching reads the delay from that
            // module.
            cacheAecDelayForRoute();
            JavaAudioDeviceModule module = audioDeviceModule;
            if (module != null) {
                try {
                    module.release();
                } catch (Exception e) {
                    Logger.tag(TAG).warn(e, "Failed to release audioDeviceModule");
                }
                audioDeviceModule = null;
            }
            Logger.tag(TAG).info("[CleanupTiming] audioDeviceModule.release took %d ms", SystemClock.elapsedRealtime() - releaseStart);

            long factoryStart = SystemClock.elapsedRealtime();
            PeerConnectionFactory factory = peerConnectionFactory;
            if (factory != null) {
                try {
                    factory.dispose();
                } catch (Exception e) {
                    Logger.tag(TAG).warn(e, "Failed to dispose peerConnectionFactory");
                }
                peerConnectionFactory = null;
            }
            Logger.tag(TAG).info("[CleanupTiming] peerConnectionFactory.dispose took %d ms", SystemClock.elapsedRealtime() - factoryStart);
            audioProcessingConfig = null;
        } else if (engineFeatures.isAecDumpRunning()) {
            PeerConnectionFactory factory = peerConnectionFactory;
            if (factory != null) {
                try {
                    factory.stopAecDump();
                } catch (Exception e) {
                    Logger.tag(TAG).warn(e, "Failed to stop AEC dump");
                }
            }
        }
        memoryTrimmer.trim(shutdownModule ? "cleanup:teardown" : "cleanup:leaveChannel");

        if (shutdownModule) {
            memoryTrimmer.stop();
        }

        Logger.tag(TAG).info("[CleanupTiming] cleanupEngineResources total took %d ms (releaseFactory=%b)",
                SystemClock.elapsedRealtime() - start, shutdownModule);
    }

    /**
     * Connection-level state is always checked; factory-level state only when includeFactory is
     * set. So a channel leave with nothing connected skips cleanup even though the factory is
     * alive.
     */
    private boolean hasActiveResources(boolean includeFactory) {
        boolean dirty = peerConnection != null
                || hasRemoteTracks()
                || !dataChannels.isEmpty()
                || localAudioTrack != null
                || localAudioSource != null
                || audioTransceiver != null
                || qualityMonitor != null;
        if (dirty || !includeFactory) {
            return dirty;
        }

        return peerConnectionFactory != null
                || audioDeviceModule != null
                || audioStreamProcessor != null
                || statsCollector != null
                || audioProcessingConfig != null;
    }

    private boolean hasRemoteTracks() {
        for (RemoteAudioState trackState : remoteAudioStates.values()) {
            if (!trackState.remoteTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the start time and resets the reconnect count only when no start time is set; later
     * calls keep the first time.
     */
    private void ensureStartTime() {
        if (channelStartTimeMs <= 0L) {
            channelStartTimeMs = System.currentTimeMillis();
            reconnectCount = 0;
        }
    }

    /**
     * Always marks closing and clears the mic intent, then cleans up only if ICE had started
     * checking or something is still held. compareAndSet clears the checking flag in the same
     * step, so that flag triggers cleanup only once.
     */
    private synchronized void closeEngine(boolean shutdownModule) {
        closing = true;
        setMicDesired(false);
        if (!iceCheckingFlag.compareAndSet(true, false) && !hasActiveResources(shutdownModule)) {
            return;
        }
        cleanupResources(shutdownModule);
    }

    private void setJoinStage(JoinStage stage) {
        joinStage = stage;
    }

    /**
     * Rebuilds a factory released by a full cleanup, using the last stored configs.
     */
    private void ensureFactory() {
        if (peerConnectionFactory != null) {
            return;
        }
        Logger.tag(TAG).debug("PeerConnectionFactory was released, recreating it from cached net configs.");
        initializePeerConnectionFactory(netConfigs);
    }

    private void releaseQualityMonitor() {
        QualityMonitor monitor = qualityMonitor;
        if (monitor != null) {
            monitor.release();
            qualityMonitor = null;
        }
    }

    private void stopSpeakerDetector() {
        SpeakerDetector detector = speakerDetector;
        if (detector != null) {
            detector.reset();
        }
    }

    private void cancelAudioRouteUpdate() {
        AudioRouteManager routeManager = audioRouteManager;
        if (routeManager != null) {
            routeManager.cancelPendingRouteUpdate();
        }
    }

    /**
     * The field is nulled even when the detector was already released.
     */
    private void releaseSpeakerDetector() {
        SpeakerDetector detector = speakerDetector;
        if (detector != null && !detector.isReleased()) {
            speakerDetector.release();
        }
        speakerDetector = null;
    }

    /**
     * Replaces any detector with a new one on the current module, using the Opus sample rate and
     * the VAD and audio frame sizes from configs, and forwards its four speaking events to
     * localSdpListener. With no module, or if construction or configure fails, no detector remains
     * and isSpeaking returns false.
     */
    private void configureSpeakerDetector() {
        releaseSpeakerDetector();
        if (audioDeviceModule == null) {
            Logger.tag(TAG).warn("configureSpeakerDetector skipped: audioDeviceModule is null");
            return;
        }
        int frameSizeMs = netConfigs.getAudioFrameSizeMs();
        int vadFrameSizeMs = netConfigs.getAudioVadFrameMs();
        try {
            speakerDetector = new SpeakerDetector(
                    audioDeviceModule,
                    netConfigs.getAudioOpusSampleRate(),
                    vadFrameSizeMs,
                    frameSizeMs,
                    new SpeakerDetector.Listener() {
                        @Override
                        public void onSpeakingStart() {
                            if (localSdpListener != null) {
                                localSdpListener.onSpeakingStart();
                            }
                        }

                        @Override
                        public void onSpeakingStop() {
                            if (localSdpListener != null) {
                                localSdpListener.onSpeakingStop();
                            }
                        }

                        @Override
                        public void onSignalingSpeakingStart() {
                            if (localSdpListener != null) {
                                localSdpListener.onSignalingSpeakingStart();
                            }
                        }

                        @Override
                        public void onSignalingSpeakingStop() {
                            if (localSdpListener != null) {
                                localSdpListener.onSignalingSpeakingStop();
                            }
                        }

                        @Override
                        public void onCapturedFrame(AudioFrame frame) {
                            processAudioFrame(frame);
                        }
                    });
            speakerDetector.configure(netConfigs);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(TAG).warn(e, "Failed to configure speaker detector");
            SpeakerDetector detector = speakerDetector;
            if (detector != null) {
                detector.release();
            }
            speakerDetector = null;
        }
    }

    /**
     * Rewrites the fmtp line for the configured payload type with parameters built from configs,
     * then applies the remaining net-config edits to the whole SDP. Empty input comes back
     * unchanged, and any exception keeps the original SDP, so this step never stops the local
     * description from being set.
     */
    private SessionDescription applySdpFmtp(SessionDescription origSdp) {
        if (origSdp == null || origSdp.description == null || origSdp.description.isEmpty()) {
            return origSdp;
        }
        Map audioAttrs = SdpFormatter.buildFmtpParams(netConfigs);
        try {
            String sdpAfter = SdpFormatter.applyNetConfig(
                    SdpFormatter.applyFmtp(origSdp.description, netConfigs.getAudioPayloadType(), audioAttrs),
                    netConfigs);
            if (isVerboseLogging()) {
                Logger.tag(TAG).debug("[SdpExtmap Local %s] %s", origSdp.type, SdpFormatter.describeExtmap(sdpAfter));
            }
            return new SessionDescription(origSdp.type, sdpAfter);
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to apply FMTP config, keep original SDP");
            return origSdp;
        }
    }

    /**
     * Only affects the current collector; each new connection builds a fresh one.
     */
    public void setStatsMemberCount(int memberCount) {
        StatsCollector collector = statsCollector;
        if (collector != null) {
            collector.setMemberCount(memberCount);
        }
    }

    /**
     * These values come from the quality monitor and read as zero or empty when there is none, for
     * example before a connection or after cleanup.
     */
    public long getSentBytes() {
        QualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getSentBytes() : 0L;
    }

    public long getReceivedBytes() {
        QualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getReceivedBytes() : 0L;
    }

    public float getSendLossRate() {
        QualityMonitor monitor = qualityMonitor;
        return monitor == null ? 0.0F : monitor.getSendLossRate();
    }

    public float getReceiveLossRate() {
        QualityMonitor monitor = qualityMonitor;
        return monitor == null ? 0.0F : monitor.getReceiveLossRate();
    }

    public String getRemoteIp() {
        QualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getRemoteIp() : "";
    }

    public int getRemotePort() {
        QualityMonitor monitor = qualityMonitor;
        return monitor != null ? monitor.getRemotePort() : 0;
    }

    /**
     * True only for ICE CONNECTED or COMPLETED; a null state, from a missing connection or a
     * failed query, gives false.
     */
    public boolean isConnected() {
        return isIceConnected(getIceState());
    }

    /**
     * Uses the requested mic flag from the route manager, not actual capture.
     */
    public boolean isConnectedWithMic() {
        return isConnected() && isMicEnabled();
    }


    public boolean isSpeakerMuted() {
        return speakerMuted;
    }

    private static boolean isIceConnected(PeerConnection.IceConnectionState iceConnectionState) {
        return iceConnectionState == PeerConnection.IceConnectionState.CONNECTED
                || iceConnectionState == PeerConnection.IceConnectionState.COMPLETED;
    }

    private PeerConnection.IceConnectionState getIceState() {
        try {
            PeerConnection connection = peerConnection;
            if (connection == null) {
                return null;
            }
            return connection.iceConnectionState();
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to query PeerConnection state");
            return null;
        }
    }

    /**
     * 用户单独设置音量
     *
     * @param volume (0.0 - 10.0)
     */
    public void setUserVolume(String userId, float volume) {
        // The state is created even without tracks, so the gain is stored and then applied when
        // the user's track arrives through addRemoteTrack; volumeSet also keeps it across
        // connections. Each track gets master times user gain; for example, a master of 1.0 and a
        // user gain of 3.0 give 3.0.
        if (isEmptyString(userId)) {
            Logger.tag(TAG).warn("Cannot set user volume because userId is empty");
            return;
        }
        if (isInvalidVolume(volume)) {
            Logger.tag(TAG).warn("Invalid user volume for %s: %s", userId, volume);
            return;
        }

        RemoteAudioState trackState = getOrCreateRemoteState(userId);
        trackState.volume = volume;
        trackState.volumeSet = true;

        if (trackState.remoteTracks.isEmpty()) {
            Logger.tag(TAG).debug("No remote audio track found for userId: %s", userId);
            return;
        }

        for (AudioTrack track : trackState.remoteTracks) {
            applyTrackVolume(track, computeRemoteVolume(trackState), "user audio volume");
        }
    }


    /**
     * 设置远端音量
     *
     * @param targetVolume (0.0 - 10.0)
     */
    public void setRemoteVolume(float targetVolume) {
        // Rescales every known remote track while each keeps its user factor; for example, a
        // master of 0.5 with user gains 1.0 and 4.0 gives 0.5 and 2.0.
        if (isInvalidVolume(targetVolume)) {
            Logger.tag(TAG).warn("Invalid remote audio volume: %s", targetVolume);
            return;
        }
        Logger.tag(TAG).debug("Setting remote audio volume to: %f", targetVolume);
        remoteVolume = targetVolume;
        for (RemoteAudioState trackState : remoteAudioStates.values()) {
            for (AudioTrack track : trackState.remoteTracks) {
                applyTrackVolume(track, computeRemoteVolume(trackState), "remote audio volume");
            }
        }
    }

    /**
     * Being static synchronized, this takes the same class lock as initPeerConnectionFactory and
     * warnFieldTrialChange.
     */
    private static synchronized boolean isDynamicFecFieldTrial() {
        // Field trials are process-global; the applied string tells whether Dynamic FEC is active.
        return factoryInitialized && fieldTrials != null && fieldTrials.contains("WebRTC-Audio-DynamicFec/Enabled");
    }

    /**
     * Builds the string the new configs would need and warns when it differs from the one active
     * since process init; nothing is changed.
     */
    private void warnFieldTrialChange(VodkaNetConfigs configs) {
        String requested = buildFieldTrials(configs);
        synchronized (WebRTCEngine.class) {
            if (factoryInitialized) {
                String active = fieldTrials;
                if (active != null && !active.equals(requested)) {
                    Logger.tag(TAG).warn("Field trials changed in config but are LOCKED at process init; they will NOT take effect until the app restarts. requested=%s, active=%s",
                            requested, fieldTrials);
                }
            }
        }
    }

    /**
     * Initializes WebRTC globals once per process under the class lock: field trials built from
     * configs, the log severity, and a logger. The logger masks messages, maps LS_ERROR and
     * LS_WARNING to the matching levels and sends everything else to debug. Later calls only
     * compare severity and trials with the active ones and warn.
     */
    private void initPeerConnectionFactory(VodkaNetConfigs configs) {
        String requestedFieldTrials = buildFieldTrials(configs);
        synchronized (WebRTCEngine.class) {
            if (factoryInitialized) {
                Logging.Severity requestedSeverity = resolveLogSeverity(configs);
                if (requestedSeverity != webRtcLogSeverity) {
                    Logger.tag(TAG).warn("PeerConnectionFactory already initialized. Requested AUDIO_WEBRTC_LOG_SEVERITY ignored until process restart. requested=%s, active=%s",
                            requestedSeverity, webRtcLogSeverity);
                }
                if (!fieldTrials.equals(requestedFieldTrials)) {
                    Logger.tag(TAG).warn("PeerConnectionFactory already initialized. Requested fieldTrials ignored. requested=%s, active=%s",
                            requestedFieldTrials, fieldTrials);
                }
                return;
            }
            Loggable loggable = (message, severity, tag) -> {
                String line = "Call webRtcLog: " + severity + " " + tag + " " + LogSanitizer.mask(message);
                if (severity == Logging.Severity.LS_ERROR) {
                    Logger.tag(TAG).error(line);
                    return;
                }
                if (severity == Logging.Severity.LS_WARNING) {
                    Logger.tag(TAG).warn(line);
                    return;
                }
                Logger.tag(TAG).debug(line);
            };
            Logging.Severity severity = resolveLogSeverity(configs);
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .setFieldTrials(requestedFieldTrials)
                    .setInjectableLogger(loggable, severity)
                    .createInitializationOptions());
            factoryInitialized = true;
            fieldTrials = requestedFieldTrials;
            webRtcLogSeverity = severity;
            Logger.tag(TAG).debug("PeerConnectionFactory initialized, fieldTrials=%s, webRtcLogSeverity=%s",
                    requestedFieldTrials, severity);
        }
    }

    /**
     * Indexes Logging.Severity.values(), using index 2 when configs is null. An index outside the
     * array, such as -1 or the array length, gives LS_WARNING.
     */
    private static Logging.Severity resolveLogSeverity(VodkaNetConfigs configs) {
        int index = configs == null ? 2 : configs.getAudioWebRtcLogSeverity();
        Logging.Severity[] severities = Logging.Severity.values();
        if (index >= 0 && index < severities.length) {
            return severities[index];
        }
        return Logging.Severity.LS_WARNING;
    }

    /**
     * Compares only the settings fixed into the module and its builder; any difference, or a null
     * on either side, forces a full rebuild. Other settings, such as ICE or reporting values, can
     * change on the reuse path.
     */
    private boolean sameAudioConfig(VodkaNetConfigs oldConfigs, VodkaNetConfigs newConfigs) {
        return oldConfigs != null && newConfigs != null
                && oldConfigs.getAudioAecAlg() == newConfigs.getAudioAecAlg()
                && oldConfigs.getAudioOpusSampleRate() == newConfigs.getAudioOpusSampleRate()
                && oldConfigs.getAudioOpenSLESMode() == newConfigs.getAudioOpenSLESMode()
                && oldConfigs.getAudioOpenSLESPerformanceMode() == newConfigs.getAudioOpenSLESPerformanceMode()
                && oldConfigs.isAudioTrackAttributeCacheEnable() == newConfigs.isAudioTrackAttributeCacheEnable()
                && oldConfigs.getAudioInitialCaptureMuteMs() == newConfigs.getAudioInitialCaptureMuteMs()
                && oldConfigs.getAudioRecordSource() == newConfigs.getAudioRecordSource();
    }

    /**
     * Rebuilds the processing config on the reuse path against a builder that is then discarded.
     * Only the description, later source constraints and the delay cache follow the new configs;
     * on failure the previous config stays.
     */
    private void rebuildAudioAlgs() {
        try {
            AudioProcessingConfig config = new AudioProcessingConfig(netConfigs, resolveAecAlg());
            JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context);
            config.applyTo(builder);
            applyAecDelayCache(config);
            configureAudioSource(builder, config);
            audioProcessingConfig = config;
        } catch (RuntimeException e) {
            Logger.tag(TAG).warn(e, "Failed to rebuild algs for reuse diagnostics; keeping previous algs");
        }
    }

    /**
     * Concatenates Name/Value/ pairs, using a default config when configs is null. The playout
     * buffer factor is printed without trailing zeros: 1.5f gives 1.5, 2.0f gives 2, and 20.0f
     * gives 20 rather than 2E+1. The dynamic FEC and uplink loss parts are only appended when
     * enabled.
     */
    private String buildFieldTrials(VodkaNetConfigs netConfigs) {
        VodkaNetConfigs safeConfigs = netConfigs != null ? netConfigs : new VodkaNetConfigs();
        String currentFieldTrials = "";
        currentFieldTrials += "WebRTC-AudioDevicePlayoutBufferSizeFactor" + "/" + new BigDecimal(
                Float.toString(safeConfigs.getAudioPlayoutBufferSizeFactor())).stripTrailingZeros().toPlainString() + "/";
        currentFieldTrials += "WebRTC-AudioDevicePeriodicStats" + "/" +
                (safeConfigs.isAudioDevicePeriodicStatsEnable() ? "Enabled" : "Disabled") + "/";
        currentFieldTrials += "WebRTC-VodkaDtlsConfig" + "/" + safeConfigs.getAudioDtlsParams() + "/";
        currentFieldTrials += buildDynamicFecField(safeConfigs);
        currentFieldTrials += buildUplinkLossConfig(safeConfigs);
        return currentFieldTrials;
    }

    /**
     * Example: loss_on 10, loss_off 5 and an RTT of 200 give
     * WebRTC-Audio-DynamicFec/Enabled,loss_on:0.1,loss_off:0.05,rtt_ms:200/; when disabled it adds
     * nothing.
     */
    private static String buildDynamicFecField(VodkaNetConfigs netConfigs) {
        if (!netConfigs.isAudioDynamicFecEnabled()) {
            return "";
        }
        return "WebRTC-Audio-DynamicFec/Enabled,"
                + "loss_on:" + formatPercent(netConfigs.getAudioDynamicFecLossOnPercent()) + ","
                + "loss_off:" + formatPercent(netConfigs.getAudioDynamicFecLossOffPercent()) + ","
                + "rtt_ms:" + netConfigs.getAudioDynamicFecRttThresholdMs() + "/";
    }

    /**
     * Example: loss 20 and burst 3 give WebRTC-Vodka-UplinkLossSim/Enabled,loss:0.2,burst:3/; when
     * disabled it adds nothing.
     */
    private static String buildUplinkLossConfig(VodkaNetConfigs netConfigs) {
        if (!netConfigs.isAudioUplinkLossSimEnabled()) {
            return "";
        }
        return "WebRTC-Vodka-UplinkLossSim/Enabled,"
                + "loss:" + formatPercent(netConfigs.getAudioUplinkLossSimLossPercent()) + ","
                + "burst:" + netConfigs.getAudioUplinkLossSimBurstLength() + "/";
    }

    /**
     * The flag is stored first, so a later applyNetConfigs re-applies it even when no module
     * exists yet.
     */
    public void muteSpeaker(boolean muted) {
        speakerMuted = muted;
        setSpeakerMuted(muted);
    }

    /**
     * Wraps the callback so results are delivered on the main thread; the return value comes
     * straight from engineFeatures.
     */
    public boolean startDump(String token, String reportUrl, String accountId, EngineCallback callback) {
        EngineCallback callbackOnMain = callback == null ? null : (state, msg) ->
                ThreadHops.postToMain(() -> callback.onResult(state, msg));
        return engineFeatures.startDump(
                token,
                reportUrl,
                accountId,
                callbackOnMain);
    }

    /**
     * Drops the user's state together with its gain and forgets its tracks; the tracks themselves
     * are not touched here.
     */
    public void clearUserAudio(String uid) {
        if (isEmptyString(uid)) {
            return;
        }
        RemoteAudioState trackState = remoteAudioStates.remove(uid);
        if (trackState != null) {
            trackState.remoteTracks.clear();
        }
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }


    /**
     * Holds an immutable code and message. A null message is stored as empty, and success means
     * the code equals ErrorCode.SUCCESS's code.
     */
    public static final class EngineResult {
        private final int code;
        private final String message;

        private EngineResult(int code, String message) {
            this.code = code;
            this.message = message == null ? "" : message;
        }

        public static EngineResult of(ErrorCode errorCode, String message) {
            return new EngineResult(errorCode.getCode(), message);
        }

        public static EngineResult success() {
            return new EngineResult(ErrorCode.SUCCESS.getCode(), "");
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == ErrorCode.SUCCESS.getCode();
        }

        public String getMessage() {
            return message;
        }
    }

    public interface ChannelIdSupplier {
        String get();
    }

    public interface MicCallback {
        void onResult(EngineResult result);
    }

    public interface SessionIdSupplier {
        String get();
    }

    /**
     * handleRemoteAnswer calls onSuccess with an empty string; the server-offer path hands its
     * callback to AnswerObserver.
     */
    public interface SdpCallback {
        void onFailure(String errorMessage);

        void onSuccess(String sdp);
    }

}
