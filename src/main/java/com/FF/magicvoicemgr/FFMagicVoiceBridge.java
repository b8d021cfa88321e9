/*
 * Moves processed audio out of the preview voice changer into a bounded queue of 640-byte frames
 * that a consumer pulls. A copy thread, started when getInstance first creates the singleton,
 * polls FFMagicVoicePreviewMgr.mMagicVoiceChanger while it is in the started state and puts each
 * frame into the static queue. getAudioBuff takes frames out, inputAudioBuff feeds raw audio into
 * the same changer, and clear empties the queue when a preview stops.
 */
package com.FF.magicvoicemgr;

import android.util.Log;

import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;

public class FFMagicVoiceBridge {

    private static FFMagicVoiceBridge mInstance        = null;
    private final static boolean DEBUG = false;
    private static Thread mRecorderCopyThread = null;
    FileOutputStream fos = null;

    private static String AudioName = null;

    //缓存通道，用于缓存audioBuffer
    private static ArrayBlockingQueue<byte[]> audioBufferQueue = new ArrayBlockingQueue<byte[]>(120);

    private FFMagicVoiceBridge() {

        mRecorderCopyThread = new Thread(new AudioBufferCopyRunnable());
        mRecorderCopyThread.start();

    }

    /**
     * FFMagicVoicePreviewMgr.init must have created the changer first. Any exception outside the
     * inner try, such as from getState or an interrupted sleep, ends the loop through the outer
     * catch.
     */
    private static class AudioBufferCopyRunnable implements Runnable{
        @Override
        public void run() {

            boolean bFirst = true;
            try {
                byte[] audioByte = new byte[640];

                while (true) {
                    if (Thread.interrupted()) {
                        break;
                    }

                    if (FFMagicVoicePreviewMgr.mMagicVoiceChanger.getState() == FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STARTED) {
                        if (FFMagicVoicePreviewMgr.mMagicVoiceChanger.numSamples() > 640) {
                            try {
                                FFMagicVoicePreviewMgr.mMagicVoiceChanger.getSamples(audioByte, 320);
                                if (bFirst) {
                                    // The one-second wait happens only before the first frame is
                                    // queued; later frames are not delayed.
                                    Thread.sleep(1000);
                                    bFirst = false;
                                }
                                // A fresh array per frame is needed because audioByte is reused on
                                // every read while the queue keeps references.
                                byte[] frame = new byte[640];
                                System.arraycopy(audioByte, 0, frame, 0, 640);
                                FFMagicVoiceBridge.getAudioBufferQueue().put(frame);
                            } catch (InterruptedException e) {
                                // Kept, so the check at the top of the loop ends the thread.
                                Thread.currentThread().interrupt();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Polls every 1 ms while too little output is ready and every 20 ms
                            // while the changer is not started.
                            Thread.sleep(1);
                        }
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                Log.e("Changer", "Recorder Copy thread exit!");
            }
        }
    }



    static ArrayBlockingQueue getAudioBufferQueue(){
        return audioBufferQueue;
    }

    public static FFMagicVoiceBridge getInstance() {
        if (mInstance == null) {
            mInstance = new FFMagicVoiceBridge();
        }
        return mInstance;
    }

    public int cacheLenth(){
        return audioBufferQueue.size();
    }

    public void clear(){
        audioBufferQueue.clear();
    }

    /**
     * Leaves audioByte untouched when the queue is empty; otherwise it copies one 640-byte frame,
     * so audioByte must hold at least 640 bytes.
     */
    public void getAudioBuff(byte[] audioByte) {
        try {
            byte[] data = null;
            if (audioBufferQueue.size() > 0) {
                data = audioBufferQueue.take();
                if (data != null) {
                    System.arraycopy(data, 0, audioByte, 0, data.length);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio is dropped unless the changer is started; the sample count is bytes/2 at 16 bits, so
     * 640 bytes give 320 samples.
     */
    public void inputAudioBuff(byte[] audioData) {
        try {
            if (FFMagicVoicePreviewMgr.mMagicVoiceChanger.getState() == FFVoiceMagicVoiceChanger.FFRTC_MAGICVOICE_STATE_STARTED) {
                FFMagicVoicePreviewMgr.mMagicVoiceChanger.putSamples(audioData, audioData.length / 2, 16);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
