/*
 * Drives the two age-verification managers through engine script lines and checks the callback
 * lines they print. The real manager reports itself available, yet a request comes back as
 * API_NOT_AVAILABLE. Once the current activity is set to null, both managers answer with
 * ANDROID_ACTIVITY_NULL. The test manager echoes whatever result was prepared before each request
 * or status check. Each test starts the game first, so an activity exists.
 */
package com.ixtefen.opsysext.userage;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class UserAgeMgrTest {
    /**
     * Callback proxy argument: the harness records each call made on it, which is how the
     * onAgeVerificationResult lines get into the transcript.
     */
    private static final String CB = "callback:com.ixtefen.opsysext.userage.IUserAgeMgrCallback";

    @Before
    public void start() throws Exception {
        EngineHost.startGame();
    }

    @Test
    public void withoutThePlayStoreTheApiIsNotAvailable() throws Exception {
        String u = "com.ixtefen.opsysext.userage.UserAgeMgr.";
        // The wait gives the asynchronous answer time to arrive before the transcript is returned.
        String out = Calls.run(u + "setCallback(" + CB + ")", u + "isAvailable()",
                u + "requestAgeVerification(7L)", "wait 300");
        // "= true" is the printed return value of isAvailable(), even though the request that
        // follows fails.
        assertTrue(out, out.contains("= true"));
        // The request id 7 comes back as the first argument, so answers can be matched to their
        // requests.
        assertTrue(out, out.contains("onAgeVerificationResult(7, -1, \"\", \"API_NOT_AVAILABLE\", \"Age Signals API error: -1\", -1, -1, -1)"));

        // without an activity, the request is answered with that reason, by either manager
        String t = "com.ixtefen.opsysext.userage.TestUserAgeMgr.";
        // Clearing the activity makes both managers give up before doing any work, so the error
        // detail stays empty.
        out = Calls.run("com.unity3d.player.UnityPlayer.currentActivity = null", u + "requestAgeVerification(8L)",
                t + "setCallback(" + CB + ")", t + "requestAgeVerification(9L)", "wait 100");
        assertTrue(out, out.contains("onAgeVerificationResult(8, -1, \"\", \"ANDROID_ACTIVITY_NULL\", \"\", -1, -1, -1)"));
        assertTrue(out, out.contains("onAgeVerificationResult(9, -1, \"\", \"ANDROID_ACTIVITY_NULL\", \"\", -1, -1, -1)"));
    }

    @Test
    public void testManagerAnswersWhatWasPrepared() throws Exception {
        String t = "com.ixtefen.opsysext.userage.TestUserAgeMgr.";
        String out = Calls.run(t + "setCallback(" + CB + ")",
                t + "prepareTestResult(1, \"ignored\", \"\", \"\", 13, 17, 1700000000L)",
                t + "requestAgeVerification(1L)", "wait 300",
                t + "prepareTestResult(-1, \"\", \"NETWORK_ERROR\", \"\", -1, -1, 0L)",
                t + "checkAgeVerificationStatus(2L)", "wait 300",
                t + "prepareTestResult(-1, \"\", \"NO_SUCH_CODE\", \"\", -1, -1, 0L)",
                t + "requestAgeVerification(3L)", "wait 300",
                t + "prepareTestResult(9, \"\", \"\", \"\", 0, -1, 0L)",
                t + "requestAgeVerification(4L)", "wait 300");
        // The install id ends in a generated number, so it is matched by pattern; the prepared
        // "ignored" text does not appear in the answer.
        assertTrue(out, out.matches("(?s).*onAgeVerificationResult\\(1, 1, \"test_install_id_\\d+\", \"\", \"\", 13, 17, 1700000000\\).*"));
        assertTrue(out, out.contains("onAgeVerificationResult(2, -1, \"\", \"NETWORK_ERROR\""));
        // An error code the manager does not know, such as NO_SUCH_CODE, is reported as
        // INTERNAL_ERROR.
        assertTrue(out, out.contains("onAgeVerificationResult(3, -1, \"\", \"INTERNAL_ERROR\""));
        // With a prepared status of 9, the answer reports -1 in both the status and the last
        // field, although 0L was prepared; the install id is still filled in.
        assertTrue(out, out.matches("(?s).*onAgeVerificationResult\\(4, -1, \"test_install_id_\\d+\", \"\", \"\", 0, -1, -1\\).*"));
    }
}
