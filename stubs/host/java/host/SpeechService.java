/*
 * Part of the Android host: the device's speech recognition service, over Robolectric's
 * SpeechRecognizer, registered for RecognitionService's intent. It answers the recognizer that the
 * app created last.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognitionSupport;
import android.speech.SpeechRecognizer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

public class SpeechService {
    /** Installs the recogniser as the device's package does, so that recognition is available. */
    public static void install() throws Exception {
        ComponentName service = new ComponentName("host.speech", SpeechService.class.getName());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The user says the words: ready, a partial result (the first word), end of speech, results. */
    public static void hear(String words) {
        ShadowSpeechRecognizer recognizer = latest();
        recognizer.triggerOnReadyForSpeech(null); // this service sets none of the reserved parameters
        recognizer.triggerOnPartialResults(results(words.split(" ")[0]));
        recognizer.triggerOnEndOfSpeech();
        recognizer.triggerOnResults(results(words));
    }

    /** The service fails with a SpeechRecognizer.ERROR_* code. */
    public static void fail(int error) {
        latest().triggerOnError(error);
    }

    /** Answers a support check: the languages recognised online. */
    public static void supports(String[] onlineLanguages) {
        latest().triggerSupportResult(new RecognitionSupport.Builder()
                .setOnlineLanguages(Arrays.asList(onlineLanguages)).build());
    }

    private static ShadowSpeechRecognizer latest() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
