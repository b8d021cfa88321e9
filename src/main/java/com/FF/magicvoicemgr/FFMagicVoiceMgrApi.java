/*
 * Java entry point for a voice-changing SDK whose work is done in two native libraries, an engine
 * and a manager, each loaded from a given file when it exists or otherwise by library name.
 * Startup goes through a LoadSO overload: it loads both libraries once, sends device, package,
 * UUID, path and language details to FFMVNativeEngine, gives the stored context to the audio
 * player, preview manager and audio detector, then calls initSdk and sets mInited only when it
 * returns 0. Most other methods are native calls or thin forwards to the preview manager and audio
 * detector singletons. The list helpers fill a caller's list through a native query, then filter
 * it in place by free flag, a limited-free time window, type, pitch level or suitable sex type,
 * and sort by weight. All state is held in static fields shared by every caller, and a LoadSO
 * overload must succeed before any native method is called.
 */
package com.FF.magicvoicemgr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;

/**
 * Every member is static, so each field holds a single copy per class loader that every caller
 * reads and changes.
 */
public class FFMagicVoiceMgrApi {
    /**
     * Library names for System.loadLibrary, used when the matching path argument does not name an
     * existing file; the runtime maps each name to a lib<name>.so file.
     */
    public static final String FFMV_MGR_LIB_NAME_STRING = "FFVoiceMagicVoiceMgr";
    public static final String FFMV_EG_LIB_NAME_STRING = "FFVoiceMagicVoiceEngine";
    private static final String TAG = "FFVOICE_MV_MGR";
    /**
     * Set only by LoadSOInner to the app cache directory; the path of the cached manager library
     * is built from it.
     */
    private static String mCachePath;

    /**
     * Raw Comparator that casts both arguments to FFMagicVoiceEffectInfo, so sorting a list of any
     * other type throws ClassCastException.
     */
    private static class EffectWeightComparator implements Comparator {
        /**
         * Any value above zero sorts by ascending m_weight; zero or a negative value sorts
         * descending, since only m_order > 0 is tested.
         */
        int m_order = 1;

        /**
         * 构造
         *
         * @param order 1升序，-1降序
         */
        public EffectWeightComparator(int order) {
            m_order = order;
        }

        @Override
        public int compare(Object o, Object o1) {
            FFMagicVoiceEffectInfo info = (FFMagicVoiceEffectInfo) o;
            FFMagicVoiceEffectInfo info1 = (FFMagicVoiceEffectInfo) o1;
            if (m_order > 0) {
                // Example: weights 3 and 7 give 3 - 7 = -4, so the weight-3 entry comes first; in
                // descending mode the next line gives 7 - 3 = 4 and the weight-7 entry comes
                // first.
                return info.m_weight - info1.m_weight;
            }
            return info1.m_weight - info.m_weight;
        }
    }

    /**
     * Set true only after initSdk returns 0; once true, both LoadSO overloads return true at once
     * without loading or initializing again.
     */
    public static Boolean mInited = false;
    /**
     * Set by either LoadSO overload once both libraries have loaded; LoadSOInner never sets it.
     */
    private static Boolean soLoaded = false;
    /**
     * Context handed to the audio player, preview manager and audio detector; taken from the
     * LoadSO call that loads the libraries and later replaced only by an Activity passed after
     * mInited is true.
     */
    private static Context mContext = null;
    /**
     * Device id read or created in initParam and sent to the native engine.
     */
    private static String mUUIDString = null;
    private static String mPackageNameString = null;
    /**
     * Turned from null into an empty string in initParam before the UUID step reads its length.
     */
    private static String mDeviceIMEIString = null;
    /**
     * Internal cache directory path and external files directory path, both sent to the native
     * engine in initParam.
     */
    private static String mDocumentPathString = null;
    private static String mExtDocPathString = null;
    private static String mSysNameString = "Android";

