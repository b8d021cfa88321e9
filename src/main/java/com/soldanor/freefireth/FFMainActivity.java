/*
 * onCreate registers this activity with FFAPI and MambetWrapper and hands MambetWrapper the launch
 * intent; onNewIntent hands it each later intent. The start-up video runs only when
 * MediaViewWrapper.preStart accepts; otherwise the wrapper is dropped, and onPause, onResume and
 * onDestroy each check it for null. sDestroying is cleared when the activity is created and set
 * when it is being destroyed, so FFDestroying reports teardown. The mouse methods pass pointer
 * capture through to Unity's player view and set or clear that view's single listener for captured
 * and generic motion events, which go on to AndroidMouse.
 */
package com.soldanor.freefireth;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.FF.magicvoicemgr.FFAudioMgr;
import com.soldanor.freefireth.mambetwrapper.MambetWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: hosts Unity's player view, plays the start-up video over it, and hands
 * the view's mouse events to AndroidMouse while the game listens for them. Its launch and new
 * intents go to the stream service (MambetWrapper), which answers Unity through FFSendToUnity; the
 * answer to the voice changer's record permission request goes to FFAudioMgr.
 */
public class FFMainActivity extends UnityPlayerActivity {
    /**
     * Static, so the flag outlives any one instance and is read through FFDestroying.
     */
    private static boolean sDestroying = false;

    public MediaViewWrapper mMediaViewWrapper;

    public static boolean FFDestroying() {
        return sDestroying;
    }

    /**
     * Static, so it can be handed to MambetWrapper as a method reference; it posts the message to
     * the named Unity object's method.
     */
    public static void FFSendToUnity(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate, so a new instance after an earlier destroy does not
        // report itself as being destroyed.
        sDestroying = false;
        super.onCreate(savedInstanceState);
        FFAPI.MainActivity = this;
        MambetWrapper.setActivity(this);
        MambetWrapper.setUnityMessenger(FFMainActivity::FFSendToUnity);
        // Handles the intent the activity was launched with; later intents arrive through
        // onNewIntent.
        MambetWrapper.handleintent(getIntent());

        mMediaViewWrapper = new MediaViewWrapper();
        if (mMediaViewWrapper.preStart(this)) {
            // mUnityPlayer is created by the Unity activity's onCreate, so the video can only
            // start after super.onCreate has run.
            mMediaViewWrapper.start(mUnityPlayer);
        } else {
            // preStart refused, so no video plays; the null tells the lifecycle methods to skip
            // the wrapper.
            mMediaViewWrapper = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MambetWrapper.handleintent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the base handling, with the request code, so FFAudioMgr can match the
        // answer to its own request.
        FFAudioMgr.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaViewWrapper != null) mMediaViewWrapper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaViewWrapper != null) mMediaViewWrapper.onResume();
    }

    @Override
    protected void onDestroy() {
        // Set first, so anything that runs while the wrapper and Unity shut down already sees the
        // activity as being destroyed.
        sDestroying = true;
        if (mMediaViewWrapper != null) mMediaViewWrapper.onDestroy();
        // Cleared only if it still points here, so a newer activity that registered itself first
        // stays registered.
        if (FFAPI.MainActivity == this) FFAPI.MainActivity = null;
        super.onDestroy();
    }

    /**
     * Drops the wrapper, so later pause, resume and destroy calls skip it.
     */
    public void clearMediaViewWrapper() {
        mMediaViewWrapper = null;
    }

    // region Mouse

    public boolean hasPointerCapture() {
        return mUnityPlayer.hasPointerCapture();
    }

    public void requestPointerCapture() {
        mUnityPlayer.requestPointerCapture();
    }

    public void releasePointerCapture() {
        mUnityPlayer.releasePointerCapture();
    }

    public void registerCapturedPointerListener() {
        mUnityPlayer.setOnCapturedPointerListener(new View.OnCapturedPointerListener() {
            @Override
            public boolean onCapturedPointer(View view, MotionEvent event) {
                AndroidMouse.onCapturedPointer(event);
                // Returning true consumes the event, so the player view does not handle it again.
                return true;
            }
        });
    }

    public void unregisterCapturedPointerListener() {
        // Passing null removes the listener, and captured events are no longer sent to
        // AndroidMouse.
        mUnityPlayer.setOnCapturedPointerListener(null);
    }

    public void registerGenericMotionEventListener() {
        mUnityPlayer.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {
                AndroidMouse.onGenericMotionEvent(event);
                // Consumed here as well, so generic motion never reaches the view's default
                // handling while this listener is set.
                return true;
            }
        });
    }

    public void unregisterGenericMotionEventListener() {
        mUnityPlayer.setOnGenericMotionListener(null);
    }

    // endregion
}
