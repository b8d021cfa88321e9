/*
 * Holds the SDK's network, logging and audio-pipeline settings as annotated fields, fills them
 * from the name/value list of a Http.CSMajorLoginResp, and hands out typed, range-checked values.
 * Each @ConfigKey field is matched by reflection against the incoming names. Parsed values
 * overwrite the defaults, then every field is pushed back into its allowed range. Many settings
 * are '#'-separated strings that the getters split and read slot by slot. Keys carrying the
 * complex-environment prefix are stored apart and only laid over the audio fields when
 * applyChannelEnvType selects COMPLEX. The same reflection walk also resets, copies and exports
 * the settings, so the annotation is what ties a field into every path.
 */
package com.ixtefen.android.vodka.model;

import util.LogSanitizer;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;

import java.util.Objects;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import protocommon.Common;

import protohttp.Http;

public class VodkaNetConfigs {
    /**
     * Keys with this prefix never reach a field directly: collectComplexConfigOverrides strips it,
     * prepends "AUDIO_", and keeps the value aside until applyChannelEnvType receives COMPLEX.
     */
    private static final String COMPLEX_AUDIO_CONFIG_PREFIX = ChannelEnvType.COMPLEX.getValue() + "_AUDIO_";

    /**
     * Comma-separated list; getEventReportAddresses trims the items and drops blank ones. A null
     * value is exported as "" and an empty incoming value is ignored, so this stays null unless
     * the server sends text.
     */
    @ConfigKey("EVENT_REPORT_ADDRESS")
    private String eventReportAddress;
    @ConfigKey("EVENT_REPORT_ENABLE")
    private boolean eventReportEnable = true;
    /**
     * Milliseconds. sanitizeRuntimeOverrides replaces values outside 1–300000 with 8000, not with
     * this field's initial 30000.
     */
    @ConfigKey("EVENT_REPORT_INTERNAL")
    private int eventReportInternal = 30000;
    @ConfigKey("REPORT_ENABLE")
    private boolean reportEnable = true;
    /**
     * Same comma-separated format as eventReportAddress, read through getReportAddresses.
     */
    @ConfigKey("REPORT_ADDRESS")
    private String reportAddress;

    /**
     * getLogName falls back to "vodka_sdk" when this is empty. equals and hashCode go through that
     * getter, so null, "" and "vodka_sdk" all compare equal.
     */
    @ConfigKey("LOG_NAME")
    private String logName = "vodka_sdk";
    /**
     * Stored as an int and passed through VodkaLogLevel.Companion.normalize both during sanitizing
     * and in getLogLevel. isDebugLogEnabled treats any value at or below the Debug level as
     * verbose enough to dump the whole config.
     */
    @ConfigKey("LOG_LEVEL")
    private int logLevel = VodkaLogLevel.Info.getValue();
    /**
     * Accepted range is 1–200; anything else becomes 20.
     */
    @ConfigKey("LOG_MAX_FILE_MB")
    private int logMaxFileMb = 20;

    /**
     * Accepted range is 2000–300000 ms, otherwise 5000. It is sanitized before the heartbeat
     * because the heartbeat is forced below it.
     */
    @ConfigKey("TCP_TIMEOUT")
    private int tcpTimeout = 5000;
    /**
     * Negative counts are raised to 0; there is no upper bound.
     */
    @ConfigKey("TCP_RETRIES")
    private int tcpRetries = 8;
    /**
     * Both retry delays must lie in 1–300000 ms. Afterwards the maximum is raised to at least the
     * initial delay, so 20000 and 10000 leave both at 20000.
     */
    @ConfigKey("TCP_RETRY_DELAY_MS")
    private int tcpRetryDelayMs = 1000;
    @ConfigKey("TCP_MAX_RETRY_DELAY_MS")
    private int tcpMaxRetryDelayMs = 10000;
    /**
     * Must end up strictly below tcpTimeout; sanitizeTcpHeartbeatInternal holds the fallback
     * arithmetic.
     */
    @ConfigKey("TCP_HEARTBEAT_INTERNAL")
    private int tcpHeartbeatInternal = 3000;
    /**
     * Not touched by sanitizeRuntimeOverrides. The getter substitutes 15000 for zero or negative
     * values, while equals and hashCode compare the raw stored number.
     */
    @ConfigKey("AUDIO_DATA_CHANNEL_PING_INTERVAL_MS")
    private int audioDataChannelPingIntervalMs = 15000;
    /**
     * Eight '#' slots: connection receiving timeout, unwritable timeout, unwritable minimum
     * checks, minimum check interval, STUN candidate keepalive, stable writable ping interval,
     * candidate network policy (0 or 1) and continual gathering policy (0 or 1). The first six may
     * be -1 to mean unset, and sanitizeAudioIceParams keeps that value.
     */
    @ConfigKey("AUDIO_ICE_PARAM")
    private String audioIceParams = String.join(
            "#",
            "2500", "5000", "5", "50", "10000", "2500", "0", "1"
    );
    /**
     * Four slots: disconnected grace period, restart recovery timeout and restart failure retry
     * delay (all in ms), then the maximum number of restart attempts. Each is range-checked in
     * sanitizeAudioIceRecoveryParams.
     */
    @ConfigKey("AUDIO_ICE_RECOVERY_PARAM")
    private String audioIceRecoveryParams = String.join(
            "#",
            "5000", "5000", "1000", "2"
    );
    /**
     * 0, 1 or 2, printed as BALANCED, MAXBUNDLE or MAXCOMPAT; any other value is reset to 1.
     */
    @ConfigKey("AUDIO_ICE_BUNDLE_POLICY")
    private int audioIceBundlePolicy = 1;
    /**
     * Four slots named in sanitizeAudioDtlsParams: retries, initial retry ms, expiration ms and
     * pipelined message count. Only the raw string is exposed; no getter splits it.
     */
    @ConfigKey("AUDIO_DTLS_PARAM")
    private String audioDtlsParams = String.join(
            "#",
            "50", "1500", "86400000", "4"
    );

    /**
     * Each algorithm carries an explicit id, which is what the server sends and what
     * formatConfigValue writes back. Reordering the constants therefore does not change the wire
     * form, but changing an id does. fromId scans all constants and falls back to AEC3 for an
     * unknown id, so fromId(9) gives AEC3 and resolveEnum never gets null from it.
     */
    public enum AudioAecAlg {
        AEC3(0),
        HARDWARE(1),
        AECM(2),
        SPEEXDSP(3),
        AEC3_NEW(4),
        NONE(5);

        private final int id;

        AudioAecAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioAecAlg fromId(int id) {
            for (AudioAecAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            // 默认AEC3
            return AEC3;
        }
    }

    /**
     * Uses the same id scheme as AudioAecAlg; an unknown id such as 7 resolves to AGC2.
     */
    public enum AudioAgcAlg {
        AGC2(0),
        AGC1(1),
        SPEEXDSP(2),
        NONE(3);

        private final int id;

        AudioAgcAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioAgcAlg fromId(int id) {
            for (AudioAgcAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            // 默认AGC2
            return AGC2;
        }
    }

    /**
     * Ids follow declaration order, so NONE is 4 and WEBRTC_RNNOISE is 5. An unknown id resolves
     * to WEBRTC.
     */
    public enum AudioNsAlg {
        WEBRTC(0),
        HARDWARE(1),
        RNNOISE(2),
        SPEEXDSP(3),
        NONE(4),
        WEBRTC_RNNOISE(5);

        private final int id;

        AudioNsAlg(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static AudioNsAlg fromId(int id) {
            for (AudioNsAlg alg : values()) {
                if (alg.id == id) {
                    return alg;
                }
            }
            // 默认WebRTC NS
            return WEBRTC;
        }
    }

    /**
     * Looked up by value. An unknown value falls back to VERY_HIGH, which differs from the
     * MODERATE initial value of the field that uses this type.
     */
    public enum AudioNoiseSuppressionLevel {
        LOW(0),
        MODERATE(1),
        HIGH(2),
        VERY_HIGH(3);

        private final int value;

        AudioNoiseSuppressionLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AudioNoiseSuppressionLevel fromValue(int value) {
            for (AudioNoiseSuppressionLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            // 默认VERY_HIGH
            return VERY_HIGH;
        }
    }

    /**
     * Values are 0–3. fromValue maps anything else to AGGRESSIVE, and both
     * sanitizeBuiltinVadParams and getAudioVadMode rely on that when the first VAD slot is missing
     * or bad.
     */
    public enum AudioVadMode {
        NORMAL(0),
        LOW_BITRATE(1),
        AGGRESSIVE(2),
        VERY_AGGRESSIVE(3);

        private final int value;

        AudioVadMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AudioVadMode fromValue(int value) {
            for (AudioVadMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            // 默认AGGRESSIVE
            return AGGRESSIVE;
        }
    }

    /**
     * The three algorithm fields are set from integer ids via resolveEnum. An unparsable id is
     * logged and leaves the previous value; an unknown id becomes the enum's fallback constant.
     */
    @ConfigKey("AUDIO_AEC_ALG")
    private AudioAecAlg audioAecAlg = AudioAecAlg.AEC3;
    @ConfigKey("AUDIO_AGC_ALG")
    private AudioAgcAlg audioAgcAlg = AudioAgcAlg.AGC2;
    @ConfigKey("AUDIO_NS_ALG")
    private AudioNsAlg audioNsAlg = AudioNsAlg.WEBRTC;
    /**
     * Holds '#'-separated key=value pairs, kept in normalized form by sanitizeKeyValueParams. When
     * audioAecAlg is AEC3_NEW, normalizeAudioConfigDependencies overwrites this with
     * audioGoogAEC3NewParam.
     */
    @ConfigKey("AUDIO_GOOG_AEC3_PARAM")
    private String audioGoogAEC3Param = "";
    /**
     * The initial value comes from VodkaAEC3Config. If sanitizing finds no valid pair, it falls
     * back to that same constant.
     */
    @ConfigKey("AUDIO_GOOG_AEC3_NEW_PARAM")
    private String audioGoogAEC3NewParam = VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM;
    /**
     * Accepted range is 0–500 ms, otherwise 0.
     */
    @ConfigKey("AUDIO_AEC3_APPEND_DELAY_MS")
    private int audioAec3AppendDelayMs = 0;
    @ConfigKey("AUDIO_AEC3_LOCAL_DELAY_CACHE_ENABLE")
    private boolean audioAec3LocalDelayCacheEnable = false;
    /**
     * Negative values become 100, both here and through setAudioFixedGain; there is no upper
     * limit.
     */
    @ConfigKey("AUDIO_FIXED_GAIN")
    private int audioFixedGain = 200;
    /**
     * Zero or negative means 0; positive values are clamped into 50–100, so 30 becomes 50.
     */
    @ConfigKey("AUDIO_FIXED_GAIN_CEILING")
    private int audioFixedGainCeiling = 100;
    /**
     * Clamped into 0–500 ms, so 800 becomes 500.
     */
    @ConfigKey("AUDIO_INITIAL_CAPTURE_MUTE_MS")
    private int audioInitialCaptureMuteMs = 0;
    @ConfigKey("AUDIO_GOOG_NOISE_SUPPRESSION")
    private boolean audioGoogNoiseSuppression = false;
    /**
     * Read from an integer value; AudioNoiseSuppressionLevel.fromValue decides what an unknown
     * value becomes.
     */
    @ConfigKey("AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL")
    private AudioNoiseSuppressionLevel audioGoogNoiseSuppressionLevel = AudioNoiseSuppressionLevel.MODERATE;
    @ConfigKey("AUDIO_GOOG_RNN_NOISE_SUPPRESSION")
    private boolean audioGoogRnnNoiseSuppression = false;
    /**
     * Four slots: VAD gate flag (0/1), VAD threshold and attenuation gain (floats in 0–1), and
     * grace time in ms (0–10000).
     */
    @ConfigKey("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_PARAMS")
    private String audioGoogRnnNoiseSuppressionParams = String.join(
            "#",
            "0", "0.85", "0.05", "200"
    );
    @ConfigKey("AUDIO_GOOG_HOWLING_SUPPRESSION")
    private boolean audioGoogHowlingSuppression = false;
    /**
     * Seven slots: shift Hz (1–20), threshold and damping gain (0–1), trigger and damping frame
     * counts (1–1000), makeup gain (0.5–3) and cutoff Hz (500–8000). Sanitizing reprints floats,
     * so "0.20" is stored as "0.2" and "8" as "8.0".
     */
    @ConfigKey("AUDIO_GOOG_HOWLING_SUPPRESSION_PARAMS")
    private String audioGoogHowlingSuppressionParams = String.join(
            "#",
            "8", "0.20", "0.25", "30", "60", "1.0", "1500"
    );
    @ConfigKey("AUDIO_GOOG_TRANSIENT_SUPPRESSION")
    private boolean audioGoogTransientSuppression = true;
    /**
     * Three slots: attenuation gain (0–1), spike ratio (0.1–100) and hold frames (0–1000).
     */
    @ConfigKey("AUDIO_GOOG_TRANSIENT_SUPPRESSION_PARAMS")
    private String audioGoogTransientSuppressionParams = String.join(
            "#",
            "0.03", "5", "3"
    );
    @ConfigKey("AUDIO_GOOG_MIC_TOUCH_DETECTOR")
    private boolean audioGoogMicTouchDetector = false;
    /**
     * Nine slots in getter order: duck gain, hold ms, release ms, Rms threshold, Zcr threshold,
     * HfRatio threshold, duck cutoff Hz, sustain ms and periodicity threshold.
     */
    @ConfigKey("AUDIO_GOOG_MIC_TOUCH_DETECTOR_PARAMS")
    private String audioGoogMicTouchDetectorParams = String.join(
            "#",
            "0.1", "80", "200", "0.15", "0.25", "0.45", "2000", "80", "0.6"
    );
    @ConfigKey("AUDIO_GOOG_HIGHPASS_FILTER")
    private boolean audioGoogHighpassFilter = true;
    @ConfigKey("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER")
    private boolean audioGoogCaptureLowPassFilter = false;
    /**
     * Accepted range is 500–20000 Hz, otherwise 6000.
     */
    @ConfigKey("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER_HZ")
    private int audioGoogCaptureLowPassFilterHz = 6000;
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL")
    private boolean audioGoogAutoGainControl = false;
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL2")
    private boolean audioGoogAutoGainControl2 = true;
    /**
     * Seven slots: adaptive-digital flag, input-volume-controller flag, headroom, max gain and
     * initial gain in dB (0–80), max gain change in dB/s (0.5–40), and max output noise level in
     * dBFS (−90 to 0).
     */
    @ConfigKey("AUDIO_GOOG_AUTO_GAIN_CONTROL2_PARAMS")
    private String audioGoogAutoGainControl2Params = String.join(
            "#",
            "1", "0", "5", "15", "8", "20", "-60"
    );

