/*
 * Stand-in for the native library FFVoiceMagicVoiceEngine (libFFVoiceMagicVoiceEngine.so), the voice
 * changer engine under com.FF.voiceengine.FFVoiceMagicVoiceChanger: a Robolectric shadow of its JNI
 * methods, named in src/test/resources/robolectric.properties. Plain, but computed from its input:
 * - the voice info that the manager sets ("pitch=1.5;gain=1.0") and the adjustments give a pitch
 *   ratio and a gain; each grain of samples is the span of input before it, resampled to the grain's
 *   length at that ratio, and scaled;
 * - each handle (nativeLockJni) is one stream with its state: putSamples in, processed samples out
 *   while started; each second of input is reported as the voice status, its level by loudness;
 * - processVoiceFile writes the processed file as WAV, processPCMFile a raw 16-bit mono PCM file as
 *   raw PCM; the audio player reads a WAV file in chunks;
 * - audioCompareFile gives the normalised correlation of two files' samples, 1 for the same file;
 * - the sound-effect mix info set is kept until stopped (mixInfo, bufferMixInfo); with a dump folder
 *   set for real time, each live stream's input and output go into it as raw PCM; destroy frees every
 *   stream, the open audio file and the mix info;
 * - getAudioType estimates the voice's pitch by autocorrelation, and from it gender and pitch level;
 * - init and setUserInfo raise engine events; setUserInfo pings the given server hosts.
 */
package host.ffvoice;

import com.FF.voiceengine.FFVoiceMVCConst;
import com.FF.voiceengine.FFVoiceMagicVoiceAudioType;
import com.FF.voiceengine.FFVoiceMagicVoiceCallback;
import com.FF.voiceengine.FFVoiceMagicVoiceChanger;
import com.FF.voiceengine.IFFVoiceServerPingCallback;
import com.FF.voiceengine.IFFVoiceStatusCallback;
import com.FF.voiceengine.VoiceStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(FFVoiceMagicVoiceChanger.class)
public class ShadowFFVoiceMagicVoiceChanger {
    private static final int OK = 0;
    private static final int TOKEN_ERROR = -2;
    private static final int INVALID_PARAM = -3;
    private static final int WRONG_STATE = -4;
    private static final int WRONG_FILE_PATH = -8;

    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<String, String> settings = new ConcurrentHashMap<>();
    private static volatile String voiceInfo = "";
    private static volatile double pitch = 1;
    private static volatile double gain = 1;
    private static volatile double pitchAdjust = 0;
    private static volatile double volumeAdjust = 0;
    private static Wav playing;
    private static int playPos;
    private static volatile String dumpDir;
    /** The library's version, 1.0.0 as major * 10000 + minor * 100 + patch. */
    private static final int VERSION = 10000;
    /** The mix info kept from setSoundEffectMixInfo and parseSoundEffectMixInfoWithBuffer, "" once stopped. */
    public static volatile String mixInfo = "";
    public static volatile String bufferMixInfo = "";

    // region Voice info

    @Implementation
    protected static int setMagicVoiceInfoJni(String info) {
        double p = 1;
        double g = 1;
        try {
            for (String pair : info.split(";")) {
                String[] kv = pair.split("=");
                if (kv[0].trim().equals("pitch")) p = Double.parseDouble(kv[1]);
                if (kv[0].trim().equals("gain")) g = Double.parseDouble(kv[1]);
            }
        } catch (RuntimeException e) {
            return INVALID_PARAM;
        }
        if (p < 0.25 || p > 4 || g <= 0) return INVALID_PARAM;
        pitch = p;
        gain = g;
        voiceInfo = info;
        return OK;
    }

    @Implementation
    protected static int clearMagicVoiceInfoJni() {
        voiceInfo = "";
        pitch = 1;
        gain = 1;
        return OK;
    }

    @Implementation
    protected static boolean getMagicVoiceEffectEnabledJni() {
        return !voiceInfo.isEmpty();
    }

    /** pitchAdjust > 0 deepens by up to half an octave, < 0 lightens; volumeAdjust scales up to 2x or 1/2. */
    @Implementation
    protected static int setMagicVoiceAdjustJni(double pitchAdjust, double volumeAdjust) {
        if (Math.abs(pitchAdjust) > 1 || Math.abs(volumeAdjust) > 1) return INVALID_PARAM;
        ShadowFFVoiceMagicVoiceChanger.pitchAdjust = pitchAdjust;
        ShadowFFVoiceMagicVoiceChanger.volumeAdjust = volumeAdjust;
        return OK;
    }

    private static double ratio() {
        return pitch * Math.pow(2, -pitchAdjust / 2);
    }

