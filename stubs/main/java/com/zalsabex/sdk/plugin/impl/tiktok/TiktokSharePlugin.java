/*
 * Stand-in for the sign-in SDK's TikTok share plugin (a sign-in service, not rebuilt): it logs what
 * TikTok answers to a share; nothing here starts one.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Intent;

import com.bytedance.sdk.open.tiktok.common.model.BaseResp;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.plugin.Plugin;

public class TiktokSharePlugin extends Plugin {
    @Override
    public String getId() {
        return "tiktok.share";
    }

    @Override
    public Integer getRequestCode() {
        return null;
    }

    @Override
    public void start(Activity activity) {
        activity.finish();
    }

    @Override
    public boolean handleActivityResult(Activity activity, int resultCode, Intent data) {
        return true;
    }

    public void handleIntent(Intent intent) {
        Logger.error("TikTok share: unreadable answer " + intent);
    }

    public void handleResponse(BaseResp response) {
        Logger.i("TikTok share: " + (response.isSuccess() ? "done" : "failed " + response.errorCode + " " + response.errorMsg));
    }
}
