/*
 * Records microphone audio into a rolling ten-second PCM buffer and, when recording stops,
 * analyses it on a background thread to detect the speaker's gender and pitch level. init must run
 * first, because it allocates the buffer and creates the engine objects. startAudioDetect
 * registers this object as permission listener and audio-data callback and asks for record
 * permission. onRecordPermission then sends the start event and starts the recorder, whose frames
 * arrive in OnAudioRecorderRefresh. stopAudioDetect stops recording and hands the static buffer to
 * GetAudioTypeRunnable, which posts the result through FFMagicVoiceMgrCallback and reports it.
 */
package com.FF.magicvoicemgr;

import android.content.Context;
import android.util.Log;

import com.FF.voiceengine.FFVoiceMagicVoiceAudioType;
import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

import java.util.Arrays;

public class FFMagicVoiceAudioDetector implements FFAudioMgr.RecordPermissionInterface , FFAudioRecorder.IFFAudioRecordeCallback {

    public static Context m_env           = null;
    private static final String TAG = "FFVOICE";

    public static FFVoiceMagicVoiceChanger mMagicVoiceChanger = null;
    /**
     * Static, so the analysis thread can read it through getBuffer after recording ends; init
     * allocates it with mMaxBuffLen bytes.
     */
    private static byte[] mBuffer;
    private static int mBufferSize;
    private static int m_genderType;
    private static FFMagicVoiceAudioDetector mInstance        = null;

    static byte[] getBuffer(){
        return mBuffer;
    }

    static int getBufferSize(){
        return mBufferSize;
    }

    static int getGenderType(){
        return m_genderType;
    }

    /**
     * Runs when a new session starts, so the analysis sees only audio from that session.
     */
    private static void clearBuff(){
        Arrays.fill(mBuffer, (byte) 0);
        mBufferSize=0;
    }

    public static FFMagicVoiceAudioDetector getInstance() {
        if (mInstance == null) {
            mInstance = new FFMagicVoiceAudioDetector();
        }
        return mInstance;
    }

    /**
     * @brief 设置性别
     * @param [in] type :  0:全部 1:男 2:女
     */
    public static void  setGender(int type) {
        // Any value outside 0..2 falls back to 0, the "all" setting, so getGenderType only ever
        // hands 0, 1 or 2 to the engine.
        if (type < 0 || type > 2) {
            m_genderType = 0;
        }else {
            m_genderType = type;
        }
    }

    private boolean started = false;
    private int mMaxTime = 10 ;  // 最多十秒
    private int mMaxBuffLen = 0;

    /**
     * Appends each recorder frame to mBuffer; the whole of pcmbuf is copied, and offset, length
     * and flag are not used. When a frame would not fit, the oldest tenth of the buffer is dropped
     * by shifting the rest to the front. Example with the 320000-byte buffer: a size of 319000
     * plus a 1280-byte frame gives 320280, which is too big, so 32000 bytes (one second) are
     * dropped, leaving 287000, and the frame brings it to 288280.
     */
    @Override
    public void OnAudioRecorderRefresh(byte[] pcmbuf, int offset, int length, int flag) {
        if(pcmbuf.length + mBufferSize > mMaxBuffLen){
            final int pos = mBuffer.length/10;
            System.arraycopy(mBuffer , pos , mBuffer , 0 , mBufferSize - pos);
            mBufferSize -= pos ;
        }
        System.arraycopy(pcmbuf , 0 , mBuffer , mBufferSize , pcmbuf.length);
        mBufferSize += pcmbuf.length;
    }

    public void init(Context context) {
        m_env = context;
        FFAudioMgr.init(context, this);  // 配置声音录音模式
        FFVoiceMagicVoiceChanger.init(m_env);

        mMagicVoiceChanger = new FFVoiceMagicVoiceChanger();
        // 32000 bytes per second is 16000 samples of 2 bytes, matching the 16000 rate and bytes/2
        // sample count given to getAudioType; ten seconds gives 320000 bytes.
        mMaxBuffLen = 32000 * mMaxTime;
        mBuffer = new byte[mMaxBuffLen];
    }

