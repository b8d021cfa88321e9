package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtefen.pay.android.ErrorCode;
import com.zalsabex.sdk.PlatformApp;
import com.zalsabex.sdk.sns.SocialMediaProfileAuthActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaProfileTest {
    private static final String NEW = "profile = new com.ixtefen.sdkunity.SocialMediaProfile()";
    private Activity game;

    @Before
    public void signIn() throws Exception {
        game = EngineHost.startGame();
        Calls.run("sdk = new com.ixtefen.sdkunity.SdkUnity()", "bind = new com.ixtefen.sdkunity.Bind(sdk)",
                "bind.resetGuest()", "bind.getBindSession(1)");
    }

    /** Links platform 5 through the profile sign-in screen; the platform's app answers with uid. */
    private String link(String uid) throws Exception {
        PlatformApp.install();
        Calls.run(NEW, "profile.link(5)");
        Intent start = shadowOf(game).getNextStartedActivity();
        SocialMediaProfileAuthActivity screen =
                Robolectric.buildActivity(SocialMediaProfileAuthActivity.class, start).setup().get();
        PlatformApp.answer(screen, uid);
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        return Calls.printed(printed -> {
            shadowOf(game).receiveResult(start, shadow.getResultCode(), shadow.getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void linkedProfileIsListedThenUnlinked() throws Exception {
        String linked = link("901");
        assertTrue(linked, linked.contains("OnLink, {\"errorCode\":0,\"profile\":{\"name\":\"Kai\",\"platformUID\":\"901\","
                + "\"platform\":5,\"icon\":\"\",\"webUrl\":\"\",\"deeplink\":\"\","));
        String out = Calls.run(NEW, "profile.getProfileInfo(false)", "profile.unlink(5)", "profile.unlink(5)");
        assertTrue(out, out.contains("OnGetProfileInfo, {\"errorCode\":0,\"availablePlatformsToLink\":[2,3,4],\"profiles\":[{\"name\":\"Kai\""));
        assertTrue(out, out.contains("OnUnlink, {\"errorCode\":0,\"platform\":5})"));
        assertTrue(out, out.contains("OnUnlink, {\"errorCode\":1,\"errorMsg\":\"no profile linked on platform 5\",\"platform\":5})"));
    }

    @Test
    public void linkFailsWhenTheUserCancelsOrNoAppCanSignIn() throws Exception {
        assertTrue(link(null).contains("OnLink, {\"errorCode\":4,\"errorMsg\":\"sign-in cancelled\"}"));
        shadowOf(game.getPackageManager()).removeActivity(new android.content.ComponentName("com.example.platform", "com.example.platform.SignIn"));
        String out = Calls.run(NEW, "profile.setCallback(callback:com.ixtefen.sdkunity.SocialMediaProfile.ICallback)", "profile.link(3)");
        assertTrue(out, out.contains("callback ICallback.onLink(\"{\"errorCode\":3,\"errorMsg\":\"the platform\\u0027s app is not installed\"}\")"));
    }

    @Test
    public void profileScreenWithoutAPlatformFinishesWithParamsError() {
        SocialMediaProfileAuthActivity screen = Robolectric.buildActivity(SocialMediaProfileAuthActivity.class,
                new Intent(game, SocialMediaProfileAuthActivity.class)).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(ErrorCode.ERROR_IN_PARAMS, shadowOf(screen).getResultIntent().getSerializableExtra("error"));
    }

    @Test
    public void openProfileOpensItsWebAddressAndReportsUnreadableJson() throws Exception {
        String out = Calls.run(NEW, "profile.openProfile(\"{\\\"name\\\":\\\"Kai\\\",\\\"platform\\\":5,\\\"webUrl\\\":\\\"https://example.com/kai\\\"}\")",
                "profile.openProfile(\"\")", "profile.openProfile(\"{\\\"name\\\":\\\"Kai\\\"}\")");
        assertEquals("https://example.com/kai", shadowOf(game).getNextStartedActivity().getDataString());
        assertTrue(out, out.contains("OnOpenProfile, {\"errorCode\":0,\"success\":true})"));
        assertTrue(out, out.contains("OnOpenProfile, {\"errorCode\":1,\"errorMsg\":\"Failed to parse profile JSON: "));
        assertTrue(out, out.contains("OnOpenProfile, {\"errorCode\":2,\"errorMsg\":\"the profile has no link\",\"success\":false})"));
    }
}