    private static String atest(String data) {
        StringBuilder newdata = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            newdata.append((char) (data.charAt(i) ^ 0x12));
        }
        return newdata.toString();
    }

    /**
     * Returns false both for a missing file and for any exception thrown while checking, so the
     * caller falls back to loading the library by name.
     */
    private static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * The engine library is loaded before the manager library. Returns false on a null context, an
     * empty path, either load failing or a nonzero initSdk result; a path that names no file is
     * not an error, since loading by name follows.
     */
    public static boolean LoadSO(Context context, String engineSoPath,
                                 String mgrSoPath, String model) {
        if (context == null) {
            Log.e(TAG, "context can not be null");
            return false;
        }
        if (android.text.TextUtils.isEmpty(engineSoPath)) {
            Log.e(TAG, "input engineSoPath can not be null");
            return false;
        }
        if (android.text.TextUtils.isEmpty(mgrSoPath)) {
            Log.e(TAG, "input mgrSoPath can not be null");
            return false;
        }
        /**
         * 检查 so 是否已经加载成功，尝试加载对应的 so 文件
         *
         */
        Log.i(TAG, "LoadSO by path start");
        // A repeat call after success only swaps in a new context when it is an Activity; the
        // player, preview manager and detector are not given it again and keep the context they
        // already hold.
        if (mInited) {
            Log.e(TAG, "Init: Already initialzed");
            if (context instanceof Activity) {
                mContext = context;
            }
            return true;
        }

        // soLoaded and mInited are separate so that a run which loaded both libraries but failed
        // in initSdk leaves mInited false; later calls then skip the loading and retry initSdk.
        if (!soLoaded) {
            // Stored before loading so the component setup below uses it; on a retry after a
            // failed initSdk this block is skipped and the first call's context stays in use.
            mContext = context;

            try {
                if (fileIsExists(engineSoPath) == true) {
                    Log.i(TAG, "load: " + engineSoPath);
                    // System.load needs an absolute path; a relative one throws and ends in the
                    // catch below.
                    System.load(engineSoPath);
                } else {
                    Log.w(TAG, "load: FFVoiceMagicVoiceEngine");
                    System.loadLibrary(FFMV_EG_LIB_NAME_STRING);
                }
            } catch (Throwable e) {
                // Throwable is caught because load failures arrive as UnsatisfiedLinkError, an
                // Error rather than an Exception; soLoaded stays false, so the next call tries
                // loading again.
                Log.e(TAG, "Failed to load so");
                e.printStackTrace();
                return false;
            }

            try {
                if (fileIsExists(mgrSoPath) == true) {
                    Log.i(TAG, "load: " + mgrSoPath);

                    System.load(mgrSoPath);
                } else {
                    Log.w(TAG, "load: FFVoiceMagicVoiceMgr");
                    System.loadLibrary(FFMV_MGR_LIB_NAME_STRING);
                }
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load so");
                e.printStackTrace();
                return false;
            }

            Log.i(TAG, "loaded");
            // initParam runs only in the pass that loads the libraries, since its setters are
            // native; a retry after a failed initSdk does not send the device details again.
            soLoaded = true;

            /**
             * 初始化传入的参数
             */
            initParam(context, model);
        }

        Log.i(TAG, "LoadSo ended");

        // Only logged; a context that is not an Activity still goes on to initialization.
        if (!(context instanceof Activity)) {
            Log.e(TAG, "context is not Activity");
        }

        // These three receive the stored mContext, not the argument, and the two differ on a retry
        // after a failed initSdk.
        FFAudioPlayer.setContext(mContext);
        FFMagicVoicePreviewMgr.getInstance().init(mContext);
        FFMagicVoiceAudioDetector.getInstance().init(mContext);

        /**
         * 判断 init sdk 结果
         */
        int nResult = initSdk();
        // Any nonzero result counts as failure and leaves mInited false while soLoaded stays true,
        // so a later call skips loading and only runs initSdk again.
        if (nResult != 0) {
            Log.i(TAG, "init ffmv sdk failed");
            return false;
        } else {
            Log.i(TAG, "init ffmv sdk success");
            mInited = true;
        }
        return true;
    }

    /**
     * Same flow as the path overload, but both libraries are always loaded by name, and context is
     * not checked for null before use.
     */
    public static boolean LoadSO(Context context, String model) {
        if (mInited) {
            Log.e(TAG, "Init: Already initialzed");
            if (context instanceof Activity) {
                mContext = context;
            }
            return true;
        }

        if (!soLoaded) {
            mContext = context;

            Log.i(TAG, "LoadSO start");

            try {
                Log.i(TAG, "load: FFVoiceMagicVoiceEngine");
                System.loadLibrary(FFMV_EG_LIB_NAME_STRING);
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load engine so");
                e.printStackTrace();
                return false;
            }

            try {
                Log.i(TAG, "load: FFVoiceMagicVoiceMgr");
                System.loadLibrary(FFMV_MGR_LIB_NAME_STRING);
            } catch (Throwable e) {
                Log.e(TAG, "Failed to load mgr so");
                e.printStackTrace();
                return false;
            }

            Log.i(TAG, "loaded success");
            soLoaded = true;

            /**
             * 初始化传入的参数
             */
            initParam(context, model);
        }

        Log.i(TAG, "LoadSO ended");

        if (!(context instanceof Activity)) {
            Log.e(TAG, "context is not Activity");
        }

        FFAudioPlayer.setContext(mContext);
        FFMagicVoicePreviewMgr.getInstance().init(mContext);
        FFMagicVoiceAudioDetector.getInstance().init(mContext);

        int nResult = initSdk();
        if (nResult != 0) {
            Log.i(TAG, "init ffmv sdk failed");
            return false;
        } else {
            Log.i(TAG, "init ffmv sdk success");
            mInited = true;
        }

        return true;
    }

    /**
     * Loads only the manager library and sets neither soLoaded nor mInited; initParam and initSdk
     * are not called here.
     */
    public static boolean LoadSOInner(Context context) {

        // Returns false without loading anything when the package info or preferences lookup
        // throws, after deleting the cached manager library so a stale copy is never loaded later.
        // The cached copy lives in the app's cache folder, the document path the library is given.
        mCachePath = context.getCacheDir().toString();
        String soPath = mCachePath + "/libFFVoiceMagicVoiceMgr.so";
        try {
            int nVersionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            SharedPreferences sp = context.getSharedPreferences("FFVoiceUpdate",
                    Context.MODE_PRIVATE);
            String version = sp.getString("UpdateVercode", "");

            // Example: with versionCode 12, a saved value of "12" keeps the cached file, while a
            // saved "11" or the default "" deletes it, so a copy recorded for another app version
            // is not loaded.
            if (!version.equals(String.valueOf(nVersionCode))) {
                Log.i(TAG, "versioncode: " + nVersionCode + " new version:" + version);
                File fileSo = new File(soPath);
                fileSo.delete();
            } else {
                Log.i(TAG, "versioncode: " + nVersionCode + " new version:" + version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            File fileSo = new File(soPath);
            fileSo.delete();
            return false;
        }

        try {
            // When the cached copy was deleted or never existed, the packaged library is loaded by
            // name instead.
            if (fileIsExists(soPath) == true) {
                Log.i(TAG, "load " + soPath);
                System.load(soPath);
            } else {
                System.loadLibrary(FFMV_MGR_LIB_NAME_STRING);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 初始化参数信息
     *
     * @param context android 上下文（最好是 Activity）
     * @param model   当前机型型号
     */
    private static void initParam(Context context, String model) {
        // The outer catch swallows any Exception, so a failure at one step silently skips every
        // later step, including the UUID, the paths and the language.
        try {
            /**
             * 设置机型信息
             */
            mPackageNameString = context.getPackageName();
            // The package name is sent only when non-null; the model is passed on as given, even
            // if null.
            if (mPackageNameString != null) {
                FFMVNativeEngine.setPackageName(mPackageNameString);
            }
            FFMVNativeEngine.setModel(model);
            FFMVNativeEngine.setBrand(Build.BRAND);
            FFMVNativeEngine.setCPUArch(Build.CPU_ABI);
            FFMVNativeEngine.setCPUChip(Build.HARDWARE);
            if (mSysNameString != null) {
                FFMVNativeEngine.setSysName(mSysNameString);
            }
            String sysVersionString = Build.VERSION.RELEASE;
            if (sysVersionString != null) {
                FFMVNativeEngine.setSysVersion(sysVersionString);
            }

            /**
             * 检查是否申请了 READ_PHONE_STATE 权限
             */
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                String[] permissionStrings = pi.requestedPermissions;
                boolean bfound = false;
                if (permissionStrings != null) {
                    for (int i = 0; i < permissionStrings.length; i++) {
                        String permissionString = permissionStrings[i];
                        if (permissionString
                                .equals("android.permission.READ_PHONE_STATE")) {
                            bfound = true;
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
            }
            // Makes sure the length check in the UUID step below never sees null.
            if (mDeviceIMEIString == null) {
                mDeviceIMEIString = "";
            }
            /**
             * 设置 UUID 信息，如果 UUID 不存在则使用 IMEI 信息，如果两者都不存在，则使用 randomID
             */
            try {
                // The id is stored in the "FFVoiceCommon" preferences, so the same value is sent
                // on every launch; a new one is made only while the stored value is empty.
                SharedPreferences prefs = context.getSharedPreferences(
                        "FFVoiceCommon", Context.MODE_PRIVATE);
                String uuid = prefs.getString("uuid", "");
                if (0 == uuid.length()) {
                    /**
                     * 没有 UUID 则使用 IMEI 信息
                     */
                    if (mDeviceIMEIString != null
                            && 0 != mDeviceIMEIString.length()) {
                        uuid = mDeviceIMEIString;
                    } else {
                        // A random type-4 UUID in its usual 36-character form is used when no
                        // device id is available.
                        uuid = UUID.randomUUID().toString();
                    }
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("uuid", uuid);
                    // commit() writes synchronously, so the value is saved before the id is sent
                    // to the native engine below.
                    prefsEditor.commit();
                }
                mUUIDString = uuid;
                FFMVNativeEngine.setUUID(mUUIDString);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // A null cache directory skips the setter and leaves mDocumentPathString unchanged.
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                mDocumentPathString = cacheDir.toString();
                FFMVNativeEngine.setDocumentPath(mDocumentPathString);
            }

            // getExternalFilesDir returns null when shared storage is unavailable, and then no
            // external path is sent.
            File extDir = context.getExternalFilesDir("");
            if (extDir != null) {
                mExtDocPathString = extDir.toString();
                Log.i(TAG, "external document path:" + mExtDocPathString);
                FFMVNativeEngine.setExternalDocumentPath(mExtDocPathString);
            }

            // Language is sent last, after the device details and paths.
            updateCurLanguage(context);

        } catch (Exception e) {
        }
    }

    /**
     * Called from both LoadSO overloads, which treat 0 as success and any other value as failure.
     */
    public static native int initSdk();

    /**
     * 设置日志级别
     *
     * @param module 0
     * @param level  哪一级别的日志
     */
    public native static void setLogLevel(int module, int level);

    /**
     * 更新 token 信息
     *
     * @param token      字符串 token 信息
     * @param tokenType  传入 token 类型， 0: 机上 token
     * @param expireTime 过期时间
     * @return 结果， FFSDK_RESULT_OK 表示成功
     */
    public native static int updateToken(String token, int tokenType, long expireTime);

    /**
     * 获取产品版本号
     *
     * @return 字符串形式版本号
     */
    public native static String getStrSDKVersion();

    /**
     * 获取产品版本号
     *
     * @return 整形版本号
     */
    public native static int getSDKVersion();


    /**
     * 获取变声类型信息列表
     *
     * @param infoList 变声类型信息指针，函数调用成功后，该指针指向的 ArrayList 会被填值
     * @return 结果， FFSDK_RESULT_OK 表示成功
     */
    public native static int getMagicVoiceTypeInfoList(ArrayList<FFMagicVoiceTypeInfo> infoList);

    /**
     * 获取变声效果信息列表
     *
     * @param infoList 变声中信息指针，函数调用成功后，该指针指向的 ArrayList 会被填值
     * @return 结果， FFSDK_RESULT_OK 表示成功
     */
    public native static int getMagicVoiceEffectInfoList(ArrayList<FFMagicVoiceEffectInfo> infoList);

    /**
     * 更新变声效果信息
     *
     * @return 结果， FFSDK_RESULT_OK 表示成功
     */
    public native static int updateMagicVoiceEffectInfoList();

    /**
     * 输入当前原始音高信息从服务器请求之后返回的变声参数，直接设置到 engine 中
     * 建议首先调用，获取原始变声参数信息，待下载完成之后设置音高音强调整，再直接设置参数
     *
     * @param info
     * @return
     */
    public native static int setMagicVoiceInfo(int info);

    /**
     * 设置音高、音强调整参数
     *
     * @param pitchValue 最低音调调整幅度，-1~1之间，小于0表示温柔通透，大于0表示厚重深沉
     * @param powValue   音量调整幅度，-1~1之间， 小于0表示偏小，大于0表示偏大
     * @return
     */
    public native static int setMagicVoiceAdjust(double pitchValue, double powValue);

    /**
     * 发送上报事件，该接口同时包含 DAU 事件上报、点击效果上报、购买行为上报接口
     *
     * @param effectID  各效果ID
     * @param value1    目前没用
     * @param value2    目前没用
     * @param infoValue 需要上报给服务器的字符串
     */
    public native static void reportAction(int effectID, int value1, int value2, String infoValue);

    /**
     * 设置服务器模式，0 使用正式服务器，其他使用测试服务器
     *
     * @param mode 服务器模式
     */
    public static void setServerMode(int mode) {
        // The native engine receives the raw mode, while the voice changer gets only a flag: 0
        // selects the production server and any other value, negative included, selects the test
        // server.
        FFMVNativeEngine.setServerMode(mode);
        if (mode == 0) {
            FFVoiceMagicVoiceChanger.setTestServer(false);
            return;
        }
        FFVoiceMagicVoiceChanger.setTestServer(true);
    }

    public native static void reportAudioDetect(int detectType, int status, int sdkResult, int retType,
                                                double confidence);

    /**
     * 获取音效输入缓冲区数据，用于预览
     *
     * @param soundEffectId 音效 ID
     * @param param         参数名称
     * @param value         需要修改的参数值
     * @return 缓冲区数据
     */
    public native static String getSoundEffectBufferParam(int soundEffectId, String param, double value);

    /**
     * 获取音效输出缓存区数据，用于预览
     *
     * @param soundEffectId 音效 ID
     * @param param         需要修改的参数名称
     * @param value         需要修改的参数值
     * @return 已经更改过参数的缓冲区数据
     */
    public native static String getSoundEffectParam(int soundEffectId, String param, double value);

    /**
     * 开始播放一个音效文件
     *
     * @param nEffectID 音效ID
     * @param bInfinite 是否无限循环播放，true无限循环，false只播放一次
     * @param bBeat     是否播放节奏
     * @param tag       播放的音效的标签，播放回来时会带回，标识用
     * @return int
     */
    public native static int playSoundEffect(int nEffectID, boolean bInfinite, boolean bBeat, String tag);

    /**
     * 播放自定义的背景音
     */
    public native static int playDIYSoundEffect(String strPath, boolean bInfinite, boolean bBeat, String tag);

    /**
     * 停止播放音效文件
     *
     * @return int
     */
    public native static int stopSoundEffect();

    /**
     * 预览音效文件
     *
     * @param nEffectID 音效ID
     * @param strParam1 感觉没有用
     * @return int
     */
    public native static int previewSoundEffect(int nEffectID, String strParam1);

    /**
     * 开始预览变声效果
     *
     * @return 结果， FFSDK_RESULT_OK 表示成功
     */
    public static int startPreviewMagicVoiceEffect() {
        // Forwards to the preview manager singleton, which was given the stored context during
        // LoadSO.
        return FFMagicVoicePreviewMgr.getInstance().startPreviewMagicVoiceEffect();
    }

    /**
     * 设置预览效果变声信息
     *
     * @param infoId 变声参数信息内容
     * @return 返回值，FFErrorCode
     */
    public static int setPreviewMagicVoiceInfo(int infoId) {
        return FFMagicVoicePreviewMgr.getInstance().setPreviewMagicVoiceInfo(infoId);
    }

    /**
     * Calls the same preview manager setter as setPreviewMagicVoiceInfo, so the two methods have
     * the same effect.
     */
    public static int setShortFileProcessMagicVoiceInfo(int infoId) {
        return FFMagicVoicePreviewMgr.getInstance().setPreviewMagicVoiceInfo(infoId);

    }

    /**
     * 停止预览变声信息
     *
     * @return 返回值，FFErrorCode
     */
    public static int stopPreviewMagicVoiceEffect() {
        return FFMagicVoicePreviewMgr.getInstance().stopPreviewMagicVoiceEffect();
    }

    /**
     * 设置预览过程中变声调整参数
     *
     * @param pitch
     * @param vol
     * @return 返回值，FFErrorCode
     */
    public static int setPreviewMagicVoiceAdjust(double pitch, double vol) {
        return FFMagicVoicePreviewMgr.getInstance().setPreviewMagicVoiceAdjust(pitch, vol);
    }

    /**
     * 设置预览变声效果 ID
     *
     * @param effectId 变声效果 ID
     */
    public static void setPreviewMagicVoiceEffectId(int effectId) {
        FFMagicVoicePreviewMgr.getInstance().setPreviewMagicVoiceEffectId(effectId);
    }

    /**
     * 处理音频文件
     *
     * @return 返回值，FFErrorCode
     */
    public static int previewProcessVoiceFile(String inputSndFile, String outputSndFile, int iEffectId,
                                              int iSoundEffectId) {
        // Forwards all four arguments unchanged; the result code comes from the preview manager.
        return FFMagicVoicePreviewMgr.getInstance().previewProcessVoiceFile(inputSndFile, outputSndFile, iEffectId,
                iSoundEffectId);
    }

    /**
     * 预处理实时音效文件
     *
     * @return 返回值，FFErrorCode
     */
    public static int previewProcessVoiceFileForRealTime(String inputSndFile, String outputSndFile, int iEffectId,
                                                         int iSoundEffectId) {
        // Same forwarding as previewProcessVoiceFile, to the real-time variant of the preview
        // manager.
        return FFMagicVoicePreviewMgr.getInstance().previewProcessVoiceFileForRealTime(inputSndFile, outputSndFile,
                iEffectId, iSoundEffectId);
    }

    /**
     * 开始进行声音检测
     *
     * @return 返回0启动检测成功，其它启动失败
     */
    public static int startAudioDetect(Context context) {
        // The detector gets the context passed here, which can differ from the one it received
        // during LoadSO.
        return FFMagicVoiceAudioDetector.getInstance().startAudioDetect(context);
    }


    /**
     * 停止声音检测
     *
     * @return 返回值，FFErrorCode
     */
    public static int stopAudioDetect() {
        return FFMagicVoiceAudioDetector.getInstance().stopAudioDetect();
    }

    /**
     * 设置检测性别
     *
     * @param nGender 性别
     */
    public static void setGender(int nGender) {
        FFMagicVoiceAudioDetector.getInstance().setGender(nGender);
    }

    /**
     * 获取免费 VIP
     *
     * @return 返回值 0 表示正确，其他表示错误
     */
    public native static int getFreeVip();

    /**
     * 设置Callback
     *
     * @param callback 回调实现
     */
    public static void setCallback(IFFMagicVoiceMgrCallback callback) {
        // Stored in a static field of FFMagicVoiceMgrCallback, replacing any earlier listener;
        // passing null stores null.
        FFMagicVoiceMgrCallback.callback = callback;
    }

    /**
     * 设置流程进行过程中变声档位变更通知
     *
     * @param magicVoiceEffectCallback
     */
    public static void setMagicVoiceEffectCallback(IFFVoiceMagicVoiceEffectCallback magicVoiceEffectCallback) {
        // Also a static field, replaced on each call, separate from the general callback.
        FFMagicVoiceMgrCallback.magicVoiceEffectCallback = magicVoiceEffectCallback;
    }

    /**
     * 获取 VIP 信息
     *
     * @return 错误码
     */
    public native static int getVipInfo();

    /**
     * 获取变声效果是否开启
     */
    public native static boolean getMagicVoiceEffectEnabled();

    /**
     * 获取当前系统语言并设置到 SDK
     */
    public static void updateCurLanguage(Context context) {
        java.util.Locale currentLocale;
        // From Android 7.0 (API 24) the user can rank several languages; getFirstMatch picks the
        // highest-ranked locale that the app's own resources also provide.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            //7.0有多语言设置获取顶部的语言
            currentLocale = context.getResources().getConfiguration().getLocales()
                    .getFirstMatch(context.getResources().getAssets().getLocales());
        } else {
            currentLocale = context.getResources().getConfiguration().locale;
        }
        // toLanguageTag gives a BCP 47 tag with hyphens; for example, language "zh" with country
        // "CN" becomes "zh-CN".
        String tagLocale = currentLocale.toLanguageTag();

        // LinkageError includes UnsatisfiedLinkError, raised when the native library is not
        // loaded; the call is then skipped with a log instead of crashing the caller.
        try {
            setLanguage(tagLocale);
        } catch (LinkageError e) {
            Log.e(TAG, "call setLanguage exception");
        }
    }

    /**
     * 从 SDK 获取音效信息列表。
     *
     * @param infoList 查询到的音效信息指针
     * @return FFErrorCode
     */
    public native static int getPreviewEffectInfoList(ArrayList<FFMagicVoiceEffectInfo> infoList);

    /**
     * 获取免费变声效果信息列表
     *
     * @param infoList 查询到的变声效果信息指针
     * @return FFErrorCode
     */
    public static int getEffectFreeList(ArrayList<FFMagicVoiceEffectInfo> infoList) {
        // A null list returns 1 without a native call; filtering runs only when the query returns
        // 0, otherwise the list is left as the query left it.
        if (null == infoList) {
            return 1;
        }
        // The native query fills the caller's list, which is then reduced in place.
        int nResult = getMagicVoiceEffectInfoList(infoList);
        if (0 == nResult) {
            Iterator<FFMagicVoiceEffectInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFMagicVoiceEffectInfo info = (FFMagicVoiceEffectInfo) iterator.next();
                if (false == info.m_isFree)
                    iterator.remove();
            }
        }
        return nResult;
    }

    /**
     * 获取已生效的限免效果信息
     *
     * @param infoList 保存查询到的变声效果信息
     * @return FFErrorCode
     */
    public static int getEffectFreeForLimitList(ArrayList<FFMagicVoiceEffectInfo> infoList) {
        if (null == infoList) {
            return 1;
        }
        int nResult = getMagicVoiceEffectInfoList(infoList);
        if (0 == nResult) {
            // Whole seconds since the epoch, compared against m_beginTime and m_endTime.
            long currentTime = System.currentTimeMillis() / 1000;
            Iterator<FFMagicVoiceEffectInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFMagicVoiceEffectInfo info = (FFMagicVoiceEffectInfo) iterator.next();
                // Both ends of the window are inclusive: with begin 100 and end 200, a current
                // time of 200 keeps the entry and 201 removes it.
                if (false == info.m_isFreeForLimit ||
                        currentTime < info.m_beginTime ||
                        currentTime > info.m_endTime) {
                    iterator.remove();
                }
            }
        }
        return nResult;
    }

    /**
     * 获取当前限免或免费的变声效果信息
     *
     * @param infoList 存放搜索到的变声效果信息
     * @return FFErrorCode
     */
    public static int getEffectFreeNowList(ArrayList<FFMagicVoiceEffectInfo> infoList) {
        if (null == infoList) {
            return 1;
        }
        int nResult = getMagicVoiceEffectInfoList(infoList);
        if (0 == nResult) {
            long currentTime = System.currentTimeMillis() / 1000;
            Iterator<FFMagicVoiceEffectInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFMagicVoiceEffectInfo info = (FFMagicVoiceEffectInfo) iterator.next();
                // Keeps an entry that is free, or limited-free inside its window, which is the
                // union of the two filters above.
                if ((true == info.m_isFreeForLimit &&
                        currentTime >= info.m_beginTime &&
                        currentTime <= info.m_endTime) ||
                        true == info.m_isFree)
                    continue;
                else
                    iterator.remove();
            }
        }
        return nResult;
    }

    /**
     * 根据过滤条件获取变声效果信息列表
     *
     * @param infoList    保存查询到的变声效果信息
     * @param typeId      变声分类ID
     * @param suitSexType 适合性别
     * @param order       排序方式 <0为降序 >0位升序
     * @return FFErrorCode
     */
    public static int getSortedEffectList(ArrayList<FFMagicVoiceEffectInfo> infoList,
                                          int typeId, int suitSexType, int pitchLevel,
                                          int order) {
        // infoList is passed straight to the native query with no null check, unlike the free-list
        // helpers above.
        int nResult = getMagicVoiceEffectInfoList(infoList);
        if (0 != nResult)
            return nResult;

        Iterator<FFMagicVoiceEffectInfo> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            FFMagicVoiceEffectInfo info = iterator.next();
            // Type and pitch level are tested first; an entry then passes the sex check when its
            // own m_suitSexType equals the filter or is 0.
            if (!info.isInType(typeId)) {
                iterator.remove();
                continue;
            }
            if (!info.isPitchLevelSuit(pitchLevel)) {
                iterator.remove();
                continue;
            }
            // Example: with suitSexType 1, entries of type 1 or 0 stay and type 2 is removed.
            // Unlike the three-argument overload, a filter of 0 is applied here, so only entries
            // of type 0 remain.
            if (info.m_suitSexType != suitSexType && info.m_suitSexType != 0) {
                iterator.remove();
                continue;
            }
            if (info.m_suitSexType != 0 && !info.isPitchLevelSuit(pitchLevel)) {
                iterator.remove();
                continue;
            }
        }
        // Sorting runs after all removals, so only the surviving entries are ordered by weight.
        Collections.sort(infoList, new FFMagicVoiceMgrApi.EffectWeightComparator(order));
        return nResult;
    }

    /**
     * 获取排序后的变声效果信息列表
     *
     * @param infoList    变声效果信息列表
     * @param suitSexType 顾虑性别类型
     * @param order       <0 为降序，>0 为升序
     * @return FFErrorCode
     */
    public static int getSortedEffectList(ArrayList<FFMagicVoiceEffectInfo> infoList,
                                          int suitSexType,
                                          int order) {
        int nResult = getMagicVoiceEffectInfoList(infoList);
        if (0 != nResult)
            return nResult;

        // A filter of 0 keeps every entry; any other value keeps entries of that sex type plus
        // those of type 0.
        if (0 == suitSexType) {
        } else {
            Iterator<FFMagicVoiceEffectInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFMagicVoiceEffectInfo info = iterator.next();
                if (info.m_suitSexType != suitSexType && info.m_suitSexType != 0) {
                    iterator.remove();
                }
            }
        }
        Collections.sort(infoList, new FFMagicVoiceMgrApi.EffectWeightComparator(order));
        return nResult;
    }

    /**
     * 根据整理规则对效果信息列表进行排序
     *
     * @param infoList    变声效果信息列表
     * @param suitSexType 适合性别
     * @param order       排序规则
     * @return 新建立的变声效果列表
     */
    public static ArrayList<FFMagicVoiceEffectInfo> sortEffectList(ArrayList<FFMagicVoiceEffectInfo> infoList,
                                                                   int suitSexType,
                                                                   int order) {
        // Null input yields a new empty list rather than null.
        if (null == infoList) {
            return new ArrayList<FFMagicVoiceEffectInfo>();
        }
        // The copy is filtered and sorted, so the caller's list keeps its order and contents;
        // ArrayList's copy constructor shares the entry objects and does not clone them.
        ArrayList<FFMagicVoiceEffectInfo> sortedList = new ArrayList<FFMagicVoiceEffectInfo>(infoList);

        // Same sex-type rule as the three-argument getSortedEffectList, applied to the copy.
        if (0 == suitSexType) {
        } else {
            Iterator<FFMagicVoiceEffectInfo> iterator = sortedList.iterator();
            while (iterator.hasNext()) {
                FFMagicVoiceEffectInfo info = iterator.next();
                if (info.m_suitSexType != suitSexType && info.m_suitSexType != 0) {
                    iterator.remove();
                }
            }
        }
        Collections.sort(sortedList, new FFMagicVoiceMgrApi.EffectWeightComparator(order));
        return sortedList;
    }

    /**
     * Called by updateCurLanguage with a BCP 47 language tag.
     */
    public native static void setLanguage(String language);

    /**
     * 获取属于指定音效分类的音效包ID
     *
     * @param bagIdList 输出参数，查询到的音效包ID
     * @param typeId    音效分类ID
     * @param maxBagNum 当为 -1 时，表示不限制数量；否则找到的音效包数量超过该值后停止查找
     * @return FFErrorCode
     */
    public static int getEffectBagInfoIdsByTypeId(ArrayList<Integer> bagIdList,
                                                  int typeId,
                                                  int maxBagNum) {
        // A null list returns -1 here, where the other list helpers return 1.
        if (null == bagIdList) return -1;

        // Bags are queried into a local list, so only ids reach the caller; bagIdList is cleared
        // only after a successful query and keeps its prior contents on failure.
        ArrayList<FFSoundEffectBagInfo> infoList = new ArrayList<FFSoundEffectBagInfo>();
        int nResult = getSoundEffectBagInfoList(infoList);
        if (0 != nResult) {
            return nResult;
        }
        bagIdList.clear();
        int nBagNum = 0;
        Iterator<FFSoundEffectBagInfo> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            FFSoundEffectBagInfo info = iterator.next();
            // 每个音效包最多添加一次
            for (int i = 0; i < info.m_belongTypeIDs.length; i++) {
                // The break after the first matching type id adds each bag at most once, even when
                // typeId appears more than once in m_belongTypeIDs.
                if (info.m_belongTypeIDs[i] != typeId)
                    continue;

                bagIdList.add(info.m_bagId);
                nBagNum++;
                break;
            }
            // -1 turns off the limit; otherwise the count is checked after each bag, and the
            // method returns 0 as soon as nBagNum goes above maxBagNum.
            if (-1 != maxBagNum && nBagNum > maxBagNum)
                return 0;
        }
        return 0;
    }

    /**
     * 当前机型适用的免费音效包列表
     *
     * @param infoList 保存查询到的音效包信息
     * @return FFErrorCode
     */
    public static int getSoundEffectBagFreeList(ArrayList<FFSoundEffectBagInfo> infoList) {
        // Same pattern as getEffectFreeList: 1 on a null list, and filtering only after a zero
        // result.
        if (null == infoList)
            return 1;

        int nResult = getSoundEffectBagInfoList(infoList);
        if (0 == nResult) {
            Iterator<FFSoundEffectBagInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFSoundEffectBagInfo info = (FFSoundEffectBagInfo) iterator.next();
                if (false == info.m_isFree)
                    iterator.remove();
            }
        }
        return nResult;
    }

    /**
     * 当前机型适用的限免音效包信息
     *
     * @param infoList 保存查询到的音效包信息
     * @return FFErrorCode
     */
    public static int getSoundEffectBagFreeForLimitList(ArrayList<FFSoundEffectBagInfo> infoList) {
        if (null == infoList)
            return 1;

        int nResult = getSoundEffectBagInfoList(infoList);
        if (0 == nResult) {
            // Seconds since the epoch, compared inclusively with each bag's m_beginTime and
            // m_endTime.
            long currentTime = System.currentTimeMillis() / 1000;
            Iterator<FFSoundEffectBagInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFSoundEffectBagInfo info = (FFSoundEffectBagInfo) iterator.next();
                if (false == info.m_isFreeForLimit ||
                        currentTime < info.m_beginTime ||
                        currentTime > info.m_endTime) {
                    iterator.remove();
                }
            }
        }
        return nResult;
    }

    /**
     * 当前机型适用的限免和免费的音效包列表
     *
     * @param infoList 保存搜索到的音效包信息
     * @return FFErrorCode
     */
    public static int getSoundEffectFreeBagNowList(ArrayList<FFSoundEffectBagInfo> infoList) {
        if (null == infoList)
            return 1;

        int nResult = getSoundEffectBagInfoList(infoList);
        if (0 == nResult) {
            long currentTime = System.currentTimeMillis() / 1000;
            Iterator<FFSoundEffectBagInfo> iterator = infoList.iterator();
            while (iterator.hasNext()) {
                FFSoundEffectBagInfo info = (FFSoundEffectBagInfo) iterator.next();
                // Keeps a bag that is free, or limited-free inside its window.
                if ((true == info.m_isFreeForLimit &&
                        currentTime >= info.m_beginTime &&
                        currentTime <= info.m_endTime) ||
                        true == info.m_isFree)
                    continue;
                else
                    iterator.remove();
            }
        }
        return nResult;
    }

    public native static boolean isVip();

    /**
     * 更新音效包购买状态信息列表
     *
     * @return FFErrorCode
     */
    public native static int updateSoundEffectBagBuyedList();

    /**
     * 检测当前机型是否适合免费限免的音效包效果
     *
     * @param bagId 音效包ID
     * @return true 适合、false 不适合
     */
    public native static boolean isFreeForEffectInBag(int bagId, int effectId);

    /**
     * 检测 bagId 对应的音效包在当前机型下是否可用
     *
     * @param bagId 音效包ID
     * @return true 可用、false 不可用
     */
    public native static boolean isSoundEffectBagUseable(int bagId);

    /**
     * 检测音效是否已下载
     *
     * @param soundEffectId 音效ID
     * @return true 已下载、false 未下载
     */
    public native static boolean isSoundEffectDownloaded(int soundEffectId);

    /**
     * 根据音效ID下载音效文件
     *
     * @param soundEffectId 音效ID
     * @return FFErrorCode
     */
    public native static int downloadSoundEffect(int soundEffectId);

    public native static int doDownloadSoundEffect(int soundEffectId);

    /**
     * 设置下载路径
     *
     * @param sPath 路径地址
     * @return FFErrorCode
     */
    public native static int setSoundEffectDownloadPath(String sPath);

    /**
     * 检测限免音效的限免起止时间
     *
     * @param bagId    音效包ID
     * @param effectId 音效ID
     * @return FFErrorCode
     */
    public native static int checkSoundEffectFreeForLimitTime(int bagId, int effectId);

    /**
     * 检测限免音效起止时间
     *
     * @param effectId 音效ID
     * @return FFErrorCode
     */
    public native static int checkFreeForLimitTimeById(int effectId);

    /**
     * 检测音效ID是否有效
     *
     * @param soundEffectId 音效ID
     * @return FFErrorCode
     */
    public native static int checkSoundEffectIsValid(int soundEffectId);

    /**
     * 设置音效包自带音效个数
     *
     * @param nBagID
     */
    public native static void setEffectCntInBag(int nBagID);

    /**
     * 根据ID删除已下载到本地的音效
     *
     * @param soundEffectId 音效ID
     * @return FFErrorCode
     */
    public native static int deleteDownloadedSoundEffect(int soundEffectId);

    /**
     * 获取本地已保存的音效的路径
     *
     * @param soundEffectId 音效ID
     * @return 音效路径
     */
    public native static String getOriginalSoundEffectPath(int soundEffectId);

    /**
     * 根据音效ID获取本地音效的全路径
     *
     * @param soundEffectId
     * @return
     */
    public static String getOriginalSoundEffectPathById(int soundEffectId) {
        // Callers get "" instead of a path whenever downloadSoundEffect returns anything but 0;
        // the native path lookup runs only after a zero result.
        if (0 != downloadSoundEffect(soundEffectId))
            return "";
        return getOriginalSoundEffectPath(soundEffectId);
    }

    /**
     * 获取原变声数据
     *
     * @return 原变声参数
     */
    public native static String getOriginalVoiceParam();

    /**
     * 清空缓存数据
     */
    public native static int clearMagicVoiceInfo();

    /**
     * 获取购买会员连接地址
     *
     * @return 购买地址
     */
    public native static String getBuyUrl();

    /**
     * 升级新的音效包列表
     *
     * @return FFErrorCode
     */
    public native static int updateSoundEffectBagInfoList();

    /**
     * 获取音效包信息列表
     *
     * @param arrayEffectBag 用于输出的音效包信息
     * @return FFErrorCode
     */
    public native static int getSoundEffectBagInfoList(ArrayList<FFSoundEffectBagInfo> arrayEffectBag);

    /**
     * 获取音效类型信息列表
     *
     * @param arrayEffectTypeInfo 用于输出的音效类型信息列表
     * @return FFErrorCode
     */
    public native static int getSoundBagTypeInfoList(ArrayList<FFSoundBagTypeInfo> arrayEffectTypeInfo);

    /**
     * 根据需求获取可用的音效包列表
     *
     * @param arrayUseableEffectBag 用于接收查询到的可用音效包信息
     * @return FFErrorCode
     */
    public native static int getUseableSoundEffectBagInfoList(ArrayList<FFSoundEffectBagInfo> arrayUseableEffectBag);

    /**
     * 根据包ID获取具体的音效
     *
     * @param nBagId            包ID
     * @param arrayEffectIdList 输出参数，查询到的音效列表
     * @return FFErrorCode
     */
    public native static int getSoundEffectListByBagId(int nBagId, ArrayList<FFSoundEffectInfo> arrayEffectIdList);

    /**
     * 获取音效包的购买链接
     *
     * @param nBagId 音效包ID
     * @return 购买地址
     */
    public native static String getSoundEffectBagBuyUrl(int nBagId);

    /**
     * 更新音效包购买状态
     *
     * @param nBagId 音效包ID
     */
    public native static void updateSoundEffectBagBuyedStatus(int nBagId);

    /**
     * 获取音效包缓存状态
     *
     * @return FFErrorCode
     */
    public native static int getSoundEffectCacheState();

    /**
     * 生效用户信息
     *
     * @param userId      用户ID
     * @param userName    用户名称
     * @param userImgUrl  用户头像路径
     * @param customerKey ?
     * @param accessToken 用户对应的 token
     * @param nGenderType 性别
     * @param timeStamp   time
     * @return FFErrorCode
     */
    public native static int setUserInfo(String userId,
                                         String userName,
                                         String userImgUrl,
                                         String customerKey,
                                         String accessToken,
                                         int nGenderType,
                                         long timeStamp);


}
