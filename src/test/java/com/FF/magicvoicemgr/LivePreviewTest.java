/*
 * Covers the live preview, where the microphone is recorded, changed by an effect and played back
 * at once. The first test checks the audio mode and speakerphone switch during preview, the played
 * pitch before and after an adjust, and that stop undoes all of it. The others cover the
 * record-permission dialog path and the stream player's need for a fresh init after each stop.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AudioDevices;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
    @Test
    public void playerHearsTheChangedVoiceWhileRecording() throws Exception {
        VoiceGame.start();
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal mode makes the later switch to communication mode observable.
        am.setMode(AudioManager.MODE_NORMAL);
        AudioDevices.allowRecording();
        try {
            String out = VoiceGame.run(
                    "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                    "M.FFMagicVoiceMgrApi.setPreviewMagicVoiceInfo(104)",
                    "M.FFMagicVoiceMgrApi.startPreviewMagicVoiceEffect()",
                    "wait 2500");
            // Event 101 with result 0 reports that the preview started.
            assertTrue(out, out.contains("onEvent(101, 0, \"\", 0, \"\")"));
            assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
            assertTrue(am.isSpeakerphoneOn());
            // the effect's pitch ratio is 1.8
            assertEquals(270, AudioDevices.playedPitch(), 15);
            // An adjust of 1.0 lowers the played pitch by a factor of √2, so about 270 becomes
            // about 191 Hz.
            assertEquals(0, FFMagicVoiceMgrApi.setPreviewMagicVoiceAdjust(1.0, 0));
            // The longer wait lets playback of the adjusted voice take over before the pitch is
            // measured again.
            VoiceGame.run("wait 3500");
            assertEquals(270 / Math.sqrt(2), AudioDevices.playedPitch(), 12);
        } finally {
            // Reset in finally: adjust back to 0, stop with result 0, and clear the preview
            // effect.
            FFMagicVoiceMgrApi.setPreviewMagicVoiceAdjust(0, 0);
            assertEquals(0, FFMagicVoiceMgrApi.stopPreviewMagicVoiceEffect());
            FFMagicVoiceMgrApi.setPreviewMagicVoiceInfo(0);
        }
        // Stopping must release the recorder and the player and restore normal mode with the
        // speaker off.
        assertFalse(FFAudioRecorder.isRecorderStarted());
        assertFalse(FFAudioStreamPlayer.isPlayerStarted());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void withoutThePermissionNothingRecordsUntilThePlayerAllowsInTheDialog() throws Exception {
        VoiceGame.start();
        String out = VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                "M.FFMagicVoiceMgrApi.startPreviewMagicVoiceEffect()");
        // Without the permission, event 101 carries -10403 and nothing records.
        assertTrue(out, out.contains("onEvent(101, -10403, \"\", 0, \"\")"));
        assertFalse(FFAudioRecorder.isRecorderStarted());
        // The preview manager's context is the activity that asked for the permission, with the
        // audio manager's request code.
        assertEquals(FFAudioMgr.REQUEST_RECORD_AUDIO, org.robolectric.Shadows.shadowOf(
                (android.app.Activity) FFMagicVoicePreviewMgr.m_env).getLastRequestedPermission().requestCode);
        // Granting through the host makes the preview start on its own, reported as event 101 with
        // 0.
        out = VoiceGame.run("host.AudioDevices.allowRecording()");
        assertTrue(out, out.contains("onEvent(101, 0, \"\", 0, \"\")"));
        assertTrue(FFAudioRecorder.isRecorderStarted());
        FFMagicVoiceMgrApi.stopPreviewMagicVoiceEffect();
    }

    @Test
    public void theSpeakerStartsAfterAGoodInitAndNeedsANewOneAfterStop() throws Exception {
        VoiceGame.start();
        // no track plays 1 Hz
        FFAudioStreamPlayer.initPlayer(1, 1, 2, true);
        assertFalse(FFAudioStreamPlayer.startPlayer());
        FFAudioStreamPlayer.initPlayer(16000, 1, 2, true);
        assertTrue(FFAudioStreamPlayer.startPlayer());
        FFAudioStreamPlayer.stopPlayer();
        // After stop, start fails until init runs again.
        assertFalse(FFAudioStreamPlayer.startPlayer());
        // The no-argument init is also enough for a later start.
        FFAudioStreamPlayer.initPlayer();
        assertTrue(FFAudioStreamPlayer.startPlayer());
        FFAudioStreamPlayer.stopPlayer();
    }
}