    /**
     * The success event goes out before the started check, so a repeated grant while recording
     * only repeats the event and neither clears the buffer nor restarts. Without permission only
     * the error event is sent.
     */
    @Override
    public void onRecordPermission(boolean bOk) {
        if (bOk == false) {
            Log.e(TAG, "AudioDetect onRecordPermission not got record permission, dont start record");
            // 通知结果后返回
            FFMagicVoiceMgrCallback.onEvent(FFMagicVoiceConst.FFMagicVoiceEvent.FFMV_EVENT_START_AUDIO_DETECT,
                    FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_NO_RECORD_PERMISSION, "", 0, "");
            return;
        }

        // 通知录音可以开始
        FFMagicVoiceMgrCallback.onEvent(FFMagicVoiceConst.FFMagicVoiceEvent.FFMV_EVENT_START_AUDIO_DETECT,
                FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS, "", 0, "");

        if (started == true) return;
        started = true;
        clearBuff();

        FFAudioMgr.setVoiceModeFFVoiceCoutum();  //  切中预览模式
        FFAudioMgr.initAudioSettings(true);
        FFAudioRecorder.initRecorder(m_env);
        FFAudioRecorder.startRecorder();
    }

    /**
     * @return : [in] 0, callback later. other , start failed
     * @succ 0   回调后再允许开始下一步操作
     * @fail else
     */
    public int startAudioDetect(Context context) {
        if (FFAudioRecorder.isRecorderStarted() == true) {
            return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_AUDIO_RECORDER_STARTED;
        }

        FFAudioMgr.init(context, this);  // 配置声音录音模式
        // Routes recorder frames into OnAudioRecorderRefresh; the outcome of the permission
        // request arrives later in onRecordPermission.
        FFAudioRecorder.setAudioDataCallback(this);
        FFAudioMgr.startRequestPermissionForApi23();
        return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
    }

    /**
     * Does nothing and returns success when no detection is running. The data callback is cleared
     * before the analysis thread starts, so this object no longer receives frames while that
     * thread reads mBuffer.
     */
    public int stopAudioDetect() {
        if (started == false) return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
        started = false;

        FFAudioRecorder.stopRecorder();

        FFAudioMgr.restoreOldMode();

        FFAudioRecorder.setAudioDataCallback(null);

        final Thread thread = new Thread(new GetAudioTypeRunnable());
        thread.start();

        return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
    }

    /**
     * The sample count is bytes/2 for 16-bit samples at 16000 Hz, so a full 320000-byte buffer is
     * passed as 160000 samples. A result whose m_gender and m_pitchLevel are both 0 is flagged
     * FFMV_ERROR_AUDIO_DETECT_FAIL, but the audioType is still delivered and reported.
     */
    private static class GetAudioTypeRunnable implements Runnable {
        @Override
        public void run() {
            final FFVoiceMagicVoiceAudioType audioType = FFVoiceMagicVoiceChanger.getAudioType(getBuffer(), getBufferSize() / 2, 16000, getGenderType());

            int errorCode = FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
            if (audioType.m_gender == 0 && audioType.m_pitchLevel==0) {
                errorCode = FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_AUDIO_DETECT_FAIL;
            }

            // 通知结果
            FFMagicVoiceMgrCallback.onAudioTypeDetected(errorCode, audioType);

            // 上报数据
            FFMagicVoiceMgrApi.reportAudioDetect(1,
                    audioType.m_setGender, audioType.m_detectGender, audioType.m_pitchLevel,
                    audioType.m_avgPitch);
        }
    }

    /**
     * Maps engine codes 0 and -1..-11 onto FFMV codes and any other value to FFMV_ERROR_UNKNOWN;
     * for example, -9 becomes -10008 and -12 becomes -11000. FFMagicVoicePreviewMgr holds the same
     * table, so both copies must change together.
     */
    public static int covertEngineErrorCode(int errorCode){
        switch (errorCode){
            case 0:
                // success code
                return  FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
            case -11:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_SERVER_INTER_ERROR;
            case -10:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_NETWORK_ERROR;
            case -9:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_MEMORY_OUT;
            case -8:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_FILE_NOT_EXIST;
            case -7:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_NOT_VIP;
            case -6:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_EQ_BAND_NOT_FIND;
            case -5:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_API_NOT_SUPPORTED;
            case -4:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_WRONG_STATE;
            case -3:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_INVALID_PARAM;
            case -2:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_TOKEN_FAIL;
            case -1:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_UNENABLE;
            default:
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_UNKNOWN;
        }
    }
}
