/*
 * Groups the manager's integer constants into nested classes: server modes, error codes, VIP end
 * time and status, suitable sex, pitch levels, callback events, report action types, log levels
 * and weight sort order. The code compares these values by equality, for example in
 * covertEngineErrorCode, isPitchLevelSuit and setGender's range check, so renumbering a value
 * changes those results.
 */
package com.FF.magicvoicemgr;

public class FFMagicVoiceConst {
    //变声服务器模式
    public class FFMagicVoiceServerMode
    {
        public final static int FFMV_Server_Formal = 0;
        public final static int FFMV_Server_Test   = 1;
        public final static int FFMV_Server_Dev    = 2;
    }

    //返回数据的错误码
    public class FFMagicVoiceErrorCode
    {
        /**
         * Success is 0 and every failure is negative. covertEngineErrorCode maps engine codes
         * -1..-11 onto a subset of these, and any engine code it does not map becomes
         * FFMV_ERROR_UNKNOWN. Codes -10401 to -10403 come from audio detection and from preview
         * start.
         */
        public static final int FFMV_SUCCESS = 0;
        public static final int FFMV_ERROR_UNKNOWN = -11000;                   //未知错误
        public static final int FFMV_ERROR_USERINFO_NOT_OK = -10001;           //用户信息不其或者不正确
        public static final int FFMV_ERROR_TOKEN_FAIL = -10002;                //TOKEN失败
        public static final int FFMV_ERROR_INVALID_PARAM = -10005;             //参数不正常
        public static final int FFMV_ERROR_TIME_OUT = -10003;                  //超时
        public static final int FFMV_ERROR_UNENABLE = -10007;                  //不可用
        public static final int FFMV_ERROR_API_NOT_SUPPORTED = -10013;         //Api不支持
        public static final int FFMV_ERROR_MEMORY_OUT = -10008;                //内存溢出
        public static final int FFMV_ERROR_NETWORK_ERROR = -10011;             //网络错误
        public static final int FFMV_ERROR_SERVER_INTER_ERROR = -10010;        //服务端发生了内部错误
        public static final int FFMV_ERROR_EQ_BAND_NOT_FIND = -10012;          //均衡找不到
        public static final int FFMV_ERROR_FILE_NOT_EXIST = -10301;            //文件不存在
        public static final int FFMV_ERROR_AUDIO_DETECT_FAIL = -10401;         //AudioDetect失败
        public static final int FFMV_ERROR_AUDIO_RECORDER_STARTED = -10402;    //AudioDetect下已经开始
        public static final int FFMV_ERROR_NO_RECORD_PERMISSION = -10403;      //没有录音权限
        public static final int FFMV_ERROR_DOWNLOAD_FILE_FAIL = -10201;        //下载文件失败，可尝试再次调用下载接口
        public static final int FFMV_ERROR_SOUND_EFFECT_BAG_NOT_BUYED = -10202;//音效包没有购买
        public static final int FFMV_ERROR_NOT_VIP = -10100;                   //不是VIP
        public static final int FFMV_ERROR_NO_FREE_VIP = -10101;               //没有免费Vip
        public static final int FFMV_ERROR_NOT_FREE_OR_LIMITE = -10015;        //既不是免费vip，又不是限时付费
        public static final int FFMV_ERROR_WRONG_STATE = -10009;               //错误的状态
        public static final int FFMV_ERROR_EMPTY_LIST = -10016;                //列表为空

    }


    public class FFMagicVoiceVipEndTime{
        /**
         * In an int, the literal 0xFFFFFFFF is -1, so a comparison against a long holding
         * 4294967295 will not match it.
         */
        public static final int FFMV_VIP_ENDTIME_UNLIMITED = 0xFFFFFFFF;  //永久VIP
    }

    public class FFMagicVoiceVipStatus
    {
        public final static int FFMV_VIP_NeverVip   = 0;  //从来没有开通过VIP
        public final static int FFMV_VIP_IsVip      = 1;  //已经是VIP
        public final static int FFMV_VIP_Overdue    = 2;  //VIP已经过期
        public final static int FFMV_VIP_IsAlwaysVip= 3;  //已经永久VIP
    }

    public class FFMagicVoiceSexType{
        /**
         * The same 0..2 range that FFMagicVoiceAudioDetector.setGender enforces; values outside it
         * are treated as FFMV_Sex_ALL there.
         */
        public final static int FFMV_Sex_ALL   = 0;  //适用于全部人群
        public final static int FFMV_Sex_MALE  = 1;  //男
        public final static int FFMV_Sex_FEMAL = 2;  //女

    }

