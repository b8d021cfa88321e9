/*
 * Runs a live voice-change preview and keeps effect selection and usage reports in step with it.
 * init stores the context and creates the changer that FFMagicVoiceBridge reads from and feeds.
 * startPreviewMagicVoiceEffect requests record permission; onRecordPermission then sends the start
 * event and starts the recorder, the stream player and the configured changer, in that order.
 * stopPreviewMagicVoiceEffect tears these down and restores the audio mode. File processing and
 * pitch/formant adjustment pass straight to the engine, with return codes converted by
 * covertEngineErrorCode.
 */
package com.FF.magicvoicemgr;

import android.content.Context;
import android.util.Log;

import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

public class FFMagicVoicePreviewMgr implements FFAudioMgr.RecordPermissionInterface {

    public static Context m_env = null;
    private static final String TAG = "FFVOICE";

    /**
     * Public and static so FFMagicVoiceBridge can poll and feed it; null until init runs.
     */
    public static FFVoiceMagicVoiceChanger mMagicVoiceChanger = null;
    private static FFMagicVoicePreviewMgr mInstance = null;
    /**
     * Read by onRecordPermission and stopPreviewMagicVoiceEffect to decide whether to report;
     * changing it does not affect the engine.
     */
    private int     m_previewEffectId  = 0; // 为0则不变声（原声）

    public static FFMagicVoicePreviewMgr getInstance() {
        if (mInstance == null) {
            mInstance = new FFMagicVoicePreviewMgr();
        }
        return mInstance;
    }

    /**
     * Passes both factors straight to the engine and converts its code; for example, -3 becomes
     * FFMV_ERROR_INVALID_PARAM (-10005).
     */
    public static int setPreviewMagicVoiceAdjust(double pitchAdjust, double formantAdjust) {
        final int code = FFVoiceMagicVoiceChanger.setMagicVoiceAdjust(pitchAdjust, formantAdjust);
        return covertEngineErrorCode(code);
    }

    /**
     * Resets the preview effect to 0 and replaces any earlier changer. It must run before
     * startPreviewMagicVoiceEffect, which fails while the context is null, and before
     * FFMagicVoiceBridge is first used.
     */
    public void init(Context context) {
        m_env = context;
        m_previewEffectId = 0;

        FFAudioMgr.init(context, this);  // 配置声音录音模式
        FFVoiceMagicVoiceChanger.init(m_env);

        mMagicVoiceChanger = new FFVoiceMagicVoiceChanger();
    }


    /**
     * Guards against a second start and tells stop and effect changes whether a preview is
     * running.
     */
    private boolean started = false;

    /**
     * Events go through FFMVNativeEngine.sendCbEvent rather than FFMagicVoiceMgrCallback. Success
     * is sent before the started check, so a second grant while previewing only repeats the event.
     */
    @Override
    public void onRecordPermission(boolean bOk) {
        if (bOk == false) {
            Log.e(TAG, "onRecordPermission not got record permission, dont start record");
            // 通知结果后返回
            FFMVNativeEngine.sendCbEvent(FFMagicVoiceConst
                    .FFMagicVoiceEvent.FFMV_EVENT_START_PREVIEW_MAGIC_VOICE_EFFECT,
                    FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_NO_RECORD_PERMISSION, "", 0, "");
            return;
        }
        FFMVNativeEngine.sendCbEvent(FFMagicVoiceConst
                .FFMagicVoiceEvent.FFMV_EVENT_START_PREVIEW_MAGIC_VOICE_EFFECT,
                FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS, "", 0, "");

        if (started == true) return;
        started = true;

        // A start report is sent only when an effect is already chosen; previewing the original
        // voice reports nothing.
        if(m_previewEffectId!=0){
            FFMagicVoiceMgrApi.reportAction(
                    FFMagicVoiceConst.FFMagicVoiceReportActionType.FFMV_ReportAction_StartPreviewRealTimeEffect,
                    m_previewEffectId,
                    0,"");
        }

        FFAudioMgr.setVoiceModeFFVoiceCoutum();  //  切中预览模式
        FFAudioMgr.initAudioSettings(true);
        FFAudioRecorder.initRecorder(m_env);
        FFAudioRecorder.startRecorder();

        FFAudioStreamPlayer.initPlayer();
        FFAudioStreamPlayer.startPlayer();

        // Mono 16000 Hz with 160 ms units (2560 samples each), half overlap and 20 ms smoothing.
        // start() comes last, and from then on the bridge thread sees the started state and begins
        // copying.
        mMagicVoiceChanger.setChannels(1);
        mMagicVoiceChanger.setSampleRate(16000);
        mMagicVoiceChanger.setProcessUnitMS(160);
        mMagicVoiceChanger.setOverlapFactor(0.5);
        mMagicVoiceChanger.setOverlapSmoothMs(20);
        mMagicVoiceChanger.start();
    }

    /**
     * @detail 预览变声文件
     @param [in]inputFullPath       : 原始文件路径
     @param [in]outputFullPath      : 输出文件路径
     @return
     int errorcode\n
     ERROR_UNKNOWN: -11000  未知错误\n
     ERROR_SERVER_INTER_ERROR: -10010//服务端发生了内部错误\n
     ERROR_NETWORK_ERROR: -10011  //网络错误\n
     ERROR_MEMORY_OUT: -10008//内存溢出\n
     ERROR_FILE_NOT_EXIST:  -10301 //文件不存在 \n
     ERROR_NOT_VIP:  -10100//不是VIP \n
     ERROR_EQ_BAND_NOT_FIND: -10012//变声频带找不到 \n
     ERROR_API_NOT_SUPPORTED:  -10013 //Api不支持 \n
     ERROR_WRONG_STATE:  -10009   //当前状态错误 \n
     ERROR_INVALID_PARAM:-10005     //参数错误\n
     ERROR_TOKEN_FAIL :  -10002  //token错误\n
     ERROR_UNENABLE:  -10007 //函数不可执行\n
     */
    public int previewProcessVoiceFile(String inputFullPath, String outputFullPath, int pitchSwitch, int speedSwitch){
        int nRet=FFVoiceMagicVoiceChanger.processVoiceFile(inputFullPath,outputFullPath,pitchSwitch,speedSwitch);
        return covertEngineErrorCode(nRet);
    }

