/*
 * Stand-in for the sign-in SDK's web view (a sign-in service, not rebuilt). The page posts events
 * as JSON, {"event": name, "data": {...}}, to SdkBridge.postMessage; "close" closes the view, any
 * other goes to the event handlers in turn until one takes it.
 */
package com.zalsabex.sdk.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalsabex.sdk.helper.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class SdkWebView extends WebView {
    public interface EventHandler {
        boolean onEvent(String event, JSONObject data);
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final List<EventHandler> handlers = new ArrayList<>();
    private OnCloseListener onCloseListener;

    public SdkWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "SdkBridge");
    }

    public void addEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    private void dispatch(String message) {
        try {
            JSONObject json = new JSONObject(message);
            String event = json.getString("event");
            if (event.equals("close")) {
                if (onCloseListener != null) onCloseListener.onClose();
                return;
            }
            JSONObject data = json.optJSONObject("data");
            for (EventHandler handler : handlers) {
                if (handler.onEvent(event, data != null ? data : new JSONObject())) return;
            }
        } catch (JSONException e) {
            Logger.error("web event not read: " + message);
        }
    }

    public class Bridge {
        /** Called by the page, off the main thread. */
        @JavascriptInterface
        public void postMessage(String message) {
            post(() -> dispatch(message));
        }
    }
}
