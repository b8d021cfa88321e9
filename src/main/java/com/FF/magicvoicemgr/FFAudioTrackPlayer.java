/*
 * Plays one audio file decoded by the native FFVoiceMagicVoiceChanger through an AudioTrack owned
 * by a lazily created singleton. prepare opens the file and builds a mono 16-bit stream track at
 * the file's sample rate. play and pause start and stop a worker thread that pulls decoded PCM and
 * writes it to the track; stop returns to the prepared state and release frees the track and
 * closes the file. The registered callback hears of natural completion and of release.
 */
package com.FF.magicvoicemgr;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.FF.magicvoicemgr.FFPlayAudioTrackCallback.PlayState;
import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

public class FFAudioTrackPlayer {
    private final static String TAG = "[FFAudioTrackPlayer]";

    private PlayAudioThread playAudioThread;
    private FFPlayAudioTrackCallback playAudioTrackCallback;
    private AudioTrack audioTrack;
    /**
     * Reused for every read from the native decoder, which delivers at most this many bytes per
     * pass.
     */
    private byte[] mData = new byte[20480];

    private boolean mBReady = false;
    /**
     * Volatile so the worker sees stopThread's request; it is read only at the top of each pass.
     */
    volatile boolean mThreadExitFlag = false;

    private int playState = PlayState.MPS_UNINIT;

    class PlayAudioThread extends Thread {

        @Override
        public void run() {
            // Each new worker restarts the track because the previous worker stopped it on exit,
            // which is how play resumes after pause.
            audioTrack.play();
            int iSize = 0;

            while (true)
            {
                if (mThreadExitFlag) {
                    Log.d(TAG, "mThreadExitFlag break");
                    break;
                }

                iSize = FFVoiceMagicVoiceChanger.getAudioBuf(mData);
                Log.d(TAG, "Give Me Size >>>>>>" + iSize);
                // A zero or negative size means end of data; onPlayComplete then runs on this
                // worker thread, and so does the callback it invokes.
                if (iSize <= 0){
                    Log.d(TAG, "break Thread");
                    onPlayComplete();
                    break;
                }
                try {
                    audioTrack.write(mData,0,iSize);

                } catch (Exception e) {
                    e.printStackTrace();
                    onPlayComplete();
                    break;
                }
            }
            // Reached on completion, on a write failure and on an exit request alike.
            audioTrack.stop();
            Log.d(TAG, "PlayAudioThread    complete....");
        }
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class InnerHolder{
        private final static FFAudioTrackPlayer audioTrackPlayer = new FFAudioTrackPlayer();

        public static FFAudioTrackPlayer getInstance() {
            return audioTrackPlayer;
        }
    }

    /**
     * Every failure after the native file opens closes it again before returning false, so a
     * failed prepare leaves no file open.
     */
    private boolean createAudioTrack(String path) {
        int iRet = FFVoiceMagicVoiceChanger.initAudioPlayer(path, 0);
        if (iRet != 0) {
            Log.e(TAG, "AudioTrackPlayer initAudioPlayer fail>>>>>code>>>" + iRet);
            return false;
        }
        int iRate = FFVoiceMagicVoiceChanger.getAudioSamplerate();
        if (iRate <= 0) {
            Log.e(TAG, "AudioTrackPlayer getAudioSampleRate fail>>>>>code>>>" + iRate);
            FFVoiceMagicVoiceChanger.closeAudioFile();
            return false;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(iRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, iRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    minBufferSize, AudioTrack.MODE_STREAM);

        }  catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "AudioTrackPlayer initialize fail !");
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
            FFVoiceMagicVoiceChanger.closeAudioFile();
            return false;
        }
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e(TAG, "AudioTrackPlayer initialize fail !");
            audioTrack.release();
            audioTrack = null;
            FFVoiceMagicVoiceChanger.closeAudioFile();
            return false;
        }
        return true;
    }


    public static FFAudioTrackPlayer getInstance() {
        return InnerHolder.getInstance();
    }

    private FFAudioTrackPlayer() {

    }

    /**
     * The native file is closed only when a track existed.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
            FFVoiceMagicVoiceChanger.closeAudioFile();
        }
    }

    private synchronized void setPlayState(int playState) {
        this.playState = playState;
    }

    private void startThread() {
        // Does nothing while a worker reference is held, including one that has already finished
        // after completion.
        if (playAudioThread == null) {
            mThreadExitFlag = false;
            playAudioThread = new PlayAudioThread();
            playAudioThread.start();
        }
    }
    private void stopThread() {
        if (playAudioThread != null) {
            Log.d(TAG, "PlayAudioThread join start");
            mThreadExitFlag = true;
            try {
                playAudioThread.interrupt();
                // Waits at most 5 s; the reference is cleared even if the worker is still running.
                playAudioThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            playAudioThread = null;
            Log.d(TAG, "PlayAudioThread join success");
        }
    }

    public int getAudioSessionId() {
        if (audioTrack != null) {
            return audioTrack.getAudioSessionId();
        }
        return -1;
    }

    public void onPlayComplete() {
        FFVoiceMagicVoiceChanger.closeAudioFile();
        setPlayState(PlayState.MPS_COMPLETE);
        if (playAudioTrackCallback != null) {
            playAudioTrackCallback.onPlayComplete(PlayState.MPS_COMPLETE);
        }
    }
    public boolean pause() {
        if (!mBReady) {
            return false;
        }
        // Pause only acts while playing; play acts from state 1 and resumes a paused player (3).
        if (playState == PlayState.MPS_PLAYING) {
            setPlayState(PlayState.MPS_PAUSE);
            stopThread();
        }
        return true;
    }

    /**
     * From COMPLETE, play changes nothing yet returns true; stop resets the state to PREPARE and
     * clears the finished worker so play can start again.
     */
    public boolean play() {
        if (!mBReady) {
            return false;
        }
        if (playState == PlayState.MPS_PREPARE || playState == PlayState.MPS_PAUSE) {
            setPlayState(PlayState.MPS_PLAYING);
            startThread();
        }
        return true;
    }

    /**
     * A call while already prepared returns true and ignores the new path; release must run first
     * to switch files.
     */
    public boolean prepare(String path) {
        if (mBReady) {
            return true;
        }
        if (createAudioTrack(path)) {
            mBReady = true;
            setPlayState(PlayState.MPS_PREPARE);
            return true;
        }
        return false;
    }

    /**
     * Runs even when not prepared, always returns true, and reports MPS_STOP to the callback
     * rather than MPS_COMPLETE.
     */
    public boolean release() {
        stop();
        releaseAudioTrack();
        mBReady = false;
        setPlayState(PlayState.MPS_UNINIT);
        if (playAudioTrackCallback != null) {
            playAudioTrackCallback.onPlayComplete(PlayState.MPS_STOP);
        }
        return true;
    }

    public void setFFPlayAudioTrackCallback(FFPlayAudioTrackCallback playAudioTrackCallback) {
        this.playAudioTrackCallback = playAudioTrackCallback;
    }

    /**
     * The track and file are kept, so a later play starts a new worker from PREPARE.
     */
    public boolean stop() {
        if (!mBReady) {
            return false;
        }
        setPlayState(PlayState.MPS_PREPARE);
        stopThread();
        return true;
    }
}
