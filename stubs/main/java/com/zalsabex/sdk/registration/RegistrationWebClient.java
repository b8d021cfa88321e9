/*
 * Stand-in for the sign-in SDK's registration form client (a sign-in service, not rebuilt): the
 * page sends "ready" to be given the form's requirements, then "result" with
 * {"success", "cancelled", "errMsg"}.
 */
package com.zalsabex.sdk.registration;

import com.zalsabex.sdk.widget.SdkWebView;

import org.json.JSONObject;

public class RegistrationWebClient implements SdkWebView.EventHandler {
    public interface ResultListener {
        void onResult(RegistrationFormWebDialog.UserInteractionResult result);
    }

    private final SdkWebView webView;
    private final String requirementJson;
    private final ResultListener listener;

    public RegistrationWebClient(SdkWebView webView, String requirementJson, ResultListener listener) {
        this.webView = webView;
        this.requirementJson = requirementJson;
        this.listener = listener;
    }

    @Override
    public boolean onEvent(String event, JSONObject data) {
        if (event.equals("ready")) {
            webView.evaluateJavascript("onRequirement(" + requirementJson + ")", null);
        } else if (event.equals("result")) {
            listener.onResult(new RegistrationFormWebDialog.UserInteractionResult(
                    data.optBoolean("success"), data.optBoolean("cancelled"), data.optString("errMsg")));
        } else {
            return false;
        }
        return true;
    }
}
