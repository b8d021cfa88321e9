/*
 * Checks the JSON payload that LoginResp builds from a login session or from an exception. A
 * channel-1 guest session serializes with its token, its open id, status 2, error code 0, and
 * platform 1 in all three platform fields. The binding session left by asking for platform 2
 * without its app has status 4, error code 3 and no token. An exception with no session gives
 * status 0, its message, and a stack trace with one frame per line, or a null trace when there are
 * no frames.
 */
package com.ixtefen.sdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalsabex.sdk.LoginSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class LoginRespTest {
    @Test
    public void loginPayloadOfASessionWithAToken() throws Exception {
        EngineHost.startGame();
        Calls.run("sdk = new com.ixtefen.sdkunity.SdkUnity()", "bind = new com.ixtefen.sdkunity.Bind(sdk)",
                "bind.getBindSession(1)");
        // Reads the session directly so the expected text can hold its real token and open id.
        LoginSession session = LoginSession.getCurrentSession();
        String out = Calls.run("session = com.zalsabex.sdk.LoginSession.getCurrentSession()",
                "login = com.ixtefen.sdkunity.LoginResp.OnSessionProcessed(session, null)",
                "message = com.ixtefen.sdkunity.UnityMessage.getInstance()", "message.toJson(login)");
        // The expected string fixes the field order, so the serialized order must match exactly.
        assertTrue(out, out.contains("{\"accessToken\":\"" + session.getToken().getAccessToken() + "\",\"openID\":\""
                + session.getOpenId() + "\",\"status\":2,\"errCode\":0,\"platform\":1,\"originalPlatform\":1,\"primaryPlatform\":1}"));
    }

    @Test
    public void loginPayloadOfAFailedSessionAndOfAnException() throws Exception {
        EngineHost.startGame();
        Calls.run("sdk = new com.ixtefen.sdkunity.SdkUnity()", "bind = new com.ixtefen.sdkunity.Bind(sdk)",
                "bind.getPlatformBindingSession(2)");
        // Platform 2 has no app installed here, so the binding session ends in failure.
        LoginResp failed = LoginResp.OnSessionProcessed(LoginSession.getBindingSession(), null);
        assertEquals(4, failed.status);
        assertEquals(3, failed.errCode);
        assertNull(failed.accessToken);

        Exception exception = new IllegalStateException("no network");
        // Two fixed frames keep the expected trace independent of where the test runs.
        exception.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("A", "a", "A.java", 1), new StackTraceElement("B", "b", "B.java", 2)});
        LoginResp thrown = LoginResp.OnSessionProcessed(null, exception);
        assertEquals("no network", thrown.exceptionMessage);
        // Frames are joined with newlines, with no trailing newline.
        assertEquals("A.a(A.java:1)\nB.b(B.java:2)", thrown.exceptionStackTrace);
        assertEquals(0, thrown.status);
        exception.setStackTrace(new StackTraceElement[0]);
        // An empty stack gives a null trace rather than an empty string.
        assertNull(LoginResp.OnSessionProcessed(null, exception).exceptionStackTrace);
    }
}
