/*
 * Stand-in for the sign-in SDK's plugin (a sign-in service, not rebuilt): a plugin handler that an
 * AndroidX activity hosts, its result coming through that activity's result registry.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public abstract class Plugin extends PluginHandler {
    private ActivityResultLauncher<Intent> launcher;
    private Activity host;

    public void attachActivity(ComponentActivity activity) {
        host = activity;
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (handleActivityResult(activity, result.getResultCode(), result.getData())) {
                activity.finish();
            }
        });
    }

    /** Starts the intent for this plugin's result, through the registry of the activity attached. */
    protected void startForResult(Activity activity, Intent intent) {
        if (activity == host) {
            launcher.launch(intent);
        } else {
            activity.startActivityForResult(intent, getRequestCode());
        }
    }
}