    @ConfigKey("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT")
    private boolean audioGoogCaptureLevelAdjustment = false;

    /**
     * Four slots: pre-gain and post-gain factors (0–10), the analog mic gain emulation flag, and
     * its initial level (0–255).
     */
    @ConfigKey("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_PARAMS")
    private String audioGoogCaptureLevelAdjustmentParams = String.join(
            "#",
            "1.4", "1.0", "0", "255"
    );

    /**
     * Seven slots: AEC, NS and AGC flags, NS suppression dB (−100 to 0), AGC level (0–32768), AGC
     * max gain dB (0–80) and echo filter length ms (20–1000).
     */
    @ConfigKey("AUDIO_GOOG_SPEEX_DSP_PARAMS")
    private String audioGoogSpeexDspParams = String.join(
            "#",
            "0", "0", "0", "-25", "24000", "30", "200"
    );

    /**
     * Only 8000, 16000, 32000 or 48000 survive sanitizing; any other rate logs a warning and
     * becomes 16000.
     */
    @ConfigKey("AUDIO_OPUS_SAMPLE_RATE")
    private int audioOpusSampleRate = 16000;

    /**
     * Only 16000 or 48000 survive; anything else becomes 16000 with a warning.
     */
    @ConfigKey("AUDIO_OPUS_OUTPUT_SAMPLE_RATE")
    private int audioOpusOutputSampleRate = 16000;

    /**
     * Clamped rather than reset: −3 becomes 0 and 14 becomes 10.
     */
    @ConfigKey("AUDIO_OPUS_COMPLEXITY")
    private int audioOpusComplexity = 5;

    @ConfigKey("AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE")
    private boolean audioOpusExternalVadDtxEnable = false;

    /**
     * Bound to the AUDIO_RECORDING_DURATION key and held in ms. Values outside 1–300000 become
     * 60000.
     */
    @ConfigKey("AUDIO_RECORDING_DURATION")
    private int audioBufferDuration = 60000;

    private final int audioChannelCount = 1;
    private final int audioFrameSizeMs = 10;
    private final int audioBitRate = 16000;
    private final int audioPayloadType = 111;

    @ConfigKey("AUDIO_RTP_HEADER_EXTENSIONS")
    private String audioRtpHeaderExtensions = String.join(
            "#",
            "0", "0", "0"  // audio-level / abs-send-time / transport-cc，默认关闭
    );

    /**
     * Two slots: the initial and the maximum remote speaking count, each capped at 16 by
     * sanitizeRemoteSpeakingCountInfo.
     */
    @ConfigKey("AUDIO_REMOTE_SPEAKING_COUNT_INFO")
    private String audioRemoteSpeakingCountInfo = String.join(
            "#",
            "3", "7"
    );

    @ConfigKey("AUDIO_SDP_COMPRESS_ENABLE")
    private boolean audioSdpCompressEnable = true;

    /**
     * Eight slots: ptime, max playback rate, max average bitrate, the in-band FEC, sprop-stereo,
     * stereo and DTX flags, and the signal type (−1 AUTO, 0 VOICE, 1 MUSIC per
     * formatAudioOpusSignalType).
     */
    @ConfigKey("AUDIO_OPUS_SDP_PARAMS")
    private String audioOpusSdpParams = String.join(
            "#",
            "20", "48000", "24000", "0", "0", "0", "1", "-1"
    );

    /**
     * Four slots: AudioVadMode value, VAD frame ms (10, 20 or 30), speech threshold and silence
     * threshold (both at least 1). The signaling VAD getters fall back to the last two.
     */
    @ConfigKey("AUDIO_BUILTIN_VAD_PARAMS")
    private String audioBuiltinVadParams = String.join(
            "#",
            "3", "10", "6", "35"
    );

    /**
     * Three slots: speech threshold, silence threshold and hangover ms (300–800).
     */
    @ConfigKey("AUDIO_SPEAKING_VAD_PARAMS")
    private String audioSpeakingVadParams = String.join(
            "#",
            "10", "45", "500"
    );

    @ConfigKey("AUDIO_PCM_DUMP_ENABLE")
    private boolean audioPcmDumpEnable = false;

    /**
     * Five slots: postpone-decode level (0–100), fast-accelerate flag, max packets (1–10000), and
     * min and max delay in ms (0–10000 each).
     */
    @ConfigKey("AUDIO_JITTER_BUFFER_PARAMS")
    private String audioJitterBufferParams = String.join(
            "#",
            "25", "0", "600", "0", "10000"
    );

    @ConfigKey("AUDIO_DYNAMIC_FEC_ENABLE")
    private boolean audioDynamicFecEnable = false;

    /**
     * Three slots: the loss percent that switches on, the loss percent that switches off (never
     * above the on value after sanitizing), and the RTT threshold in ms.
     */
    @ConfigKey("AUDIO_DYNAMIC_FEC_PARAMS")
    private String audioDynamicFecParams = String.join(
            "#",
            "5", "2", "0"
    );

    @ConfigKey("AUDIO_UPLINK_LOSS_SIM_ENABLE")
    private boolean audioUplinkLossSimEnable = false;

    /**
     * Two slots: loss percent (0–100) and burst length (1–1000).
     */
    @ConfigKey("AUDIO_UPLINK_LOSS_SIM_PARAMS")
    private String audioUplinkLossSimParams = String.join(
            "#",
            "10", "1"
    );

    /**
     * Two slots: echo mode (0–4) and a non-negative delay, which getAudioAecmDelayBlocks reads.
     */
    @ConfigKey("AUDIO_AECM_PARAM")
    private String audioAecmParam = String.join(
            "#",
            "2", "0"
    );

    /**
     * Kept within 1.0–3.0; NaN, infinity or any value outside the range becomes 1.5.
     */
    @ConfigKey("AUDIO_PLAYOUT_BUFFER_SIZE_FACTOR")
    private float audioPlayoutBufferSizeFactor = 1.5f;

    @ConfigKey("AUDIO_DEVICE_PERIODIC_STATS_ENABLE")
    private boolean audioDevicePeriodicStatsEnable = false;

    @ConfigKey("AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE")
    private boolean audioTrackAttributeCacheEnable = true;

    /**
     * Accepted range is 0–2; other values become 0 with a warning.
     */
    @ConfigKey("AUDIO_OPENSLES_MODE")
    private int audioOpenSLESMode = 0;

    /**
     * Accepted range is 0–3, printed via audioOpenSLESPerformanceModeName; invalid values become
     * 1.
     */
    @ConfigKey("AUDIO_OPENSLES_PERFORMANCE_MODE")
    private int audioOpenSLESPerformanceMode = 1;

    /**
     * Accepted range is 0–10, printed via audioRecordSourceName; invalid values become 9, not this
     * field's initial 7.
     */
    @ConfigKey("AUDIO_RECORD_SOURCE")
    private int audioRecordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    /**
     * Negative values are raised to 0.
     */
    @ConfigKey("STATS_SKIP_MEMBER_THRESHOLD")
    private int statsSkipMemberThreshold = 0;

    @ConfigKey("RTP_PACKET_LOG_ENABLE")
    private boolean rtpPacketLogEnable = false;

    @ConfigKey("THREAD_WATCHDOG_ENABLE")
    private boolean threadWatchdogEnable = false;

    /**
     * Three slots: heartbeat ms (200–10000), stall threshold ms (500–60000, forced above the
     * heartbeat) and re-dump interval ms (1000–600000).
     */
    @ConfigKey("THREAD_WATCHDOG_PARAMS")
    private String threadWatchdogParams = "1000#3000#5000";

    @ConfigKey("AUDIO_ENCODER_QUEUE_DROP_ENABLE")
    private boolean audioEncoderQueueDropEnable = false;

    /**
     * One slot: max latency in ms, 50–5000, otherwise 300.
     */
    @ConfigKey("AUDIO_ENCODER_QUEUE_DROP_PARAMS")
    private String audioEncoderQueueDropParams = "300";

    @ConfigKey("AUDIO_HEAP_TRIM_ENABLE")
    private boolean audioHeapTrimEnable = false;

    /**
     * One slot: interval in ms. 0 is kept as given; any other value must lie in 1000–3600000 or
     * becomes 10000.
     */
    @ConfigKey("AUDIO_HEAP_TRIM_PARAMS")
    private String audioHeapTrimParams = "10000";

    /**
     * Not sanitized on update. getAudioWebRtcLogSeverity returns 2 for anything outside 0–4, and
     * the printed name for such a value says it is treated as LS_WARNING.
     */
    @ConfigKey("AUDIO_WEBRTC_LOG_SEVERITY")
    private int audioWebRtcLogSeverity = 2;

    /**
     * COMPLEX 环境下的音频配置覆盖，key 已从 COMPLEX_AUDIO_ 前缀转换为对应的 AUDIO_ 基础 key。
     */
    private final Map<String, String> complexConfigOverrides = new HashMap<>();

    /**
     * Meant to run after updateData has collected overrides. For COMPLEX it lays those overrides
     * over the already-applied values, then re-runs sanitizing and the AEC3 dependency, because
     * override text is raw. A null argument counts as SIMPLE. SIMPLE only re-sanitizes and does
     * not undo overrides applied by an earlier COMPLEX call, since the base values are not kept.
     */
    public void applyChannelEnvType(ChannelEnvType channelEnvType) {
        ChannelEnvType envType = channelEnvType != null ? channelEnvType : ChannelEnvType.SIMPLE;
        if (envType == ChannelEnvType.COMPLEX) {
            applyComplexConfigOverrides();
        }
        sanitizeRuntimeOverrides();
        normalizeAudioConfigDependencies();
        Logger.info("Applied channel env params: %s", envType);
    }

    private void applyComplexConfigOverrides() {
        if (complexConfigOverrides.isEmpty()) {
            return;
        }
        int appliedCount = 0;
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation == null) {
                continue;
            }
            String key = annotation.value();
            if (!complexConfigOverrides.containsKey(key)) {
                continue;
            }
            if (applyConfigValue(field, key, complexConfigOverrides.get(key))) {
                appliedCount++;
            }
        }
        Logger.info("Applied %d %s complex config overrides", appliedCount, COMPLEX_AUDIO_CONFIG_PREFIX);
    }

    /**
     * Accepts "1" and "0" as well as any text Boolean.parseBoolean handles, after trimming. So " 1
     * " and "TRUE" are true, while "yes", null and "" are false.
     */
    private static boolean parseBooleanConfigValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String normalizedValue = value.trim();
        if ("1".equals(normalizedValue)) {
            return true;
        }
        if ("0".equals(normalizedValue)) {
            return false;
        }
        return Boolean.parseBoolean(normalizedValue);
    }

    /**
     * Maps a field's enum class to its id lookup. For the five known enums the lookup always
     * yields a constant, using the fallback for unknown ids. Null is returned only for an enum
     * type not listed here, which applyConfigValue reports as not applied.
     */
    private static Object resolveEnum(Class<?> fieldType, int enumId) {
        if (fieldType == AudioAecAlg.class) {
            return AudioAecAlg.fromId(enumId);
        }
        if (fieldType == AudioAgcAlg.class) {
            return AudioAgcAlg.fromId(enumId);
        }
        if (fieldType == AudioNsAlg.class) {
            return AudioNsAlg.fromId(enumId);
        }
        if (fieldType == AudioVadMode.class) {
            return AudioVadMode.fromValue(enumId);
        }
        if (fieldType == AudioNoiseSuppressionLevel.class) {
            return AudioNoiseSuppressionLevel.fromValue(enumId);
        }
        return null;
    }

    /**
     * Called on every update before the base map is applied; clearing first means overrides from
     * an earlier response never linger. A key is kept only if it has the prefix, a non-empty
     * remainder and a matching AUDIO_ field. Values are stored as raw strings and parsed later by
     * applyConfigValue.
     */
    private void collectComplexConfigOverrides(Map<String, Common.SDK.Value> configMap) {
        complexConfigOverrides.clear();
        for (Map.Entry<String, Common.SDK.Value> entry : configMap.entrySet()) {
            String baseConfigKey = toBaseComplexConfigKey(entry.getKey());
            if (baseConfigKey == null || entry.getValue() == null) {
                continue;
            }
            complexConfigOverrides.put(baseConfigKey, entry.getValue().getValue());
        }
        if (!complexConfigOverrides.isEmpty()) {
            Logger.info("Collected %d %s complex config overrides: %s",
                    complexConfigOverrides.size(),
                    COMPLEX_AUDIO_CONFIG_PREFIX,
                    complexConfigOverrides.keySet());
        }
    }

    /**
     * prefix + "OPUS_COMPLEXITY" becomes "AUDIO_OPUS_COMPLEXITY", which has a field, so it is
     * returned. prefix + "FOO" becomes "AUDIO_FOO", which has none, so the result is null. Fields
     * whose key does not start with AUDIO_, such as TCP_TIMEOUT, cannot be overridden this way,
     * and a bare prefix yields null.
     */
    private String toBaseComplexConfigKey(String configKey) {
        if (TextUtils.isEmpty(configKey) || !configKey.startsWith(COMPLEX_AUDIO_CONFIG_PREFIX)) {
            return null;
        }
        String valueConfigKeySuffix = configKey.substring(COMPLEX_AUDIO_CONFIG_PREFIX.length());
        if (TextUtils.isEmpty(valueConfigKeySuffix)) {
            return null;
        }
        String baseConfigKey = "AUDIO_" + valueConfigKeySuffix;
        return hasConfigKey(baseConfigKey) ? baseConfigKey : null;
    }

