/*
 * Runs a plugin inside its own activity: startPluginActivity launches it for a result with a
 * plugin id, onCreate looks the PluginHandler up through PluginManager and, on first creation
 * only, executes it after a short delay, and onActivityResult passes results back to that handler,
 * finishing once the handler reports them handled.
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkCore;
import com.zalsabex.sdk.SdkInitializer;
import com.zalsabex.sdk.helper.SdkLogger;
import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;

public class GGPluginActivity extends Activity {

    private String pluginId;
    private PluginHandler plugin;

    public static void startPluginActivity(Activity activity, String pluginId, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, GGPluginActivity.class);

        intent.putExtra("plugin_id", pluginId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook plugins get first pass through their own handler; if it consumes the result the
        // method returns without finishing, and if the cast or call throws, the error is logged
        // and the generic check below still runs.
        if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("facebook")) {
            try {
                FacebookPlugin fb_plugin = (FacebookPlugin) plugin;
                if (fb_plugin.handleFacebookActivityResult(requestCode, resultCode, data, this)) {

                    return;
                }
            } catch (Exception e) {

                SdkLogger.exception(e);
            }
        }

        // getRequestCode is null-checked before it is unboxed for the comparison; the activity
        // finishes only when the code matches and the handler returns true.
        if (plugin.getRequestCode() != null && requestCode == plugin.getRequestCode() &&
                plugin.handleActivityResult(this, resultCode, data)) {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SdkCore.getContext() == null) {
            SdkInitializer.initialize(this);
        }

        Intent intent = this.getIntent();
        this.pluginId = intent.getStringExtra("plugin_id");
        this.plugin = PluginManager.getInstance().getPluginById(this.pluginId);

        // Skipped when restored from saved state, so the plugin runs once per launch and not again
        // after recreation; the run is posted to the main looper with a 140 ms delay.
        if (savedInstanceState == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PluginManager.getInstance().executePlugin(GGPluginActivity.getPlugin(GGPluginActivity.this),
                            GGPluginActivity.this);
                }
            }, 140L);
        }
    }

    static PluginHandler getPlugin(GGPluginActivity activity) {
        return activity.plugin;
    }

}
