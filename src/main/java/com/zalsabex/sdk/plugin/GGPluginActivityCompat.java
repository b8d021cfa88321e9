/*
 * Host activity that runs a plugin chosen by id. start() launches it for a result, passing the id
 * as the "plugin_id" extra. onCreate() initializes AuthCallbacks when there is no current session,
 * looks the plugin up in PluginManager and attaches itself to it. On a fresh launch it then runs
 * the plugin on the main thread after a short delay.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalsabex.sdk.AuthCallbacks;
import com.zalsabex.sdk.LoginSession;

public class GGPluginActivityCompat extends androidx.appcompat.app.AppCompatActivity {

    private Plugin plugin;
    private String pluginId;

    public static void start(Activity activity, String pluginId, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, GGPluginActivityCompat.class);
        intent.putExtra("plugin_id", pluginId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LoginSession.getCurrentSession() == null) {
            AuthCallbacks.initialize(this);
        }
        pluginId = getIntent().getStringExtra("plugin_id");
        plugin = PluginManager.getInstance().getPlugin(pluginId);
        // The plugin is used without a null check, so start must be given an id that PluginManager
        // can resolve.
        plugin.attachActivity(this);
        // A recreation with saved state attaches the plugin again but does not rerun it, so a
        // restore never starts the plugin twice.
        if (savedInstanceState == null) {
            // The run is posted 140 ms later rather than made inline, so onCreate finishes first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PluginManager.getInstance().runPlugin(plugin, GGPluginActivityCompat.this);
                }
            }, 140);

        }

    }
}
