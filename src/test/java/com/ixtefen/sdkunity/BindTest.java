/*
 * Tests the account-binding bridge by running script lines against a new SdkUnity and Bind, then
 * parsing the JSON each callback sends to Unity. A guest sign-in keeps its open id across calls
 * until resetGuest makes a new one. An unknown channel, or a platform with no app, fails with its
 * own error code. Platform binding runs end to end: binding info first, then the plugin screen
 * started for platform 2, the app's answer, performPlatformBinding, and the binding info
 * afterwards. Sign-in state carries over between harness calls within a test, so the order of
 * calls matters.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalsabex.sdk.PlatformApp;
import com.zalsabex.sdk.plugin.GGPluginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class BindTest {
    private static final String BIND = "bind = new com.ixtefen.sdkunity.Bind(sdk)";
    private static final String SDK = "sdk = new com.ixtefen.sdkunity.SdkUnity()";
    /**
     * The game activity started before each test; its shadow hands back the activities the bridge
     * starts.
     */
    private Activity game;

    @Before
    public void start() throws Exception {
        game = EngineHost.startGame();
    }

    private static String call(String... lines) throws Exception {
        // The first two slots create a new SdkUnity and Bind, so each call works on new objects
        // while the sign-in state from earlier calls remains.
        String[] all = new String[lines.length + 2];
        all[0] = SDK;
        all[1] = BIND;
        System.arraycopy(lines, 0, all, 2, lines.length);
        return Calls.run(all);
    }

    private static JsonObject message(String out, String method) {
        // The greedy group runs up to the last closing parenthesis on the same line, capturing the
        // whole JSON argument; find() takes the first such message in the transcript.
        Matcher m = Pattern.compile("UnitySendMessage\\(GarenaMSDK, " + method + ", (.*)\\)").matcher(out);
        // On a miss, the whole transcript becomes the failure message.
        assertTrue(out, m.find());
        return JsonParser.parseString(m.group(1)).getAsJsonObject();
    }

    @Test
    public void guestBindSessionSignsInAndResetGuestMakesANewGuest() throws Exception {
        // Channel 1 signs in as a guest: no error, a token, and no exception field.
        JsonObject first = message(call("bind.getBindSession(1)"), "OnGetBindSession");
        assertEquals(1, first.get("platform").getAsInt());
        assertEquals(0, first.get("errCode").getAsInt());
        assertTrue(first.has("accessToken") && !first.has("exception"));

        JsonObject same = message(call("bind.getBindSession(1)"), "OnGetBindSession");
        // The second call uses new SDK objects yet gets the same guest open id, because sign-in
        // state persists.
        assertEquals(first.get("openID"), same.get("openID"));
        JsonObject renewed = message(call("bind.resetGuest()", "bind.getBindSession(1)"), "OnGetBindSession");
        assertNotEquals(first.get("openID"), renewed.get("openID"));
    }

    @Test
    public void bindSessionFailuresCarryTheErrorCode() throws Exception {
        // no provider has channel 99; the platform of channel 2 has no app here
        JsonObject unknown = message(call("bind.getBindSession(99)"), "OnGetBindSession");
        // Error code 2 marks a channel no provider has; the failed answer carries no token or open
        // id.
        assertEquals(2, unknown.get("errCode").getAsInt());
        assertTrue(!unknown.has("accessToken") && !unknown.has("openID"));
        // Error code 3 marks a known platform whose app is missing.
        assertEquals(3, message(call("bind.getBindSession(2)"), "OnGetBindSession").get("errCode").getAsInt());
    }

    @Test
    public void platformBindingRunsThePluginAndBindsTheAccount() throws Exception {
        // Installs the platform's app, so the plugin screen can get an answer.
        PlatformApp.install();
        // Starts from a fresh guest with an empty binding session, so the first binding attempt
        // has nothing to bind.
        call("bind.resetGuest()", "bind.getBindSession(1)", "bind.clearSwapSession()");
        // With no binding session, Unity gets an empty answer instead of JSON.
        assertTrue(call("bind.performPlatformBinding()").contains("OnPerformPlatformBindingComplete, )"));
        JsonObject before = message(call("bind.getPlatformBindingInfo()"), "OnGetPlatformBindingInfoComplete");
        // Before binding, platforms 2 to 5 are listed as available.
        assertEquals("[2,3,4,5]", before.get("available_platforms").toString());

        String opening = call("bind.getPlatformBindingSession(2)");
        // Opening the session sends nothing yet; the answer comes only after the plugin screen
        // hears back from the app.
        assertTrue(opening, !opening.contains("OnGetPlatformBindingSession"));
        Intent plugin = shadowOf(game).getNextStartedActivity();
        assertEquals(GGPluginActivity.class.getName(), plugin.getComponent().getClassName());
        GGPluginActivity screen = Robolectric.buildActivity(GGPluginActivity.class, plugin).setup().get();
        // Runs the main looper's work posted within 140 ms, letting the plugin screen finish
        // starting up before the app answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
        // Calls.printed collects what the app's answer prints; the uid "4242" becomes the
        // session's open id.
        JsonObject bound = message(Calls.printed(printed -> PlatformApp.answer(screen, "4242")), "OnGetPlatformBindingSession");
        assertEquals("4242", bound.get("openID").getAsString());
        assertEquals(2, bound.get("platform").getAsInt());
        assertTrue(screen.isFinishing());

        // A result of 0 means the binding succeeded.
        assertEquals(0, message(call("bind.performPlatformBinding()"), "OnPerformPlatformBindingComplete").get("result").getAsInt());
        JsonObject after = message(call("bind.getPlatformBindingInfo()"), "OnGetPlatformBindingInfoComplete");
        // Once platform 2 is bound it drops out of the available list, and the bound account
        // carries the uid as a number.
        assertEquals("[3,4,5]", after.get("available_platforms").toString());
        JsonObject account = after.getAsJsonArray("bounded_accounts").get(0).getAsJsonObject();
        assertEquals(2, account.get("platform").getAsInt());
        assertEquals(4242, account.get("uid").getAsInt());
        JsonObject again = message(call("bind.performPlatformBinding()"), "OnPerformPlatformBindingComplete");
        // Binding the same platform again is refused with an error text.
        assertEquals("platform already bound", again.get("error").getAsString());

        // Clearing the swap session sends an empty answer, and binding after that has nothing to
        // bind.
        assertTrue(call("bind.clearSwapSession()").contains("OnClearPlatformBindingSession, )"));
        assertTrue(call("bind.performPlatformBinding()").contains("OnPerformPlatformBindingComplete, )"));
    }

    @Test
    public void clearThirdPartySessionSignsOutOfAPlatformButKeepsAGuest() throws Exception {
        PlatformApp.install();
        // Signs in as a guest through channel 1.
        call("bind.getBindSession(1)");
        String out = call("bind.clearThirdPartySession()", "bind.getPlatformBindingInfo()");
        // Clearing the third-party session leaves the guest signed in, so the binding info still
        // lists platforms.
        assertTrue(out.contains("OnClearThirdPartySession, )"));
        assertTrue(out, out.contains("\"available_platforms\""));

        // Channel 3 sign-in goes through the plugin screen, which the next line builds from the
        // intent it started.
        call("bind.getBindSession(3)");
        GGPluginActivity screen = Robolectric.buildActivity(GGPluginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(140));
        // The app's answer completes the pending sign-in, so OnGetBindSession reports platform 3.
        assertEquals(3, message(Calls.printed(printed -> PlatformApp.answer(screen, "77")), "OnGetBindSession").get("platform").getAsInt());
        out = call("bind.clearThirdPartySession()", "bind.getPlatformBindingInfo()");
        // no current session: the call throws inside and Unity gets an empty answer
        assertTrue(out, out.contains("OnGetPlatformBindingInfoComplete, )"));
    }
}
