/*
 * Stand-in for the native library FFVoiceMagicVoiceMgr (libFFVoiceMagicVoiceMgr.so), the voice
 * changer manager under com.FF.magicvoicemgr.FFMagicVoiceMgrApi: a Robolectric shadow of its JNI
 * methods, named in src/test/resources/robolectric.properties. Plain, but it does the work:
 * - the effect, voice type and sound-effect catalogue comes from the data file (Catalogue), named
 *   in the language set; an item is free, free for a time that includes now, or paid;
 * - applying an effect hands its voice parameters to the engine (FFVoiceMagicVoiceChanger) and tells
 *   FFMagicVoiceMgrCallback of the switch; a paid effect needs VIP;
 * - VIP and bag purchases: the stand-in server answers unpaid (never VIP, no free VIP, nothing
 *   bought); a paid player is made only by test code, with a test shadow over isVip();
 * - sound effects download through FFDownloadMgr from MagicVoiceServer (loopback) into the download
 *   folder, play through FFAudioPlayer (looping when asked), and give their mix info;
 * - events go to FFMagicVoiceMgrCallback.onEvent(event, errorCode, msg, extra, extraMsg); for a
 *   sound effect, extra is its id (the download progress: percent, with the id in extraMsg).
 */
package host.ffvoice;

import static com.FF.magicvoicemgr.FFMagicVoiceConst.FFMagicVoiceErrorCode.*;
import static com.FF.magicvoicemgr.FFMagicVoiceConst.FFMagicVoiceEvent.*;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.FF.magicvoicemgr.FFAudioPlayer;
import com.FF.magicvoicemgr.FFDownloadMgr;
import com.FF.magicvoicemgr.FFMagicVoiceConst;
import com.FF.magicvoicemgr.FFMagicVoiceEffectInfo;
import com.FF.magicvoicemgr.FFMagicVoiceMgrApi;
import com.FF.magicvoicemgr.FFMagicVoiceMgrCallback;
import com.FF.magicvoicemgr.FFMagicVoicePreviewMgr;
import com.FF.magicvoicemgr.FFMagicVoiceTypeInfo;
import com.FF.magicvoicemgr.FFMagicVoiceVipInfo;
import com.FF.magicvoicemgr.FFSoundBagTypeInfo;
import com.FF.magicvoicemgr.FFSoundEffectBagInfo;
import com.FF.magicvoicemgr.FFSoundEffectInfo;
import com.FF.voiceengine.FFVoiceMagicVoiceChanger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

@Implements(FFMagicVoiceMgrApi.class)
public class ShadowFFMagicVoiceMgrApi {
    private static final String TAG = "FFVOICE_MV_MGR";

    /** Reports sent (reportAction, reportAudioDetect), oldest first. */
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    private static volatile Catalogue catalogue;
    private static volatile String language = "en";
    private static volatile int logLevel = FFMagicVoiceConst.FFMagicVoice_LOG_LEVEL.FFMV_LOG_INFO;
    private static volatile String userId = "";
    private static volatile int currentEffect = 0;
    private static volatile String downloadPath;
    private static final Map<Integer, Integer> effectCounts = new ConcurrentHashMap<>();

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static void event(int event, int errorCode, String msg, int extra, String extraMsg) {
        if (logLevel >= FFMagicVoiceConst.FFMagicVoice_LOG_LEVEL.FFMV_LOG_INFO) {
            Log.i(TAG, "event " + event + " " + errorCode + " " + msg + " " + extra);
        }
        FFMagicVoiceMgrCallback.onEvent(event, errorCode, msg, extra, extraMsg);
    }

    private static JsonObject find(String list, String idField, int id) {
        Catalogue c = catalogue;
        return c == null ? null : c.find(list, idField, id);
    }

    // region Start and user

