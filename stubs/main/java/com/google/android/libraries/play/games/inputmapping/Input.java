/*
 * Stand-in for the Play Games input-mapping SDK's Input: one InputMappingClient per activity.
 */
package com.google.android.libraries.play.games.inputmapping;

import android.app.Activity;

import java.util.Map;
import java.util.WeakHashMap;

public final class Input {
    private static final Map<Activity, InputMappingClient> CLIENTS = new WeakHashMap<>();

    private Input() {}

    /** Null without an activity. */
    public static synchronized InputMappingClient getInputMappingClient(Activity activity) {
        if (activity == null) return null;
        InputMappingClient client = CLIENTS.get(activity);
        if (client == null) {
            client = new InputMappingClient();
            CLIENTS.put(activity, client);
        }
        return client;
    }
}
