/*
 * Java front for the native voice-changing library, which the static initializer loads once.
 * Static methods drive the shared engine: account and server settings, voice and sound-effect mix
 * descriptions, file processing, playback buffers and audio-type detection. Each instance owns a
 * native handle for streaming PCM through put, count and get calls. init(Context) hands the native
 * side a persisted device UUID and storage paths before starting it. Each public method except
 * getMagicVoiceSupported and the native getAudioTypeJni first checks whether the library loaded;
 * if not, it returns FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED, false or a fallback object, or does
 * nothing.
 */
package com.FF.voiceengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.UUID;

public class FFVoiceMagicVoiceChanger {
    /**
     * Result codes: zero is success and the negatives are failures; the int wrappers return -5
     * whenever the library is missing.
     */
    public static final int FFRTC_MAGICVOICE_SUCCESS = 0;
    public static final int FFRTC_MAGICVOICE_ERROR_ILLEGAL_SDK = -1;
    public static final int FFRTC_MAGICVOICE_ERROR_TOKEN_ERROR = -2;
    public static final int FFRTC_MAGICVOICE_ERROR_INVALID_PARAM = -3;
    public static final int FFRTC_MAGICVOICE_ERROR_WRONG_STATE = -4;
    public static final int FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED = -5;
    public static final int FFRTC_MAGICVOICE_ERROR_EQ_BAND_NOT_FIND = -6;
    public static final int FFRTC_MAGICVOICE_ERROR_EXPIRED = -7;
    public static final int FFRTC_MAGICVOICE_ERROR_WRONG_FILE_PATH = -8;
    public static final int FFRTC_MAGICVOICE_ERROR_OUT_OF_MEMORY = -9;
    public static final int FFRTC_MAGICVOICE_ERROR_NETWORK_ERROR = -10;
    public static final int FFRTC_MAGICVOICE_ERROR_SERVER_INTER_ERROR = -11;
    public static final int FFRTC_MAGICVOICE_ERROR_SOUND_TOO_SHORT = -12;
    public static final int FFRTC_MAGICVOICE_ERROR_SOUND_NO_VOICED_FRAMES = -13;

    public static int FFRTC_MAGICVOICE_ERROR_UNKNOWN = -100;

    static public int FFRTC_MAGICVOICE_STATE_INITED = 1;
    static public int FFRTC_MAGICVOICE_STATE_STARTED = 2;
    static public int FFRTC_MAGICVOICE_STATE_STOPPED = 4;

    private static String TAG = "FFVoiceMagicVoiceChanger";

    /**
     * Written only by the static initializer and read by the wrappers; volatile, so every thread
     * sees the load result.
     */
    private static volatile boolean sAPISupported = true;

    static {
        // Catching Throwable also traps UnsatisfiedLinkError when the library is absent or built
        // for another ABI, so the class still loads and the wrappers degrade instead of throwing.
        try {
            System.loadLibrary("FFVoiceMagicVoiceEngine");
            FFVoiceMagicVoiceChanger.sAPISupported = true;
            Log.i(TAG,"FFVoiceMagicVoiceEngine LoadLibrary Success !!");
        } catch (Throwable e) {
            FFVoiceMagicVoiceChanger.sAPISupported = false;
            Log.e(TAG,"FFVoiceMagicVoiceEngine LoadLibrary Failed !!");
        }
    }

    /**
     * Handle from nativeLockJni that the instance methods pass to native code; it is 0 when the
     * library did not load.
     */
    private final long nativeId;

    private static String mDeviceIMEIString = null;
    /**
     * Keeps the device UUID that init last passed to native code.
     */
    private static String mUUIDString = null;

    /**
     * Silently ignored without the library, since there is no return value to carry -5.
     */
    public static void setTestServer(boolean enabled) {
        if(!sAPISupported) return;

        setTestServerJni(enabled);
    }

    public static void setMacMix(boolean enabled) {
        if(!sAPISupported) return;

        setMacMixJni(enabled);
    }