    /**
     * A linear reflective scan over all declared fields, done once for every incoming prefixed
     * key.
     */
    private boolean hasConfigKey(String configKey) {
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation != null && annotation.value().equals(configKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parsed from the stored string on every call. Returns an unmodifiable list, which is empty
     * when no address is set.
     */
    public List<String> getEventReportAddresses() {
        return parseAddressList(eventReportAddress);
    }

    public boolean isEventReportEnable() {
        return eventReportEnable;
    }

    public int getEventReportInternal() {
        return eventReportInternal;
    }

    public boolean isReportEnable() {
        return reportEnable;
    }

    public List<String> getReportAddresses() {
        return parseAddressList(reportAddress);
    }

    /**
     * Splits on commas, trims each item and drops blanks, so " a , ,b" gives [a, b]. Null or ""
     * gives the shared immutable empty list.
     */
    private static List<String> parseAddressList(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return Collections.emptyList();
        }
        String[] items = raw.split(",");
        List<String> result = new ArrayList<>(items.length);
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
                String value = item.trim();
                if (!TextUtils.isEmpty(value)) {
                    result.add(value);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    public String getLogName() {
        return TextUtils.isEmpty(logName) ? "vodka_sdk" : logName;
    }

    /**
     * Normalized again on read, so even an instance that was never sanitized reports a level
     * mapped through VodkaLogLevel's rules.
     */
    public int getLogLevel() {
        return VodkaLogLevel.Companion.normalize(logLevel);
    }

    public int getLogMaxFileMb() {
        return logMaxFileMb;
    }

    public int getTcpTimeout() {
        return tcpTimeout;
    }

    public int getTcpRetries() {
        return tcpRetries;
    }

    public int getTcpRetryDelayMs() {
        return tcpRetryDelayMs;
    }

    public int getTcpMaxRetryDelayMs() {
        return tcpMaxRetryDelayMs;
    }

    public int getTcpHeartbeatInternal() {
        return tcpHeartbeatInternal;
    }

    public int getAudioDataChannelPingIntervalMs() {
        return audioDataChannelPingIntervalMs > 0 ? audioDataChannelPingIntervalMs : 15000;
    }


    public String getAudioIceParams() {
        return audioIceParams;
    }

    /**
     * Returns null rather than a default when slot 1 is absent, unparsable, -1 or outside
     * 1000–300000, so the caller can leave the setting untouched. With the initial string, slot 1
     * is 5000, so 5000 is returned.
     */
    public Integer getAudioIceUnwritableTimeoutMs() {
        return optionalPositiveIntAt(splitParams(audioIceParams), 1, 1000, 300000);
    }

    /**
     * These follow the same null-for-unset rule on slots 2–5. The check-interval slot may have
     * been set to -1 by sanitizing when it exceeded the receiving timeout, and it then reads as
     * null.
     */
    public Integer getAudioIceUnwritableMinChecks() {
        return optionalPositiveIntAt(splitParams(audioIceParams), 2, 1, 100);
    }

    public Integer getAudioIceCheckMinIntervalMs() {
        return optionalPositiveIntAt(splitParams(audioIceParams), 3, 20, 60000);
    }

    public Integer getAudioIceStunCandidateKeepaliveIntervalMs() {
        return optionalPositiveIntAt(splitParams(audioIceParams), 4, 1000, 300000);
    }

    public Integer getAudioIceStableWritableConnectionPingIntervalMs() {
        return optionalPositiveIntAt(splitParams(audioIceParams), 5, 1000, 300000);
    }

    public int getAudioIceBundlePolicy() {
        return audioIceBundlePolicy;
    }

    public String getAudioIceBundlePolicyName() {
        return formatAudioIceBundlePolicy(audioIceBundlePolicy);
    }

    /**
     * Slot 0 is returned as a plain int and -1 passes through, so callers must treat -1 as unset
     * themselves.
     */
    public int getAudioIceConnectionReceivingTimeoutMs() {
        return intAt(splitParams(audioIceParams), 0, -1);
    }

    /**
     * Slot 6, which is 0 or 1 after sanitizing. The name getter prints 1 as LOW_COST and anything
     * else as ALL.
     */
    public int getAudioIceCandidateNetworkPolicy() {
        return intAt(splitParams(audioIceParams), 6, 0);
    }

    public String getAudioIceCandidateNetworkPolicyName() {
        return formatAudioIceCandidateNetworkPolicy(getAudioIceCandidateNetworkPolicy());
    }

    /**
     * Slot 7; 0 prints as GATHER_ONCE and anything else as GATHER_CONTINUALLY.
     */
    public int getAudioIceContinualGatheringPolicy() {
        return intAt(splitParams(audioIceParams), 7, 1);
    }

    public String getAudioIceContinualGatheringPolicyName() {
        return formatAudioIceContinualGatheringPolicy(getAudioIceContinualGatheringPolicy());
    }

    public String getAudioIceRecoveryParams() {
        return audioIceRecoveryParams;
    }

    /**
     * Widened from int to long for callers. After sanitizing, all four recovery slots are present,
     * so the literal fallbacks only matter for a string that was never sanitized.
     */
    public long getAudioIceDisconnectedGracePeriodMs() {
        return intAt(splitParams(audioIceRecoveryParams), 0, 5000);
    }

    public long getAudioIceRestartRecoveryTimeoutMs() {
        return intAt(splitParams(audioIceRecoveryParams), 1, 5000);
    }

    public long getAudioIceRestartFailureRetryDelayMs() {
        return intAt(splitParams(audioIceRecoveryParams), 2, 1000);
    }

    public int getAudioIceMaxRestartAttempts() {
        return intAt(splitParams(audioIceRecoveryParams), 3, 2);
    }

    public String getAudioDtlsParams() {
        return audioDtlsParams;
    }

    public AudioAecAlg getAudioAecAlg() {
        return audioAecAlg;
    }

    public AudioAgcAlg getAudioAgcAlg() {
        return audioAgcAlg;
    }

    public AudioNsAlg getAudioNsAlg() {
        return audioNsAlg;
    }

    /**
     * Parses the stored pairs into a fresh LinkedHashMap on each call, preserving their order.
     * With AEC3_NEW selected, the stored string already holds the new-parameter set.
     */
    public Map<String, String> getAudioGoogAEC3Params() {
        return parseKeyValueParams(audioGoogAEC3Param);
    }

    public Map<String, String> getAudioGoogAEC3NewParams() {
        return parseKeyValueParams(audioGoogAEC3NewParam);
    }

    public int getAudioAec3AppendDelayMs() {
        return audioAec3AppendDelayMs;
    }

    public boolean isAudioAec3LocalDelayCacheEnable() {
        return audioAec3LocalDelayCacheEnable;
    }

    public int getAudioFixedGain() {
        return audioFixedGain;
    }

    public int getAudioFixedGainCeiling() {
        return audioFixedGainCeiling;
    }

    public int getAudioInitialCaptureMuteMs() {
        return audioInitialCaptureMuteMs;
    }

    public boolean isAudioGoogNoiseSuppression() {
        return audioGoogNoiseSuppression;
    }

    public AudioNoiseSuppressionLevel getAudioGoogNoiseSuppressionLevel() {
        return audioGoogNoiseSuppressionLevel;
    }

    public boolean isAudioGoogRnnNoiseSuppression() {
        return audioGoogRnnNoiseSuppression;
    }

    /**
     * Only the exact value 1 in slot 0 enables the gate; sanitizing has already limited the slot
     * to 0 or 1.
     */
    public boolean isAudioGoogRnnNoiseSuppressionVadGateEnabled() {
        return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 0, 0) == 1;
    }

    /**
     * The float getters read the sanitized slots. Their literal fallbacks are used only when a
     * slot is missing or unparsable; a readable slot always wins.
     */
    public float getAudioGoogRnnNoiseSuppressionVadThreshold() {
        return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 1, 0.85f);
    }

    public float getAudioGoogRnnNoiseSuppressionAttenuationGain() {
        return floatAt(splitParams(audioGoogRnnNoiseSuppressionParams), 2, 0.05f);
    }

    public int getAudioGoogRnnNoiseSuppressionGraceMs() {
        return intAt(splitParams(audioGoogRnnNoiseSuppressionParams), 3, 200);
    }

    public boolean isAudioGoogHowlingSuppression() {
        return audioGoogHowlingSuppression;
    }

    /**
     * Reads slots 0–6 of the howling string; after sanitizing, each lies in the range listed on
     * the field.
     */
    public float getAudioGoogHowlingShiftHz() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 0, 8.0f);
    }