    private static double gainNow() {
        return gain * Math.pow(2, volumeAdjust);
    }

    /** n samples ending at `end`: the span of n * ratio samples before it, resampled to n, scaled by k. */
    static short[] shift(short[] src, int end, int n, double ratio, double k) {
        short[] out = new short[n];
        double start = end - n * ratio;
        for (int i = 0; i < n; i++) {
            double x = start + i * ratio;
            int j = (int) Math.floor(x);
            double a = j < 0 ? 0 : src[Math.min(j, end - 1)];
            double b = j + 1 < 0 ? 0 : src[Math.min(j + 1, end - 1)];
            double v = (a + (b - a) * (x - j)) * k;
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
        return out;
    }

    // endregion

    // region Streams (one a handle)

    private static final class Stream {
        final boolean live;
        final long handle;
        int state = FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_INITED;
        int rate = 16000;
        int unitMs = 160;
        double overlap = 0.5;
        short[] in = new short[0];
        int inLen;
        int grainStart;
        short[] out = new short[0];
        int outLen;
        double levelSum;
        int levelCount;

        Stream(boolean live, long handle) {
            this.live = live;
            this.handle = handle;
        }

        int grain() {
            return Math.max(1, (int) (rate * unitMs / 1000 * (1 - overlap)));
        }

        synchronized void put(short[] samples) {
            if (inLen + samples.length > in.length) in = Arrays.copyOf(in, (inLen + samples.length) * 2);
            System.arraycopy(samples, 0, in, inLen, samples.length);
            inLen += samples.length;
            int g = grain();
            while (inLen - grainStart >= g) emit(g);
            int drop = grainStart - 4 * g;
            if (drop > 0) {
                System.arraycopy(in, drop, in, 0, inLen - drop);
                inLen -= drop;
                grainStart -= drop;
            }
            if (live) {
                status(samples);
                dump("in", samples);
            }
        }

        synchronized void flush() {
            if (inLen > grainStart) emit(inLen - grainStart);
        }

        private void emit(int n) {
            short[] grain = shift(in, grainStart + n, n, ratio(), gainNow());
            if (outLen + n > out.length) out = Arrays.copyOf(out, (outLen + n) * 2);
            System.arraycopy(grain, 0, out, outLen, n);
            outLen += n;
            grainStart += n;
            if (live) dump("out", grain);
        }

        /** Appends samples to <handle>-<kind>.pcm in the dump folder, if one is set. */
        private void dump(String kind, short[] samples) {
            String dir = dumpDir;
            if (dir == null) return;
            try {
                Files.write(Paths.get(dir, handle + "-" + kind + ".pcm"), Wav.toBytes(samples, 0, samples.length),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // a dump that cannot be written is left out, as processing goes on
            }
        }

        synchronized int take(byte[] buffer, int count) {
            int n = Math.min(count, Math.min(outLen, buffer.length / 2));
            System.arraycopy(Wav.toBytes(out, 0, n), 0, buffer, 0, n * 2);
            System.arraycopy(out, n, out, 0, outLen - n);
            outLen -= n;
            return n;
        }

        synchronized void clear() {
            inLen = grainStart = outLen = levelCount = 0;
            levelSum = 0;
        }

        /** Each second of input: its level 0..4 by loudness; a howl is input near full scale. */
        private void status(short[] samples) {
            for (short v : samples) levelSum += (double) v * v;
            levelCount += samples.length;
            if (levelCount < rate) return;
            double db = 10 * Math.log10(levelSum / levelCount / (32768.0 * 32768.0) + 1e-12);
            VoiceStatus status = new VoiceStatus();
            status.volumeLevel = db < -60 ? 0 : db < -45 ? 1 : db < -35 ? 2 : db < -25 ? 3 : 4;
            status.hasHowl = db > -6;
            levelSum = 0;
            levelCount = 0;
            String gameId = settings.getOrDefault("appId", "");
            IFFVoiceStatusCallback.onVoiceStatus(gameId, "local", status);
            if (status.volumeLevel <= 1) IFFVoiceStatusCallback.onSelfLowVoice(gameId, status.volumeLevel);
        }
    }

    @Implementation
    protected long nativeLockJni() {
        long handle = nextHandle.getAndIncrement();
        streams.put(handle, new Stream(true, handle));
        return handle;
    }

    @Implementation
    protected void releaseJni(long nativeId) {
        streams.remove(nativeId);
    }

    @Implementation
    protected int getStateJni(long nativeId) {
        Stream s = streams.get(nativeId);
        return s == null ? WRONG_STATE : s.state;
    }

    @Implementation
    protected int setSampleRateJni(long nativeId, int sampleRate) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        if (sampleRate < 8000) return INVALID_PARAM;
        s.rate = sampleRate;
        return OK;
    }

    /** Mono only. */
    @Implementation
    protected int setChannelsJni(long nativeId, int channelCount) {
        Stream s = streams.get(nativeId);
        return s == null ? WRONG_STATE : channelCount == 1 ? OK : INVALID_PARAM;
    }

    @Implementation
    protected int setProcessUnitMSJni(long nativeId, int ms) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        if (ms < 10) return INVALID_PARAM;
        s.unitMs = ms;
        return OK;
    }

