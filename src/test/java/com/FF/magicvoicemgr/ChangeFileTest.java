/*
 * Checks that the voice changer applies effect 101 to stored audio, once as a WAV file and once as
 * headerless PCM. It measures the output's length and average pitch against the 160 Hz input. A
 * missing input file must be reported with the file-not-exist code.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.FF.voiceengine.FFVoiceMagicVoiceChanger;

import java.io.File;
import java.nio.file.Files;

import host.ffvoice.ShadowFFVoiceMagicVoiceChanger;
import host.ffvoice.Wav;

@RunWith(RobolectricTestRunner.class)
public class ChangeFileTest {
    @Test
    public void recordedFileGetsTheEffectsVoice() throws Exception {
        VoiceGame.start();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        short[] voice = new short[16000];
        // A 160 Hz tone lasting one second at 16 kHz.
        for (int i = 0; i < voice.length; i++) voice[i] = Wav.tone(160, i, 16000, 8000);
        new Wav(voice, 16000).write(new File(dir, "message.wav"));
        String in = new File(dir, "message.wav").getPath();
        String out = new File(dir, "changed/message.wav").getPath();

        // effect 101 lowers the pitch to 0.75 times
        assertEquals(0, FFMagicVoiceMgrApi.setShortFileProcessMagicVoiceInfo(101));
        // Arguments are the input path, the output path, the effect id and 0.
        assertEquals(0, FFMagicVoiceMgrApi.previewProcessVoiceFile(in, out, 101, 0));
        Wav changed = Wav.read(new File(out));
        // The effect changes pitch but not length, so the sample count must match.
        assertEquals(voice.length, changed.samples.length);
        // 160 Hz × 0.75 = 120 Hz, allowed to be off by 4 Hz.
        assertEquals(120, ShadowFFVoiceMagicVoiceChanger.averagePitch(changed.samples, 16000), 4);
        // the same voice as raw PCM
        File pcm = new File(dir, "message.pcm");
        File changedPcmFile = new File(dir, "changed/message.pcm");
        // Wav.toBytes gives the bare samples, so this file has no header.
        Files.write(pcm.toPath(), Wav.toBytes(voice, 0, voice.length));
        // Arguments are the input path, 1 channel, 16 bits per sample, 16000 Hz and the output
        // path.
        FFVoiceMagicVoiceChanger.processPCMFile(pcm.getPath(), 1, 16, 16000, changedPcmFile.getPath());
        Wav changedPcm = Wav.read(changedPcmFile);
        assertEquals(voice.length, changedPcm.samples.length);
        assertEquals(120, ShadowFFVoiceMagicVoiceChanger.averagePitch(changedPcm.samples, 16000), 4);

        assertEquals(FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_FILE_NOT_EXIST,
                FFMagicVoiceMgrApi.previewProcessVoiceFileForRealTime(in + ".none", out, 101, 0));
        // Resets the short-file effect to 0 so later tests start without it.
        FFMagicVoiceMgrApi.setShortFileProcessMagicVoiceInfo(0);
    }
}
