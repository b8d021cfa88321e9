/*
 * Covers sound effects: download with progress events, playback through the shared audio player,
 * mix parameters passed to the audio manager, and deletion. The second test checks that a played
 * file is deleted only when the delete flag is 1.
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectsTest {
    @Test
    public void downloadsPlaysMixesAndDeletes() throws Exception {
        VoiceGame.start();
        // Deleting first means the download below always starts without a stored file.
        FFMagicVoiceMgrApi.deleteDownloadedSoundEffect(1001);
        String out = VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                "M.FFMagicVoiceMgrApi.downloadSoundEffect(1001)",
                "wait 1000",
                "M.FFMagicVoiceMgrApi.playSoundEffect(1001, false, false, \"lobby\")");
        // Events 8 to 11 come in this order. Event 9 carries progress 100 and the id as text,
        // event 10 carries the stored path, and event 11 echoes the "lobby" tag before
        // playSoundEffect returns 0.
        assertTrue(out, out.contains("onEvent(8, 0, \"\", 1001, \"\")"));
        assertTrue(out, out.contains("onEvent(9, 0, \"\", 100, \"1001\")"));
        assertTrue(out, out.contains("onEvent(10, 0, \"" + FFMagicVoiceMgrApi.getOriginalSoundEffectPath(1001) + "\", 1001, \"\")"));
        assertTrue(out, out.contains("onEvent(11, 0, \"lobby\", 1001, \"\")\n= 0"));
        assertTrue(FFAudioPlayer.getPlayer().isPlaying());
        assertEquals(FFMagicVoiceMgrApi.getOriginalSoundEffectPath(1001), FFAudioPlayer.getPath());
        assertEquals(0, FFMagicVoiceMgrApi.stopSoundEffect());
        assertFalse(FFAudioPlayer.getPlayer().isPlaying());

        // The mix string from getSoundEffectParam reaches the audio manager unchanged as
        // "soundEffectInfo".
        String mix = FFMagicVoiceMgrApi.getSoundEffectParam(1001, "volume", 0.5);
        assertEquals(0, FFAudioPlayer.setSoundEffectMixInfo(mix));
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = Shadows.shadowOf(am);
        assertEquals(mix, audio.getParameter("soundEffectInfo"));
        assertEquals(0, FFAudioPlayer.stopSoundEffectMixInfo());
        // Stopping the mix sets the "stopsoundEffect" parameter to "true".
        assertEquals("true", audio.getParameter("stopsoundEffect"));

        // The path is read before deletion so the file can be checked afterwards.
        String path = FFMagicVoiceMgrApi.getOriginalSoundEffectPathById(1001);
        out = VoiceGame.run("M.FFMagicVoiceMgrApi.deleteDownloadedSoundEffect(1001)");
        // Event 13 reports the delete, and the file is gone.
        assertTrue(out, out.contains("onEvent(13, 0, \"\", 1001, \"\")"));
        assertFalse(new File(path).exists());
        // For 1003 the lookup gives the empty string.
        assertEquals("", FFMagicVoiceMgrApi.getOriginalSoundEffectPathById(1003));
    }

    @Test
    public void playedFileIsDeletedOnlyWhenAsked() throws Exception {
        VoiceGame.start();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // 3200 silent samples at 16 kHz last 0.2 s, so each 400 ms wait outlasts a play.
        host.ffvoice.Wav tone = new host.ffvoice.Wav(new short[3200], 16000);
        File keep = new File(dir, "keep.wav");
        File drop = new File(dir, "drop.wav");
        tone.write(keep);
        tone.write(drop);
        // Flag 0 keeps the file after playing, and flag 1 deletes it.
        FFAudioPlayer.playSoundEffect(keep.getPath(), 0);
        VoiceGame.run("wait 400");
        FFAudioPlayer.playSoundEffect(drop.getPath(), 1);
        VoiceGame.run("wait 400");
        assertTrue(keep.exists());
        assertFalse(drop.exists());
        // Communication mode maps to the voice-call stream.
        assertEquals(AudioManager.STREAM_VOICE_CALL, FFAudioPlayer.getStreamTypeFromAudioMode(AudioManager.MODE_IN_COMMUNICATION));
    }
}
