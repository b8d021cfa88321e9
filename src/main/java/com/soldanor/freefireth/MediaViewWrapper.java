/*
 * Plays a startup video sequence over a Unity player view, stepping through the Start, Loop and
 * Ending clips held in the app assets and then tearing itself down. preStart decides whether to
 * play at all, using a four-byte switch file in the external files directory and a progress flag
 * in shared preferences. start adds a black layout holding a SurfaceView, and the first
 * surfaceCreated calls switchState(Start), which builds the MediaPlayer and a 30 ms timer.
 * Transitions come from completion callbacks, timer ticks posted to the UI thread and lifecycle or
 * surface events, and all of them pass through switchState, which checks them against the current
 * state. Progress flags are stored as clips get prepared, so a later launch that finds an
 * unfinished run clears the start bit and skips the video.
 */
package com.soldanor.freefireth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MediaViewWrapper
        implements SurfaceHolder.Callback,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener
{
    public static final String VIDEO_TAG = "StartVideo";
    public static final String VIDEO_PATH = "video/";
    /**
     * Timer period, also added to mTimeCounter on every tick, so mTimeCounter approximates the
     * milliseconds spent in the current state.
     */
    final static int cTimerDelta = 30; // ms
    /**
     * Watchdog for Ending: once more than 400 counted ms pass in Ending, the timer forces Over and
     * marks the run abnormal.
     */
    final static int cEndingMaxTime = 400; // ms
    /**
     * Watchdog for Loop: after 30000 counted ms in Loop, the timer forces Ending even if end() was
     * never called.
     */
    final static int cLoopMaxTime = 30000; // ms
    /**
     * Window before the Loop clip's end in which the timer switches to Ending after end(); e.g.
     * duration 5000 and position 4950 give delta 50, which is inside the window.
     */
    final static int cLoopPosDelta = 100; // ms
    final static boolean cStartDefault = false;
    /**
     * Single bit of the four-byte switch word that readEngineSwitch tests and writeEngineSwitch
     * sets or clears, leaving the other bits as read.
     */
    final static int cStartSwitch = 0x10000000;
    /**
     * Appended to the package name to form the preferences file name.
     */
    final static String cPrefNameExt = ".v2.playerprefs";
    final static String cFlagKeyName = "StartVideoFlag";

    protected FFMainActivity mUnityPlayerActivity;
    protected UnityPlayer mUnityPlayer;
    /**
     * Set only by end(); until then a finished Loop clip is restarted from 0.
     */
    protected boolean mCanExit = false;
    /**
     * Position saved when pausing; playStateVideo seeks to it only if positive, then resets it to
     * -1 so it is used once.
     */
    protected int mCurPosition = -1;

    /**
     * Progress markers kept in preferences; writeRecordFlag only ever raises the stored value, so
     * the values must stay in increasing order of progress.
     */
    public enum RecordFlag
    {
        UnInit(0),
        TouchStart(1),
        StartPrepared(2),
        LoopPrepared(3),
        EndingPrepared(4),
        NormalOver(5);

        private final int _value;

        RecordFlag(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * The names of Start, Loop and Ending also form asset paths through getVideoPath, so each
     * needs a matching .mp4 under video/.
     */
    enum MediaState
    {
        UnInit,
        Start,
        Loop,
        Ending,
        Over,
        Paused,
    };

    MediaState mState = MediaState.UnInit;
    /**
     * State left by the last accepted switch; after a pause it holds the state that
     * resumeFromPaused returns to.
     */
    MediaState mPreState = MediaState.UnInit;
    /**
     * Target of a switch while switchState runs, reset to UnInit afterwards; toPaused reads it to
     * ignore a pause requested during a switch to Over.
     */
    MediaState mNxtState = MediaState.UnInit;
    /**
     * Set by onPrepared; the timer's early Loop-to-Ending switch waits for it.
     */
    boolean mPrepared = false;
    /**
     * Set when a clip cannot be loaded; the next timer tick then calls onDestroy.
     */
    boolean mDestroying = false;
    /**
     * Set when a watchdog forces a transition; an abnormal run never records NormalOver.
     */
    boolean mAbNormal = false;

    /**
     * Cached copy of the stored progress flag, compared against in writeRecordFlag.
     */
    int mCurRecordFlagVal = RecordFlag.UnInit.getValue();

    private RelativeLayout mRelativeLayout;
    private SurfaceView mSurPlaybackView;
    private MediaPlayer mMediaPlayer;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private Runnable mRunnable;
    /**
     * Counted milliseconds in the current state, reset on every accepted switch into Start, Loop
     * or Ending.
     */
    int mTimeCounter = 0;

    // StartSwitch
    int mSavedEngineSwitch = 0;
    boolean mHasEngineSwitch = false;

    public MediaViewWrapper() {}

    /**
     * Returns true only if a player existed; onDestroy combines this with the timer and view
     * results.
     */
    private boolean destroyPlayer()
    {
        boolean suc = false;
        if (mMediaPlayer != null) {
            Log.d(VIDEO_TAG, "Destroy MediaPlayer");
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            suc = true;
        }
        return suc;
    }

    /**
     * Cancels the task and the timer and purges the queue, then drops the runnable too; returns
     * true only if a timer existed.
     */
    private boolean destroyTimer()
    {
        boolean suc = false;
        if (mTimer != null) {
            Log.d(VIDEO_TAG, "Destroy Timer");
            mTimerTask.cancel();
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            mTimerTask = null;
            mRunnable = null;
            suc = true;
        }
        return suc;
    }

    /**
     * Needs both views: empties the layout, then detaches it from the Unity player.
     */
    private boolean destroyView()
    {
        boolean suc = false;
        if (mSurPlaybackView != null && mRelativeLayout != null) {
            Log.d(VIDEO_TAG, "Destroy View");
            mRelativeLayout.removeAllViews();
            mUnityPlayer.removeView(mRelativeLayout);
            mSurPlaybackView = null;
            mRelativeLayout = null;
            suc = true;
        }
        return suc;
    }

    /**
     * Scales the surface to fill one screen dimension while keeping the clip's aspect; e.g. a
     * 2000x800 clip (2.5) on a 1920x1080 screen (about 1.78) is wider, so it gets width 1920 and
     * height 768, while a narrower clip fills the full height instead.
     */
    private void fitToAspectRatio(final MediaPlayer mp, int videoWidth, int videoHeight)
    {
        if (mp != null) {
            WindowManager wm = ((WindowManager) mUnityPlayerActivity.getSystemService(Context.WINDOW_SERVICE));
            DisplayMetrics disp = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(disp);
            int screenWidth = disp.widthPixels;
            int screenHeight = disp.heightPixels;
            android.view.ViewGroup.LayoutParams videoParams =mSurPlaybackView.getLayoutParams();

            float videoAspect = (videoWidth*1.0f)/videoHeight;
            float screenAspect = (screenWidth*1.0f)/screenHeight;

            if (videoAspect > screenAspect) {
                videoParams.width = screenWidth;
                videoParams.height= (int)(screenWidth/videoAspect);
            }else {
                videoParams.height = screenHeight;
                videoParams.width = (int)(videoAspect*screenHeight);
            }
            mSurPlaybackView.setLayoutParams(videoParams);
        }
    }

    /**
     * Returns null until preStart has stored the activity.
     */
    private SharedPreferences getSharedPref()
    {
        SharedPreferences prefs = null;
        if (mUnityPlayerActivity != null) {
            String pkgName = mUnityPlayerActivity.getPackageName();
            pkgName += cPrefNameExt;
            prefs = mUnityPlayerActivity.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private SharedPreferences.Editor getSharedPrefEditor()
    {
        SharedPreferences prefs = getSharedPref();
        if (prefs != null)
            return prefs.edit();
        return null;
    }

    /**
     * E.g. Loop gives "video/Loop.mp4".
     */
    static String getVideoPath(MediaState state)
    {
        return MediaViewWrapper.VIDEO_PATH + state.toString() + ".mp4";
    }

    private void playStateVideo(MediaState state, boolean needToggleState)
    {
        // reset puts the player back to idle so a new data source can be set on the same instance.
        mMediaPlayer.reset();
        String videoPath = getVideoPath(state);
        Log.d(MediaViewWrapper.VIDEO_TAG, String.format("playStateVideo:%s", state.toString()));

        // 获取FileDescriptor对象
        try
        {
            AssetFileDescriptor afd = mUnityPlayerActivity.getAssets().openFd(videoPath);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Cleared before preparing so the timer's end-of-clip check waits for onPrepared,
            // which starts playback.
            mPrepared = false;
            mMediaPlayer.prepare();
        }
        catch (Exception ex)
        {
            Log.e(MediaViewWrapper.VIDEO_TAG, "Can't find " + videoPath);
            ex.printStackTrace();
            // On failure the method returns without configuring looping or seeking; the timer's
            // next tick destroys everything.
            mDestroying = true;
            return;
        }
        // Every call site passes false, so a Loop clip repeats through onCompletion rather than
        // through player looping.
        mMediaPlayer.setLooping(needToggleState);
        // Resumes a paused clip where it stopped, because pausing calls stop() and the clip is
        // prepared again here.
        if (0 < mCurPosition) {
            if (Build.VERSION.SDK_INT >= 26) {
                mMediaPlayer.seekTo(mCurPosition, MediaPlayer.SEEK_CLOSEST_SYNC);
            } else {
                mMediaPlayer.seekTo(mCurPosition);
            }
            mCurPosition = -1;
        }
    }

    /**
     * Reads the first four bytes as a little-endian word; e.g. bytes 00 00 00 10 give 0x10000000,
     * in which the start bit is set, so it returns true. A missing or shorter file, or a read
     * error, returns false and leaves mHasEngineSwitch false.
     */
    private boolean readEngineSwitch()
    {
        File fileCustomSettings = new File(mUnityPlayerActivity.getExternalFilesDir(null), "CustomSettings");
        if (fileCustomSettings.exists() && fileCustomSettings.isFile()) {
            Log.w(VIDEO_TAG, "Exists" + fileCustomSettings.getAbsolutePath());
            if (fileCustomSettings.length() >= 4) {
                try (BufferedInputStream bReader = new BufferedInputStream(new FileInputStream(fileCustomSettings))) {
                    byte[] bytes = new byte[4];
                    bReader.read(bytes);
                    mSavedEngineSwitch = (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
                    mHasEngineSwitch = true;
                    Log.w(VIDEO_TAG, "Read EngineSwitch:" + String.format("0x%08X", mSavedEngineSwitch));
                    return 0 < (mSavedEngineSwitch & cStartSwitch);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }else {
            Log.w(VIDEO_TAG, "File Not Exists" + fileCustomSettings.getAbsolutePath());
        }
        return false;
    }

    /**
     * Falls back to UnInit when there are no preferences or no stored key.
     */
    private int readRecordFlag()
    {
        mCurRecordFlagVal = RecordFlag.UnInit.getValue();
        SharedPreferences prefs = getSharedPref();
        if (prefs != null) {
            if (prefs.contains(cFlagKeyName)) {
                mCurRecordFlagVal = prefs.getInt(cFlagKeyName, mCurRecordFlagVal);
            }
        }
        return mCurRecordFlagVal;
    }

    /**
     * Does nothing if the state before the pause was itself Paused. A paused Start resumes as
     * Loop, so the intro clip is not replayed.
     */
    private void resumeFromPaused()
    {
        if (MediaState.Paused == mPreState)
            return;

        if (mPreState == MediaState.Start)
            mPreState = MediaState.Loop;
        switchState(mPreState);
    }

    /**
     * Applies a transition only when it is allowed from the current state, doing its side effect
     * first; a rejected switch is logged and leaves every state field but mNxtState unchanged.
     */
    private void switchState(MediaState nextState)
    {
        boolean goodState = false;
        mNxtState = nextState;

        Log.d(VIDEO_TAG, "pre state switch from " + mState.toString() + " to " + nextState.toString());
        switch (nextState) {
            case UnInit:
                // UnInit is accepted only from Paused and has no side effect.
                if (MediaState.Paused == mState) {
                    goodState = true;
                }
                break;
            case Start:
                if (MediaState.UnInit == mState) {
                    // The first Start creates the player and the timer; a Start from Paused only
                    // reloads the clip.
                    startPlayback();
                    mTimeCounter = 0;
                    goodState = true;
                }
                else {
                    if (MediaState.Paused == mState) {
                        playStateVideo(nextState, false);
                        goodState = true;
                    }
                }
                break;
            case Loop:
                if (MediaState.Start == mState ||
                    MediaState.Paused == mState)
                {
                    playStateVideo(nextState, false);
                    mTimeCounter = 0;
                    goodState = true;
                }
                break;
            case Ending:
                if (MediaState.Loop == mState ||
                    MediaState.Paused == mState)
                {
                    playStateVideo(nextState, false);
                    mTimeCounter = 0;
                    goodState = true;
                }
                break;
            case Over:
                if (MediaState.Ending == mState ||
                    MediaState.Paused == mState)
                {
                    // NormalOver is stored only when no watchdog fired, so preStart still sees an
                    // unfinished flag on the next launch.
                    if (!mAbNormal) {
                        writeRecordFlag(RecordFlag.NormalOver);
                    }
                    onDestroy();
                    goodState = true;
                }
                // falls through: the player is also stopped as for a pause
            case Paused:
                // From Over's branch mState is still Ending here, so this accepts the switch
                // again, but the player was just released and is skipped; stop() rather than
                // pause() is why resuming goes through playStateVideo.
                if (MediaState.Paused != mState &&
                    MediaState.Over != mState)
                {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mCurPosition = mMediaPlayer.getCurrentPosition();
                        mMediaPlayer.stop();
                    }
                    goodState = true;
                }
                break;
            default:;
        }

        if (!goodState) {
            Log.e(VIDEO_TAG, "Bad state switch from " + mState.toString() + " to " + nextState.toString());
        } else {
            Log.d(VIDEO_TAG, "Good state switched from " + mState.toString() + " to " + nextState.toString());
            // The state being left becomes mPreState, which after a pause is what resume returns
            // to.
            mPreState = mState;
            mState = nextState;
        }

        mNxtState = MediaState.UnInit;
    }

    /**
     * Skips pausing while a switch to Over is in progress, since that switch already tears the
     * player down.
     */
    private void toPaused() {
        if (mNxtState != MediaState.Over) {
            switchState(MediaState.Paused);
        }
    }

    /**
     * Only writes after a successful read, rewriting the whole file as four little-endian bytes of
     * the saved word with only the start bit changed.
     */
    private boolean writeEngineSwitch(boolean startFlag)
    {
        if (!mHasEngineSwitch)
            return false;

        File fileCustomSettings = new File(mUnityPlayerActivity.getExternalFilesDir(null), "CustomSettings");
        if (fileCustomSettings.exists() && fileCustomSettings.isFile()) {
            Log.w(VIDEO_TAG, "Exists" + fileCustomSettings.getAbsolutePath());
            if (fileCustomSettings.length() >= 4) {
                try {
                    BufferedOutputStream bWriter = new BufferedOutputStream(new FileOutputStream(fileCustomSettings));
                    if (startFlag) {
                        mSavedEngineSwitch |= cStartSwitch;
                    } else {
                        mSavedEngineSwitch &= ~cStartSwitch;
                    }

                    byte[] bytes = new byte[4];
                    bytes[0] = (byte) (mSavedEngineSwitch & 0xFF);
                    bytes[1] = (byte) ((mSavedEngineSwitch >> 8) & 0xFF);
                    bytes[2] = (byte) ((mSavedEngineSwitch >> 16) & 0xFF);
                    bytes[3] = (byte) ((mSavedEngineSwitch >> 24) & 0xFF);
                    bWriter.write(bytes);
                    bWriter.close();
                    Log.w(VIDEO_TAG, "Write EngineSwitch:" + String.format("0x%08X", mSavedEngineSwitch));
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        else {
            Log.w(VIDEO_TAG, "File Not Exists" + fileCustomSettings.getAbsolutePath());
        }
        return false;
    }

    /**
     * Only raises the stored value; e.g. with LoopPrepared (3) stored, writing StartPrepared (2)
     * is ignored. apply stores it asynchronously.
     */
    private void writeRecordFlag(RecordFlag flag)
    {
        if (flag.getValue() > mCurRecordFlagVal) {
            SharedPreferences.Editor editor = getSharedPrefEditor();
            if (editor != null) {
                mCurRecordFlagVal = flag.getValue();
                editor.putInt(cFlagKeyName, mCurRecordFlagVal);
                Log.w(VIDEO_TAG, "Write Record Flag:" + flag.toString());
                editor.apply();
            }
        }
    }

    /**
     * Lets the sequence leave Loop: the next Loop completion or a timer tick near the clip end
     * switches to Ending.
     */
    public void end()
    {
        Log.w(VIDEO_TAG, "End From Unity");
        mCanExit = true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        Log.d(VIDEO_TAG, String.format("OnBufferingUpdate percent:%d", percent));
    }

    /**
     * Completion and the timer can both end a clip; whichever comes second is rejected by
     * switchState, because the state has already moved on.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.d(VIDEO_TAG, String.format("onCompletion State:%s", mState.toString()));
        if (mState == MediaState.Start) {
            switchState(MediaState.Loop);
        } else if (mState == MediaState.Loop) {
            if (mCanExit) {
                switchState(MediaState.Ending);
            } else {
                // Looping is off, so the Loop clip is restarted by hand.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        } else if (mState == MediaState.Ending) {
            switchState(MediaState.Over);
        }
    }

    /**
     * Releases the timer, then the player, then the view, and tells the activity to drop this
     * wrapper only when all three existed, so a repeated call does little beyond logging.
     */
    public void onDestroy()
    {
        Log.d(VIDEO_TAG, "MediaViewWrapper::onDestroy");

        //移除视频窗口及销毁视频播放器
        boolean timerDestroyed = destroyTimer();
        boolean playerDestroyed = destroyPlayer();
        boolean viewDestroyed = destroyView();

        if (timerDestroyed && playerDestroyed && viewDestroyed) {
            Log.d(VIDEO_TAG, "MediaViewWrapper::clearMediaViewWrapper");
            mUnityPlayerActivity.clearMediaViewWrapper();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        return false;
    }

    public void onPause()
    {
        Log.d(VIDEO_TAG, "onPause");
        toPaused();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.d(VIDEO_TAG, String.format("%s onPrepared", mState.toString()));
        // Playback starts here, and the prepared flag matching the current state is stored as
        // progress.
        mPrepared = true;
        mMediaPlayer.start();
        mMediaPlayer.seekTo(0);
        RecordFlag preparedFlag = null;
        if (MediaState.Start == mState) {
            preparedFlag = RecordFlag.StartPrepared;
        }
        else if (MediaState.Loop == mState) {
            preparedFlag = RecordFlag.LoopPrepared;
        }
        else if (MediaState.Ending == mState) {
            preparedFlag = RecordFlag.EndingPrepared;
        }
        if (preparedFlag != null) {
            writeRecordFlag(preparedFlag);
        }
    }

    /**
     * Resumes only once some switch has happened, so an early resume before any playback does
     * nothing.
     */
    public void onResume()
    {
        Log.d(VIDEO_TAG, "onResume");
        if (mPreState != MediaState.UnInit) {
            resumeFromPaused();
        }
    }


    /**
     * Returns whether to play, defaulting to false unless the switch file has the start bit. A
     * stored flag from TouchStart up to but not including NormalOver (1 to 4) means an earlier run
     * never finished, so playback is refused and the bit is cleared; e.g. flag 3 returns false,
     * flag 5 returns true. A first run records TouchStart.
     */
    public boolean preStart(final FFMainActivity activity)
    {
        Log.w(VIDEO_TAG, "Pre Start");
        mUnityPlayerActivity = activity;
        boolean allowStart = cStartDefault;
        boolean readFromFile = readEngineSwitch();
        if (readFromFile) {
            allowStart = true;
            boolean mustForceStop = false;
            int curFlag = readRecordFlag();
            if (curFlag >= RecordFlag.TouchStart.getValue() && curFlag < RecordFlag.NormalOver.getValue()) {
                mustForceStop = true;
                Log.w(MediaViewWrapper.VIDEO_TAG, "Force Stop Flag: " + curFlag);
            }

            if (curFlag == RecordFlag.UnInit.getValue()) {
                writeRecordFlag(RecordFlag.TouchStart);
            }

            if (mustForceStop && readFromFile) {
                allowStart = false;
                writeEngineSwitch(false);
            }
        }
        return allowStart;
    }

    /**
     * Must follow preStart, which sets the activity used here; playback begins only once the
     * surface is created.
     */
    public boolean start(final UnityPlayer player)
    {
        mUnityPlayer = player;
        Log.w(VIDEO_TAG, "Start");
        mRelativeLayout = new RelativeLayout(mUnityPlayerActivity);
        mRelativeLayout.setGravity(Gravity.CENTER);
        mRelativeLayout.setBackgroundColor(Color.BLACK);
        mUnityPlayer.addView(mRelativeLayout);

        mSurPlaybackView = new SurfaceView(mUnityPlayerActivity);
        SurfaceHolder holder = mSurPlaybackView.getHolder();
        holder.addCallback(this);
        mRelativeLayout.addView(mSurPlaybackView);
        return true;
    }

    /**
     * Called once, from the first switch to Start. A failed load only sets mDestroying and setup
     * continues, so the first tick tears everything down.
     */
    void startPlayback()
    {
        Log.w(VIDEO_TAG, "StartPlayback");
        mMediaPlayer = new MediaPlayer();
        String videoPath = MediaViewWrapper.getVideoPath(MediaState.Start);

        // 获取FileDescriptor对象
        try {
            AssetFileDescriptor afd = mUnityPlayerActivity.getAssets().openFd(videoPath);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPrepared = false;
            mMediaPlayer.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
            mDestroying = true;
        }

        int videoWidth = mMediaPlayer.getVideoWidth();
        int videoHeight = mMediaPlayer.getVideoHeight();

        fitToAspectRatio(mMediaPlayer, videoWidth, videoHeight);
        mMediaPlayer.setDisplay(mSurPlaybackView.getHolder());
        mMediaPlayer.setLooping(false);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        mTimer = new Timer();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Teardown runs from the tick, on the UI thread, after a failed clip load.
                if (mDestroying) {
                    onDestroy();
                    return;
                }

                // A pause freezes the counter, so watchdogs do not fire while the app is in the
                // background.
                if (MediaState.Paused == mState) {
                    return;
                }


                mTimeCounter += cTimerDelta;

                if (mCanExit)
                {
                    // Switches to Ending in the last 100 ms of the Loop clip instead of waiting
                    // for completion; a delta of 1 or less is left to onCompletion.
                    if (mState == MediaState.Loop && mPrepared && mMediaPlayer.isPlaying())
                    {
                        int dur = mMediaPlayer.getDuration();
                        int pos = mMediaPlayer.getCurrentPosition();
                        int delta = dur - pos;
                        if (delta < cLoopPosDelta && delta > 1) {
                            Log.w(VIDEO_TAG, "Switch To Ending from Timer");
                            switchState(MediaState.Ending);
                        }
                    }
                    else if (mState == MediaState.Ending && mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() <= 0)
                    {
                        Log.w(VIDEO_TAG, "Switch To Over from Timer");
                        switchState(MediaState.Over);
                    }
                }

                // Start's watchdog allows twice the clip length; e.g. a 3000 ms clip forces Loop
                // after more than 6000 counted ms, about 200 ticks.
                if (mState == MediaState.Start)
                {
                    int duration = mMediaPlayer.getDuration();
                    int delta = duration - mMediaPlayer.getCurrentPosition();
                    if (delta <= 0) {
                        Log.w(VIDEO_TAG, "Switch To Loop from Timer");
                        switchState(MediaState.Loop);
                    }else if (mTimeCounter > duration * 2) {
                        Log.w(VIDEO_TAG, "Switch To Loop from Timer Protector");
                        mAbNormal = true;
                        switchState(MediaState.Loop);
                    }
                }
                else if (mState == MediaState.Loop) {
                    if (mTimeCounter > cLoopMaxTime) {
                        Log.w(VIDEO_TAG, "Switch To Ending from Timer Protector");
                        mAbNormal = true;
                        switchState(MediaState.Ending);
                    }
                }
                else if (mState == MediaState.Ending)
                {
                    if (mTimeCounter > cEndingMaxTime) {
                        Log.w(VIDEO_TAG, "Switch To Over from Timer Protector");
                        mAbNormal = true;
                        switchState(MediaState.Over);
                    }
                }
            }
        };

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread, so each tick is posted to the UI
                // thread, where every state change then happens.
                mUnityPlayerActivity.runOnUiThread(mRunnable);
            }
        };

        mTimer.schedule(mTimerTask, 0, cTimerDelta);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(VIDEO_TAG, String.format("surfaceChanged format:%d width:%d height:%d", format, width, height));
    }

    /**
     * The first surface starts playback; a recreated surface reattaches the display and resumes
     * the state before the pause.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(VIDEO_TAG, "surfaceCreated");
        if (mState == MediaState.UnInit) {
            switchState(MediaState.Start);
        }else {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            }
            resumeFromPaused();
        }
    }


    /**
     * The surface is gone, so playback is paused and the player's display is detached before it
     * becomes invalid.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(VIDEO_TAG, "pause from surfaceDestroyed");
        toPaused();
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }
}
