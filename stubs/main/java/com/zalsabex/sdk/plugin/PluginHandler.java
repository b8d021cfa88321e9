/*
 * Stand-in for the sign-in SDK's plugin handler (a sign-in service, not rebuilt): a step that runs
 * in a plugin activity and takes the activity result that it asked for.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

public abstract class PluginHandler {
    public abstract String getId();

    /** The request code of the activity this plugin starts for a result; null if it starts none. */
    public abstract Integer getRequestCode();

    public abstract void start(Activity activity);

    /** True when the result was this plugin's and its activity may finish. */
    public abstract boolean handleActivityResult(Activity activity, int resultCode, Intent data);
}