    /**
     @detail 预览变声文件(为实时预览所生成的预览文件)
     @param [in]inputFullPath       : 原始文件路径
     @param [in]outputFullPath      : 输出文件路径
     @return
     int errorcode\n
     ERROR_UNKNOWN: -11000  未知错误\n
     ERROR_SERVER_INTER_ERROR: -10010//服务端发生了内部错误\n
     ERROR_NETWORK_ERROR: -10011  //网络错误\n
     ERROR_MEMORY_OUT: -10008//内存溢出\n
     ERROR_FILE_NOT_EXIST:  -10301 //文件不存在 \n
     ERROR_NOT_VIP:  -10100//不是VIP \n
     ERROR_EQ_BAND_NOT_FIND: -10012//变声频带找不到 \n
     ERROR_API_NOT_SUPPORTED:  -10013 //Api不支持 \n
     ERROR_WRONG_STATE:  -10009   //当前状态错误 \n
     ERROR_INVALID_PARAM:-10005     //参数错误\n
     ERROR_TOKEN_FAIL :  -10002  //token错误\n
     ERROR_UNENABLE:  -10007 //函数不可执行\n
     */
    public int previewProcessVoiceFileForRealTime(String inputFullPath, String outputFullPath, int pitchSwitch, int speedSwitch){
        int nRet=FFVoiceMagicVoiceChanger.processVoiceFileForRealTime(inputFullPath,outputFullPath,pitchSwitch,speedSwitch);
        return covertEngineErrorCode(nRet);
    }

    /**
     * @brief 设置预览效果器的ID
     *
     * @param [in]effectId : 预览效果器的ID
     */
    public void setPreviewMagicVoiceEffectId(int effectId){
        m_previewEffectId = effectId;
    }

    /**
     * Effect 0 clears the engine info directly, without calling FFMagicVoiceMgrApi. For other IDs
     * the stored ID changes only when setMagicVoiceInfo succeeds, so a failed switch keeps the old
     * effect. Reports are sent only while a preview runs, and the returned code is not converted.
     */
    public int setPreviewMagicVoiceInfo(int effectId) {
        if(effectId == 0){
            m_previewEffectId = 0;
            FFVoiceMagicVoiceChanger.clearMagicVoiceInfo();

            if(started){
                FFMagicVoiceMgrApi.reportAction(
                        FFMagicVoiceConst.FFMagicVoiceReportActionType.FFMV_ReportAction_StopPreviewRealTimeEffect,
                        0,
                        0,"");
            }

            return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
        }

        int nRet = FFMagicVoiceMgrApi.setMagicVoiceInfo(effectId);
        if(nRet == FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS){
            m_previewEffectId = effectId;

            if(started){
                FFMagicVoiceMgrApi.reportAction(
                        FFMagicVoiceConst.FFMagicVoiceReportActionType.FFMV_ReportAction_StartPreviewRealTimeEffect,
                        effectId,
                        nRet,"");
            }
        }

        return nRet;
    }

    /**
     * @brief StartPreviewMagicVoiceEffect
     * @return [in] 0, callback later. other , start failed
     */
    public int startPreviewMagicVoiceEffect() {
        // Returns FFMV_ERROR_WRONG_STATE before init. Clearing the data callback detaches any
        // detector still registered with the recorder; the permission outcome arrives in
        // onRecordPermission.
        if (m_env == null) {
            Log.e(TAG, "startPreviewMagicVoiceEffect: null context");
            return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_WRONG_STATE;
        }
        FFAudioMgr.init(m_env, this);
        FFAudioRecorder.setAudioDataCallback(null);
        FFAudioMgr.startRequestPermissionForApi23();
        return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
    }
    /**
     * @brief StopPreviewMagicVoiceEffect
     */
    public int stopPreviewMagicVoiceEffect(){
        // Returns success without action when no preview is running. The stop report depends on
        // the effect ID held at this moment. The bridge queue is cleared after playback and
        // recording stop, so frames left from this preview are not handed out later.
        if (started == false) return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
        FFAudioRecorder.setAudioDataCallback(null);

        if(m_previewEffectId!=0){
            FFMagicVoiceMgrApi.reportAction(
                        FFMagicVoiceConst.FFMagicVoiceReportActionType.FFMV_ReportAction_StopPreviewRealTimeEffect,
                        0,
                        0,"");
        }

        started = false;
        FFAudioStreamPlayer.stopPlayer();
        FFAudioRecorder.stopRecorder();
        FFMagicVoiceBridge.getInstance().clear();
        mMagicVoiceChanger.stop();

        FFAudioMgr.restoreOldMode();

        return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS;
    }

    /**
     * The same mapping as FFMagicVoiceAudioDetector.covertEngineErrorCode: 0 stays 0, -4 becomes
     * FFMV_ERROR_WRONG_STATE (-10009), and any code outside 0..-11 becomes -11000.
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
