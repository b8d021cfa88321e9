/*
 * Plays a continuous PCM stream through one shared AudioTrack, with all player state held in
 * static fields. initPlayer records the format, picks the voice-call or music stream, builds the
 * track and sizes mInBuffer. startPlayer then starts the track and a worker thread, and stopPlayer
 * ends that thread and releases the track. The worker repeatedly zero-fills mInBuffer, has
 * FFMagicVoiceBridge fill it, and writes it to the track, so the bridge supplies every sample
 * played. Because stopPlayer releases and nulls the track, each start after a stop needs a fresh
 * initPlayer call first.
 */
package com.FF.magicvoicemgr;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;

public class FFAudioStreamPlayer {

    private static final String TAG = "FFAudioStreamPlayer";

    /**
     * Created by initPlayer, released and nulled by stopPlayer, and read by the worker thread
     * through getAudioTrack.
     */
    private static AudioTrack mAudioTrack = null;
    private static Thread mPlayerThread = null;
    private static int mStreamType;
    private static int mSamplerate;
    private static int mChannelNum;
    private static int mBytesPerSample;
    private static int mMode;
    private static int mMinBufferSize;

    /**
     * 100 means initPlayer has not yet run; 0 and AudioTrack.ERROR_BAD_VALUE mark a failed init,
     * and startPlayer refuses either; AudioTrack.STATE_INITIALIZED marks a successful one.
     */
    private static int mInitStatus = 100;
    private static int mPlayStatus;

    /**
     * Shared by the caller's thread and the worker thread: initPlayer allocates it, stopPlayer and
     * a refused startPlayer null it, and the worker allocates a new one whenever it finds null.
     */
    static public byte[] mInBuffer = null;
    /**
     * Volatile so the worker thread sees stopPlayer's exit request without further
     * synchronization.
     */
    private static volatile boolean mIsLoopExit = false;

    private static boolean mIsPlayerStarted = false;

    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * Computed once during class initialization from whatever mStreamType holds then, before any
     * initPlayer call has set it; createAudioTrackOnLollipopOrHigher only compares against it to
     * log a warning.
     */
    private static final int DEFAULT_USAGE = getDefaultUsageAttribute();
    private static final int DEFAULT_MODE = AudioTrack.MODE_STREAM;

    private static int usageAttribute;

    /**
     * -1 means no session was supplied, so the track asks the platform to generate a new session.
     */
    private static int audioRecordSessionID = -1;
    private static boolean mIsStreamVoice = true;


    /**
     * Type 0 stops the player; any other value starts it, which fails unless initPlayer has built
     * a track since the last stop.
     */
    public static void OnAudioPlayer(int type) {
        Log.d("AudioRecorder", "AudioRecorder : " + type);
        if (type == 0) {
            stopPlayer();
        } else {
            startPlayer();
        }

    }

    /**
     * Fills the buffer with the next block of audio data to play.
     * @param buff      audio data
     * @param sample    samplerate
     * @param channelNum channel num
     * @param bytesPerSample bytes per sample
     */
    public static void OnAudioPlayerRefresh(byte[] buff, int sample, int channelNum, int bytesPerSample) {
        // The format arguments are not passed on; only the buffer goes to the bridge, which writes
        // into it in place.
        FFMagicVoiceBridge.getInstance().getAudioBuff(buff);
    }


    static AudioTrack getAudioTrack(){
        return mAudioTrack;
    }
    static int getBytesPerSample() {
        return mBytesPerSample;
    }

    static int getChannelNum() {
        return mChannelNum;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AudioTrack createAudioTrackOnLollipopOrHigher(int sampleRateInHz, int channelConfig, int minBufferSize, int audioFormat) {
        Log.d(TAG, "createAudioTrackOnLollipopOrHigher");

        // The native rate is only compared and logged; the track is still built at the requested
        // rate.
        int nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
        Log.d(TAG, "nativeOutputSampleRate: " + nativeOutputSampleRate);
        if (sampleRateInHz != nativeOutputSampleRate) {
            Log.w(TAG, "Unable to use fast mode since requested sample rate is not native,native rate:" + nativeOutputSampleRate);
        }
        usageAttribute = getDefaultUsageAttribute();
        if (usageAttribute != DEFAULT_USAGE) {
            Log.w(TAG, "A non default usage attribute is used: " + usageAttribute);
        }

        int usage = AudioAttributes.USAGE_MEDIA;
        int contentType = AudioAttributes.CONTENT_TYPE_MUSIC;

        // Only a voice-call stream switches to voice-communication usage and speech content; every
        // other stream type keeps media usage and music content.
        if (mStreamType == AudioManager.STREAM_VOICE_CALL) {
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION;
            contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
        }
        // minBufferSize becomes the track's own buffer size, so the track buffers only the
        // platform minimum for this format.
        return new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(contentType)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(audioFormat)
                        .setSampleRate(sampleRateInHz)
                        .setChannelMask(channelConfig)
                        .build(),
                minBufferSize,
                mMode,
                audioRecordSessionID == -1 ? AudioManager.AUDIO_SESSION_ID_GENERATE : audioRecordSessionID);
    }