    /**
     * Credentials and the server host string go through unchanged, and the native int result is
     * returned as is.
     */
    public static int setUserInfo(String appId, String openId, String token, String authString, String serverHosts) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return setUserInfoJni(appId,openId, token, authString, serverHosts);
    }

    /**
     * Pitch and formant adjustments are doubles here, unlike the int pair that the file-processing
     * methods take.
     */
    public static int setMagicVoiceAdjust(double pitchAdjust, double formantAdjust) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return setMagicVoiceAdjustJni(pitchAdjust, formantAdjust);
    }

    /**
     * The description string is passed through unparsed.
     */
    public static int setMagicVoiceInfo(String voiceInfo) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return setMagicVoiceInfoJni(voiceInfo);
    }

    public static int setSoundEffectMixInfo(String soundEffectInfo) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return setSoundEffectMixInfoJni(soundEffectInfo);
    }

    public static int stopSoundEffectMix() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return stopSoundEffectMixJni();
    }

    public static int setPcmDumpDir(String pcmDumpDir, boolean dumpPcmRealTime) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return setPcmDumpDirJni(pcmDumpDir, dumpPcmRealTime);
    }

    public static int clearMagicVoiceInfo() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return clearMagicVoiceInfoJni();
    }

    /**
     * Without the library no analysis runs: the result echoes the caller's gender and sets the
     * pitch level to FFRTC_PITCH_UNKOWN, e.g. gender 2 in gives m_gender 2, m_pitchLevel 0 and
     * m_avgPitch 0.0.
     */
    public static FFVoiceMagicVoiceAudioType getAudioType(byte[] buffer, int samplerate, int channels, int gender) {
        if(!sAPISupported) {
            FFVoiceMagicVoiceAudioType type = new FFVoiceMagicVoiceAudioType();
            type.m_gender = gender;
            type.m_pitchLevel = FFVoiceMVCConst.FFVoicePitchLevel.FFRTC_PITCH_UNKOWN;
            return type;
        }

        return getAudioTypeJni(buffer, samplerate, channels, gender);
    }

    public static int initAudioPlayer(String audioResourcePath, int samplerate) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return initAudioPlayerJni(audioResourcePath, samplerate);
    }

    public static int processVoiceFileForRealTime(String inputVoiceFile, String outputVoiceFile, int pitchAdjust, int formantAdjust) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return processVoiceFileForRealTimeJni(inputVoiceFile, outputVoiceFile, pitchAdjust, formantAdjust);
    }

    /**
     * The caller-owned array is handed to native code and the int result is returned unchanged, or
     * -5 without the library.
     */
    public static int getAudioBuf(byte[] buffer) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return getAudioBufJni(buffer);
    }

    public static int parseSoundEffectMixInfoWithBuffer(byte[] buffer, int samplerate, double volume, int localMaxCount, int remoteMaxCount) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return parseSoundEffectMixInfoWithBufferJni(buffer, samplerate, volume, localMaxCount, remoteMaxCount);
    }

    public static int stopSoundEffectMixInfoWithBuffer() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return stopSoundEffectMixInfoWithBufferJni();
    }

    public static int processVoiceFile(String inputVoiceFile, String outputVoiceFile, int pitchAdjust, int formantAdjust) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return processVoiceFileJni(inputVoiceFile, outputVoiceFile, pitchAdjust, formantAdjust);
    }


    /**
     * Argument order differs from the file-processing calls above: the format fields come before
     * the output path.
     */
    public static int processPCMFile(String input, int numOfChannels, int bitPersample, int samplerate, String output) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return processPCMFileJni(input, numOfChannels, bitPersample, samplerate, output);
    }

    /**
     * In the unsupported case the int code is widened to a double, -5.0, which callers must tell
     * apart from a genuine comparison result.
     */
    public static double audioCompareFile(String input1, String input2, int mode, int debug) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return audioCompareFileJni(input1, input2, mode, debug);
    }

    /**
     * Negative values are error codes, -5 when the library is missing.
     */
    public static int getAudioSamplerate(){
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return getAudioSamplerateJni();
    }


    /**
     * closeAudioFile and destroy just return without the library, having no status to report.
     */
    public static void closeAudioFile(){
        if(!sAPISupported) return;
        closeAudioFileJni();
    }

    public static void destroy(){
        if(!sAPISupported) return;
        destroyJni();
    }

    /**
     * Reads the static load result directly, with no native call, so it works even when the
     * library is missing.
     */
    public static boolean getMagicVoiceSupported(){
        return sAPISupported;
    }

    /**
     * Sets up the shared engine: a device UUID kept in the FFVoiceCommon preferences, then the
     * cache and external files directories, and initJni last.
     */
    public static void init(Context context) {
        if(!sAPISupported) return;

        if (mDeviceIMEIString == null) {
            mDeviceIMEIString = "";
        }

        // Preference failures are caught and printed, so init still goes on to the paths and
        // initJni; in that case setUUIDJni may not have run.
        try {
            SharedPreferences sp = context.getSharedPreferences("FFVoiceCommon", Context.MODE_PRIVATE);
            String uuid = sp.getString("uuid", "");
            // A stored UUID is reused, so the ID stays the same across launches; one is chosen and
            // saved only when the stored value is empty.
            if(uuid.length() == 0 ){
                if (mDeviceIMEIString != null && mDeviceIMEIString.length() != 0) {
                    uuid = mDeviceIMEIString;
                }else{
                    uuid = UUID.randomUUID().toString();
                }
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("uuid", uuid);
                // commit() writes synchronously, so the value is stored before the UUID reaches
                // native code.
                editor.commit();
            }

            mUUIDString = uuid;
            setUUIDJni(mUUIDString);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A null directory leaves the native cache path unset rather than passing null.
        File dir = context.getCacheDir();
        if ( dir != null ) {
            setDocumentPathJni(dir.toString());
        }

        // getExternalFilesDir returns null when shared storage is unavailable; the external path
        // is then simply not set.
        dir = context.getExternalFilesDir("");
        if ( dir != null ) {
            setExternalDocumentPathJni(dir.toString());
        }

        // Runs after the UUID and both paths have been handed down, so they are already set when
        // the native engine initialises.
        initJni();
    }

    public static int getSdkVersion() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return getSdkVersionJni();
    }

    /**
     * False doubles as the unsupported answer, so callers cannot tell a missing library from a
     * disabled effect here.
     */
    public static boolean getMagicVoiceEffectEnabled() {
        if(!sAPISupported) return false;

        return getMagicVoiceEffectEnabledJni();
    }


    //////////////////////////////////////////////////////////////////////////
    // Helper
    private static String atest(String param) {
        StringBuilder builder = new StringBuilder();

        char tmpChar ;
        for (int index = 0; index < param.length(); index++) {
            char c = param.charAt(index);

            tmpChar = (char) ('\22' ^ c);
            builder.append(tmpChar);
        }
        return builder.toString();
    }

    //////////////////////////////////////////////////////////////////////////
    public FFVoiceMagicVoiceChanger() {
        // Without the library the handle stays 0 and the streaming methods return -5 before using
        // it; otherwise nativeLockJni supplies a handle for this object.
        if(!sAPISupported) {
            this.nativeId = 0 ;
        }
        else {
            this.nativeId = this.nativeLockJni();
        }
    }

    /**
     * Stream settings such as this one, setChannels, setProcessUnitMS and the overlap setters are
     * passed with this instance's handle.
     */
    public int setSampleRate(int sampleRate) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.setSampleRateJni(this.nativeId, sampleRate);
    }

    public int setChannels(int channels) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.setChannelsJni(this.nativeId, channels);
    }

    public int start() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.startJni(this.nativeId);
    }

    public int stop() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.stopJni(this.nativeId);
    }

    public int setProcessUnitMS(int ms) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.setProcessUnitMSJni(this.nativeId, ms);
    }

    public int setOverlapFactor(double factor) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.setOverlapFactorJni(this.nativeId, factor);
    }

    public int setOverlapSmoothMs(int ms) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.setOverlapSmoothMsJni(this.nativeId, ms);
    }

    public int getState() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.getStateJni(nativeId);
    }

    /**
     * Feeds the caller's PCM bytes, with the sample count and rate, to this instance's native
     * handle; the int result comes back unchanged.
     */
    public int putSamples(byte[] bytePCMBuffer, int numSamples, int sampleRate) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.putSamplesJni(this.nativeId, bytePCMBuffer, numSamples, sampleRate);
    }

    public int numSamples() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.numSamplesJni(this.nativeId);
    }

    /**
     * Hands the caller's array and the requested count to the native handle; the result is the
     * native int, or -5 without the library.
     */
    public int getSamples(byte[] bytePCMBuffer, int numSamples) {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.getSamplesJni(this.nativeId, bytePCMBuffer, numSamples);

    }

    public int flushBuffer() {
        if(!sAPISupported) return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;

        return this.flushBufferJni(this.nativeId);

    }

    /**
     * Releases this instance's native handle when the garbage collector finalizes the object; no
     * other method here frees it.
     */
    @Override
    protected void finalize() throws Throwable {
        releaseJni(this.nativeId);
    }

    ///////////////////////////////////////////////////////////////////
    // JNI native method
    private static native void destroyJni();
    private static native int getAudioSamplerateJni();
    private static native void closeAudioFileJni();
    private static native void setTestServerJni(boolean enabled);
    private static native void setMacMixJni(boolean enabled);
    private static native int setUserInfoJni(String appId, String openId, String token,
                                             String authString, String serverHosts);
    private static native int setMagicVoiceInfoJni(String voiceInfo);
    private static native int setSoundEffectMixInfoJni(String soundEffectInfo);
    private static native int stopSoundEffectMixJni();
    private static native int setPcmDumpDirJni(String pcmDumpDir, boolean dumpPcmRealTime);
    private static native int clearMagicVoiceInfoJni();
    private static native int setMagicVoiceAdjustJni(double pitchAdjust, double formantAdjust);
    private static native int getAudioBufJni(byte[] buffer);
    private static native int parseSoundEffectMixInfoWithBufferJni(byte[] buffer, int samplerate,
                                   double volume, int localMaxCount, int remoteMaxCount);
    private static native int stopSoundEffectMixInfoWithBufferJni();
    private static native int processVoiceFileJni(String input, String output, int numOfChannels,
                                                  int bitsPerSamples);
    private static native int processVoiceFileForRealTimeJni(String inputPCMFile,
                                                            String outputPCMFile, int numOfChannels, int bitsPerSamples);
    private static native int initAudioPlayerJni(String audioResourcePath, int localMaxSEFileCount);
    private static native int processPCMFileJni(String input, int numOfChannels, int bitPersample,
                                          int samplerate, String output);
    private static native double audioCompareFileJni(String file1, String file2, int sampleRate,
                                                     int channelCount);
    /**
     * Instance natives: each takes the handle from nativeLockJni as its first argument.
     */
    private native int setSampleRateJni(long nativeId, int sampleRate);
    private native int setChannelsJni(long nativeId, int channelCount);
    private native int startJni(long nativeId);
    private native int stopJni(long nativeId);
    private native int setProcessUnitMSJni(long nativeId, int ms);
    private native int setOverlapFactorJni(long nativeId, double factor);
    private native int setOverlapSmoothMsJni(long nativeId, int ms);
    private native int getStateJni(long nativeId);
    private native int putSamplesJni(long nativeId, byte[] buffer, int samplerate,
                                            int channelCount);
    private native int numSamplesJni(long nativeId);
    private native int getSamplesJni(long nativeId, byte[] buffer, int byteSize);
    private native long nativeLockJni();
    private native int flushBufferJni(long nativeId);
    private native void releaseJni(long nativeId);
    private static native void setUUIDJni(String uuid);
    private static native void initJni();
    private static native void setDocumentPathJni(String path);
    private static native void setExternalDocumentPathJni(String path);
    private static native int getSdkVersionJni();
    /**
     * Public, unlike the other natives, so calling it directly skips the library check that
     * getAudioType makes.
     */
    public static native FFVoiceMagicVoiceAudioType getAudioTypeJni(byte[] buffer, int samplerate,
                                                                    int channels, int gender);
    private static native boolean getMagicVoiceEffectEnabledJni();
}
