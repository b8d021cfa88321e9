/*
 * Remembers the AEC3 stable delay per audio route across calls, in shared preferences.
 */
package media;

import android.content.Context;
import android.content.SharedPreferences;

import route.AudioRouteManager;

public final class AecDelayCache {
    private static final String PREFS = "vodka_aec3_delay";

    private AecDelayCache() {
    }

    public static String getRouteKey(AudioRouteManager manager) {
        // A null manager yields the empty route key, so calls made without a manager all share one
        // stored entry.
        return manager == null ? "" : manager.getRouteKey();
    }

    public static Integer load(Context context, String route) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Returns null for a null route or one never saved, so callers can tell a missing delay
        // from a stored 0; the 0 default is used only when the key exists.
        return route == null || !prefs.contains(route) ? null : prefs.getInt(route, 0);
    }

    public static void save(Context context, String route, int delayBlocks) {
        // apply writes to disk in the background, but a load straight afterwards already sees the
        // new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(route, delayBlocks).apply();
    }
}