    static boolean isLoopExit() {
        return mIsLoopExit;
    }

    static int getMinBufferSize() {
        return mMinBufferSize;
    }

    static int getSampleRate() {
        return mSamplerate;
    }

    private static int getDefaultUsageAttribute() {
        return getDefaultUsageAttributeOnLollipopOrHigher();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int getDefaultUsageAttributeOnLollipopOrHigher() {
        if (mStreamType == AudioManager.STREAM_MUSIC) {
            return AudioAttributes.USAGE_MEDIA;
        } else {
            return AudioAttributes.USAGE_VOICE_COMMUNICATION;
        }
    }

    public static int getPlayerInitStatus() {
        return mInitStatus;
    }

    public static int getPlayerStatus() {
        return mPlayStatus;
    }

    /**
     * Uses 16 kHz, mono, 2 bytes per sample and the voice-call stream; unlike the four-argument
     * form, it refuses to run while the player is started.
     */
    public static void initPlayer() {
        if (mIsPlayerStarted) {
            Log.e(TAG, "Player already started !");
            return;
        }
        initPlayer(16000, 1, 2, true);
    }

    public static boolean isPlayerStarted() {
        return mIsPlayerStarted;
    }


    /**
     * A session ID only takes effect when a track is built, so a running player is stopped,
     * rebuilt with its saved format and restarted; otherwise the ID waits for the next initPlayer.
     */
    public static void setAudioRecordSessionID(int sessionID) {
        audioRecordSessionID = sessionID;
        if (mIsPlayerStarted) {
            OnAudioPlayer(0);
            initPlayer(mSamplerate, mChannelNum, mBytesPerSample, mIsStreamVoice);
            OnAudioPlayer(1);
        }
    }

    /**
     * @param sample            Stream sample rate : HZ
     * @param channelNum        Stream channel num : 1- mono, 2- stereo
     * @param bytesPerSample    Stream bytes per sample : 1 or 2
     * @param voiceCallStreamType true for STREAM_VOICE_CALL, false for STREAM_MUSIC
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void initPlayer(int sample, int channelNum, int bytesPerSample, boolean voiceCallStreamType) {

        // mStreamType has to be settled before the track is built, because
        // createAudioTrackOnLollipopOrHigher reads it to choose usage and content type.
        mStreamType = AudioManager.STREAM_MUSIC;
        mSamplerate = sample;
        mChannelNum = channelNum;
        mBytesPerSample = bytesPerSample;
        mMode = AudioTrack.MODE_STREAM;
        mIsStreamVoice = voiceCallStreamType;
        if (voiceCallStreamType) {
            mStreamType = AudioManager.STREAM_VOICE_CALL;
            Log.w(TAG, "## player set voice stream:STREAM_VOICE_CALL");
        } else {
            mStreamType = AudioManager.STREAM_MUSIC;
            Log.w(TAG, "## player set voice stream:STREAM_MUSIC");
        }

        // A count of 2 selects stereo and every other count mono, but mChannelNum keeps the given
        // count, which still feeds the buffer size.
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (mChannelNum != 1) {
            if (mChannelNum == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
        }

        // One byte per sample selects 8-bit PCM; any other value selects 16-bit.
        int format = AudioFormat.ENCODING_PCM_8BIT;
        if (mBytesPerSample != 1) {
            format = AudioFormat.ENCODING_PCM_16BIT;
        }

        mMinBufferSize = AudioTrack.getMinBufferSize(mSamplerate, channelConfig, format);

        // A failure sets the status here; success sets it once the track is built.
        if (mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid parameter !");
            mInitStatus = AudioTrack.ERROR_BAD_VALUE;
            return;
        }
        Log.d(TAG, "getMinBufferSize = " + mMinBufferSize + " bytes samplerate:"+mSamplerate);
        // A track from an earlier init is released before it is replaced.
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // Any Throwable from building the track, such as a rejected format, is logged and marks
        // init as failed with status 0.
        try {
            mAudioTrack = createAudioTrackOnLollipopOrHigher(mSamplerate, channelConfig, mMinBufferSize, format);
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "AudioPlayer initialize fail !");
            mInitStatus = 0;
            return;
        }

        if (mAudioTrack != null) {
            // A constructed but uninitialized track is released; status 0 then makes startPlayer
            // refuse it.
            if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                Log.e(TAG, "AudioPlayer initialize fail !");
                mInitStatus = 0;
                mAudioTrack.release();
                return;
            }
        }

        // Two 10 ms blocks, with division before the doubling: at 16000 Hz, 1 channel, 2 bytes it
        // is 16000*1*2/100*2 = 640 bytes, or 20 ms. Exceeding the minimum buffer is only logged,
        // and the buffer is still allocated at this size.
        int bufferSize = mSamplerate * mChannelNum * mBytesPerSample / 100 * 2;
        if (bufferSize > mMinBufferSize) {
            Log.e(TAG, "Error play buffer overflow!");
        }

        mInBuffer = new byte[bufferSize];
        mInitStatus = AudioTrack.STATE_INITIALIZED;
    }

    /**
     * Start the audio player
     *
     * @return result: true means the player was started
     */
    public static boolean startPlayer() {
        // Returns false with no other effect while already running.
        if (mIsPlayerStarted) {
            Log.e(TAG, "Player already started !");
            return false;
        }

        // A status of 100 with a null track is caught by the null check, so a successful init must
        // have built a track since the last stop.
        if (mAudioTrack == null || mInitStatus == AudioTrack.ERROR_BAD_VALUE
                || mInitStatus == 0) {
            Log.e(TAG, "Player cannot be started because initial fail !");
            mInBuffer = null;
            if (mAudioTrack != null) {
                mAudioTrack.release();
            }
            return false;
        }

        // The track enters the playing state before the worker begins writing to it.
        mAudioTrack.play();
        mIsLoopExit = false;
        mPlayerThread = new Thread(new AudioPlayerRunnable());
        mPlayerThread.start();

        mIsPlayerStarted = true;
        Log.d(TAG, "Start audio player success !");
        return true;
    }

    public static void stopPlayer() {
        if (!mIsPlayerStarted) {
            return;
        }

        // The worker checks both the flag and the interrupt at the top of each pass; join waits at
        // most 5 s, after which the track is torn down whether or not the worker has finished.
        mIsLoopExit = true;
        try {
            mPlayerThread.interrupt();
            mPlayerThread.join(5000);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mAudioTrack != null) {
            // stop is only called on a playing track, while release and clearing the reference
            // happen in every case, so the next start needs initPlayer.
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
            }
            mAudioTrack.release();
            mAudioTrack = null;
        }
        mIsPlayerStarted = false;
        mInBuffer = null;

        Log.d(TAG, "Stop audio player success !");
    }

