/*
 * onCreate passes the launching intent and this activity to the object returned by d_2.a. The
 * callbacks c and a each forward their argument to the plugin registered under "tiktok.share" and
 * then finish the activity, while b ignores its argument and leaves the activity open.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import E1.d_2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.PluginManager;

/**
 * Receives the TikTok share result and passes it to the TiktokSharePlugin.
 */
public class TiktokShareResponseActivity extends Activity implements K1.a_2 {
    private F1.a_2 responseHandler;

    /**
     * The cast requires that the plugin registered under this id is a TiktokSharePlugin.
     */
    private TiktokSharePlugin getTiktokPlugin() {
        return (TiktokSharePlugin) PluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        responseHandler = d_2.a(this);
        responseHandler.a(getIntent(), this);
    }

    @Override
    public void c(Intent intent) {
        getTiktokPlugin().handleIntent(intent);
        finish();
    }

    @Override
    public void a(L1.b_2 result) {
        getTiktokPlugin().handleResponse(result);
        finish();
    }

    @Override
    public void b(L1.a_2 result) {

    }
}
