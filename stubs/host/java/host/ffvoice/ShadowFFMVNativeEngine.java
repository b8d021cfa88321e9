/*
 * Stand-in for the native library FFVoiceMagicVoiceMgr (libFFVoiceMagicVoiceMgr.so), its part under
 * com.FF.magicvoicemgr.FFMVNativeEngine: a Robolectric shadow that keeps the device and path settings
 * that the Java side hands in, and relays the Java side's events (sendCbEvent, download progress) to
 * FFMagicVoiceMgrCallback as the library does. The rest is ShadowFFMagicVoiceMgrApi.
 */
package host.ffvoice;

import com.FF.magicvoicemgr.FFMVNativeEngine;
import com.FF.magicvoicemgr.FFMagicVoiceConst;
import com.FF.magicvoicemgr.FFMagicVoiceMgrCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(FFMVNativeEngine.class)
public class ShadowFFMVNativeEngine {
    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    /** A setting handed in (packageName, model, uuid, documentPath, serverMode, ...), or null. */
    static String get(String name) {
        return settings.get(name);
    }

    @Implementation
    protected static void setPackageName(String packageName) {
        settings.put("packageName", packageName);
    }

    @Implementation
    protected static void setVersionName(String versionName) {
        settings.put("versionName", versionName);
    }

    @Implementation
    protected static void setSysName(String sysName) {
        settings.put("sysName", sysName);
    }

    @Implementation
    protected static void setSysVersion(String sysVersion) {
        settings.put("sysVersion", sysVersion);
    }

    @Implementation
    protected static void setModel(String model) {
        settings.put("model", String.valueOf(model));
    }

    @Implementation
    protected static void setBrand(String brand) {
        settings.put("brand", String.valueOf(brand));
    }

    @Implementation
    protected static void setCPUChip(String cpuChip) {
        settings.put("cpuChip", String.valueOf(cpuChip));
    }

    @Implementation
    protected static void setCPUArch(String cpuArch) {
        settings.put("cpuArch", String.valueOf(cpuArch));
    }

    @Implementation
    protected static void setUUID(String uuid) {
        settings.put("uuid", uuid);
    }

    @Implementation
    protected static void setDocumentPath(String path) {
        settings.put("documentPath", path);
    }

    @Implementation
    protected static void setExternalDocumentPath(String path) {
        settings.put("externalDocumentPath", path);
    }

    @Implementation
    protected static void setServerMode(int mode) {
        settings.put("serverMode", String.valueOf(mode));
    }

    @Implementation
    protected static void sendCbEvent(int type, int subType, String key, int progress, String data) {
        FFMagicVoiceMgrCallback.onEvent(type, subType, key, progress, data);
    }

    @Implementation
    protected static void onDownloadProgress(int downloadId, int percent) {
        FFMagicVoiceMgrCallback.onEvent(FFMagicVoiceConst.FFMagicVoiceEvent.FFMV_EVENT_DOWNLOAD_SOUND_EFFECT_PROGRESS,
                FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_SUCCESS, "", percent, String.valueOf(downloadId));
    }
}
