/*
 * Declares static native entry points that hand app and device details, storage paths and a server
 * mode to native code, and pass callback events and download progress to it.
 */
package com.FF.magicvoicemgr;

public class FFMVNativeEngine {

    public static native void setPackageName(String packageName);

    public static native void setVersionName(String versionName);

    public static native void setSysName(String sysName);

    public static native void setSysVersion(String sysVersion);

    public static native void setModel(String model);

    public static native void setBrand(String brand);

    public static native void setCPUChip(String cpuChip);

    public static native void setCPUArch(String cpuArch);

    public static native void setUUID(String UUID);

    public static native void setDocumentPath(String path);

    public static native void setExternalDocumentPath(String path);

    public static native void setServerMode(int mode);

    public static native void sendCbEvent(int type, int subType, String key, int progress, String data);

    /**
     * Called from FFDownloadMgr.onProgress with percentages that rise by at least 10 each time.
     */
    public static native void onDownloadProgress(int downloadId, int percent);
}