    public float getAudioGoogHowlingThreshold() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 1, 0.20f);
    }

    public float getAudioGoogHowlingDampingGain() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 2, 0.25f);
    }

    public int getAudioGoogHowlingFramesTrigger() {
        return intAt(splitParams(audioGoogHowlingSuppressionParams), 3, 30);
    }

    public int getAudioGoogHowlingDampingFrames() {
        return intAt(splitParams(audioGoogHowlingSuppressionParams), 4, 60);
    }

    public float getAudioGoogHowlingMakeupGain() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 5, 1.0f);
    }

    public float getAudioGoogHowlingCutoffHz() {
        return floatAt(splitParams(audioGoogHowlingSuppressionParams), 6, 1500.0f);
    }

    public boolean isAudioGoogTransientSuppression() {
        return audioGoogTransientSuppression;
    }

    /**
     * Reads the three transient-suppression slots. The literals here apply only when a slot cannot
     * be read, which does not happen once sanitizing has rewritten all three.
     */
    public float getAudioGoogTransientSuppressionAttenuationGain() {
        return floatAt(splitParams(audioGoogTransientSuppressionParams), 0, 0.08f);
    }

    public float getAudioGoogTransientSuppressionSpikeRatio() {
        return floatAt(splitParams(audioGoogTransientSuppressionParams), 1, 2.0f);
    }

    public int getAudioGoogTransientSuppressionHoldFrames() {
        return intAt(splitParams(audioGoogTransientSuppressionParams), 2, 5);
    }

    public boolean isAudioGoogMicTouchDetector() {
        return audioGoogMicTouchDetector;
    }

    /**
     * Reads the nine mic-touch slots in field order, each already range-checked during sanitizing.
     */
    public float getAudioGoogMicTouchDetectorDuckGain() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 0, 0.1f);
    }

    public int getAudioGoogMicTouchDetectorHoldMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 1, 80);
    }

    public int getAudioGoogMicTouchDetectorReleaseMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 2, 200);
    }

    public float getAudioGoogMicTouchDetectorRmsThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 3, 0.15f);
    }

    public float getAudioGoogMicTouchDetectorZcrThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 4, 0.25f);
    }

    public float getAudioGoogMicTouchDetectorHfRatioThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 5, 0.45f);
    }

    public float getAudioGoogMicTouchDetectorDuckCutoffHz() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 6, 2000.0f);
    }

    public int getAudioGoogMicTouchDetectorSustainMs() {
        return intAt(splitParams(audioGoogMicTouchDetectorParams), 7, 80);
    }

    public float getAudioGoogMicTouchDetectorPeriodicityThreshold() {
        return floatAt(splitParams(audioGoogMicTouchDetectorParams), 8, 0.6f);
    }

    public boolean isAudioGoogHighpassFilter() {
        return audioGoogHighpassFilter;
    }

    public boolean isAudioGoogCaptureLowPassFilter() {
        return audioGoogCaptureLowPassFilter;
    }

    public int getAudioGoogCaptureLowPassFilterHz() {
        return audioGoogCaptureLowPassFilterHz;
    }

    public boolean isAudioGoogAutoGainControl() {
        return audioGoogAutoGainControl;
    }

    public boolean isAudioGoogAutoGainControl2() {
        return audioGoogAutoGainControl2;
    }

    /**
     * Each flag is true only when its slot holds exactly 1.
     */
    public boolean isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() {
        return intAt(splitParams(audioGoogAutoGainControl2Params), 0, 1) == 1;
    }

    public boolean isAudioGoogAutoGainControl2InputVolumeControllerEnabled() {
        return intAt(splitParams(audioGoogAutoGainControl2Params), 1, 0) == 1;
    }

    public float getAudioGoogAutoGainControl2HeadroomDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 2, 5.0f);
    }

    public float getAudioGoogAutoGainControl2MaxGainDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 3, 15.0f);
    }

    public float getAudioGoogAutoGainControl2InitialGainDb() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 4, 8.0f);
    }

    public float getAudioGoogAutoGainControl2MaxGainChangeDbPerSec() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 5, 20.0f);
    }

    public float getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs() {
        return floatAt(splitParams(audioGoogAutoGainControl2Params), 6, -60.0f);
    }

    public boolean isAudioGoogCaptureLevelAdjustment() {
        return audioGoogCaptureLevelAdjustment;
    }

    public float getAudioGoogCaptureLevelAdjustmentPreGainFactor() {
        return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 0, 1.4f);
    }

    public float getAudioGoogCaptureLevelAdjustmentPostGainFactor() {
        return floatAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 1, 1.0f);
    }

    public boolean isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() {
        return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 2, 0) == 1;
    }

    public int getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel() {
        return intAt(splitParams(audioGoogCaptureLevelAdjustmentParams), 3, 255);
    }

    /**
     * The SpeexDsp flags occupy slots 0–2 and are true only for 1; the tuning values follow in
     * slots 3–6.
     */
    public boolean isAudioGoogSpeexDspAecEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 0, 0) == 1;
    }

    public boolean isAudioGoogSpeexDspNsEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 1, 0) == 1;
    }

    public boolean isAudioGoogSpeexDspAgcEnabled() {
        return intAt(splitParams(audioGoogSpeexDspParams), 2, 0) == 1;
    }

    public int getAudioGoogSpeexDspNsSuppressDb() {
        return intAt(splitParams(audioGoogSpeexDspParams), 3, -25);
    }

    public float getAudioGoogSpeexDspAgcLevel() {
        return floatAt(splitParams(audioGoogSpeexDspParams), 4, 24000.0f);
    }

    public int getAudioGoogSpeexDspAgcMaxGainDb() {
        return intAt(splitParams(audioGoogSpeexDspParams), 5, 30);
    }

    public int getAudioGoogSpeexDspEchoFilterMs() {
        return intAt(splitParams(audioGoogSpeexDspParams), 6, 200);
    }

    /**
     * Ptime comes from slot 0 of the Opus SDP string and is already limited to 10, 20, 40, 60 or
     * 120.
     */
    public int getAudioPtime() {
        return intAt(splitParams(audioOpusSdpParams), 0, 20);
    }

    public int getAudioPayloadType() {
        return audioPayloadType;
    }

    public int getAudioOpusSampleRate() {
        return audioOpusSampleRate;
    }

    public int getAudioOpusOutputSampleRate() {
        return audioOpusOutputSampleRate;
    }

    public int getAudioOpusComplexity() {
        return audioOpusComplexity;
    }

    /**
     * Slots 1–7 of the Opus SDP string, returned as ints. After sanitizing, the FEC, sprop-stereo,
     * stereo and DTX slots are 0 or 1, and the signal type is −1, 0 or 1.
     */
    public int getAudioOpusMaxPlaybackRate() {
        return intAt(splitParams(audioOpusSdpParams), 1, 16000);
    }

    public int getAudioOpusMaxAverageBitRate() {
        return intAt(splitParams(audioOpusSdpParams), 2, 18000);
    }

    public int getAudioOpusUseInbandFec() {
        return intAt(splitParams(audioOpusSdpParams), 3, 1);
    }

    public int getAudioOpusSpropStereo() {
        return intAt(splitParams(audioOpusSdpParams), 4, 0);
    }

    public int getAudioOpusStereo() {
        return intAt(splitParams(audioOpusSdpParams), 5, 0);
    }

    public int getAudioOpusUseDtx() {
        return intAt(splitParams(audioOpusSdpParams), 6, 1);
    }

    public int getAudioOpusSignalType() {
        return intAt(splitParams(audioOpusSdpParams), 7, -1);
    }

    public boolean isAudioOpusExternalVadDtxEnable() {
        return audioOpusExternalVadDtxEnable;
    }

    public int getAudioChannelCount() {
        return audioChannelCount;
    }

    public int getAudioFrameSizeMs() {
        return audioFrameSizeMs;
    }

    public int getAudioBitRate() {
        return audioBitRate;
    }

    public int getAudioBufferDuration() {
        return audioBufferDuration;
    }

    /**
     * The three RTP extension flags read slots 0–2. The literal fallback 1 only matters for a
     * missing slot, while the field's initial "0#0#0" keeps all three off.
     */
    public boolean isAudioRtpExtensionAudioLevelEnabled() {
        return intAt(splitParams(audioRtpHeaderExtensions), 0, 1) == 1;
    }

    public boolean isAudioRtpExtensionAbsSendTimeEnabled() {
        return intAt(splitParams(audioRtpHeaderExtensions), 1, 1) == 1;
    }

    public boolean isAudioRtpExtensionTransportCcEnabled() {
        return intAt(splitParams(audioRtpHeaderExtensions), 2, 1) == 1;
    }

    /**
     * After sanitizing, slot 0 lies in 1–16 and slot 1 in 0–16.
     */
    public int getAudioInitialRemoteSpeakingCount() {
        return intAt(splitParams(audioRemoteSpeakingCountInfo), 0, 3);
    }

    public int getAudioMaxRemoteSpeakingCount() {
        return intAt(splitParams(audioRemoteSpeakingCountInfo), 1, 0);
    }

    public boolean isAudioSdpCompressEnable() {
        return audioSdpCompressEnable;
    }

    public String getAudioRemoteSpeakingCountInfo() {
        return audioRemoteSpeakingCountInfo;
    }

    public String getAudioRtpHeaderExtensions() {
        return audioRtpHeaderExtensions;
    }

    /**
     * The speech and silence thresholds come from slots 2 and 3 of the built-in VAD string.
     */
    public int getAudioVadSpeechThreshold() {
        return intAt(splitBuiltinVadParams(), 2, 60);
    }

    public int getAudioVadSilenceThreshold() {
        return intAt(splitBuiltinVadParams(), 3, 60);
    }

    /**
     * Re-checks the frame size on read, so even an unsanitized string only yields 10, 20 or 30.
     */
    public int getAudioVadFrameMs() {
        return sanitizeVadFrameMs(intAt(splitBuiltinVadParams(), 1, 10));
    }

    /**
     * An unknown mode value maps to AGGRESSIVE through fromValue.
     */
    public AudioVadMode getAudioVadMode() {
        return AudioVadMode.fromValue(intAt(splitBuiltinVadParams(), 0, AudioVadMode.AGGRESSIVE.getValue()));
    }

    /**
     * Falls back to the built-in VAD speech threshold only when slot 0 is missing or invalid.
     * Sanitizing already replaces an invalid slot with 60, so after an update the speaking
     * string's own value is used.
     */
    public int getAudioSignalingVadSpeechThreshold() {
        return intInRangeAt(splitSpeakingVadParams(), 0, getAudioVadSpeechThreshold(), 1, Integer.MAX_VALUE);
    }

    public int getAudioSignalingVadSilenceThreshold() {
        return intInRangeAt(splitSpeakingVadParams(), 1, getAudioVadSilenceThreshold(), 1, Integer.MAX_VALUE);
    }

    /**
     * The hangover is limited to 300–800 ms, so 900 reads as 500.
     */
    public int getAudioSignalingSpeakingStatusHangoverMs() {
        return intInRangeAt(splitSpeakingVadParams(), 2, 500, 300, 800);
    }

    public boolean isAudioPcmDumpEnable() {
        return audioPcmDumpEnable;
    }

    /**
     * The jitter-buffer values come from their five slots; the fast-accelerate flag is true only
     * for 1.
     */
    public int getAudioJitterBufferPostponeDecodeLevel() {
        return intAt(splitParams(audioJitterBufferParams), 0, 40);
    }

    public boolean isAudioJitterBufferFastAccelerate() {
        return intAt(splitParams(audioJitterBufferParams), 1, 0) == 1;
    }

    public int getAudioJitterBufferMaxPackets() {
        return intAt(splitParams(audioJitterBufferParams), 2, 100);
    }

    public int getAudioJitterBufferMinDelayMs() {
        return intAt(splitParams(audioJitterBufferParams), 3, 80);
    }

    public int getAudioJitterBufferMaxDelayMs() {
        return intAt(splitParams(audioJitterBufferParams), 4, 600);
    }

    public boolean isAudioDynamicFecEnabled() {
        return audioDynamicFecEnable;
    }

    /**
     * Ranges are re-checked on read with the same limits sanitizing used, so the values hold even
     * for an unsanitized string.
     */
    public int getAudioDynamicFecLossOnPercent() {
        return intInRangeAt(splitParams(audioDynamicFecParams), 0, 5, 0, 100);
    }

    public int getAudioDynamicFecLossOffPercent() {
        return intInRangeAt(splitParams(audioDynamicFecParams), 1, 2, 0, 100);
    }

    public int getAudioDynamicFecRttThresholdMs() {
        return intInRangeAt(splitParams(audioDynamicFecParams), 2, 0, 0, 10000);
    }

    public boolean isAudioUplinkLossSimEnabled() {
        return audioUplinkLossSimEnable;
    }

    /**
     * Re-checks both simulation slots on read: loss percent must lie in 0–100 and burst length in
     * 1–1000.
     */
    public int getAudioUplinkLossSimLossPercent() {
        return intInRangeAt(splitParams(audioUplinkLossSimParams), 0, 10, 0, 100);
    }

    public int getAudioUplinkLossSimBurstLength() {
        return intInRangeAt(splitParams(audioUplinkLossSimParams), 1, 1, 1, 1000);
    }

    /**
     * Echo mode and delay come from the two AECM slots. They are read without range checks because
     * sanitizing has already applied them.
     */
    public int getAudioAecmEchoMode() {
        return intAt(splitParams(audioAecmParam), 0, 2);
    }

    public int getAudioAecmDelayBlocks() {
        return intAt(splitParams(audioAecmParam), 1, 0);
    }

    public float getAudioPlayoutBufferSizeFactor() {
        return audioPlayoutBufferSizeFactor;
    }

    public boolean isAudioDevicePeriodicStatsEnable() {
        return audioDevicePeriodicStatsEnable;
    }

    public boolean isAudioTrackAttributeCacheEnable() {
        return audioTrackAttributeCacheEnable;
    }

    public int getAudioOpenSLESMode() {
        return audioOpenSLESMode;
    }

    public int getAudioOpenSLESPerformanceMode() {
        return audioOpenSLESPerformanceMode;
    }

    public int getAudioRecordSource() {
        return audioRecordSource;
    }

    public int getStatsSkipMemberThreshold() {
        return statsSkipMemberThreshold;
    }

    public boolean isRtpPacketLogEnable() {
        return rtpPacketLogEnable;
    }

    public boolean isThreadWatchdogEnable() {
        return threadWatchdogEnable;
    }

    /**
     * Watchdog values are range-checked again on read; the stall-above-heartbeat rule is only
     * applied when sanitizing.
     */
    public int getThreadWatchdogHeartbeatMs() {
        return intInRangeAt(splitParams(threadWatchdogParams), 0, 1000, 200, 10000);
    }

    public int getThreadWatchdogStallThresholdMs() {
        return intInRangeAt(splitParams(threadWatchdogParams), 1, 3000, 500, 60000);
    }

    public int getThreadWatchdogReDumpIntervalMs() {
        return intInRangeAt(splitParams(threadWatchdogParams), 2, 5000, 1000, 600000);
    }

    public boolean isAudioEncoderQueueDropEnable() {
        return audioEncoderQueueDropEnable;
    }

    /**
     * Re-checked to 50–5000 on read.
     */
    public int getAudioEncoderQueueDropMaxLatencyMs() {
        return intInRangeAt(splitParams(audioEncoderQueueDropParams), 0, 300, 50, 5000);
    }

    public boolean isAudioHeapTrimEnable() {
        return audioHeapTrimEnable;
    }

    /**
     * Read without a range check, so a 0 kept by sanitizing comes through as 0.
     */
    public int getAudioHeapTrimIntervalMs() {
        return intAt(splitParams(audioHeapTrimParams), 0, 10000);
    }

    /**
     * The public setters clamp with the same static sanitizers used on update. The next updateData
     * resets every annotated field, so values set here are replaced by server or initial values.
     */
    public void setAudioFixedGain(int audioFixedGain) {
        this.audioFixedGain = sanitizeAudioFixedGain(audioFixedGain);
    }

    public void setAudioFixedGainCeiling(int audioFixedGainCeiling) {
        this.audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(audioFixedGainCeiling);
    }

    /**
     * Stored as given; like the other setters, it is overwritten by the next updateData.
     */
    public void setAudioPcmDumpEnable(boolean audioPcmDumpEnable) {
        this.audioPcmDumpEnable = audioPcmDumpEnable;
    }

    public void setAudioInitialCaptureMuteMs(int audioInitialCaptureMuteMs) {
        this.audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(audioInitialCaptureMuteMs);
    }

    public int getAudioWebRtcLogSeverity() {
        if (audioWebRtcLogSeverity < 0 || audioWebRtcLogSeverity > 4) {
            return 2;
        }
        return audioWebRtcLogSeverity;
    }

    /**
     * Rebuilds the whole config from one response. Defaults come first, so keys absent from this
     * response do not keep values from an earlier one. Values are indexed by name, and a repeated
     * name keeps its last entry. Prefixed overrides are set aside, the rest are written into
     * fields, then sanitizing and the AEC3 dependency run. Overrides take effect only when
     * applyChannelEnvType is called afterwards.
     */
    public void updateData(Http.CSMajorLoginResp resp) {
        // Even the empty path sanitizes and normalizes, so the resulting state has the same form
        // as after a real update.
        if (resp == null || resp.getValuesCount() == 0) {
            Logger.warn("MajorLoginResp is null or has no config values, reset to default net configs");
            resetToDefaults();
            sanitizeRuntimeOverrides();
            normalizeAudioConfigDependencies();
            return;
        }
        resetToDefaults();
        Map<String, Common.SDK.Value> configMap = new HashMap<>();
        for (Common.SDK.Value value : resp.getValuesList()) {
            configMap.put(value.getName(), value);
        }
        // Collecting only records the prefixed keys and changes no field, so its position relative
        // to applyConfigMap does not affect the result.
        collectComplexConfigOverrides(configMap);
        applyConfigMap(configMap);
        sanitizeRuntimeOverrides();
        normalizeAudioConfigDependencies();
        // The dump only goes out when the normalized log level is Debug or more verbose, and it
        // passes through LogSanitizer first.
        if (isDebugLogEnabled()) {
            Logger.info("Net configs refreshed: %s", LogSanitizer.sanitize(toString()));
        }
    }

    private void resetToDefaults() {
        complexConfigOverrides.clear();
        VodkaNetConfigs defaults = new VodkaNetConfigs();
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation == null) {
                continue;
            }
            // setAccessible is needed because all the fields are private. A failure on one field
            // is logged and the loop continues with the rest.
            field.setAccessible(true);
            try {
                field.set(this, field.get(defaults));
            } catch (IllegalAccessException e) {
                Logger.error(e, "Failed to reset field '%s' to default", field.getName());
            }
        }
    }

    private void applyConfigMap(Map<String, Common.SDK.Value> configMap) {
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation == null) continue;

            String key = annotation.value();
            if (!configMap.containsKey(key)) continue;

            Common.SDK.Value valObj = configMap.get(key);
            if (null != valObj) {
                applyConfigValue(field, key, valObj.getValue());
            }
        }
    }

    /**
     * Parses the text according to the field's declared type. An unparsable int, float or enum id
     * throws, is logged and returns false, leaving the old value. An empty string for a String
     * field is skipped, so a String can never be cleared this way. Booleans never fail, because
     * unknown text reads as false. For example, "abc" for an int field logs an error and keeps the
     * default.
     */
    private boolean applyConfigValue(Field field, String key, String value) {
        field.setAccessible(true);
        try {
            Class<?> type = field.getType();
            boolean applied = true;
            if (type == boolean.class) {
                field.setBoolean(this, parseBooleanConfigValue(value));
            } else if (type == int.class) {
                field.setInt(this, Integer.parseInt(value));
            } else if (type == float.class) {
                field.setFloat(this, Float.parseFloat(value));
            } else if (type == String.class) {
                if (TextUtils.isEmpty(value)) {
                    return false;
                }
                field.set(this, value);
            } else if (type.isEnum()) {
                // Enum fields arrive as integer ids, so "4" for AUDIO_AEC_ALG gives AEC3_NEW.
                int enumId = Integer.parseInt(value);
                Object enumValue = resolveEnum(type, enumId);
                if (enumValue != null) {
                    field.set(this, enumValue);
                } else {
                    applied = false;
                }
            }
            return applied;
        } catch (Exception e) {
            Logger.error(e, "Failed to parse config key '%s' for field '%s'", key, field.getName());
            return false;
        }
    }

    private boolean isDebugLogEnabled() {
        return getLogLevel() <= VodkaLogLevel.Debug.getValue();
    }

    /**
     * Builds an independent instance from this one's annotated fields and override map, then
     * sanitizes and normalizes it. String and enum values are immutable, so sharing their
     * references does not couple the two instances.
     */
    public VodkaNetConfigs copy() {
        VodkaNetConfigs copy = new VodkaNetConfigs();
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation == null) {
                continue;
            }
            field.setAccessible(true);
            try {
                field.set(copy, field.get(this));
            } catch (IllegalAccessException e) {
                Logger.error(e, "Failed to copy field '%s'", field.getName());
            }
        }
        // The override map is final, so it is refilled rather than reassigned.
        copy.complexConfigOverrides.clear();
        copy.complexConfigOverrides.putAll(complexConfigOverrides);
        // Because the copy is re-sanitized, a copy of an instance that was never sanitized can
        // differ from it. The initial "8#0.20#…" howling string becomes "8.0#0.2#…", so copy() may
        // not equal this.
        copy.sanitizeRuntimeOverrides();
        copy.normalizeAudioConfigDependencies();
        return copy;
    }

    /**
     * Exports each annotated field under its key, in the format applyConfigValue reads back:
     * booleans as 1/0, enums as their ids, null strings as "". Iteration follows
     * getDeclaredFields, whose order is not specified. Empty strings are skipped on re-apply, so
     * feeding this map back leaves those fields at their defaults.
     */
    public Map<String, String> toConfigValueMap() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Field field : VodkaNetConfigs.class.getDeclaredFields()) {
            ConfigKey annotation = field.getAnnotation(ConfigKey.class);
            if (annotation == null) {
                continue;
            }
            field.setAccessible(true);
            try {
                result.put(annotation.value(), formatConfigValue(field.get(this)));
            } catch (IllegalAccessException e) {
                Logger.error(e, "Failed to read config field '%s'", field.getName());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * true gives "1", AudioAecAlg.AEC3_NEW gives "4", 1.5f gives "1.5", and null gives "".
     */
    private static String formatConfigValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return ((boolean) value) ? "1" : "0";
        }
        if (value instanceof AudioAecAlg) {
            return String.valueOf(((AudioAecAlg) value).getId());
        }
        if (value instanceof AudioAgcAlg) {
            return String.valueOf(((AudioAgcAlg) value).getId());
        }
        if (value instanceof AudioNsAlg) {
            return String.valueOf(((AudioNsAlg) value).getId());
        }
        if (value instanceof AudioVadMode) {
            return String.valueOf(((AudioVadMode) value).getValue());
        }
        if (value instanceof AudioNoiseSuppressionLevel) {
            return String.valueOf(((AudioNoiseSuppressionLevel) value).getValue());
        }
        return String.valueOf(value);
    }

    /**
     * A multi-line dump used for debug logging. Several entries go through getters, so they show
     * the normalized or fallback value. Policies print as a name with the number in brackets, such
     * as MAXBUNDLE(1).
     */
    @Override
    public String toString() {
        return "VodkaNetConfigs{" + '\n'
                + "  eventReportAddress='" + eventReportAddress + '\'' + ",\n"
                + "  eventReportEnable=" + eventReportEnable + ",\n"
                + "  eventReportInternal=" + eventReportInternal + ",\n"
                + "  reportEnable=" + reportEnable + ",\n"
                + "  reportAddress='" + reportAddress + '\'' + ",\n"
                + "  logName='" + getLogName() + '\'' + ",\n"
                + "  logLevel=" + getLogLevel() + ",\n"
                + "  logMaxFileMb=" + logMaxFileMb + ",\n"
                + "  tcpTimeout=" + tcpTimeout + ",\n"
                + "  tcpRetries=" + tcpRetries + ",\n"
                + "  tcpRetryDelayMs=" + tcpRetryDelayMs + ",\n"
                + "  tcpMaxRetryDelayMs=" + tcpMaxRetryDelayMs + ",\n"
                + "  audioDataChannelPingIntervalMs=" + getAudioDataChannelPingIntervalMs() + ",\n"
                + "  audioIceParams='" + audioIceParams + '\'' + ",\n"
                + "  audioIceRecoveryParams='" + audioIceRecoveryParams + '\'' + ",\n"
                + "  audioIceBundlePolicy=" + getAudioIceBundlePolicyName()
                + "(" + getAudioIceBundlePolicy() + ")" + ",\n"
                + "  audioDtlsParams='" + audioDtlsParams + '\'' + ",\n"
                + "  audioIceCandidateNetworkPolicy=" + getAudioIceCandidateNetworkPolicyName()
                + "(" + getAudioIceCandidateNetworkPolicy() + ")" + ",\n"
                + "  audioIceContinualGatheringPolicy=" + getAudioIceContinualGatheringPolicyName()
                + "(" + getAudioIceContinualGatheringPolicy() + ")" + ",\n"
                + "  audioAecAlg=" + audioAecAlg + ",\n"
                + "  audioAgcAlg=" + audioAgcAlg + ",\n"
                + "  audioNsAlg=" + audioNsAlg + ",\n"
                + "  audioGoogAEC3Param='" + audioGoogAEC3Param + '\'' + ",\n"
                + "  audioGoogAEC3NewParam='" + audioGoogAEC3NewParam + '\'' + ",\n"
                + "  audioAec3AppendDelayMs=" + audioAec3AppendDelayMs + ",\n"
                + "  audioAec3LocalDelayCacheEnable=" + audioAec3LocalDelayCacheEnable + ",\n"
                + "  audioFixedGain=" + audioFixedGain + ",\n"
                + "  audioFixedGainCeiling=" + audioFixedGainCeiling + ",\n"
                + "  audioInitialCaptureMuteMs=" + audioInitialCaptureMuteMs + ",\n"
                + "  audioAecmParam='" + audioAecmParam + '\'' + ",\n"
                + "  audioGoogNoiseSuppression=" + audioGoogNoiseSuppression + ",\n"
                + "  audioGoogNoiseSuppressionLevel=" + audioGoogNoiseSuppressionLevel + ",\n"
                + "  audioGoogRnnNoiseSuppression=" + audioGoogRnnNoiseSuppression + ",\n"
                + "  audioGoogRnnNoiseSuppressionParams='" + audioGoogRnnNoiseSuppressionParams + '\'' + ",\n"
                + "  audioGoogHowlingSuppression=" + audioGoogHowlingSuppression + ",\n"
                + "  audioGoogHowlingSuppressionParams='" + audioGoogHowlingSuppressionParams + '\'' + ",\n"
                + "  audioGoogTransientSuppression=" + audioGoogTransientSuppression + ",\n"
                + "  audioGoogTransientSuppressionParams='" + audioGoogTransientSuppressionParams + '\'' + ",\n"
                + "  audioGoogMicTouchDetector=" + audioGoogMicTouchDetector + ",\n"
                + "  audioGoogMicTouchDetectorParams='" + audioGoogMicTouchDetectorParams + '\'' + ",\n"
                + "  audioGoogHighpassFilter=" + audioGoogHighpassFilter + ",\n"
                + "  audioGoogCaptureLowPassFilter=" + audioGoogCaptureLowPassFilter + ",\n"
                + "  audioGoogCaptureLowPassFilterHz=" + audioGoogCaptureLowPassFilterHz + ",\n"
                + "  audioGoogAutoGainControl=" + audioGoogAutoGainControl + ",\n"
                + "  audioGoogAutoGainControl2=" + audioGoogAutoGainControl2 + ",\n"
                + "  audioGoogAutoGainControl2Params='" + audioGoogAutoGainControl2Params + '\'' + ",\n"
                + "  audioGoogSpeexDspParams='" + audioGoogSpeexDspParams + '\'' + ",\n"
                + "  audioGoogCaptureLevelAdjustment=" + audioGoogCaptureLevelAdjustment + ",\n"
                + "  audioGoogCaptureLevelAdjustmentParams='" + audioGoogCaptureLevelAdjustmentParams + '\'' + ",\n"
                + "  audioPtime=" + getAudioPtime() + ",\n"
                + "  audioPlayloadType=" + audioPayloadType + ",\n"
                + "  audioOpusSampleRate=" + audioOpusSampleRate + ",\n"
                + "  audioOpusOutputSampleRate=" + audioOpusOutputSampleRate + ",\n"
                + "  audioOpusComplexity=" + audioOpusComplexity + ",\n"
                + "  audioOpusExternalVadDtxEnable=" + audioOpusExternalVadDtxEnable + ",\n"
                + "  audioOpusSdpParams='" + audioOpusSdpParams + '\'' + ",\n"
                + "  audioRtpHeaderExtensions='" + audioRtpHeaderExtensions + '\'' + ",\n"
                + "  audioRemoteSpeakingCountInfo='" + audioRemoteSpeakingCountInfo + '\'' + ",\n"
                + "  audioSdpCompressEnable=" + audioSdpCompressEnable + ",\n"
                + "  audioChannelCount=" + audioChannelCount + ",\n"
                + "  audioFrameSizeMS=" + audioFrameSizeMs + ",\n"
                + "  audioBitRate=" + audioBitRate + ",\n"
                + "  audioBufferDurationSeconds=" + audioBufferDuration + ",\n"
                + "  audioBuiltinVadParams='" + audioBuiltinVadParams + '\'' + ",\n"
                + "  audioSpeakingVadParams='" + audioSpeakingVadParams + '\'' + ",\n"
                + "  audioPcmDumpEnable=" + audioPcmDumpEnable + ",\n"
                + "  audioJitterBufferParams='" + audioJitterBufferParams + '\'' + ",\n"
                + "  audioDynamicFecEnable=" + audioDynamicFecEnable + ",\n"
                + "  audioDynamicFecParams='" + audioDynamicFecParams + '\'' + ",\n"
                + "  audioUplinkLossSimEnable=" + audioUplinkLossSimEnable + ",\n"
                + "  audioUplinkLossSimParams='" + audioUplinkLossSimParams + '\'' + ",\n"
                + "  audioPlayoutBufferSizeFactor=" + audioPlayoutBufferSizeFactor + ",\n"
                + "  audioDevicePeriodicStatsEnable=" + audioDevicePeriodicStatsEnable + ",\n"
                + "  audioTrackAttributeCacheEnable=" + audioTrackAttributeCacheEnable + ",\n"
                + "  audioOpenSLESMode=" + audioOpenSLESMode + ",\n"
                + "  audioOpenSLESPerformanceMode=" + formatAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode) + ",\n"
                + "  audioRecordSource=" + formatAudioRecordSource(audioRecordSource) + ",\n"
                + "  statsSkipMemberThreshold=" + statsSkipMemberThreshold + ",\n"
                + "  rtpPacketLogEnable=" + rtpPacketLogEnable + ",\n"
                + "  threadWatchdogEnable=" + threadWatchdogEnable + ",\n"
                + "  threadWatchdogParams='" + threadWatchdogParams + '\'' + ",\n"
                + "  audioEncoderQueueDropEnable=" + audioEncoderQueueDropEnable + ",\n"
                + "  audioEncoderQueueDropParams='" + audioEncoderQueueDropParams + '\'' + ",\n"
                + "  audioHeapTrimEnable=" + audioHeapTrimEnable + ",\n"
                + "  audioHeapTrimParams='" + audioHeapTrimParams + '\'' + ",\n"
                + "  audioWebRtcLogSeverity=" + formatWebRtcLogSeverity(audioWebRtcLogSeverity) + ",\n"
                + "  complexConfigOverrides=" + complexConfigOverrides + '\n' + '}';
    }

    /**
     * Compares the configurable fields and the override map. logName goes through getLogName,
     * matching hashCode, which hashes the same getter. Float.compare makes two NaN factors compare
     * equal. The final constant fields are identical in every instance and are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        VodkaNetConfigs that = (VodkaNetConfigs) o;
        return eventReportEnable == that.eventReportEnable &&
                eventReportInternal == that.eventReportInternal &&
                reportEnable == that.reportEnable &&
                Objects.equals(getLogName(), that.getLogName()) &&
                logLevel == that.logLevel &&
                logMaxFileMb == that.logMaxFileMb &&
                tcpTimeout == that.tcpTimeout &&
                tcpRetries == that.tcpRetries &&
                tcpRetryDelayMs == that.tcpRetryDelayMs &&
                tcpMaxRetryDelayMs == that.tcpMaxRetryDelayMs &&
                tcpHeartbeatInternal == that.tcpHeartbeatInternal &&
                audioDataChannelPingIntervalMs == that.audioDataChannelPingIntervalMs &&
                Objects.equals(audioIceParams, that.audioIceParams) &&
                Objects.equals(audioIceRecoveryParams, that.audioIceRecoveryParams) &&
                audioIceBundlePolicy == that.audioIceBundlePolicy &&
                Objects.equals(audioDtlsParams, that.audioDtlsParams) &&
                audioAecAlg == that.audioAecAlg &&
                audioAgcAlg == that.audioAgcAlg &&
                audioNsAlg == that.audioNsAlg &&
                Objects.equals(audioGoogAEC3Param, that.audioGoogAEC3Param) &&
                Objects.equals(audioGoogAEC3NewParam, that.audioGoogAEC3NewParam) &&
                audioAec3AppendDelayMs == that.audioAec3AppendDelayMs &&
                audioAec3LocalDelayCacheEnable == that.audioAec3LocalDelayCacheEnable &&
                audioFixedGain == that.audioFixedGain &&
                audioFixedGainCeiling == that.audioFixedGainCeiling &&
                audioInitialCaptureMuteMs == that.audioInitialCaptureMuteMs &&
                audioGoogNoiseSuppression == that.audioGoogNoiseSuppression &&
                audioGoogNoiseSuppressionLevel == that.audioGoogNoiseSuppressionLevel &&
                audioGoogRnnNoiseSuppression == that.audioGoogRnnNoiseSuppression &&
                Objects.equals(audioGoogRnnNoiseSuppressionParams, that.audioGoogRnnNoiseSuppressionParams) &&
                audioGoogHowlingSuppression == that.audioGoogHowlingSuppression &&
                Objects.equals(audioGoogHowlingSuppressionParams, that.audioGoogHowlingSuppressionParams) &&
                audioGoogTransientSuppression == that.audioGoogTransientSuppression &&
                Objects.equals(audioGoogTransientSuppressionParams, that.audioGoogTransientSuppressionParams) &&
                audioGoogMicTouchDetector == that.audioGoogMicTouchDetector &&
                Objects.equals(audioGoogMicTouchDetectorParams, that.audioGoogMicTouchDetectorParams) &&
                audioGoogHighpassFilter == that.audioGoogHighpassFilter &&
                audioGoogCaptureLowPassFilter == that.audioGoogCaptureLowPassFilter &&
                audioGoogCaptureLowPassFilterHz == that.audioGoogCaptureLowPassFilterHz &&
                audioGoogAutoGainControl == that.audioGoogAutoGainControl &&
                audioGoogAutoGainControl2 == that.audioGoogAutoGainControl2 &&
                Objects.equals(audioGoogAutoGainControl2Params, that.audioGoogAutoGainControl2Params) &&
                Objects.equals(audioGoogSpeexDspParams, that.audioGoogSpeexDspParams) &&
                audioGoogCaptureLevelAdjustment == that.audioGoogCaptureLevelAdjustment &&
                Objects.equals(audioGoogCaptureLevelAdjustmentParams, that.audioGoogCaptureLevelAdjustmentParams) &&
                audioOpusSampleRate == that.audioOpusSampleRate &&
                audioOpusOutputSampleRate == that.audioOpusOutputSampleRate &&
                audioOpusComplexity == that.audioOpusComplexity &&
                audioOpusExternalVadDtxEnable == that.audioOpusExternalVadDtxEnable &&
                audioBufferDuration == that.audioBufferDuration &&
                Objects.equals(audioRemoteSpeakingCountInfo, that.audioRemoteSpeakingCountInfo) &&
                audioSdpCompressEnable == that.audioSdpCompressEnable &&
                Objects.equals(audioOpusSdpParams, that.audioOpusSdpParams) &&
                Objects.equals(audioRtpHeaderExtensions, that.audioRtpHeaderExtensions) &&
                audioPcmDumpEnable == that.audioPcmDumpEnable &&
                Objects.equals(audioBuiltinVadParams, that.audioBuiltinVadParams) &&
                Objects.equals(audioSpeakingVadParams, that.audioSpeakingVadParams) &&
                Objects.equals(audioJitterBufferParams, that.audioJitterBufferParams) &&
                audioDynamicFecEnable == that.audioDynamicFecEnable &&
                Objects.equals(audioDynamicFecParams, that.audioDynamicFecParams) &&
                audioUplinkLossSimEnable == that.audioUplinkLossSimEnable &&
                Objects.equals(audioUplinkLossSimParams, that.audioUplinkLossSimParams) &&
                Objects.equals(audioAecmParam, that.audioAecmParam) &&
                Float.compare(audioPlayoutBufferSizeFactor, that.audioPlayoutBufferSizeFactor) == 0 &&
                audioDevicePeriodicStatsEnable == that.audioDevicePeriodicStatsEnable &&
                audioTrackAttributeCacheEnable == that.audioTrackAttributeCacheEnable &&
                audioOpenSLESMode == that.audioOpenSLESMode &&
                audioOpenSLESPerformanceMode == that.audioOpenSLESPerformanceMode &&
                audioRecordSource == that.audioRecordSource &&
                statsSkipMemberThreshold == that.statsSkipMemberThreshold &&
                rtpPacketLogEnable == that.rtpPacketLogEnable &&
                threadWatchdogEnable == that.threadWatchdogEnable &&
                Objects.equals(threadWatchdogParams, that.threadWatchdogParams) &&
                audioEncoderQueueDropEnable == that.audioEncoderQueueDropEnable &&
                Objects.equals(audioEncoderQueueDropParams, that.audioEncoderQueueDropParams) &&
                audioHeapTrimEnable == that.audioHeapTrimEnable &&
                Objects.equals(audioHeapTrimParams, that.audioHeapTrimParams) &&
                audioWebRtcLogSeverity == that.audioWebRtcLogSeverity &&
                Objects.equals(eventReportAddress, that.eventReportAddress) &&
                Objects.equals(reportAddress, that.reportAddress) &&
                Objects.equals(complexConfigOverrides, that.complexConfigOverrides);
    }

    /**
     * Hashes the values equals compares plus the four constant fields. Those are equal in every
     * instance, so including them keeps equal objects at equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(eventReportAddress, eventReportEnable, eventReportInternal, reportEnable, reportAddress,
                getLogName(), logLevel, logMaxFileMb, tcpTimeout, tcpRetries, tcpRetryDelayMs, tcpMaxRetryDelayMs,
                tcpHeartbeatInternal, audioDataChannelPingIntervalMs, audioIceParams, audioIceRecoveryParams,
                audioIceBundlePolicy, audioDtlsParams, audioAecAlg, audioAgcAlg, audioNsAlg, audioGoogAEC3Param,
                audioGoogAEC3NewParam, audioAec3AppendDelayMs, audioAec3LocalDelayCacheEnable, audioFixedGain,
                audioFixedGainCeiling, audioInitialCaptureMuteMs,
                audioGoogNoiseSuppression, audioGoogNoiseSuppressionLevel, audioGoogRnnNoiseSuppression, audioGoogRnnNoiseSuppressionParams, audioGoogHowlingSuppression, audioGoogHowlingSuppressionParams, audioGoogTransientSuppression, audioGoogTransientSuppressionParams, audioGoogMicTouchDetector, audioGoogMicTouchDetectorParams, audioGoogHighpassFilter, audioGoogCaptureLowPassFilter,
                audioGoogCaptureLowPassFilterHz,
                audioGoogAutoGainControl, audioGoogAutoGainControl2, audioGoogAutoGainControl2Params, audioGoogSpeexDspParams, audioGoogCaptureLevelAdjustment, audioGoogCaptureLevelAdjustmentParams,
                audioOpusSampleRate, audioOpusOutputSampleRate, audioOpusComplexity, audioOpusExternalVadDtxEnable,
                audioBufferDuration,
                audioRemoteSpeakingCountInfo,
                audioSdpCompressEnable,
                audioChannelCount, audioFrameSizeMs, audioBitRate, audioPayloadType,
                audioOpusSdpParams,
                audioRtpHeaderExtensions, audioPcmDumpEnable, audioBuiltinVadParams, audioSpeakingVadParams, audioJitterBufferParams, audioDynamicFecEnable, audioDynamicFecParams,
                audioUplinkLossSimEnable, audioUplinkLossSimParams, audioAecmParam, audioPlayoutBufferSizeFactor, audioDevicePeriodicStatsEnable, audioTrackAttributeCacheEnable,
                audioOpenSLESMode, audioOpenSLESPerformanceMode, audioRecordSource,
                statsSkipMemberThreshold, rtpPacketLogEnable, threadWatchdogEnable, threadWatchdogParams, audioEncoderQueueDropEnable, audioEncoderQueueDropParams, audioHeapTrimEnable,
                audioHeapTrimParams, audioWebRtcLogSeverity,
                complexConfigOverrides);
    }

    /**
     * The -1 limit keeps trailing empty slots, so "1##" yields three parts, two of them empty;
     * readers treat empty slots as unparsable and use their defaults. Null or empty input gives an
     * empty array, so every slot falls back.
     */
    private static String[] splitParams(String params) {
        if (params == null || params.isEmpty()) {
            return new String[0];
        }
        return params.split("#", -1);
    }

    /**
     * Forces every field into its allowed form after raw values arrive. Order matters in two
     * places: tcpTimeout is settled before the heartbeat that must stay below it, and both retry
     * delays are bounded before the maximum is raised. String parameter sets are rewritten in
     * full, so every slot is present afterwards in a canonical number format.
     */
    private void sanitizeRuntimeOverrides() {
        logLevel = VodkaLogLevel.Companion.normalize(logLevel);
        logMaxFileMb = sanitizeLogMaxFileMb(logMaxFileMb);
        eventReportInternal = sanitizePositiveMs(eventReportInternal, 8000);
        tcpTimeout = sanitizeTcpTimeout(tcpTimeout);
        tcpRetryDelayMs = sanitizePositiveMs(tcpRetryDelayMs, 1000);
        tcpMaxRetryDelayMs = sanitizePositiveMs(tcpMaxRetryDelayMs, 10000);
        // Runs after both delays are bounded, so the raised maximum is itself within 1–300000.
        tcpMaxRetryDelayMs = Math.max(tcpRetryDelayMs, tcpMaxRetryDelayMs);
        tcpHeartbeatInternal = sanitizeTcpHeartbeatInternal(tcpHeartbeatInternal, tcpTimeout);
        tcpRetries = Math.max(0, tcpRetries);
        audioIceParams = sanitizeAudioIceParams(audioIceParams);
        audioIceRecoveryParams = sanitizeAudioIceRecoveryParams(audioIceRecoveryParams);
        audioDtlsParams = sanitizeAudioDtlsParams(audioDtlsParams);
        audioIceBundlePolicy = sanitizeAudioIceBundlePolicy(audioIceBundlePolicy);
        audioGoogAEC3Param = sanitizeKeyValueParams(audioGoogAEC3Param, "");
        audioGoogAEC3NewParam = sanitizeKeyValueParams(audioGoogAEC3NewParam, VodkaAEC3Config.AUDIO_GOOG_AEC3_NEW_PARAM);
        audioGoogRnnNoiseSuppressionParams = sanitizeRnnNoiseSuppressionParams(audioGoogRnnNoiseSuppressionParams);
        audioGoogHowlingSuppressionParams = sanitizeHowlingSuppressionParams(audioGoogHowlingSuppressionParams);
        audioGoogTransientSuppressionParams = sanitizeTransientSuppressionParams(audioGoogTransientSuppressionParams);
        audioGoogMicTouchDetectorParams = sanitizeMicTouchDetectorParams(audioGoogMicTouchDetectorParams);
        audioGoogAutoGainControl2Params = sanitizeAutoGainControl2Params(audioGoogAutoGainControl2Params);
        audioGoogSpeexDspParams = sanitizeSpeexDspParams(audioGoogSpeexDspParams);
        audioOpusSampleRate = sanitizeOpusSampleRate(audioOpusSampleRate);
        audioOpusOutputSampleRate = sanitizeOpusOutputSampleRate(audioOpusOutputSampleRate);
        audioOpusComplexity = sanitizeOpusComplexity(audioOpusComplexity);
        audioBufferDuration = sanitizeAudioBufferDuration(audioBufferDuration);
        audioOpusSdpParams = sanitizeOpusSdpParams(audioOpusSdpParams);
        audioRtpHeaderExtensions = sanitizeRtpHeaderExtensions(audioRtpHeaderExtensions);
        audioRemoteSpeakingCountInfo = sanitizeRemoteSpeakingCountInfo(audioRemoteSpeakingCountInfo);
        audioBuiltinVadParams = sanitizeBuiltinVadParams(audioBuiltinVadParams);
        audioSpeakingVadParams = sanitizeSpeakingVadParams(audioSpeakingVadParams);
        audioJitterBufferParams = sanitizeJitterBufferParams(audioJitterBufferParams);
        audioDynamicFecParams = sanitizeDynamicFecParams(audioDynamicFecParams);
        audioUplinkLossSimParams = sanitizeUplinkLossSimParams(audioUplinkLossSimParams);
        audioAecmParam = sanitizeAecmParam(audioAecmParam);
        audioAec3AppendDelayMs = sanitizeAec3AppendDelayMs(audioAec3AppendDelayMs);
        audioGoogCaptureLowPassFilterHz = sanitizeCaptureLowPassFilterHz(audioGoogCaptureLowPassFilterHz);
        audioFixedGain = sanitizeAudioFixedGain(audioFixedGain);
        audioFixedGainCeiling = sanitizeAudioFixedGainCeiling(audioFixedGainCeiling);
        audioInitialCaptureMuteMs = sanitizeAudioInitialCaptureMuteMs(audioInitialCaptureMuteMs);
        audioRecordSource = sanitizeAudioRecordSource(audioRecordSource);
        audioOpenSLESMode = sanitizeAudioOpenSLESMode(audioOpenSLESMode);
        audioOpenSLESPerformanceMode = sanitizeAudioOpenSLESPerformanceMode(audioOpenSLESPerformanceMode);
        audioPlayoutBufferSizeFactor = sanitizePlayoutBufferSizeFactor(audioPlayoutBufferSizeFactor);
        audioGoogCaptureLevelAdjustmentParams = sanitizeCaptureLevelAdjustmentParams(audioGoogCaptureLevelAdjustmentParams);
        threadWatchdogParams = sanitizeThreadWatchdogParams(threadWatchdogParams);
        audioEncoderQueueDropParams = sanitizeAudioEncoderQueueDropParams(audioEncoderQueueDropParams);
        audioHeapTrimParams = sanitizeAudioHeapTrimParams(audioHeapTrimParams);
        statsSkipMemberThreshold = sanitizeStatsSkipMemberThreshold(statsSkipMemberThreshold);
    }

    /**
     * Must run after sanitizing so that the copied string is the normalized new-parameter set.
     * Once AEC3_NEW is selected, getAudioGoogAEC3Params returns the new pairs; other algorithms
     * leave both strings unchanged.
     */
    private void normalizeAudioConfigDependencies() {
        if (audioAecAlg == AudioAecAlg.AEC3_NEW) {
            audioGoogAEC3Param = audioGoogAEC3NewParam;
        }
    }

    /**
     * Trims before parsing, so " 20 " reads as 20. A missing index or non-integer text such as
     * "2.5" or "" returns the default.
     */
    private static int intAt(String[] parts, int index, int defaultValue) {
        if (parts == null || index >= parts.length) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Out-of-range values are replaced, not clamped: with range 200–10000 and default 1000, 100
     * gives 1000.
     */
    private static int intInRangeAt(String[] parts, int index, int defaultValue, int min, int max) {
        int value = intAt(parts, index, defaultValue);
        if (value >= min && value <= max) {
            return value;
        }
        return defaultValue;
    }

    // -1 marks an unset value and is kept when allowUnset is true
    private static int intInRangeAt(String[] parts, int index, int defaultValue, int min, int max, boolean allowUnset) {
        // A missing slot gets its default before the -1 check, while an explicit -1 stays unset.
        // With allowUnset false, this behaves like the five-argument form.
        int value = intAt(parts, index, defaultValue);
        if (allowUnset && value == -1) {
            return value;
        }
        if (value >= min && value <= max) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Uses -1 as the internal missing marker. Every caller passes a positive minimum, so missing,
     * unset and invalid slots all come back as null.
     */
    private static Integer optionalPositiveIntAt(String[] parts, int index, int min, int max) {
        int value = intAt(parts, index, -1);
        if (value >= min && value <= max) {
            return value;
        }
        return null;
    }

    /**
     * Accepts only 0 or 1, so "2" or "true" returns the default.
     */
    private static int boolIntAt(String[] parts, int index, int defaultValue) {
        int value = intAt(parts, index, defaultValue);
        if (value == 0 || value == 1) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Float.parseFloat accepts text such as "NaN" and "Infinity", which this returns unchanged;
     * floatInRangeAt screens those out.
     */
    private static float floatAt(String[] parts, int index, float defaultValue) {
        if (parts == null || index >= parts.length) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(parts[index].trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Bounds are inclusive. NaN and infinities are rejected explicitly because NaN compares false
     * both ways and would otherwise slip past the comparisons.
     */
    private static float floatInRangeAt(String[] parts, int index, float defaultValue, float min, float max) {
        float value = floatAt(parts, index, defaultValue);
        if (Float.isNaN(value) || Float.isInfinite(value) || value < min || value > max) {
            return defaultValue;
        }
        return value;
    }

    private String[] splitBuiltinVadParams() {
        return splitParams(audioBuiltinVadParams);
    }

    private String[] splitSpeakingVadParams() {
        return splitParams(audioSpeakingVadParams);
    }

    private int sanitizeOpusSampleRate(int sampleRate) {
        if (sampleRate == 8000
                || sampleRate == 16000
                || sampleRate == 32000
                || sampleRate == 48000) {
            return sampleRate;
        }
        Logger.warn("Invalid AUDIO_OPUS_SAMPLE_RATE=%d, fallback to 16000", sampleRate);
        return 16000;
    }

    /**
     * Only these five values pass; 30 becomes 20.
     */
    private int sanitizePtime(int ptime) {
        if (ptime == 10 || ptime == 20 || ptime == 40 || ptime == 60 || ptime == 120) {
            return ptime;
        }
        return 20;
    }

    private int sanitizeOpusComplexity(int complexity) {
        if (complexity < 0) {
            return 0;
        }
        if (complexity > 10) {
            return 10;
        }
        return complexity;
    }

    /**
     * Keeps −1, 0 and 1; anything else becomes −1.
     */
    private int sanitizeOpusSignalType(int signalType) {
        if (signalType >= -1 && signalType <= 1) {
            return signalType;
        }
        return -1;
    }

    private int sanitizeOpusOutputSampleRate(int sampleRate) {
        if (sampleRate != 16000 && sampleRate != 48000) {
            Logger.warn("Invalid AUDIO_OPUS_OUTPUT_SAMPLE_RATE=%d, fallback to 16000", sampleRate);
            return 16000;
        }
        return sampleRate;
    }

    /**
     * Rebuilds all eight slots, so the string is always complete. "40#96000" keeps ptime 40 and
     * replaces 96000, which is above 48000, with 16000. The remaining six slots are filled with
     * 18000, 1, 0, 0, 1 and -1.
     */
    private String sanitizeOpusSdpParams(String params) {
        String[] parts = splitParams(params);
        int ptime = sanitizePtime(intAt(parts, 0, 20));
        int maxPlaybackRate = intInRangeAt(parts, 1, 16000, 8000, 48000);
        int maxAverageBitRate = intInRangeAt(parts, 2, 18000, 6000, 510000);
        int useInbandFec = boolIntAt(parts, 3, 1);
        int spropStereo = boolIntAt(parts, 4, 0);
        int stereo = boolIntAt(parts, 5, 0);
        int useDtx = boolIntAt(parts, 6, 1);
        int signalType = sanitizeOpusSignalType(intAt(parts, 7, -1));
        return ptime
                + "#" + maxPlaybackRate
                + "#" + maxAverageBitRate
                + "#" + useInbandFec
                + "#" + spropStereo
                + "#" + stereo
                + "#" + useDtx
                + "#" + signalType;
    }

    /**
     * Missing or invalid slots default to 1, so "1" becomes "1#1#1" and "0#2" becomes "0#1#1".
     */
    private String sanitizeRtpHeaderExtensions(String params) {
        String[] parts = splitParams(params);
        int audioLevel = boolIntAt(parts, 0, 1);
        int absSendTime = boolIntAt(parts, 1, 1);
        int transportCc = boolIntAt(parts, 2, 1);
        return audioLevel
                + "#" + absSendTime
                + "#" + transportCc;
    }

    private int sanitizeAudioBufferDuration(int durationMs) {
        if (durationMs <= 0 || durationMs > 300000) {
            return 60000;
        }
        return durationMs;
    }

    /**
     * Rejects zero, negatives and anything above 300000 ms, returning the caller's default
     * instead.
     */
    private int sanitizePositiveMs(int value, int defaultValue) {
        if (value <= 0 || value > 300000) {
            return defaultValue;
        }
        return value;
    }

    private int sanitizeTcpTimeout(int value) {
        if (value < 2000 || value > 300000) {
            return 5000;
        }
        return value;
    }

    /**
     * Keeps a heartbeat that is strictly below the timeout. Otherwise it uses timeout − 1000,
     * limited to 1000–3000. Timeout 5000 with heartbeat 8000 gives min(3000, 4000) = 3000; timeout
     * 2000 with heartbeat 3000 gives min(3000, max(1000, 1000)) = 1000.
     */
    private int sanitizeTcpHeartbeatInternal(int heartbeatInternal, int tcpTimeout) {
        int internal = sanitizePositiveMs(heartbeatInternal, 3000);
        if (internal < tcpTimeout) {
            return internal;
        }
        return Math.min(3000, Math.max(1000, tcpTimeout - 1000));
    }

    private int sanitizeLogMaxFileMb(int value) {
        if (value < 1 || value > 200) {
            return 20;
        }
        return value;
    }

    private int sanitizeAudioIceBundlePolicy(int value) {
        if (value < 0 || value > 2) {
            return 1;
        }
        return value;
    }

    /**
     * Unknown values print as MAXBUNDLE, the same value sanitizing falls back to.
     */
    public static String formatAudioIceBundlePolicy(int value) {
        switch (value) {
            case 0:
                return "BALANCED";
            case 2:
                return "MAXCOMPAT";
            case 1:
            default:
                return "MAXBUNDLE";
        }
    }

    public static String formatAudioIceCandidateNetworkPolicy(int value) {
        return value == 1 ? "LOW_COST" : "ALL";
    }

    public static String formatAudioIceContinualGatheringPolicy(int value) {
        return value == 0 ? "GATHER_ONCE" : "GATHER_CONTINUALLY";
    }

    /**
     * Formats as name(number), such as LATENCY(1); unknown numbers print as UNKNOWN(n).
     */
    public static String formatAudioOpenSLESPerformanceMode(int value) {
        return audioOpenSLESPerformanceModeName(value) + "(" + value + ")";
    }

    /**
     * −1 prints as AUTO, and values outside −1 to 1 print as UNKNOWN(n).
     */
    public static String formatAudioOpusSignalType(int value) {
        if (value == -1) {
            return "AUTO";
        }
        if (value == 0) {
            return "VOICE";
        }
        if (value == 1) {
            return "MUSIC";
        }
        return "UNKNOWN(" + value + ")";
    }

    /**
     * Formats as name(number); numbers outside 0–10 print as UNKNOWN(n).
     */
    public static String formatAudioRecordSource(int value) {
        return audioRecordSourceName(value) + "(" + value + ")";
    }

    /**
     * An out-of-range severity prints as INVALID->LS_WARNING(n), matching the fallback in
     * getAudioWebRtcLogSeverity.
     */
    public static String formatWebRtcLogSeverity(int value) {
        return webRtcLogSeverityName(value) + "(" + value + ")";
    }

    public static String audioOpenSLESPerformanceModeName(int value) {
        switch (value) {
            case 0:
                return "NONE";
            case 1:
                return "LATENCY";
            case 2:
                return "LATENCY_EFFECTS";
            case 3:
                return "POWER_SAVING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Sanitizing uses this exact 0–3 range, so every stored value has a real name.
     */
    public static boolean isValidAudioOpenSLESPerformanceMode(int value) {
        return value >= 0 && value <= 3;
    }

    public static String audioRecordSourceName(int value) {
        switch (value) {
            case MediaRecorder.AudioSource.DEFAULT:
                return "DEFAULT";
            case MediaRecorder.AudioSource.MIC:
                return "MIC";
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                return "VOICE_UPLINK";
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                return "VOICE_DOWNLINK";
            case MediaRecorder.AudioSource.VOICE_CALL:
                return "VOICE_CALL";
            case MediaRecorder.AudioSource.CAMCORDER:
                return "CAMCORDER";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                return "VOICE_RECOGNITION";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                return "VOICE_COMMUNICATION";
            case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                return "REMOTE_SUBMIX";
            case MediaRecorder.AudioSource.UNPROCESSED:
                return "UNPROCESSED";
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE:
                return "VOICE_PERFORMANCE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Shares the 0–10 range with the names above; sanitizeAudioRecordSource relies on it.
     */
    public static boolean isValidAudioRecordSource(int value) {
        return value >= MediaRecorder.AudioSource.DEFAULT && value <= MediaRecorder.AudioSource.VOICE_PERFORMANCE;
    }

    public static String webRtcLogSeverityName(int value) {
        switch (value) {
            case 0:
                return "LS_VERBOSE";
            case 1:
                return "LS_INFO";
            case 2:
                return "LS_WARNING";
            case 3:
                return "LS_ERROR";
            case 4:
                return "LS_NONE";
            default:
                return "INVALID->LS_WARNING";
        }
    }

    private int sanitizeAec3AppendDelayMs(int value) {
        if (value < 0 || value > 500) {
            return 0;
        }
        return value;
    }

    /**
     * Public so the setter and sanitizeRuntimeOverrides apply one rule. Zero is kept, and only
     * negative values are replaced.
     */
    public static int sanitizeAudioFixedGain(int value) {
        if (value < 0) {
            return 100;
        }
        return value;
    }

    /**
     * 0 or −5 gives 0, 30 gives 50, 75 stays 75, and 250 gives 100.
     */
    public static int sanitizeAudioFixedGainCeiling(int value) {
        if (value <= 0) {
            return 0;
        }
        return Math.max(50, Math.min(value, 100));
    }

    /**
     * −1 gives 0 and 800 gives 500.
     */
    public static int sanitizeAudioInitialCaptureMuteMs(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, 500);
    }

    /**
     * Logs a warning and returns 9 for any value outside 0–10.
     */
    private int sanitizeAudioRecordSource(int value) {
        if (isValidAudioRecordSource(value)) {
            return value;
        }
        Logger.warn("Invalid AUDIO_RECORD_SOURCE=%d, fallback to UNPROCESSED(%d)",
                value,
                MediaRecorder.AudioSource.UNPROCESSED);
        return MediaRecorder.AudioSource.UNPROCESSED;
    }

    private int sanitizeAudioOpenSLESMode(int value) {
        if (value < 0 || value > 2) {
            Logger.warn("Invalid AUDIO_OPENSL_ES_MODE=%d, fallback to 0", value);
            return 0;
        }
        return value;
    }

    private int sanitizeAudioOpenSLESPerformanceMode(int value) {
        if (isValidAudioOpenSLESPerformanceMode(value)) {
            return value;
        }
        Logger.warn("Invalid AUDIO_OPENSLES_PERFORMANCE_MODE=%d, fallback to LATENCY(1)", value);
        return 1;
    }

    /**
     * "a=1#b=#=c#d = 4" normalizes to "a=1#d=4". If nothing valid remains, the caller's default is
     * returned: "" for the AEC3 set and the VodkaAEC3Config constant for the new set.
     */
    private static String sanitizeKeyValueParams(String params, String defaultValue) {
        Map<String, String> parsed = parseKeyValueParams(params);
        if (parsed.isEmpty()) {
            return defaultValue;
        }
        return formatKeyValueParams(parsed);
    }

    /**
     * Splits on '#', then at the first '=', so a value may itself contain '='. A pair is skipped
     * when '=' is missing, first or last, or when the key or value is blank after trimming. A
     * repeated key keeps its first position and its last value.
     */
    private static Map<String, String> parseKeyValueParams(String params) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String param : splitParams(params)) {
            int separatorIndex = param.indexOf('=');
            if (separatorIndex <= 0 || separatorIndex == param.length() - 1) {
                continue;
            }
            String key = param.substring(0, separatorIndex).trim();
            String value = param.substring(separatorIndex + 1).trim();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * The inverse of parseKeyValueParams for the pairs it accepts, joined with '#' in map order.
     */
    public static String formatKeyValueParams(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append('#');
            }
            result.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return result.toString();
    }

    /**
     * Each numeric slot may be -1 for unset; other out-of-range values take the slot default. The
     * check interval is cleared to -1 when it exceeds a positive receiving timeout, so
     * "1000#5000#5#2000#…" keeps timeout 1000 and sets the interval to -1. A -1 timeout leaves the
     * interval alone. The two policy slots must be 0 or 1.
     */
    private String sanitizeAudioIceParams(String params) {
        String[] parts = splitParams(params);
        int timeoutMs = intInRangeAt(parts, 0, 2500, 1000, 300000, true);
        int unwritableTimeoutMs = intInRangeAt(parts, 1, 5000, 1000, 15000, true);
        int minChecks = intInRangeAt(parts, 2, 5, 1, 100, true);
        int checkInterval = intInRangeAt(parts, 3, 50, 20, 60000, true);
        if (timeoutMs > 0 && checkInterval > timeoutMs) {
            checkInterval = -1;
        }
        int stunCandidateKeepaliveMs = intInRangeAt(parts, 4, 10000, 1000, 300000, true);
        int stableWritableConnectionPingMs = intInRangeAt(parts, 5, 2500, 1000, 300000, true);
        int candidateNetworkPolicy = intInRangeAt(parts, 6, 0, 0, 1, false);
        int gatheringPolicy = intInRangeAt(parts, 7, 1, 0, 1, false);
        return timeoutMs
                + "#" + unwritableTimeoutMs
                + "#" + minChecks
                + "#" + checkInterval
                + "#" + stunCandidateKeepaliveMs
                + "#" + stableWritableConnectionPingMs
                + "#" + candidateNetworkPolicy
                + "#" + gatheringPolicy;
    }

    /**
     * All four slots are range-checked, and none of them has an unset value. A maxAttempts of 20
     * falls back to 2, while a retry delay of 0 is allowed.
     */
    private String sanitizeAudioIceRecoveryParams(String params) {
        String[] parts = splitParams(params);
        int disconnectedGraceMs = intInRangeAt(parts, 0, 5000, 1000, 60000, false);
        int restartTimeoutMs = intInRangeAt(parts, 1, 5000, 1000, 60000, false);
        int retryDelayMs = intInRangeAt(parts, 2, 1000, 0, 60000, false);
        int maxAttempts = intInRangeAt(parts, 3, 2, 0, 10, false);
        return disconnectedGraceMs
                + "#" + restartTimeoutMs
                + "#" + retryDelayMs
                + "#" + maxAttempts;
    }

    /**
     * Keeps each later value from dropping below the earlier one. The initial retry is raised to
     * the retry count if smaller, so "100#50" gives an initial retry of 100. Expiration accepts
     * 60000–86400000 ms, defaults to 86400000, and is raised to the initial retry if smaller.
     */
    private String sanitizeAudioDtlsParams(String params) {
        String[] parts = splitParams(params);
        int retries = intInRangeAt(parts, 0, 50, 1, 60000, false);
        int initialRetryMs = intInRangeAt(parts, 1, 1500, 1, 60000, false);
        if (initialRetryMs < retries) {
            initialRetryMs = retries;
        }
        int expirationMs = intInRangeAt(parts, 2, 24 * 60 * 60 * 1000, 60000, 24 * 60 * 60 * 1000, false);
        if (expirationMs < initialRetryMs) {
            expirationMs = initialRetryMs;
        }
        int pipelineMessages = intInRangeAt(parts, 3, 4, 1, 128, false);
        return retries
                + "#" + initialRetryMs
                + "#" + expirationMs
                + "#" + pipelineMessages;
    }

    /**
     * Rewrites all four slots. "2#1.5" becomes "0#0.85#0.05#200" because 2 is not a valid flag,
     * 1.5 is above 1.0, and the last two slots are missing.
     */
    private String sanitizeRnnNoiseSuppressionParams(String params) {
        String[] parts = splitParams(params);
        int vadGate = boolIntAt(parts, 0, 0);
        float vadThreshold = floatInRangeAt(parts, 1, 0.85f, 0.0f, 1.0f);
        float attenuationGain = floatInRangeAt(parts, 2, 0.05f, 0.0f, 1.0f);
        int graceMs = intInRangeAt(parts, 3, 200, 0, 10000);
        return vadGate
                + "#" + vadThreshold
                + "#" + attenuationGain
                + "#" + graceMs;
    }

    /**
     * "8" becomes "8.0#0.2#0.25#30#60#1.0#1500.0", because every float slot is printed in float
     * form and missing slots take their defaults.
     */
    private String sanitizeHowlingSuppressionParams(String params) {
        String[] parts = splitParams(params);
        float shiftHz = floatInRangeAt(parts, 0, 8.0f, 1.0f, 20.0f);
        float threshold = floatInRangeAt(parts, 1, 0.20f, 0.0f, 1.0f);
        float dampingGain = floatInRangeAt(parts, 2, 0.25f, 0.0f, 1.0f);
        int framesTrigger = intInRangeAt(parts, 3, 30, 1, 1000);
        int dampingFrames = intInRangeAt(parts, 4, 60, 1, 1000);
        float makeupGain = floatInRangeAt(parts, 5, 1.0f, 0.5f, 3.0f);
        float cutoffHz = floatInRangeAt(parts, 6, 1500.0f, 500.0f, 8000.0f);
        return shiftHz
                + "#" + threshold
                + "#" + dampingGain
                + "#" + framesTrigger
                + "#" + dampingFrames
                + "#" + makeupGain
                + "#" + cutoffHz;
    }

    /**
     * The spike ratio must lie in 0.1–100 and hold frames in 0–1000; a bad slot takes the listed
     * default.
     */
    private String sanitizeTransientSuppressionParams(String params) {
        String[] parts = splitParams(params);
        float attenuationGain = floatInRangeAt(parts, 0, 0.08f, 0.0f, 1.0f);
        float spikeRatio = floatInRangeAt(parts, 1, 2.0f, 0.1f, 100.0f);
        int holdFrames = intInRangeAt(parts, 2, 5, 0, 1000);
        return attenuationGain
                + "#" + spikeRatio
                + "#" + holdFrames;
    }

    /**
     * All nine slots are range-checked independently. The three durations must be at least 1 ms,
     * and the cutoff must be at most 8000 Hz.
     */
    private String sanitizeMicTouchDetectorParams(String params) {
        String[] parts = splitParams(params);
        float duckGain = floatInRangeAt(parts, 0, 0.1f, 0.0f, 1.0f);
        int holdMs = intInRangeAt(parts, 1, 80, 1, 10000);
        int releaseMs = intInRangeAt(parts, 2, 200, 1, 10000);
        float rmsThreshold = floatInRangeAt(parts, 3, 0.15f, 0.0f, 1.0f);
        float zcrThreshold = floatInRangeAt(parts, 4, 0.25f, 0.0f, 1.0f);
        float hfRatioThreshold = floatInRangeAt(parts, 5, 0.45f, 0.0f, 1.0f);
        float duckCutoffHz = floatInRangeAt(parts, 6, 2000.0f, 0.0f, 8000.0f);
        int sustainMs = intInRangeAt(parts, 7, 80, 1, 10000);
        float periodicityThreshold = floatInRangeAt(parts, 8, 0.6f, 0.0f, 1.0f);
        return duckGain
                + "#" + holdMs
                + "#" + releaseMs
                + "#" + rmsThreshold
                + "#" + zcrThreshold
                + "#" + hfRatioThreshold
                + "#" + duckCutoffHz
                + "#" + sustainMs
                + "#" + periodicityThreshold;
    }

    /**
     * Gains and headroom are limited to 0–80 dB, the gain change to 0.5–40 dB/s and the noise
     * level to −90 to 0 dBFS. The two flags accept only 0 or 1.
     */
    private String sanitizeAutoGainControl2Params(String params) {
        String[] parts = splitParams(params);
        int adaptiveDigitalEnabled = boolIntAt(parts, 0, 1);
        int inputVolumeControllerEnabled = boolIntAt(parts, 1, 0);
        float headroomDb = floatInRangeAt(parts, 2, 5.0f, 0.0f, 80.0f);
        float maxGainDb = floatInRangeAt(parts, 3, 15.0f, 0.0f, 80.0f);
        float initialGainDb = floatInRangeAt(parts, 4, 8.0f, 0.0f, 80.0f);
        float maxGainChangeDbPerSecond = floatInRangeAt(parts, 5, 20.0f, 0.5f, 40.0f);
        float maxOutputNoiseLevelDbfs = floatInRangeAt(parts, 6, -60.0f, -90.0f, 0.0f);
        return adaptiveDigitalEnabled
                + "#" + inputVolumeControllerEnabled
                + "#" + headroomDb
                + "#" + maxGainDb
                + "#" + initialGainDb
                + "#" + maxGainChangeDbPerSecond
                + "#" + maxOutputNoiseLevelDbfs;
    }

    /**
     * Three 0/1 flags are followed by range-checked tuning values; an echo filter of 10 ms is
     * below 20 and becomes 200.
     */
    private String sanitizeSpeexDspParams(String params) {
        String[] parts = splitParams(params);
        int aecEnabled = boolIntAt(parts, 0, 0);
        int nsEnabled = boolIntAt(parts, 1, 0);
        int agcEnabled = boolIntAt(parts, 2, 0);
        int nsSuppressDb = intInRangeAt(parts, 3, -25, -100, 0);
        float agcLevel = floatInRangeAt(parts, 4, 24000.0f, 0.0f, 32768.0f);
        int agcMaxGainDb = intInRangeAt(parts, 5, 30, 0, 80);
        int echoFilterMs = intInRangeAt(parts, 6, 200, 20, 1000);
        return aecEnabled
                + "#" + nsEnabled
                + "#" + agcEnabled
                + "#" + nsSuppressDb
                + "#" + agcLevel
                + "#" + agcMaxGainDb
                + "#" + echoFilterMs;
    }

    /**
     * The initial level is checked against 0–255 whether or not emulation is enabled.
     */
    private String sanitizeCaptureLevelAdjustmentParams(String params) {
        String[] parts = splitParams(params);
        float preGainFactor = floatInRangeAt(parts, 0, 1.4f, 0.0f, 10.0f);
        float postGainFactor = floatInRangeAt(parts, 1, 1.0f, 0.0f, 10.0f);
        int analogEmulationEnabled = boolIntAt(parts, 2, 0);
        int analogEmulationInitialLevel = intInRangeAt(parts, 3, 255, 0, 255);
        return preGainFactor
                + "#" + postGainFactor
                + "#" + analogEmulationEnabled
                + "#" + analogEmulationInitialLevel;
    }

    private int sanitizeCaptureLowPassFilterHz(int value) {
        if (value < 500 || value > 20000) {
            return 6000;
        }
        return value;
    }

    /**
     * Used both when sanitizing and on every read; 15 becomes 10.
     */
    private int sanitizeVadFrameMs(int vadFrameMs) {
        if (vadFrameMs != 10
                && vadFrameMs != 20
                && vadFrameMs != 30) {
            return 10;
        }
        return vadFrameMs;
    }

    /**
     * "0#20" becomes "4#16": an initial count below 1 becomes 4, and the maximum is capped at 16.
     * A missing first slot reads as 3, which is kept.
     */
    private String sanitizeRemoteSpeakingCountInfo(String params) {
        String[] parts = splitParams(params);
        int initialRemoteSpeakingCount = sanitizeInitialRemoteSpeakingCount(intAt(parts, 0, 3));
        int maxRemoteSpeakingCount = sanitizeMaxRemoteSpeakingCount(intAt(parts, 1, 0));
        return initialRemoteSpeakingCount
                + "#"
                + maxRemoteSpeakingCount;
    }

    /**
     * "9#25" becomes "2#10#60#60": mode 9 is unknown and maps to AGGRESSIVE (2), 25 is not 10, 20
     * or 30, and the missing thresholds become 60.
     */
    private String sanitizeBuiltinVadParams(String params) {
        String[] parts = splitParams(params);
        AudioVadMode vadMode = AudioVadMode.fromValue(intAt(parts, 0, AudioVadMode.AGGRESSIVE.getValue()));
        int vadFrameMs = sanitizeVadFrameMs(intAt(parts, 1, 10));
        int speechThreshold = intInRangeAt(parts, 2, 60, 1, Integer.MAX_VALUE);
        int silenceThreshold = intInRangeAt(parts, 3, 60, 1, Integer.MAX_VALUE);
        return vadMode.getValue()
                + "#"
                + vadFrameMs
                + "#"
                + speechThreshold
                + "#"
                + silenceThreshold;
    }

    /**
     * "5#5#1000" becomes "5#5#500" because the hangover must lie in 300–800.
     */
    private String sanitizeSpeakingVadParams(String params) {
        String[] parts = splitParams(params);
        int speechThreshold = intInRangeAt(parts, 0, 60, 1, Integer.MAX_VALUE);
        int silenceThreshold = intInRangeAt(parts, 1, 60, 1, Integer.MAX_VALUE);
        int hangoverMs = intInRangeAt(parts, 2, 500, 300, 800);
        return speechThreshold
                + "#"
                + silenceThreshold
                + "#"
                + hangoverMs;
    }

    /**
     * Values below 1 become 4; values above 16 are capped.
     */
    private int sanitizeInitialRemoteSpeakingCount(int value) {
        if (value < 1) {
            return 4;
        }
        return Math.min(value, 16);
    }

    /**
     * Non-positive values become 0; everything else is capped at 16.
     */
    private int sanitizeMaxRemoteSpeakingCount(int value) {
        if (value <= 0) {
            return 0;
        }
        return Math.min(value, 16);
    }

    /**
     * Each of the five slots is checked against its own range and replaced with its default when
     * outside it.
     */
    private String sanitizeJitterBufferParams(String params) {
        String[] parts = splitParams(params);
        int postpone = intInRangeAt(parts, 0, 40, 0, 100);
        int fastAccelerate = boolIntAt(parts, 1, 0);
        int maxPackets = intInRangeAt(parts, 2, 100, 1, 10000);
        int minDelayMs = intInRangeAt(parts, 3, 80, 0, 10000);
        int maxDelayMs = intInRangeAt(parts, 4, 600, 0, 10000);
        return postpone
                + "#" + fastAccelerate
                + "#" + maxPackets
                + "#" + minDelayMs
                + "#" + maxDelayMs;
    }

    /**
     * Keeps the off threshold at or below the on threshold, so "3#8#0" becomes "3#3#0".
     */
    private String sanitizeDynamicFecParams(String params) {
        String[] parts = splitParams(params);
        int lossOnPercent = intInRangeAt(parts, 0, 5, 0, 100);
        int lossOffPercent = intInRangeAt(parts, 1, 2, 0, 100);
        if (lossOffPercent > lossOnPercent) {
            lossOffPercent = lossOnPercent;
        }
        int rttThresholdMs = intInRangeAt(parts, 2, 0, 0, 10000);
        return lossOnPercent
                + "#"
                + lossOffPercent
                + "#"
                + rttThresholdMs;
    }

    /**
     * A burst length of 0 is invalid and becomes 1.
     */
    private String sanitizeUplinkLossSimParams(String params) {
        String[] parts = splitParams(params);
        int lossPercent = intInRangeAt(parts, 0, 10, 0, 100);
        int burstLength = intInRangeAt(parts, 1, 1, 1, 1000);
        return lossPercent
                + "#"
                + burstLength;
    }

    /**
     * The echo mode must lie in 0–4; the second slot only has to be non-negative.
     */
    private String sanitizeAecmParam(String params) {
        String[] parts = splitParams(params);
        int echoMode = intInRangeAt(parts, 0, 2, 0, 4);
        int delayMs = intInRangeAt(parts, 1, 0, 0, Integer.MAX_VALUE);
        return echoMode
                + "#"
                + delayMs;
    }

    private float sanitizePlayoutBufferSizeFactor(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value) && value >= 1.0f && value <= 3.0f
                ? value
                : 1.5f;
    }

    /**
     * Unlike most slot helpers, this one logs the value it replaces. The result is a single slot
     * as plain text.
     */
    private String sanitizeAudioEncoderQueueDropParams(String params) {
        String[] parts = splitParams(params);
        int maxLatencyMs = intAt(parts, 0, 300);
        if (maxLatencyMs < 50 || maxLatencyMs > 5000) {
            Logger.warn("Invalid AUDIO_ENCODER_QUEUE_DROP_PARAMS maxLatencyMs=%d, fallback to 300", maxLatencyMs);
            maxLatencyMs = 300;
        }
        return String.valueOf(maxLatencyMs);
    }

    /**
     * Keeps the stall threshold above the heartbeat; when it is not, it becomes three heartbeats,
     * capped at 60000. "2000#1500#5000" becomes "2000#6000#5000". The heartbeat tops out at 10000,
     * so the product stays within int range.
     */
    private String sanitizeThreadWatchdogParams(String params) {
        String[] parts = splitParams(params);
        int heartbeatMs = intInRangeAt(parts, 0, 1000, 200, 10000);
        int stallThresholdMs = intInRangeAt(parts, 1, 3000, 500, 60000);
        if (stallThresholdMs <= heartbeatMs) {
            stallThresholdMs = Math.min(60000, heartbeatMs * 3);
        }
        int reDumpIntervalMs = intInRangeAt(parts, 2, 5000, 1000, 600000);
        return heartbeatMs + "#" + stallThresholdMs + "#" + reDumpIntervalMs;
    }

    /**
     * 0 is returned before the range check, so it is the only value below 1000 that survives.
     * "500" logs a warning and becomes "10000".
     */
    private String sanitizeAudioHeapTrimParams(String params) {
        String[] parts = splitParams(params);
        int intervalMs = intAt(parts, 0, 10000);
        if (intervalMs == 0) {
            return "0";
        }
        if (intervalMs < 1000 || intervalMs > 3600000) {
            Logger.warn("Invalid AUDIO_HEAP_TRIM_PARAMS intervalMs=%d, fallback to 10000", intervalMs);
            intervalMs = 10000;
        }
        return String.valueOf(intervalMs);
    }

    private int sanitizeStatsSkipMemberThreshold(int value) {
        return Math.max(0, value);
    }
}
