/*
 * Checks the speech recognition bridge. Settings made before a start shape the recognizer intent.
 * Heard speech, stops and errors reach Unity as messages to the registered object. An error code
 * registered for restart replaces the recognizer, while other errors only get reported. Support
 * and language queries answer through messages as well.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {
    /**
     * Prefix for script calls into the static speech API.
     */
    private static final String R = "com.soldanor.freefireth.SpeechRecognition.";

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
        // Names the Unity object that all speech messages are addressed to.
        Calls.run(R + "setUnitySendMessageGameObjectName(\"Speech\")");
    }

    @After
    public void stop() throws Exception {
        // Stops any listening after each test so the next one starts from idle.
        Calls.run(R + "stopRecordingAndRecognizing()");
    }

    private static Intent lastIntent() {
        // Robolectric's view of the newest recognizer, used to read the intent it was started
        // with.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        return recognizer.getLastRecognizerIntent();
    }

    @Test
    public void whatThePlayerSaysReachesUnity() throws Exception {
        // With partial results on, hearing "enemy ahead" first gives a partial result of "enemy".
        String out = Calls.run(R + "reportPartialResults(true)", R + "startRecordingAndRecognizing()",
                "host.SpeechService.hear(\"enemy ahead\")", R + "isRecordingAndRecognizing()",
                R + "stopRecordingAndRecognizing()", R + "isRecordingAndRecognizing()");
        // Order of messages: the partial result, then the stop, then the final text.
        assertTrue(out, out.contains("UnitySendMessage(Speech, OnPartialResults, {\"Results\":[\"enemy\"]})\n"
                + "UnitySendMessage(Speech, OnSpeechStopped, )\n"
                + "UnitySendMessage(Speech, OnResults, {\"Results\":[\"enemy ahead\"]})"));
        assertTrue(out, out.contains("isRecordingAndRecognizing()\n= true") && out.endsWith("= false\n"));
    }

    @Test
    public void settingsShapeTheRecognizerIntent() throws Exception {
        Calls.run(R + "setLocale(\"th-TH\")", R + "setDictationMode(true)", R + "setMaximizeStandby(true)",
                R + "preferOffline(true)", R + "startRecordingAndRecognizing()");
        Intent intent = lastIntent();
        assertEquals("th-TH", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra("android.speech.extra.DICTATION_MODE", false));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
        // Maximized standby asks for a silence length of `Integer.MAX_VALUE` ms.
        assertEquals(Integer.MAX_VALUE, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));

        // without a locale, detection (API 34+) takes the place of the device's language
        Calls.run(R + "stopRecordingAndRecognizing()", R + "setLocale(\"\")", R + "setLanguageDetection(true)",
                R + "setDictationMode(false)", R + "setMaximizeStandby(false)", R + "preferOffline(false)",
                R + "startRecordingAndRecognizing()");
        intent = lastIntent();
        // An empty locale means no language extra at all.
        assertFalse(intent.hasExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, false));
        assertFalse(intent.hasExtra("android.speech.extra.DICTATION_MODE"));
        // Turns detection back off, as the other settings were turned off above.
        Calls.run(R + "setLanguageDetection(false)");
    }

    @Test
    public void onlyARegisteredErrorRestartsListening() throws Exception {
        // Error 7 is registered twice, and the output contains both a true and a false answer.
        String out = Calls.run(R + "setRestartOnError(7, true)", R + "setRestartOnError(7, true)",
                R + "startRecordingAndRecognizing()");
        assertTrue(out, out.contains("= true\n") && out.contains("= false\n"));
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        out = Calls.run("host.SpeechService.fail(7)");
        assertTrue(out, out.contains("UnitySendMessage(Speech, OnError, 7)"));
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Error 7 is reported and a new recognizer takes the place of the old one.
        assertNotSame(first, second);

        out = Calls.run("host.SpeechService.fail(5)", R + "setRestartOnError(7, false)");
        // Error 5 is only reported. Unregistering 7 answers true.
        assertTrue(out, out.contains("UnitySendMessage(Speech, OnError, 5)") && out.endsWith("= true\n"));
        // No restart happened for error 5, so the recognizer is the same one as before.
        assertSame(second, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void supportAndLanguageDetailsAnswerUnity() throws Exception {
        assertTrue(Calls.run(R + "supportSpeechRecognition()").endsWith("= true\n"));
        // The support answer is sent once the service lists its languages. They appear as online
        // languages, with every on-device list empty.
        String out = Calls.run(R + "checkRecognitionSupport()", "host.SpeechService.supports([\"th-TH\", \"en-US\"])",
                R + "getLanguageDetails(\"\")");
        assertTrue(out, out.contains("UnitySendMessage(Speech, OnCheckRecognitionSupport, {\"Error\":0,"
                + "\"Online\":[\"th-TH\",\"en-US\"],\"SupportedOnDevice\":[],\"InstalledOnDevice\":[],\"PendingOnDevice\":[]})"));
        // An empty language tag gives empty details.
        assertTrue(out, out.contains("UnitySendMessage(Speech, OnGetLanguageDetails, {})"));
    }
}
