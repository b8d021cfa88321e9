/*
 * Checks the user-identification request while a fake age range is set, and again after it is
 * cleared. With no callback, the result goes to Unity as OnRequestGoogleUserIdentification. It
 * carries flag 0 and a thirdPartyAgeGroup while the fake is set, and flag 1 with an error message
 * once it is cleared. Once a callback is registered, the result goes to the callback and nothing
 * is sent to Unity.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class SdkUserIdentificationTest {
    private static final String NEW = "id = new com.ixtefen.sdkunity.SdkUserIdentification()";

    @Test
    public void identificationAnswersWithTheFakeAgeRangeWhileOneIsSet() throws Exception {
        EngineHost.startGame();
        // The fake range is status, lower bound and upper bound; -1 leaves that bound open.
        String out = Calls.run(NEW, "id.setGoogleFakeAgeRangeResult(1, 18, -1)", "id.requestGoogleUserIdentification(\"v-1\")",
                "id.clearGoogleFakeAgeRangeResult()", "id.requestGoogleUserIdentification(\"v-1\")");
        assertTrue(out, out.contains("OnRequestGoogleUserIdentification, {\"flag\":0,\"errorMsg\":\"\","
                + "\"thirdPartyAgeGroup\":{\"verificationStatus\":1,\"ageLower\":18,\"ageUpper\":-1}})"));
        // After clearing, the device has no age signal, so the request fails with flag 1.
        assertTrue(out, out.contains("OnRequestGoogleUserIdentification, {\"flag\":1,\"errorMsg\":\"no age signal on this device\"})"));
    }

    @Test
    public void aRegisteredCallbackTakesTheResultInsteadOfUnity() throws Exception {
        EngineHost.startGame();
        String out = Calls.run(NEW, "id.setGoogleFakeAgeRangeResult(2, -1, 12)",
                "id.setUserIdentificationCallback(callback:com.ixtefen.sdkunity.SdkUserIdentification.IUserIdentificationCallback)",
                "id.requestGoogleUserIdentification(\"v-2\")", "id.clearGoogleFakeAgeRangeResult()");
        assertTrue(out, out.contains("callback IUserIdentificationCallback.onRequestGoogleUserIdentification(\"{\"flag\":0,"
                + "\"errorMsg\":\"\",\"thirdPartyAgeGroup\":{\"verificationStatus\":2,\"ageLower\":-1,\"ageUpper\":12}}\")"));
        // No UnitySendMessage in the whole transcript shows the callback replaced the Unity
        // message.
        assertTrue(out, !out.contains("UnitySendMessage"));
    }
}