    /**
     * Worker started by startPlayer; it reads the format and track through the static getters, so
     * it uses whatever initPlayer last stored.
     */
    private static class AudioPlayerRunnable implements Runnable {

        @Override
        public void run() {
            try {

                // Same 20 ms size that initPlayer computes, fixed for the life of this thread.
                int bufferSize = getSampleRate() * getChannelNum() * getBytesPerSample() / 100 * 2;
                while (true) {
                    // Thread.interrupted also clears the interrupt flag; either stop signal ends
                    // the loop.
                    if (isLoopExit() || Thread.interrupted()) {
                        break;
                    }
                    if (bufferSize > getMinBufferSize()) {
                        Log.e(TAG, "Error play buffer overflow!");
                    }

                    if (mInBuffer == null) {
                        mInBuffer = new byte[bufferSize];
                    }
                    // Zeroing first means any bytes the bridge leaves unwritten play as silence
                    // rather than repeating the previous block.
                    Arrays.fill(mInBuffer, (byte) 0);
                    OnAudioPlayerRefresh(mInBuffer, getSampleRate(), getChannelNum(), getBytesPerSample());

                    // With no track the block is dropped and the loop goes round again without
                    // waiting.
                    if (getAudioTrack() == null) {
                        continue;
                    }
                    try {
                        // In stream mode this write blocks until the track accepts the data, which
                        // paces the loop to the playback rate.
                        getAudioTrack().write(mInBuffer, 0, bufferSize);
                    }
                    catch (NoSuchMethodError e) {
                        e.printStackTrace();
                    }

                }
            }
            catch (Throwable e) {
                // Any other Throwable ends the thread, while mIsPlayerStarted stays true until
                // stopPlayer runs.
                e.printStackTrace();
                Log.e(TAG, "AudioPlayer thread exit!");
            }
        }
    }

}
