/*
 * Stand-in for the sign-in SDK's web event handler (a sign-in service, not rebuilt; the name is the
 * one the dialog uses): an "open_url" event opens {"url"} outside the web view.
 */
package D1;

import android.content.Intent;
import android.net.Uri;

import com.zalsabex.sdk.widget.SdkWebView;

import org.json.JSONObject;

public class a_2 implements SdkWebView.EventHandler {
    private final SdkWebView webView;

    public a_2(SdkWebView webView) {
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
