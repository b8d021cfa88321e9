/*
 * Checks voice-type detection. A microphone faked at a chosen pitch is run through
 * startAudioDetect, and the printed listener calls are compared. The tests show which gender wins
 * when the player has set one, that silence is reported as a failure, and that detection is
 * refused while the live preview holds the recorder.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AudioDevices;

@RunWith(RobolectricTestRunner.class)
public class DetectVoiceTest {
    /**
     * Sets the fake microphone's pitch, then gives detection 1.5 s of voice and another 1.5 s
     * after stop for the result to be delivered.
     */
    private static String detect(double voiceHz, int gender) throws Exception {
        AudioDevices.voiceHz = voiceHz;
        return VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                "M.FFMagicVoiceMgrApi.setGender(" + gender + ")",
                "M.FFMagicVoiceMgrApi.startAudioDetect(act)",
                "wait 1500",
                "M.FFMagicVoiceMgrApi.stopAudioDetect()",
                "wait 1500");
    }

    @Test
    public void detectsGenderAndPitchLevelFromTheVoice() throws Exception {
        VoiceGame.start();
        AudioDevices.allowRecording();
        String low = detect(110, 0);
        // Event 102 with result 0 marks a successful detection start.
        assertTrue(low, low.contains("onEvent(102, 0, \"\", 0, \"\")"));
        // At 110 Hz with gender 0 set, the detected gender 1 is used and the pitch level is 1.
        assertTrue(low, low.contains("onAudioTypeDetected(0, FFVoiceMagicVoiceAudioType{m_gender=1, m_pitchLevel=1, m_setGender=0, m_detectGender=1, m_avgPitch=110."));
        // the gender set by the player wins over the one detected
        String high = detect(250, 1);
        // At 250 Hz the pitch level is 3. The detected gender is 2, but the set gender 1 decides
        // m_gender.
        assertTrue(high, high.contains("onAudioTypeDetected(0, FFVoiceMagicVoiceAudioType{m_gender=1, m_pitchLevel=3, m_setGender=1, m_detectGender=2, m_avgPitch=250"));
    }

    @Test
    public void silenceIsAFailedDetectionAndABusyMicrophoneRefuses() throws Exception {
        VoiceGame.start();
        AudioDevices.allowRecording();
        try {
            // Gender 5 is passed here, yet the report below shows m_setGender=0.
            String out = detect(0, 5);
            // Silence gives -10401 with gender and pitch level left at 0.
            assertTrue(out, out.contains("onAudioTypeDetected(-10401, FFVoiceMagicVoiceAudioType{m_gender=0, m_pitchLevel=0, m_setGender=0"));
            FFMagicVoiceMgrApi.startPreviewMagicVoiceEffect();
            assertTrue(FFAudioRecorder.isRecorderStarted());
            out = VoiceGame.run("M.FFMagicVoiceMgrApi.startAudioDetect(act)");
            // With the preview holding the recorder, a new detection returns -10402.
            assertTrue(out, out.contains("= -10402"));
        } finally {
            // Stopping the preview in finally frees the recorder even if an assertion failed.
            FFMagicVoiceMgrApi.stopPreviewMagicVoiceEffect();
        }
    }
}
