package com.FF.magicvoicemgr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

/**
 * The audio side of recording for the preview and the voice detection: tells the registered part
 * whether it may record, and switches the audio mode for recording and back afterwards.
 */
public class FFAudioMgr {
    private static final String TAG = "FFVOICE";
    static final int REQUEST_RECORD_AUDIO = 1601;

    public interface RecordPermissionInterface {
        void onRecordPermission(boolean bOk);
    }

    private static Context mContext = null;
    private static RecordPermissionInterface mPermissionListener = null;
    private static int mOldMode = AudioManager.MODE_INVALID;
    private static boolean mOldSpeakerOn = false;

    /**
     * The part that starts recording next; its onRecordPermission gets the permission answer.
     */
    public static void init(Context context, RecordPermissionInterface listener) {
        mContext = context;
        mPermissionListener = listener;
    }

    /**
     * Answers at once with whether RECORD_AUDIO is granted. Without it, an activity context asks
     * the player for it, and the player's answer comes later (onRequestPermissionsResult).
     */
    public static void startRequestPermissionForApi23() {
        boolean granted = mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted && mContext instanceof Activity) {
            Log.i(TAG, "request record permission");
            ((Activity) mContext).requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
        }
        if (mPermissionListener != null) {
            mPermissionListener.onRecordPermission(granted);
        }
    }

    /**
     * The player's answer to that request, handed on by the activity: the listener gets it.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO && mPermissionListener != null) {
            mPermissionListener.onRecordPermission(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Voice communication mode while recording; the mode before it is kept for restoreOldMode.
     */
    public static void setVoiceModeFFVoiceCoutum() {
        AudioManager am = getAudioManager();
        if (mOldMode == AudioManager.MODE_INVALID) {
            mOldMode = am.getMode();
            mOldSpeakerOn = am.isSpeakerphoneOn();
        }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * @param speakerOn true plays through the loudspeaker, so the player hears the preview
     */
    public static void initAudioSettings(boolean speakerOn) {
        getAudioManager().setSpeakerphoneOn(speakerOn);
    }

    /**
     * Back to the mode and speaker setting from before setVoiceModeFFVoiceCoutum.
     */
    public static void restoreOldMode() {
        if (mOldMode == AudioManager.MODE_INVALID) return;
        AudioManager am = getAudioManager();
        am.setMode(mOldMode);
        am.setSpeakerphoneOn(mOldSpeakerOn);
        mOldMode = AudioManager.MODE_INVALID;
    }

    private static AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
}
