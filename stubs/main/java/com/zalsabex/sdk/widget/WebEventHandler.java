/*
 * Stand-in for the sign-in SDK's web event handler (a sign-in service, not rebuilt): an "open_url"
 * event opens {"url"} outside the web view.
 */
package com.zalsabex.sdk.widget;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class WebEventHandler implements SdkWebView.EventHandler {
    private final SdkWebView webView;

    public WebEventHandler(SdkWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onEvent(String event, JSONObject data) {
        if (!event.equals("open_url")) {
            return false;
        }
        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url"))));
        return true;
    }
}
