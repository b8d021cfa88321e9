/*
 * Tests RegistrationFormWebDialog under Robolectric: the first test opens the form over a started
 * game, checks the URL its web view loads, plays the page's messages through the SdkBridge
 * interface and checks the listener's calls and the dialog's removal; the second checks that
 * newInstance gives null for an empty token or an unparseable URL.
 */
package com.zalsabex.sdk.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalsabex.sdk.widget.SdkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFormWebDialogTest {
    @Test
    public void theFormOpensInADialogAndReportsItsResultAndClose() throws Exception {
        Activity game = EngineHost.startGame();
        List<String> heard = new ArrayList<>();
        RegistrationFormWebDialog dialog = RegistrationFormWebDialog.Companion.newInstance(game,
                "https://example.com/form/", "tok en", "TH", "th", false, "{\"age\":true}");
        dialog.setListener(new RegistrationFormWebDialog.Listener() {
            public void onShown() { heard.add("shown"); }
            public void onClosed(int closeType) { heard.add("closed " + closeType); }
            public void onResult(RegistrationFormWebDialog.UserInteractionResult r) { heard.add("result " + r.getSuccess()); }
        });
        // Runs the main looper so the dialog is added and shown before its view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());

        SdkWebView web = (SdkWebView) ((ViewGroup) dialog.getView()).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        // The slash after form is dropped, the space in the token becomes %20, and app_id comes
        // out as 0.
        assertEquals("https://example.com/form?access_token=tok%20en&region=TH&app_id=0&locale=th", shadow.getLastLoadedUrl());
        SdkWebView.Bridge bridge = (SdkWebView.Bridge) shadow.getJavascriptInterface("SdkBridge");
        bridge.postMessage("{\"event\":\"ready\"}");
        bridge.postMessage("{\"event\":\"result\",\"data\":{\"success\":true}}");
        bridge.postMessage("{\"event\":\"close\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The ready message makes the dialog call onRequirement in the page with the JSON given to
        // newInstance.
        assertEquals("onRequirement({\"age\":true})", shadow.getLastEvaluatedJavascript());
        // The listener hears shown, result and closed in the order the page's messages came, close
        // giving type 0.
        assertEquals("[shown, result true, closed 0]", heard.toString());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void noDialogForAMissingParamOrABadUrl() throws Exception {
        Activity game = EngineHost.startGame();
        assertNull(RegistrationFormWebDialog.Companion.newInstance(game, "https://example.com", "", "TH", "th", false, "{}"));
        assertNull(RegistrationFormWebDialog.Companion.newInstance(game, "not a url", "t", "TH", "th", false, "{}"));
    }
}
