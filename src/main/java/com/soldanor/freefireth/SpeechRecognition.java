/*
 * Drives the Android SpeechRecognizer for Unity. Static setters store options, start and stop are
 * posted to the UI thread of FFAPI.MainActivity, and the listener callbacks forward events to the
 * named game object as method calls with text or JSON payloads. One shared recognizer is created
 * lazily in _start and destroyed in _stop. A restart, triggered after final results or end of
 * speech when auto restart is on, or after listed error codes, destroys it and queues a new start.
 * A listener that has triggered a restart ignores the rest of its own session's callbacks, because
 * the new recognizer gets a new listener. Two one-shot queries, checkRecognitionSupport and
 * getLanguageDetails, report their answers asynchronously through sendToUnity.
 */
package com.soldanor.freefireth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechRecognition
{
    private final static String LOG_TAG = "SpeechRecognition";

    /**
     * A single Gson instance serializes every payload this class sends.
     */
    private static Gson gson = new Gson();
    /**
     * When set, a new session starts after each final result and after end of speech.
     */
    private static boolean _AutoRestart;
    private static boolean _Debug;
    private static boolean _DictationMode;
    /**
     * Set to true inside the posted start runnable and back to false in the posted stop runnable;
     * restarts leave it unchanged.
     */
    private static boolean _IsRecordingAndRecognizing = false;
    private static boolean _LanguageDetection;
    private static boolean _MaximizeStandby;
    private static boolean _PreferOffline;
    private static boolean _ReportPartialResults;
    private static boolean _ReportRmsChanged;
    /**
     * Error codes passed to onError that trigger a restart; empty until setRestartOnError adds
     * codes, and kept free of duplicates.
     */
    private static ArrayList<Integer> _RestartErrors = new ArrayList<>();
    /**
     * Null whenever no session is active; _start creates it and _stop sets it back to null.
     */
    private static SpeechRecognizer _SpeechRecognizer = null;
    /**
     * A null value lets getRecognizerIntent fall back to language detection or the device locale.
     */
    private static String _Locale;
    private static String _UnitySendMessageGameObjectName;

    //region Recognizer

    private static void _restart()
    {
        // _stop runs at once, while _start is queued on the UI thread, so the new recognizer is
        // built only after the old one is destroyed.
        _stop();
        FFAPI.MainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _start();
            }
        });
    }

    /**
     * Reuses an existing recognizer or creates one with a fresh listener. That fresh listener,
     * whose _restarted flag starts false, is what confines each listener's silencing to its own
     * session.
     */
    private static void _start()
    {
        try
        {
            if (_SpeechRecognizer == null)
            {
                _SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(FFAPI.MainActivity);
                _SpeechRecognizer.setRecognitionListener(new RecognitionListenerImpl());
            }
            // The intent is rebuilt on every start, so option changes made since the last start
            // apply here.
            Intent intent = getRecognizerIntent();
            _SpeechRecognizer.startListening(intent);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * After stopListening and destroy, the field is set to null so the next _start creates a new
     * recognizer and listener.
     */
    private static void _stop()
    {
        try
        {
            _SpeechRecognizer.stopListening();
            _SpeechRecognizer.destroy();
            _SpeechRecognizer = null;
        }
        catch (Throwable ex)
        {
            Log.e(LOG_TAG, "@stopRecordingAndRecognizing", ex);
        }
    }

    /**
     * Builds the recognition request from the static options as they are at call time.
     */
    private static Intent getRecognizerIntent()
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, FFAPI.MainActivity.getApplication().getPackageName());

        if (_Debug)
        {
            Log.v(LOG_TAG, String.format("getRecognizerIntent: dictation mode: %b", _DictationMode));
            Log.v(LOG_TAG, String.format("getRecognizerIntent: maximize standby: %b", _MaximizeStandby));
        }

        // The SDK hides RecognizerIntent.EXTRA_DICTATION_MODE, so its key is written out.
        if (_DictationMode)
        {
            // The SDK hides RecognizerIntent.EXTRA_DICTATION_MODE, so its key is written out.
            intent.putExtra("android.speech.extra.DICTATION_MODE", true);
        }
        if (_MaximizeStandby)
        {
            // All three length and silence extras are set to the largest int, asking the
            // recognizer to keep listening through long pauses.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,  Integer.MAX_VALUE);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.MAX_VALUE);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.MAX_VALUE);
        }
        if (_PreferOffline)
        {
            // EXTRA_PREFER_OFFLINE exists only from API 23, so older versions get the literal key
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            }
            else
            {
                intent.putExtra("android.speech.extra.PREFER_OFFLINE", true);
            }
        }

        // Partial results are requested only when reportPartialResults(true) was called; otherwise
        // onPartialResults usually sends nothing.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, _ReportPartialResults);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Language is chosen in this order: an explicit locale wins; otherwise, on API 34 or later
        // with detection on, automatic detection with balanced switching is requested; otherwise
        // the device default is used, as text such as "en_US".
        if (_Locale != null)
        {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, _Locale);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && _LanguageDetection)
        {
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
            intent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, "balanced");
        }
        else
        {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
        }

        return intent;
    }

    /**
     * Forwards recognizer callbacks to Unity. Once _restarted is set, every callback except
     * onBufferReceived, onLanguageDetection and onRmsChanged returns early.
     */
    private static class RecognitionListenerImpl implements RecognitionListener
    {
        /**
         * Becomes true when this listener starts a restart and is never reset, because the next
         * session has its own listener.
         */
        private boolean _restarted = false;

        private void Log(String value)
        {
            // The hashCode in each log line tells apart the listeners of successive sessions.
            if (_Debug) android.util.Log.v(LOG_TAG, String.format("@RecgonitionListnerImpl(%d) %s", hashCode(), value));
        }

        @Override
        public void onBeginningOfSpeech()
        {
            if (_restarted) { Log("onBeginningOfSpeech: _restarted"); return; }
            // OnSpeechStarted carries an empty payload; only the call itself matters.
            sendToUnity("OnSpeechStarted", "");
        }

        @Override
        public void onBufferReceived(byte[] buffer)
        {
        }

        @Override
        public void onEndOfSpeech()
        {
            if (_restarted) { Log("onEndOfSpeech: _restarted"); return; }
            sendToUnity("OnSpeechStopped", "");

            // _restarted is set before _restart, so any callbacks the old recognizer still
            // delivers are dropped.
            if (_AutoRestart && !_restarted)
            {
                Log("onEndOfSpeech: restarting");
                _restarted = true;
                _restart();
            }
        }

        @Override
        public void onError(int error)
        {
            Log("onError: " + error);

            if (_restarted) { Log("onError: _restarted"); return; }
            // The error code is sent as decimal text, for example "7".
            sendToUnity("OnError", "" + error);

            // Errors not added through setRestartOnError leave _SpeechRecognizer and
            // _IsRecordingAndRecognizing as they are, so isRecordingAndRecognizing keeps returning
            // true until stopRecordingAndRecognizing runs.
            if (!_restarted && _RestartErrors.contains(error))
            {
                Log("onError: restarting");
                _restarted = true;
                _restart();
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params)
        {
            if (_restarted) { Log("onEvent: _restarted"); return; }
            SpeechRecognizerEvent eventObject = new SpeechRecognizerEvent();
            eventObject.EventType = eventType;
            eventObject.EventParams = params;
            String json = gson.toJson(eventObject);
            Log("onEvent: " + json);
            // Sends the raw event type with its params Bundle as Gson serializes it by reflection.
            sendToUnity("OnEvent", json);
        }

        @Override
        public void onLanguageDetection(@NonNull Bundle results)
        {
            ArrayList<String> langs = results.getStringArrayList(SpeechRecognizer.TOP_LOCALE_ALTERNATIVES);
            String lang = results.getString(SpeechRecognizer.DETECTED_LANGUAGE);
            // Sends only the detected language text; it has no _restarted check, so a silenced
            // listener still forwards it.
            sendToUnity("OnLanguageDetection", lang);
        }

        @Override
        public void onPartialResults(Bundle partialResults)
        {
            if (_restarted) { Log("onPartialResults: _restarted"); return; }
            ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // A partial callback without a results list sends nothing.
            if (results != null)
            {
                RecognitionResults resultsObject = new RecognitionResults();
                // The payload is {"Results":[...]}, with the list order kept.
                resultsObject.Results = results.toArray(new String[results.size()]);
                sendToUnity("OnPartialResults", gson.toJson(resultsObject));
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params)
        {
            if (_restarted) { Log("onReadyForSpeech: _restarted"); return; }
            // The ready params Bundle is sent as Gson serializes it.
            sendToUnity("OnReadyForSpeech", gson.toJson(params));
        }

        @Override
        public void onResults(Bundle results)
        {
            if (_restarted) { Log("onResults: _restarted"); return; }

            ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            RecognitionResults resultsObject = new RecognitionResults();
            // OnResults is sent even without a list; Results then stays null and Gson leaves it
            // out, so the payload is "{}".
            if (list != null)
            {
                resultsObject.Results = list.toArray(new String[list.size()]);
            }
            String json = gson.toJson(resultsObject);
            Log("onResults: " + json);
            sendToUnity("OnResults", json);

            // Auto restart after final results lets recognition continue across utterances without
            // a new call from Unity.
            if (_AutoRestart && !_restarted)
            {
                Log("onResults: restarting");
                _restarted = true;
                _restart();
            }
        }

        @Override
        public void onRmsChanged(float rmsdB)
        {
            // RMS levels arrive often, so they are sent only when reportRmsChanged(true) was
            // called, as decimal text such as "-2.0".
            if (_ReportRmsChanged) sendToUnity("OnRmsChanged", "" + rmsdB);
        }

        private static class RecognitionResults
        {
            /**
             * SerializedName pins the JSON key to "Results" regardless of the Java field name.
             */
            @SerializedName("Results")
            public String[] Results;
        }
    }

    private static class SpeechRecognizerEvent
    {
        /**
         * OnEvent payloads use the keys EventType and EventParams.
         */
        @SerializedName("EventType")
        public int EventType;
        @SerializedName("EventParams")
        public Bundle EventParams;
    }

    //endregion

    //region Static

    public static boolean checkRecognitionSupport()
    {
        // Returns true only on API 33 or later with an activity, meaning the query was posted; the
        // answer arrives later as OnCheckRecognitionSupport. A false return means nothing will be
        // sent.
        final Activity activity = FFAPI.MainActivity;
        if (activity == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A temporary recognizer is used so the shared _SpeechRecognizer and any
                    // running session stay untouched; it is destroyed in both callbacks.
                    final SpeechRecognizer tempSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(FFAPI.MainActivity);
                    tempSpeechRecognizer.setRecognitionListener(new RecognitionListenerImpl());
                    tempSpeechRecognizer.checkRecognitionSupport(
                        getRecognizerIntent()
                        , FFAPI.MainActivity.getMainExecutor()
                        , new RecognitionSupportCallback()
                        {
                            @Override
                            public void onError(int error)
                            {
                                Log.w(LOG_TAG, "checkRecognitionSupport.onError: " + error);
                                CheckRecognitionSupportResult resultObject = new CheckRecognitionSupportResult();
                                // Error payloads carry only the code; the language arrays stay
                                // null and are left out.
                                resultObject.Error = error;
                                tempSpeechRecognizer.destroy();
                                sendToUnity("OnCheckRecognitionSupport", gson.toJson(resultObject));
                            }

                            @Override
                            public void onSupportResult(@NonNull RecognitionSupport recognitionSupport)
                            {
                                CheckRecognitionSupportResult resultObject = new CheckRecognitionSupportResult();
                                // The empty array only tells toArray the element type for each
                                // language list.
                                String[] array = new String[0];
                                if (recognitionSupport.getOnlineLanguages() != null)
                                    resultObject.Online = recognitionSupport.getOnlineLanguages().toArray(array);
                                if (recognitionSupport.getSupportedOnDeviceLanguages() != null)
                                    resultObject.SupportedOnDevice = recognitionSupport.getSupportedOnDeviceLanguages().toArray(array);
                                if (recognitionSupport.getInstalledOnDeviceLanguages() != null)
                                    resultObject.InstalledOnDevice = recognitionSupport.getInstalledOnDeviceLanguages().toArray(array);
                                if (recognitionSupport.getPendingOnDeviceLanguages() != null)
                                    resultObject.PendingOnDevice = recognitionSupport.getPendingOnDeviceLanguages().toArray(array);

                                tempSpeechRecognizer.destroy();
                                sendToUnity("OnCheckRecognitionSupport", gson.toJson(resultObject));
                            }
                        }
                    );
                }
            });
            return true;
        }

        return false;
    }

    public static boolean getLanguageDetails(String packageName)
    {
        if (FFAPI.MainActivity == null) return false;

        // Sent as an ordered broadcast so the final receiver below gets the result extras gathered
        // by the recognizer apps. An empty packageName queries every matching receiver.
        Intent intent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        if (packageName != null && packageName.length() > 0)
        {
            intent.setPackage(packageName);
        }

        try
        {
            FFAPI.MainActivity.sendOrderedBroadcast(
                intent
                , null
                , new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        GetLanguageDetailsResult resultObject = new GetLanguageDetailsResult();
                        // With true, an empty Bundle is created when no receiver set extras, so
                        // the JSON then holds no fields.
                        Bundle bundle = getResultExtras(true);
                        if (bundle != null)
                        {
                            resultObject.Preferred = bundle.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
                            ArrayList<String> supported = bundle.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                            if (supported != null) resultObject.Supported = supported.toArray(new String[supported.size()]);
                        }

                        sendToUnity("OnGetLanguageDetails", gson.toJson(resultObject));
                    }
                }
                , null
                , Activity.RESULT_OK
                , null
                , null
            );
        }
        catch (Exception ex)
        {
            GetLanguageDetailsResult resultObject = new GetLanguageDetailsResult();
            // A failed send is reported through the same OnGetLanguageDetails message, with only
            // Error set.
            resultObject.Error = ex.getMessage();
            sendToUnity("OnGetLanguageDetails", gson.toJson(resultObject));
        }

        // Returns true whenever an activity exists, even when the send threw, because the error
        // goes to Unity instead.
        return true;
    }

    public static boolean isRecordingAndRecognizing()
    {
        // Both conditions must hold. Because start sets the flag inside a posted runnable, this
        // can still return false right after startRecordingAndRecognizing returns true.
        return _SpeechRecognizer != null && _IsRecordingAndRecognizing;
    }

    public static void preferOffline(boolean value)
    {
        _PreferOffline = value;
    }

    public static void reportPartialResults(boolean value)
    {
        _ReportPartialResults = value;
    }

    public static void reportRmsChanged(boolean value)
    {
        _ReportRmsChanged = value;
    }

    private static void sendToUnity(String methodName, String value)
    {
        // A null or empty game object name drops the message silently.
        if (_UnitySendMessageGameObjectName != null && _UnitySendMessageGameObjectName.length() > 0)
        {
            FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, methodName, value);
        }
    }

    public static void setAutoRestart(boolean value)
    {
        _AutoRestart = value;
    }

    public static void setDebug(boolean value)
    {
        _Debug = value;
    }

    public static void setDictationMode(boolean value)
    {
        _DictationMode = value;
    }

    public static void setLanguageDetection(boolean value)
    {
        _LanguageDetection = value;
    }

    /**
     * A non-empty value such as "fr-FR" is stored and true is returned; null or empty clears the
     * locale and returns false. Either change applies from the next start.
     */
    public static boolean setLocale(String value)
    {
        if (value != null && value.length() > 0)
        {
            _Locale = value;
            return true;
        }
        else
        {
            _Locale = null;
            return false;
        }
    }

    public static void setMaximizeStandby(boolean value)
    {
        _MaximizeStandby = value;
    }

    /**
     * Returns true only when the list actually changed; adding a code already present or removing
     * an absent one returns false.
     */
    public static boolean setRestartOnError(int error, boolean enabled)
    {
        if (enabled)
        {
            if (!_RestartErrors.contains(error))
            {
                _RestartErrors.add(error);
                return true;
            }
        }
        else
        {
            if (_RestartErrors.contains(error))
            {
                // Integer.valueOf makes this a removal by value; a plain int argument would remove
                // by index.
                _RestartErrors.remove(Integer.valueOf(error));
                return true;
            }
        }

        return false;
    }

    public static void setUnitySendMessageGameObjectName(String value)
    {
        _UnitySendMessageGameObjectName = value;
    }

    public static boolean startRecordingAndRecognizing()
    {
        if (FFAPI.MainActivity == null) return false;

        // A session that is already running is left alone and reported as success, so new options
        // wait for the next restart or start.
        if (isRecordingAndRecognizing())
        {
            return true;
        }

        try
        {
            FFAPI.MainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _IsRecordingAndRecognizing = true;
                    _start();
                }
            });
            // Returns before the runnable runs, so the recognizer may not exist yet.
            return true;
        }
        catch (Throwable ex)
        {
            Log.e(LOG_TAG, "@startRecordingAndRecognizing", ex);
            return false;
        }
    }

    public static boolean stopRecordingAndRecognizing()
    {
        if (FFAPI.MainActivity == null)
        {
            return false;
        }
        else if (_SpeechRecognizer != null)
        {
            FFAPI.MainActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    _stop();
                    _IsRecordingAndRecognizing = false;
                }
            });
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean supportSpeechRecognition()
    {
        // Reports whether any recognition service is available on the device.
        return SpeechRecognizer.isRecognitionAvailable(FFAPI.MainActivity);
    }

    //endregion

    //region Child object

    private static class CheckRecognitionSupportResult
    {
        /**
         * On success Error stays 0, its int default, so success payloads carry "Error":0.
         */
        @SerializedName("Error")
        public int Error;
        @SerializedName("Online")
        public String[] Online;
        @SerializedName("SupportedOnDevice")
        public String[] SupportedOnDevice;
        @SerializedName("InstalledOnDevice")
        public String[] InstalledOnDevice;
        @SerializedName("PendingOnDevice")
        public String[] PendingOnDevice;
    }

    private static class GetLanguageDetailsResult
    {
        /**
         * Error holds only the exception message from a failed send.
         */
        @SerializedName("Error")
        public String Error;
        @SerializedName("Preferred")
        public String Preferred;
        @SerializedName("Supported")
        public String[] Supported;
    }

    //endregion
}
