/*
 * Plays one sound-effect file at a time through a single shared static MediaPlayer, choosing the
 * output stream from the current audio mode, and passes mix settings to the audio system as
 * key-value parameters. setContext must run first, since playSoundEffect and the mix calls read
 * the stored context. Each play stores its path and delete flag in static fields, which the shared
 * error and completion listeners read later to retry or to delete the file. When the flag is 1,
 * the played file is deleted once playback has been seen to start or finish.
 */
package com.FF.magicvoicemgr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FFAudioPlayer {
    private static String TAG = "FFVOICE";
    /**
     * Delete flag and path of the latest play, read by the shared listeners through getDel and
     * getPath, so a newer play replaces what an earlier play's listener sees.
     */
    private static int mDel = 0;
    private static String mPath = "";
    private static MediaPlayer player = null;
    /**
     * In the shown code only the error listener sets this, and only to true; from then on
     * playSoundEffect sends every play to the music stream.
     */
    private static boolean mForceStreamMusic = false;
    /**
     * Holds the application context rather than the caller's context.
     */
    private static Context mContext;

    static String getTag() {
        return TAG;
    }

    static int getDel() {
        return mDel;
    }

    static String getPath() {
        return mPath;
    }

    static MediaPlayer getPlayer() {
        return player;
    }

    static void setForceStreamMusic(boolean force) {
        mForceStreamMusic = force;
    }

    /**
     * @param path soundeffect file fullname
     * @param del  1: delete the file after playback
     */
    public static int playSoundEffect(String path, int del) {
        Log.d(TAG, "playSoundEffect " + path);

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int mode = am.getMode();

        // For example, MODE_IN_CALL yields STREAM_VOICE_CALL, and MODE_NORMAL yields STREAM_MUSIC.
        int streamType = getStreamTypeFromAudioMode(mode);

        //force stream music if needed
        return playSoundEffectInner(path, mForceStreamMusic ? AudioManager.STREAM_MUSIC : streamType, del);
    }

    public static int playSoundEffectInner(String path, int streamType, int del) {
        Log.d(FFAudioPlayer.getTag(), "playSoundEffect " + path + ",streamType:" + streamType + ",del:" + del);

        // The player and its error and completion listeners are created once and reused by later
        // plays; the prepared listener is set on each play because it captures that play's path,
        // stream and flag.
        if (player == null) {
            player = new MediaPlayer();

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.d(FFAudioPlayer.getTag(), "FFAudioPlayer:onError:" + what + " extra:" + extra);

                    // retry on the music stream when the chosen stream type fails
                    if (what == 1 && extra == -19) {
                        Log.d(FFAudioPlayer.getTag(), "FFAudioPlayer: mForceStreamMusic set true ");
                        setForceStreamMusic(true);
                        // The retry reuses this same player, which playSoundEffectInner stops and
                        // resets before loading the stored path again.
                        playSoundEffectInner(FFAudioPlayer.getPath(), AudioManager.STREAM_MUSIC, FFAudioPlayer.getDel());
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // A position of zero is taken to mean nothing was played, so the file is kept.
                    if (mediaPlayer.getCurrentPosition() != 0 && FFAudioPlayer.getDel() == 1) {
                        removeFile(FFAudioPlayer.getPath());
                    }
                }
            });

        }

        mPath = path;
        mDel = del;
        // Stopping and resetting returns the player to the idle state, so a new data source can be
        // set even while an earlier effect is still playing.
        if (player.isPlaying())
            player.stop();

        player.reset();
        try {

            player.setAudioStreamType(streamType);
            player.setDataSource(path);

            // Preparation is asynchronous, so start and deletion happen in this callback after the
            // method has returned; a return of 0 only means preparation was queued.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                    // On the music stream the file is deleted right after start; on other streams
                    // a timer checks 100 ms later that playback has moved past zero before
                    // deleting.
                    if (streamType == AudioManager.STREAM_MUSIC){
                        if (del == 1)
                            removeFile(path);
                    }
                    else {
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            public void run() {
                                timer.cancel();
                                // Reads the static player, which by then may already hold a newer
                                // play.
                                int pos = player.getCurrentPosition();
                                Log.d(FFAudioPlayer.getTag(), "FFAudioPlayer cur pos :" + pos);

                                if (pos > 0 && del == 1)
                                    removeFile(path);
                            }
                        };
                        // Each call like this creates a new Timer; the task cancels it, which ends
                        // its thread.
                        timer.schedule(task, 100);
                    }
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // Failures are logged and returned as -1.
            Log.d(TAG, "playSoundEffect fail", e);
            return -1;
        }
        return (0);
    }

    /**
     * remove file
     *
     * @param fileFullName
     */
    public static int removeFile(String fileFullName) {
        // Only an existing regular file is deleted; a missing path or a failed delete still
        // returns 0.
        File file = new File(fileFullName);
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.d(TAG, "remove file success" + fileFullName);
            }
        }
        return 0;
    }

    public static void setContext(Context context) {
        mContext = context.getApplicationContext();
    }


    /**
     * set mix info
     */
    public static int setSoundEffectMixInfo(String mixinfo) {
        Log.d(TAG, "setSoundEffectMixInfo:");
        if (mContext == null)
            return -1;

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return -2;

        // For example, mixinfo "abc" becomes the parameter string soundEffectInfo=abc;.
        String keyValuePairs = "soundEffectInfo=" + mixinfo + ";";

        am.setParameters(keyValuePairs);

        return 0;
    }

    /**
     * stop mix info
     */
    public static int stopSoundEffectMixInfo() {
        Log.d(TAG, "stopSoundEffectMixInfo ");
        if (mContext == null)
            return -1;

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return -2;

        String keyValuePairs = "stopsoundEffect=true;";
        am.setParameters(keyValuePairs);

        return 0;
    }

    /**
     * stop sound effect
     */
    public static int stopSoundEffect() {
        Log.d(TAG, "stopSoundEffect ");
        // Returns 0 when no play has created a player yet.
        if (player == null)
            return 0;

        if (player.isPlaying())
            player.stop();

        // The player is reset but kept, so the next play reuses it along with its listeners.
        player.reset();

        return 0;
    }

    public static int getStreamTypeFromAudioMode(int audioMode) {
        // Only these two call-related modes map to the voice-call stream, and every other mode
        // maps to music.
        if (audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION) {
            return AudioManager.STREAM_VOICE_CALL;
        } else {
            return AudioManager.STREAM_MUSIC;
        }
    }
}
