/*
 * Runs the file player singleton through play, pause, stop and release in two ways. The first runs
 * scripted engine calls and searches the printed transcript, where "> " echoes a call, "= " gives
 * its result and "callback " lines record listener calls. The second calls the player directly and
 * waits on a latch for the end state. Each test first writes a 16 kHz WAV into the app cache,
 * because prepare takes a path on disk.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.AudioDevices;
import host.ffvoice.Wav;

@RunWith(RobolectricTestRunner.class)
public class AudioFilePlayerTest {
    @Test
    public void playsPausesStopsAndTellsTheEnd() throws Exception {
        VoiceGame.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.wav");
        // 2.5 s: each play reads a chunk of 0.64 s, so the last play still has two to give
        short[] voice = new short[40000];
        // Fills the buffer with a 200 Hz tone sampled at 16 kHz, so the last assertion can compare
        // the speaker's pitch with 200.
        for (int i = 0; i < voice.length; i++) voice[i] = Wav.tone(200, i, 16000, 8000);
        new Wav(voice, 16000).write(file);
        // The first play comes before any prepare, and the first prepare names a file that does
        // not exist. Both calls are there to show refusals before the real prepare.
        String out = VoiceGame.run(
                "player = M.FFAudioTrackPlayer.getInstance()",
                "player.play()",
                "player.prepare(\"" + file + ".none\")",
                "player.setFFPlayAudioTrackCallback(callback:M.FFPlayAudioTrackCallback)",
                "player.prepare(\"" + file + "\")",
                "player.play()",
                "wait 300",
                "player.pause()",
                "player.play()",
                "player.stop()",
                "player.play()",
                "wait 2500",
                "player.release()");
        // Play with nothing prepared returns false.
        assertTrue(out, out.contains("player.play()\n= false"));
        // Preparing a missing path returns false.
        assertTrue(out, out.contains(".none\")\n= false"));
        // pause and stop are no end; the end comes in the last wait, and release tells 5
        assertTrue(out, out.indexOf("onPlayComplete(4)") > out.indexOf("> wait 2500"));
        // State 4 is the last thing printed before release is echoed, and release then reports
        // state 5 straight away.
        assertTrue(out, out.contains("onPlayComplete(4)\n> player.release()\ncallback FFPlayAudioTrackCallback.onPlayComplete(5)"));
        // the speaker played the file's voice
        assertEquals(200, AudioDevices.playedPitch(), 3);
    }

    @Test
    public void playAfterPauseResumesToTheEnd() throws Exception {
        VoiceGame.start();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resume.wav");
        // One second of all-zero samples is enough, since only the arrival of the end is checked.
        new Wav(new short[16000], 16000).write(file);
        CountDownLatch end = new CountDownLatch(1);
        FFAudioTrackPlayer player = FFAudioTrackPlayer.getInstance();
        // Only state 4 releases the latch, so pause or other states cannot end the wait early.
        player.setFFPlayAudioTrackCallback(state -> {
            if (state == 4) end.countDown();
        });
        try {
            assertTrue(player.prepare(file.getPath()));
            assertTrue(player.play());
            assertTrue(player.pause());
            // The second play must resume from the pause. If it did not, state 4 would never
            // arrive and the 20 s wait would fail.
            assertTrue(player.play());
            assertTrue(end.await(20, TimeUnit.SECONDS));
        } finally {
            // Releasing and clearing the listener in finally keeps this test's latch callback off
            // the shared instance for later tests.
            player.release();
            player.setFFPlayAudioTrackCallback(null);
        }
    }
}