    @Implementation
    protected int setOverlapFactorJni(long nativeId, double factor) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        if (factor < 0 || factor >= 1) return INVALID_PARAM;
        s.overlap = factor;
        return OK;
    }

    @Implementation
    protected int setOverlapSmoothMsJni(long nativeId, int ms) {
        Stream s = streams.get(nativeId);
        return s == null ? WRONG_STATE : ms < 0 ? INVALID_PARAM : OK;
    }

    @Implementation
    protected int startJni(long nativeId) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        s.clear();
        s.state = FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STARTED;
        return OK;
    }

    @Implementation
    protected int stopJni(long nativeId) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        s.state = FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STOPPED;
        s.clear();
        return OK;
    }

    /** numSamples 16-bit samples of buffer (the Java side passes its sample count here). */
    @Implementation
    protected int putSamplesJni(long nativeId, byte[] buffer, int numSamples, int unused) {
        Stream s = streams.get(nativeId);
        if (s == null || s.state != FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STARTED) return WRONG_STATE;
        if (numSamples < 0 || numSamples * 2 > buffer.length) return INVALID_PARAM;
        s.put(Wav.toShorts(buffer, numSamples * 2));
        return OK;
    }

    @Implementation
    protected int numSamplesJni(long nativeId) {
        Stream s = streams.get(nativeId);
        return s == null ? WRONG_STATE : s.outLen;
    }

    /** Up to count processed samples into buffer; the number given. */
    @Implementation
    protected int getSamplesJni(long nativeId, byte[] buffer, int count) {
        Stream s = streams.get(nativeId);
        return s == null ? WRONG_STATE : s.take(buffer, count);
    }

    @Implementation
    protected int flushBufferJni(long nativeId) {
        Stream s = streams.get(nativeId);
        if (s == null) return WRONG_STATE;
        s.flush();
        return OK;
    }

    // endregion

    // region Files

    @Implementation
    protected static int processVoiceFileJni(String input, String output, int unused1, int unused2) {
        File in = new File(input);
        if (!in.isFile()) return WRONG_FILE_PATH;
        try {
            Wav wav = Wav.read(in);
            new Wav(change(wav.samples, wav.rate), wav.rate).write(new File(output));
            return OK;
        } catch (IOException e) {
            return WRONG_FILE_PATH;
        }
    }

    /** The samples changed by the current effect, as one stream from start to end. */
    private static short[] change(short[] samples, int rate) {
        Stream s = new Stream(false, 0);
        s.rate = rate;
        s.put(samples);
        s.flush();
        return Arrays.copyOf(s.out, s.outLen);
    }

    /** A raw 16-bit mono PCM file, changed as processVoiceFile changes a WAV file, into a raw PCM file. */
    @Implementation
    protected static int processPCMFileJni(String input, int numOfChannels, int bitPersample, int samplerate,
                                           String output) {
        if (numOfChannels != 1 || bitPersample != 16 || samplerate < 8000) return INVALID_PARAM;
        File in = new File(input);
        if (!in.isFile()) return WRONG_FILE_PATH;
        try {
            short[] changed = change(Wav.read(in).samples, samplerate);
            File out = new File(output).getAbsoluteFile();
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), Wav.toBytes(changed, 0, changed.length));
            return OK;
        } catch (IOException e) {
            return WRONG_FILE_PATH;
        }
    }

    /**
     * How alike two audio files (WAV, or raw 16-bit PCM) are: the correlation of their samples over
     * the shorter, divided by both files' whole energy; 1 for the same file (and for two silent ones).
     */
    @Implementation
    protected static double audioCompareFileJni(String file1, String file2, int unused1, int unused2) {
        try {
            short[] a = Wav.read(new File(file1)).samples;
            short[] b = Wav.read(new File(file2)).samples;
            double ab = 0;
            double aa = 0;
            double bb = 0;
            for (short v : a) aa += (double) v * v;
            for (int i = 0; i < b.length; i++) {
                bb += (double) b[i] * b[i];
                if (i < a.length) ab += (double) a[i] * b[i];
            }
            return aa == 0 && bb == 0 ? 1 : aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
        } catch (IOException e) {
            return WRONG_FILE_PATH;
        }
    }

    @Implementation
    protected static int processVoiceFileForRealTimeJni(String input, String output, int unused1, int unused2) {
        return processVoiceFileJni(input, output, unused1, unused2);
    }

    @Implementation
    protected static int initAudioPlayerJni(String audioPath, int unused) {
        try {
            playing = Wav.read(new File(audioPath));
            playPos = 0;
            return OK;
        } catch (IOException e) {
            return WRONG_FILE_PATH;
        }
    }

    @Implementation
    protected static int getAudioSamplerateJni() {
        Wav w = playing;
        return w == null ? WRONG_STATE : w.rate;
    }

    /** The next chunk of the open file into buffer: its size in bytes, 0 at the end. */
    @Implementation
    protected static int getAudioBufJni(byte[] buffer) {
        Wav w = playing;
        if (w == null) return WRONG_STATE;
        int n = Math.min(buffer.length / 2, w.samples.length - playPos);
        System.arraycopy(Wav.toBytes(w.samples, playPos, n), 0, buffer, 0, n * 2);
        playPos += n;
        return n * 2;
    }

    @Implementation
    protected static void closeAudioFileJni() {
        playing = null;
    }

    // endregion

    // region Sound-effect mix and PCM dumps

    @Implementation
    protected static int setSoundEffectMixInfoJni(String soundEffectInfo) {
        if (soundEffectInfo == null || soundEffectInfo.isEmpty()) return INVALID_PARAM;
        mixInfo = soundEffectInfo;
        return OK;
    }

    @Implementation
    protected static int stopSoundEffectMixJni() {
        mixInfo = "";
        return OK;
    }

    /** The mix info in buffer (UTF-8 text), for a stream at samplerate, mixed at volume. */
    @Implementation
    protected static int parseSoundEffectMixInfoWithBufferJni(byte[] buffer, int samplerate, double volume,
                                                               int localMaxCount, int remoteMaxCount) {
        if (buffer == null || buffer.length == 0 || samplerate < 8000 || volume < 0) return INVALID_PARAM;
        bufferMixInfo = new String(buffer, StandardCharsets.UTF_8);
        return OK;
    }

    @Implementation
    protected static int stopSoundEffectMixInfoWithBufferJni() {
        bufferMixInfo = "";
        return OK;
    }

    /** With dumpPcmRealTime, each live stream's input and output go into pcmDumpDir; without, none. */
    @Implementation
    protected static int setPcmDumpDirJni(String pcmDumpDir, boolean dumpPcmRealTime) {
        if (pcmDumpDir == null || pcmDumpDir.isEmpty()) return INVALID_PARAM;
        File dir = new File(pcmDumpDir);
        if (!dir.isDirectory() && !dir.mkdirs()) return WRONG_FILE_PATH;
        dumpDir = dumpPcmRealTime ? pcmDumpDir : null;
        return OK;
    }

    /** Frees the engine: every stream, the open audio file and the mix info. */
    @Implementation
    protected static void destroyJni() {
        streams.clear();
        playing = null;
        mixInfo = "";
        bufferMixInfo = "";
    }

    // endregion

    // region Voice type

    @Implementation
    protected static FFVoiceMagicVoiceAudioType getAudioTypeJni(byte[] buffer, int numSamples, int sampleRate, int gender) {
        double avg = averagePitch(Wav.toShorts(buffer, Math.min(numSamples * 2, buffer.length)), sampleRate);
        FFVoiceMagicVoiceAudioType type = ReflectionHelpers.callConstructor(FFVoiceMagicVoiceAudioType.class);
        type.m_avgPitch = avg;
        type.m_pitchLevel = avg == 0 ? FFVoiceMVCConst.FFVoicePitchLevel.FFRTC_PITCH_UNKOWN
                : avg < 140 ? FFVoiceMVCConst.FFVoicePitchLevel.FFRTC_PITCH_LOW
                : avg < 220 ? FFVoiceMVCConst.FFVoicePitchLevel.FFRTC_PITCH_MIDDLE
                : FFVoiceMVCConst.FFVoicePitchLevel.FFRTC_PITCH_HIGH;
        type.m_detectGender = avg == 0 ? FFVoiceMVCConst.FFVoiceGenderType.FFRTC_GENDER_UNKOWN
                : avg < 165 ? FFVoiceMVCConst.FFVoiceGenderType.FFRTC_GENDER_MALE
                : FFVoiceMVCConst.FFVoiceGenderType.FFRTC_GENDER_FEMALE;
        type.m_setGender = gender;
        type.m_gender = gender != 0 ? gender : type.m_detectGender;
        return type;
    }

    /**
     * The median pitch (Hz) of the voiced 40 ms frames, 0 when none: a frame is voiced when loud
     * enough and its normalised autocorrelation peaks above 0.6 for a period of 60 to 400 Hz; the
     * first peak within 90% of the highest is taken, so that multiples of the period don't win, and
     * placed between lags by a parabola.
     */
    public static double averagePitch(short[] s, int rate) {
        int frame = rate / 25;
        int minLag = rate / 400;
        int maxLag = rate / 60;
        double[] pitches = new double[s.length / (frame / 2) + 1];
        int voiced = 0;
        for (int start = 0; start + frame + maxLag <= s.length; start += frame / 2) {
            double energy = 0;
            for (int i = start; i < start + frame; i++) energy += (double) s[i] * s[i];
            if (energy / frame < 300 * 300) continue;
            double[] corr = new double[maxLag + 1];
            double best = 0;
            for (int lag = minLag; lag <= maxLag; lag++) {
                double c = 0;
                double e2 = 0;
                for (int i = start; i < start + frame; i++) {
                    c += (double) s[i] * s[i + lag];
                    e2 += (double) s[i + lag] * s[i + lag];
                }
                corr[lag] = c / Math.sqrt(energy * e2 + 1e-9);
                best = Math.max(best, corr[lag]);
            }
            if (best < 0.6) continue;
            int lag = minLag;
            while (corr[lag] < 0.9 * best) lag++;
            while (lag < maxLag && corr[lag + 1] > corr[lag]) lag++;
            double d = lag > minLag && lag < maxLag ? corr[lag - 1] - 2 * corr[lag] + corr[lag + 1] : 0;
            pitches[voiced++] = rate / (lag + (d == 0 ? 0 : 0.5 * (corr[lag - 1] - corr[lag + 1]) / d));
        }
        if (voiced == 0) return 0;
        double[] found = Arrays.copyOf(pitches, voiced);
        Arrays.sort(found);
        return found[voiced / 2];
    }

    // endregion

    // region Set-up, user and servers

    @Implementation
    protected static void setUUIDJni(String uuid) {
        settings.put("uuid", uuid);
    }

    @Implementation
    protected static void setDocumentPathJni(String path) {
        settings.put("documentPath", path);
    }

    @Implementation
    protected static void setExternalDocumentPathJni(String path) {
        settings.put("externalDocumentPath", path);
    }

    @Implementation
    protected static void setTestServerJni(boolean enabled) {
        settings.put("testServer", String.valueOf(enabled));
    }

    @Implementation
    protected static void setMacMixJni(boolean enabled) {
        settings.put("macMix", String.valueOf(enabled));
    }

    @Implementation
    protected static int getSdkVersionJni() {
        return VERSION;
    }

    @Implementation
    protected static void initJni() {
        FFVoiceMagicVoiceCallback.onEvent(settings.containsKey("uuid") ? OK : WRONG_STATE, 0, "init");
    }

    /**
     * Signs the user in to the voice servers: needs an app id and a token; then pings each host of
     * serverHosts ("host[:port],...") and reports "host=ms;..." (-1 for one not reached).
     */
    @Implementation
    protected static int setUserInfoJni(String appId, String openId, String token, String authString,
                                        String serverHosts) {
        if (appId == null || appId.isEmpty() || token == null || token.isEmpty()) {
            FFVoiceMagicVoiceCallback.onEvent(TOKEN_ERROR, 0, "setUserInfo");
            return TOKEN_ERROR;
        }
        settings.put("appId", appId);
        settings.put("openId", openId == null ? "" : openId);
        FFVoiceMagicVoiceCallback.onEvent(OK, 0, "setUserInfo");
        if (serverHosts != null && !serverHosts.isEmpty()) {
            new Thread(() -> ping(serverHosts), "ffvoice-ping").start();
        }
        return OK;
    }

    private static void ping(String serverHosts) {
        StringBuilder result = new StringBuilder();
        for (String host : serverHosts.split(",")) {
            host = host.trim();
            String name = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
            long ms;
            try {
                long t = System.nanoTime();
                ms = InetAddress.getByName(name).isReachable(1000) ? (System.nanoTime() - t) / 1_000_000 : -1;
            } catch (IOException e) {
                ms = -1;
            }
            result.append(result.length() > 0 ? ";" : "").append(host).append('=').append(ms);
        }
        IFFVoiceServerPingCallback.onGetServerPingComplete(result.toString());
    }

    // endregion
}
