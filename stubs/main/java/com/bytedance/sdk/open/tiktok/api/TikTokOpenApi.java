/*
 * Stand-in for the TikTok open SDK's API (no registry here serves that SDK): it reads TikTok's
 * answer from an intent. An answer carries "tiktok.error_code" (0 for success) and
 * "tiktok.error_msg"; a request from TikTok carries "tiktok.request"; anything else is an error.
 */
package com.bytedance.sdk.open.tiktok.api;

import android.content.Intent;
import android.os.Bundle;

import com.bytedance.sdk.open.tiktok.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.tiktok.common.model.BaseReq;
import com.bytedance.sdk.open.tiktok.common.model.BaseResp;

public class TikTokOpenApi {
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey("tiktok.request")) {
            handler.onReq(new BaseReq());
        } else if (extras != null && extras.containsKey("tiktok.error_code")) {
            BaseResp response = new BaseResp();
            response.errorCode = extras.getInt("tiktok.error_code");
            response.errorMsg = extras.getString("tiktok.error_msg");
            handler.onResp(response);
        } else {
            handler.onErrorIntent(intent);
            return false;
        }
        return true;
    }
}
