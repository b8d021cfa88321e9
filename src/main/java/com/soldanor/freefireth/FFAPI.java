package com.soldanor.freefireth;

import android.content.Context;
import android.util.Log;

/**
 * Shared entry points: the running main activity, resource ids looked up by name, and the game's
 * log line.
 */
public class FFAPI {
    public static FFMainActivity MainActivity;

    /** Returns 0 when no resource of that type and name exists. */
    public static int R(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int R_drawable(Context context, String name) {
        return R(context, "drawable", name);
    }

    public static void nativeLog(String message) {
        Log.i("FreeFire", message);
    }
}
