/*
 * Exposes two static entry points that set or clear the Play Games input mapping for the current
 * Unity activity. Both delegate to one lazily created instance that holds a reusable Gson parser.
 * Updating parses the JSON into the map model from UnityInputMapProvider and registers a new
 * provider built from it, while clearing removes whatever provider is registered. Any Throwable,
 * from bad JSON to a failed client lookup, is swallowed, so callers get no success or failure
 * signal.
 */
package com.ixtefen.playgames.input_sdk_unity;

import com.google.android.libraries.play.games.inputmapping.Input;
import com.google.android.libraries.play.games.inputmapping.InputMappingClient;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class InputSDKManager
{
    private static volatile _Instance instance;

    /**
     * Synchronized creation together with the volatile field means only one instance is built,
     * even when Unity calls in from several threads.
     */
    private static synchronized _Instance getInstance() {
        if (instance == null)
        {
            instance = new _Instance();
        }
        return instance;
    }

    public static void clearInputMapping()
    {
        getInstance().ClearInputMapping();
    }

    public static void updateInputMapping(String inputMapMultiLineJsonStr)
    {
        getInstance().UpdateInputMapping(inputMapMultiLineJsonStr);
    }

    private static class _Instance
    {
        private Gson gson = new Gson();

        public void ClearInputMapping()
        {
            try
            {
                // A null client is skipped silently, so clearing before any update does nothing.
                InputMappingClient client = Input.getInputMappingClient(UnityPlayer.currentActivity);
                if (client != null)
                {
                    client.clearInputMappingProvider();
                }
            }
            catch (Throwable throwable)
            {
                // ignored
            }
        }

        public void UpdateInputMapping(String inputMapMultiLineJsonStr)
        {
            try
            {
                // Parsing runs before the client lookup, so malformed JSON throws here and nothing
                // is registered. If the string parses to null, the provider is still registered
                // and holds a null map.
                UnityInputMapProvider.UnityInputMap unityInputMap = gson.fromJson(inputMapMultiLineJsonStr, UnityInputMapProvider.UnityInputMap.class);
                InputMappingClient client = Input.getInputMappingClient(UnityPlayer.currentActivity);
                if (client != null)
                {
                    client.setInputMappingProvider(new UnityInputMapProvider(unityInputMap));
                }
            }
            catch (Throwable throwable)
            {
                // ignored
            }
        }
    }
}