    public class FFMagicVoicePitchLevel{
        /**
         * 1 to 3 are single levels. 4 and 5 are ranges that isPitchLevelSuit matches against two
         * levels each (4 covers 1 and 2, 5 covers 2 and 3), and 0 matches everything, so numeric
         * order is not pitch order.
         */
        public static final int FFMV_PITCH_ALL         = 0; //全部
        public static final int FFMV_PITCH_LOW         = 1; //低
        public static final int FFMV_PITCH_MIDDLE      = 2; //中
        public static final int FFMV_PITCH_HIGH        = 3; //高
        public static final int FFMV_PITCH_LOW_MIDDLE  = 4; //中低
        public static final int FFMV_PITCH_HIGH_MIDDLE = 5; //中高

    }

    public class FFMagicVoiceEvent
    {
        /**
         * The numbering has gaps. 101 and 102 are sent when preview and audio detection start,
         * with the error code carrying success or the missing record permission.
         */
        public static final int FFMV_EVENT_SETUSERINFO        = 0;   // 设置用户信息
        public static final int FFMV_EVENT_UPDATETOKEN        = 1;   // 更新TOKEN
        public static final int FFMV_EVENT_UPDATED_EFFECT_LIST= 3;   // 在线效果器列表已更新
        public static final int FFMV_EVENT_GET_FREE_VIP       = 4;   // 获取免费VIP
        public static final int FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_LIST = 5;   // 更新音效包列表
        public static final int FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_BUYED_STATUS = 6;  // 更新购买状态
        public static final int FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_LIST_BUYED_INFO = 7; // 更新购买情况
        public static final int FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_START = 8;    // 开启下载音效包
        public static final int FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_PROGRESS = 9;   // 当前下载进度
        public static final int FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_PREPARED = 10;  // 下载完成
        public static final int FFMV_EVENT_PLAY_SOUND_EFFECT = 11;   // 开始播放声效包的点
        public static final int FFMV_EVENT_NOTIFY_TOKEN_NEAR_EXPIRE = 12;   // 通知TOKEN即将过期
        public static final int FFMV_EVENT_DELETE_DOWNLOADED_SOUND_EFFECT = 13;
        public static final int FFMV_EVENT_CHECK_FREE_FOR_LIMIT_TIME_BUY_ID = 21;

        public static final int FFMV_EVENT_START_PREVIEW_MAGIC_VOICE_EFFECT = 101;  // PreviewMagicVoiceEffect
        public static final int FFMV_EVENT_START_AUDIO_DETECT = 102;  // StartAudioDetect
        public static final int FFMV_EVENT_PLAY_SOUND_EFFECT_PARAM = 20;
    }

    public class FFMagicVoiceReportActionType
    {
        /**
         * Values 4 and 5 are reported by FFMagicVoicePreviewMgr when a preview starts or stops
         * with an effect selected, or when the effect changes mid-preview.
         */
        public static final int FFMV_ReportAction_ClearEffect           = 3;  //清除变声--(SetEffectWithId bEffectId==0)
        public static final int FFMV_ReportAction_PreviewEffect         = 1;  //预览变声
        public static final int FFMV_ReportAction_SetEffect             = 2;  //设置变声--(SetEffectWithId bEffectId!=0)
        public static final int FFMV_ReportAction_StartPreviewRealTimeEffect    = 4;//开始实时预览
        public static final int FFMV_ReportAction_StopPreviewRealTimeEffect     = 5;//停止实时预览
    }

    public class FFMagicVoice_LOG_LEVEL {
        /**
         * Levels grow with verbosity, from 0 for disabled to 60 for verbose.
         */
        public static final int FFMV_LOG_DISABLED = 0;
        public static final int FFMV_LOG_FATAL = 1;
        public static final int FFMV_LOG_ERROR = 10;
        public static final int FFMV_LOG_WARNING = 20;
        public static final int FFMV_LOG_INFO = 40;
        public static final int FFMV_LOG_DEBUG = 50;
        public static final int FFMV_LOG_VERBOSE = 60;
    }

    public class FFMagicVoiceFilterWeightOrder
    {
        public static final int DESC = 0;     //按降序来筛选
        public static final int ASC  = 1;     //按升序来筛选
    }
}