    /** Needs the set-up that LoadSO hands in first; loads the catalogue. */
    @Implementation
    protected static int initSdk() {
        if (ShadowFFMVNativeEngine.get("packageName") == null) return FFMV_ERROR_WRONG_STATE;
        catalogue = Catalogue.load();
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static void setLogLevel(int module, int level) {
        logLevel = level;
    }

    @Implementation
    protected static void setLanguage(String tag) {
        language = tag;
    }

    @Implementation
    protected static String getStrSDKVersion() {
        return Catalogue.load().version();
    }

    /** "3.1.2" is 30102. */
    @Implementation
    protected static int getSDKVersion() {
        int version = 0;
        for (String part : getStrSDKVersion().split("\\.")) version = version * 100 + Integer.parseInt(part);
        return version;
    }

    @Implementation
    protected static int setUserInfo(String userId, String userName, String userImgUrl, String customerKey,
                                     String accessToken, int nGenderType, long timeStamp) {
        int code = FFMV_SUCCESS;
        if (userId == null || userId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
            code = FFMV_ERROR_USERINFO_NOT_OK;
        } else {
            ShadowFFMagicVoiceMgrApi.userId = userId;
        }
        event(FFMV_EVENT_SETUSERINFO, code, String.valueOf(userId), 0, "");
        return code;
    }

    /** A token that expires within ten minutes (expireTime in seconds) is also told as near expiry. */
    @Implementation
    protected static int updateToken(String token, int tokenType, long expireTime) {
        int code = userId.isEmpty() ? FFMV_ERROR_USERINFO_NOT_OK
                : token == null || token.isEmpty() || expireTime <= now() ? FFMV_ERROR_TOKEN_FAIL : FFMV_SUCCESS;
        event(FFMV_EVENT_UPDATETOKEN, code, "", tokenType, "");
        if (code == FFMV_SUCCESS && expireTime - now() < 600) {
            event(FFMV_EVENT_NOTIFY_TOKEN_NEAR_EXPIRE, FFMV_SUCCESS, "", (int) (expireTime - now()), "");
        }
        return code;
    }

    // endregion

    // region Effects

    private static <T> int fill(ArrayList<T> list, String kind, Class<T> type, Predicate<JsonObject> keep) {
        if (list == null) return FFMV_ERROR_INVALID_PARAM;
        Catalogue c = catalogue;
        if (c == null) return FFMV_ERROR_WRONG_STATE;
        list.clear();
        for (JsonObject item : c.items(kind)) {
            if (keep.test(item)) list.add(Catalogue.toInfo(item, type, language));
        }
        return list.isEmpty() ? FFMV_ERROR_EMPTY_LIST : FFMV_SUCCESS;
    }

    private static boolean effectUsable(JsonObject effect) {
        return Catalogue.freeNow(effect, now()) || FFMagicVoiceMgrApi.isVip();
    }

    @Implementation
    protected static int getMagicVoiceTypeInfoList(ArrayList<FFMagicVoiceTypeInfo> infoList) {
        return fill(infoList, "voiceTypes", FFMagicVoiceTypeInfo.class, item -> true);
    }

    @Implementation
    protected static int getMagicVoiceEffectInfoList(ArrayList<FFMagicVoiceEffectInfo> infoList) {
        return fill(infoList, "effects", FFMagicVoiceEffectInfo.class, item -> true);
    }

    /** The effects this user may use now. */
    @Implementation
    protected static int getPreviewEffectInfoList(ArrayList<FFMagicVoiceEffectInfo> infoList) {
        return fill(infoList, "effects", FFMagicVoiceEffectInfo.class, ShadowFFMagicVoiceMgrApi::effectUsable);
    }

    @Implementation
    protected static int updateMagicVoiceEffectInfoList() {
        if (catalogue == null) return FFMV_ERROR_WRONG_STATE;
        catalogue = Catalogue.load();
        event(FFMV_EVENT_UPDATED_EFFECT_LIST, FFMV_SUCCESS, "", catalogue.items("effects").size(), "");
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int setMagicVoiceInfo(int effectId) {
        JsonObject effect = find("effects", "m_effectId", effectId);
        if (effect == null) return catalogue == null ? FFMV_ERROR_WRONG_STATE : FFMV_ERROR_INVALID_PARAM;
        if (!effectUsable(effect)) return FFMV_ERROR_NOT_VIP;
        int code = FFMagicVoicePreviewMgr.covertEngineErrorCode(
                FFVoiceMagicVoiceChanger.setMagicVoiceInfo(effect.get("voice").getAsString()));
        if (code != FFMV_SUCCESS) return code;
        int previous = currentEffect;
        currentEffect = effectId;
        FFMagicVoiceMgrCallback.onMagicVoiceEffectSwitched(previous, effectId);
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int clearMagicVoiceInfo() {
        FFVoiceMagicVoiceChanger.clearMagicVoiceInfo();
        int previous = currentEffect;
        currentEffect = 0;
        if (previous != 0) FFMagicVoiceMgrCallback.onMagicVoiceEffectSwitched(previous, 0);
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int setMagicVoiceAdjust(double pitchValue, double powValue) {
        return FFMagicVoicePreviewMgr.covertEngineErrorCode(
                FFVoiceMagicVoiceChanger.setMagicVoiceAdjust(pitchValue, powValue));
    }

    @Implementation
    protected static boolean getMagicVoiceEffectEnabled() {
        return FFVoiceMagicVoiceChanger.getMagicVoiceEffectEnabled();
    }

    /** The voice parameters of the effect applied, "" when none. */
    @Implementation
    protected static String getOriginalVoiceParam() {
        JsonObject effect = find("effects", "m_effectId", currentEffect);
        return effect == null ? "" : effect.get("voice").getAsString();
    }

    @Implementation
    protected static void reportAction(int effectID, int value1, int value2, String infoValue) {
        reports.add("action " + effectID + " " + value1 + " " + value2 + " " + infoValue);
    }

    @Implementation
    protected static void reportAudioDetect(int detectType, int status, int sdkResult, int retType, double confidence) {
        reports.add("audioDetect " + detectType + " " + status + " " + sdkResult + " " + retType + " " + confidence);
    }

    // endregion

    // region VIP

    @Implementation
    protected static boolean isVip() {
        return false;
    }

    @Implementation
    protected static int getVipInfo() {
        FFMagicVoiceVipInfo info = ReflectionHelpers.callConstructor(FFMagicVoiceVipInfo.class);
        info.m_bIsAlwaysVip = FFMagicVoiceMgrApi.isVip();
        info.m_bPayed = info.m_bIsAlwaysVip;
        int code = userId.isEmpty() ? FFMV_ERROR_USERINFO_NOT_OK : FFMV_SUCCESS;
        FFMagicVoiceMgrCallback.onGetVipInfo(code, info);
        return code;
    }

    /** The stand-in server has no free VIP to give. */
    @Implementation
    protected static int getFreeVip() {
        int code = userId.isEmpty() ? FFMV_ERROR_USERINFO_NOT_OK : FFMV_ERROR_NO_FREE_VIP;
        event(FFMV_EVENT_GET_FREE_VIP, code, "", 0, "");
        return code;
    }

    @Implementation
    protected static String getBuyUrl() {
        return MagicVoiceServer.baseUrl() + "/vip/buy?user=" + userId;
    }

    // endregion

    // region Sound-effect bags

    private static boolean bagUsable(JsonObject bag) {
        return Catalogue.freeNow(bag, now()) || (Catalogue.getBool(bag, "m_isFreeForVip") && FFMagicVoiceMgrApi.isVip());
    }

    private static boolean inBag(JsonObject bag, int soundEffectId) {
        for (JsonElement id : bag.getAsJsonArray("effects")) {
            if (id.getAsInt() == soundEffectId) return true;
        }
        return false;
    }

    /** The sound effect may be had: it is free now, or a bag that holds it is usable. */
    private static boolean soundEffectAllowed(JsonObject soundEffect) {
        if (Catalogue.freeNow(soundEffect, now())) return true;
        int id = Catalogue.getInt(soundEffect, "m_id");
        for (JsonObject bag : catalogue.items("bags")) {
            if (inBag(bag, id) && bagUsable(bag)) return true;
        }
        return false;
    }

    @Implementation
    protected static int updateSoundEffectBagInfoList() {
        if (catalogue == null) return FFMV_ERROR_WRONG_STATE;
        catalogue = Catalogue.load();
        event(FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_LIST, FFMV_SUCCESS, "", catalogue.items("bags").size(), "");
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int getSoundEffectBagInfoList(ArrayList<FFSoundEffectBagInfo> list) {
        int code = fill(list, "bags", FFSoundEffectBagInfo.class, bag -> true);
        if (list != null) {
            for (FFSoundEffectBagInfo info : list) info.m_extraIntData = effectCounts.getOrDefault(info.m_bagId, 0);
        }
        return code;
    }

    @Implementation
    protected static int getSoundBagTypeInfoList(ArrayList<FFSoundBagTypeInfo> list) {
        return fill(list, "bagTypes", FFSoundBagTypeInfo.class, type -> true);
    }

    @Implementation
    protected static int getUseableSoundEffectBagInfoList(ArrayList<FFSoundEffectBagInfo> list) {
        return fill(list, "bags", FFSoundEffectBagInfo.class, ShadowFFMagicVoiceMgrApi::bagUsable);
    }

    @Implementation
    protected static int getSoundEffectListByBagId(int bagId, ArrayList<FFSoundEffectInfo> list) {
        JsonObject bag = find("bags", "m_bagId", bagId);
        if (bag == null || list == null) return FFMV_ERROR_INVALID_PARAM;
        list.clear();
        for (JsonElement id : bag.getAsJsonArray("effects")) {
            FFSoundEffectInfo info = Catalogue.toInfo(find("soundEffects", "m_id", id.getAsInt()),
                    FFSoundEffectInfo.class, language);
            info.m_bDownloaded = file(info.m_id).isFile();
            list.add(info);
        }
        return FFMV_SUCCESS;
    }

    /** Keeps the number of sound effects the bag comes with, shown in its m_extraIntData. */
    @Implementation
    protected static void setEffectCntInBag(int bagId) {
        JsonObject bag = find("bags", "m_bagId", bagId);
        if (bag != null) effectCounts.put(bagId, bag.getAsJsonArray("effects").size());
    }

    @Implementation
    protected static boolean isSoundEffectBagUseable(int bagId) {
        JsonObject bag = find("bags", "m_bagId", bagId);
        return bag != null && bagUsable(bag);
    }

    @Implementation
    protected static boolean isFreeForEffectInBag(int bagId, int effectId) {
        JsonObject bag = find("bags", "m_bagId", bagId);
        JsonObject effect = find("soundEffects", "m_id", effectId);
        return bag != null && effect != null && inBag(bag, effectId) && Catalogue.freeNow(effect, now());
    }

    @Implementation
    protected static String getSoundEffectBagBuyUrl(int bagId) {
        if (find("bags", "m_bagId", bagId) == null) return "";
        return MagicVoiceServer.baseUrl() + "/bag/buy?bag=" + bagId + "&user=" + userId;
    }

    /** Asks the server whether the bag is bought: extra is 1 when it is, and here none is. */
    @Implementation
    protected static void updateSoundEffectBagBuyedStatus(int bagId) {
        int code = find("bags", "m_bagId", bagId) == null ? FFMV_ERROR_INVALID_PARAM : FFMV_SUCCESS;
        event(FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_BUYED_STATUS, code, String.valueOf(bagId), 0, "");
    }

    /** The bought bags' ids, as a JSON array in msg: none. */
    @Implementation
    protected static int updateSoundEffectBagBuyedList() {
        event(FFMV_EVENT_UPDATE_SOUND_EFFECT_BAG_LIST_BUYED_INFO, FFMV_SUCCESS, "[]", 0, "");
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int getSoundEffectCacheState() {
        Catalogue c = catalogue;
        return c == null ? FFMV_ERROR_WRONG_STATE : c.items("bags").isEmpty() ? FFMV_ERROR_EMPTY_LIST : FFMV_SUCCESS;
    }

    /** Whether the effect is free for a time that includes now; the window goes in msg. */
    private static int checkFreeForLimit(JsonObject soundEffect, int bagId) {
        if (soundEffect == null) return FFMV_ERROR_INVALID_PARAM;
        long now = now();
        int code = Catalogue.getBool(soundEffect, "m_isFreeForLimit") && now >= Catalogue.getInt(soundEffect, "m_beginTime")
                && now <= Catalogue.getInt(soundEffect, "m_endTime") ? FFMV_SUCCESS : FFMV_ERROR_NOT_FREE_OR_LIMITE;
        event(FFMV_EVENT_CHECK_FREE_FOR_LIMIT_TIME_BUY_ID, code, Catalogue.getInt(soundEffect, "m_beginTime") + "-"
                + Catalogue.getInt(soundEffect, "m_endTime"), Catalogue.getInt(soundEffect, "m_id"), String.valueOf(bagId));
        return code;
    }

    @Implementation
    protected static int checkSoundEffectFreeForLimitTime(int bagId, int effectId) {
        JsonObject bag = find("bags", "m_bagId", bagId);
        if (bag == null || !inBag(bag, effectId)) return FFMV_ERROR_INVALID_PARAM;
        return checkFreeForLimit(find("soundEffects", "m_id", effectId), bagId);
    }

    @Implementation
    protected static int checkFreeForLimitTimeById(int effectId) {
        return checkFreeForLimit(find("soundEffects", "m_id", effectId), 0);
    }

    @Implementation
    protected static int checkSoundEffectIsValid(int soundEffectId) {
        return find("soundEffects", "m_id", soundEffectId) == null ? FFMV_ERROR_INVALID_PARAM : FFMV_SUCCESS;
    }

    // endregion

    // region Download, delete and play sound effects

    /** The download folder: as set, else "soundeffect" in the external (else the cache) folder handed in. */
    private static File file(int soundEffectId) {
        String dir = downloadPath;
        if (dir == null) {
            String base = ShadowFFMVNativeEngine.get("externalDocumentPath");
            dir = (base != null ? base : ShadowFFMVNativeEngine.get("documentPath")) + "/soundeffect";
        }
        return new File(dir, soundEffectId + ".wav");
    }

    private static int checkSoundEffect(int soundEffectId) {
        JsonObject soundEffect = find("soundEffects", "m_id", soundEffectId);
        if (soundEffect == null) return FFMV_ERROR_INVALID_PARAM;
        return soundEffectAllowed(soundEffect) ? FFMV_SUCCESS : FFMV_ERROR_SOUND_EFFECT_BAG_NOT_BUYED;
    }

    @Implementation
    protected static int setSoundEffectDownloadPath(String path) {
        if (path == null || path.isEmpty()) return FFMV_ERROR_INVALID_PARAM;
        downloadPath = path;
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static boolean isSoundEffectDownloaded(int soundEffectId) {
        return file(soundEffectId).isFile();
    }

    /** Starts the download in the background (nothing to do when the file is there). */
    @Implementation
    protected static int downloadSoundEffect(int soundEffectId) {
        int code = checkSoundEffect(soundEffectId);
        if (code == FFMV_SUCCESS && !file(soundEffectId).isFile()) {
            new Thread(() -> doDownloadSoundEffect(soundEffectId), "ffvoice-download").start();
        }
        return code;
    }

    /** Downloads now: start, progress (from FFDownloadMgr) and prepared events, with the file's path. */
    @Implementation
    protected static int doDownloadSoundEffect(int soundEffectId) {
        int code = checkSoundEffect(soundEffectId);
        if (code != FFMV_SUCCESS) return code;
        File file = file(soundEffectId);
        event(FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_START, FFMV_SUCCESS, "", soundEffectId, "");
        int result = FFDownloadMgr.downloadFile(soundEffectId,
                MagicVoiceServer.baseUrl() + "/soundeffect/" + soundEffectId + ".wav", file.getPath());
        code = result == 0 ? FFMV_SUCCESS : FFMV_ERROR_DOWNLOAD_FILE_FAIL;
        event(FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_PREPARED, code, result == 0 ? file.getPath() : "", soundEffectId, "");
        return code;
    }

    @Implementation
    protected static int deleteDownloadedSoundEffect(int soundEffectId) {
        int code = file(soundEffectId).delete() ? FFMV_SUCCESS : FFMV_ERROR_FILE_NOT_EXIST;
        event(FFMV_EVENT_DELETE_DOWNLOADED_SOUND_EFFECT, code, "", soundEffectId, "");
        return code;
    }

    @Implementation
    protected static String getOriginalSoundEffectPath(int soundEffectId) {
        File file = file(soundEffectId);
        return file.isFile() ? file.getPath() : "";
    }

    /** Plays a downloaded sound effect that may be had, looping until stopped when bInfinite (bBeat aside). */
    @Implementation
    protected static int playSoundEffect(int nEffectID, boolean bInfinite, boolean bBeat, String tag) {
        int code = checkSoundEffect(nEffectID);
        if (code == FFMV_SUCCESS && !file(nEffectID).isFile()) code = FFMV_ERROR_FILE_NOT_EXIST;
        if (code != FFMV_SUCCESS) return code;
        play(file(nEffectID).getPath(), bInfinite);
        event(FFMV_EVENT_PLAY_SOUND_EFFECT, FFMV_SUCCESS, tag, nEffectID, "");
        return FFMV_SUCCESS;
    }

    @Implementation
    protected static int playDIYSoundEffect(String strPath, boolean bInfinite, boolean bBeat, String tag) {
        if (strPath == null || !new File(strPath).isFile()) return FFMV_ERROR_FILE_NOT_EXIST;
        play(strPath, bInfinite);
        event(FFMV_EVENT_PLAY_SOUND_EFFECT, FFMV_SUCCESS, tag, 0, strPath);
        return FFMV_SUCCESS;
    }

    /** The game's sound-effect player plays the file, once or looping. */
    private static void play(String path, boolean loop) {
        FFAudioPlayer.playSoundEffect(path, 0);
        ReflectionHelpers.<MediaPlayer>getStaticField(FFAudioPlayer.class, "player").setLooping(loop);
    }

    @Implementation
    protected static int stopSoundEffect() {
        return FFAudioPlayer.stopSoundEffect();
    }

    /** A downloaded sound effect that is previewable (or may be had), on the music stream. */
    @Implementation
    protected static int previewSoundEffect(int nEffectID, String strParam1) {
        JsonObject soundEffect = find("soundEffects", "m_id", nEffectID);
        if (soundEffect == null) return FFMV_ERROR_INVALID_PARAM;
        if (!Catalogue.getBool(soundEffect, "m_isPreviewable") && !soundEffectAllowed(soundEffect)) {
            return FFMV_ERROR_SOUND_EFFECT_BAG_NOT_BUYED;
        }
        if (!file(nEffectID).isFile()) return FFMV_ERROR_FILE_NOT_EXIST;
        return FFAudioPlayer.playSoundEffectInner(file(nEffectID).getPath(), AudioManager.STREAM_MUSIC, 0);
    }

    /** The mix info of a downloaded sound effect, with param set to value: {"id":..,"path":..,"volume":..}. */
    private static String mixInfo(int soundEffectId, String param, double value, String buffer) {
        if (checkSoundEffect(soundEffectId) != FFMV_SUCCESS || !file(soundEffectId).isFile()) return "";
        JsonObject info = new JsonObject();
        info.addProperty("id", soundEffectId);
        info.addProperty("path", file(soundEffectId).getPath());
        info.addProperty("buffer", buffer);
        info.addProperty("volume", 1.0);
        if (param != null && !param.isEmpty()) info.addProperty(param, value);
        return info.toString();
    }

    @Implementation
    protected static String getSoundEffectParam(int soundEffectId, String param, double value) {
        return mixInfo(soundEffectId, param, value, "output");
    }

    @Implementation
    protected static String getSoundEffectBufferParam(int soundEffectId, String param, double value) {
        return mixInfo(soundEffectId, param, value, "input");
    }

    // endregion
}
