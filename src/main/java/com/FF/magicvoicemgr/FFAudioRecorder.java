/*
 * Creates an AudioRecord with initRecorder, then startRecorder begins capture and starts a reader
 * thread that passes each frame on, and stopRecorder ends that thread, then stops and releases the
 * recorder. The static fields are shared between the caller's thread and the reader thread. Of
 * these, the started flag and the data callback are volatile so each side sees the other's
 * changes. Calls must go initRecorder, startRecorder, stopRecorder. stopRecorder sets the recorder
 * to null, so recording again needs a new initRecorder.
 */
package com.FF.magicvoicemgr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * The microphone: a 16 kHz mono 16-bit AudioRecord read on its own thread in 20 ms frames. Each
 * frame goes to the data callback, or to FFMagicVoiceBridge (the live preview) when none is set.
 */
public class FFAudioRecorder {
    private static final String TAG = "FFAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    /**
     * One 20 ms frame: 16000 samples/s × 0.02 s = 320 samples, × 2 bytes = 640 bytes.
     */
    private static final int FRAME_BYTES = 640;

    public interface IFFAudioRecordeCallback {
        void OnAudioRecorderRefresh(byte[] pcmbuf, int offset, int length, int flag);
    }

    private static AudioRecord mAudioRecord = null;
    private static Thread mRecordThread = null;
    private static volatile boolean mIsRecorderStarted = false;
    /**
     * The reader thread reads this on every frame, so a callback set or cleared mid-recording
     * applies from the next frame.
     */
    private static volatile IFFAudioRecordeCallback mAudioDataCallback = null;

    public static void setAudioDataCallback(IFFAudioRecordeCallback callback) {
        mAudioDataCallback = callback;
    }

    public static boolean isRecorderStarted() {
        return mIsRecorderStarted;
    }

    public static void initRecorder(Context context) {
        // Refuses while recording. Otherwise a new AudioRecord replaces whatever the field held.
        if (mIsRecorderStarted) {
            Log.e(TAG, "Recorder already started !");
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer holds at least four frames (2560 bytes), or the platform minimum if that is
        // larger.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, FRAME_BYTES * 4));
    }

    public static boolean startRecorder() {
        if (mIsRecorderStarted) return false;
        // If constructing the AudioRecord failed, its state is not STATE_INITIALIZED, so it is
        // never started.
        if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Recorder cannot be started because initial fail !");
            return false;
        }
        // The thread keeps this local reference, so it still reads the instance it started after
        // stopRecorder sets the field to null.
        final AudioRecord record = mAudioRecord;
        record.startRecording();
        mIsRecorderStarted = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] frame = new byte[FRAME_BYTES];
                while (mIsRecorderStarted) {
                    // A zero or negative count (an error code) ends the thread.
                    int size = record.read(frame, 0, FRAME_BYTES);
                    if (size <= 0) {
                        Log.e(TAG, "read fail: " + size);
                        break;
                    }
                    // Each consumer gets its own array, because the frame buffer is overwritten by
                    // the next read.
                    byte[] pcm = Arrays.copyOf(frame, size);
                    // Reading the callback once means a concurrent change between the null check
                    // and the call cannot cause a null dereference.
                    IFFAudioRecordeCallback callback = mAudioDataCallback;
                    if (callback != null) {
                        callback.OnAudioRecorderRefresh(pcm, 0, size, 0);
                    } else {
                        FFMagicVoiceBridge.getInstance().inputAudioBuff(pcm);
                    }
                }
            }
        }, TAG);
        mRecordThread.start();
        return true;
    }

    public static void stopRecorder() {
        if (!mIsRecorderStarted) return;
        // Clearing the flag lets the loop end after its current read. The join waits at most 1 s
        // before stop and release.
        mIsRecorderStarted = false;
        try {
            mRecordThread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt status the join consumed.
            Thread.currentThread().interrupt();
        }
        mRecordThread = null;
        mAudioRecord.stop();
        mAudioRecord.release();
        mAudioRecord = null;
    }
}
