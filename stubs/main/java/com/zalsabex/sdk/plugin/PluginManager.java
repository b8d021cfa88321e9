/*
 * Stand-in for the sign-in SDK's plugin registry (a sign-in service, not rebuilt): the platform
 * sign-in plugins and the TikTok share plugin, by id. A platform's app is reached by one intent,
 * PluginManager.ACTION_AUTH with the platform's number; it answers with the user's "uid" and "name".
 */
package com.zalsabex.sdk.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalsabex.sdk.AuthProvider;
import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokSharePlugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    public static final String ACTION_AUTH = "com.zalsabex.sdk.action.AUTH";
    private static final PluginManager instance = new PluginManager();
    private final Map<String, Plugin> plugins = new HashMap<>();

    private PluginManager() {
        for (AuthProvider provider : AuthProvider.values()) {
            if (provider != AuthProvider.GUEST) {
                add(provider == AuthProvider.FACEBOOK ? new FacebookPlugin() : new AuthPlugin(provider));
            }
        }
        add(new TiktokSharePlugin());
    }

    private void add(Plugin plugin) {
        plugins.put(plugin.getId(), plugin);
    }

    public static PluginManager getInstance() {
        return instance;
    }

    public PluginHandler getPluginById(String id) {
        return plugins.get(id);
    }

    public Plugin getPlugin(String id) {
        return plugins.get(id);
    }

    public void executePlugin(PluginHandler plugin, Activity activity) {
        plugin.start(activity);
    }

    public void runPlugin(Plugin plugin, Activity activity) {
        plugin.start(activity);
    }

    public static Intent authIntent(int platform) {
        return new Intent(ACTION_AUTH).putExtra("platform", platform);
    }

    /** Whether the platform's app is installed to sign its user in. */
    public static boolean canAuthenticate(Context context, int platform) {
        return context.getPackageManager().resolveActivity(authIntent(platform), 0) != null;
    }
}
