/*
 * onCreate passes the launching intent and this activity to the TikTokOpenApi that the factory
 * creates. onErrorIntent and onResp each forward their argument to the plugin registered under
 * "tiktok.share" and then finish the activity, while onReq ignores its argument and leaves the
 * activity open.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import com.bytedance.sdk.open.tiktok.TikTokOpenApiFactory;
import com.bytedance.sdk.open.tiktok.api.TikTokOpenApi;
import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalsabex.sdk.plugin.PluginManager;

/**
 * Receives the TikTok share result and passes it to the TiktokSharePlugin.
 */
public class TiktokShareResponseActivity extends Activity implements IApiEventHandler {
    private TikTokOpenApi responseHandler;

    /**
     * The cast requires that the plugin registered under this id is a TiktokSharePlugin.
     */
    private TiktokSharePlugin getTiktokPlugin() {
        return (TiktokSharePlugin) PluginManager.getInstance().getPlugin("tiktok.share");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        responseHandler = TikTokOpenApiFactory.create(this);
        responseHandler.handleIntent(getIntent(), this);
    }

    @Override
    public void onErrorIntent(Intent intent) {
        getTiktokPlugin().handleIntent(intent);
        finish();
    }

    @Override
    public void onResp(BaseResp result) {
        getTiktokPlugin().handleResponse(result);
        finish();
    }

    @Override
    public void onReq(BaseReq result) {

    }
}
