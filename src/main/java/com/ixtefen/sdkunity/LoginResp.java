/*
 * Flattens either a login session or the exception from a login attempt into a public-field result
 * object. With no exception, the status value and error code are always copied, and the token,
 * open id and platform fields are filled only when a token is available. Closed and other statuses
 * are only logged. With an exception, only its message and a newline-joined stack trace are kept,
 * and the numeric fields stay 0.
 */
package com.ixtefen.sdkunity;

import android.util.Log;

import com.zalsabex.sdk.LoginSession;
import com.zalsabex.sdk.SessionStatus;

public class LoginResp {
    public String accessToken;
    public String openID;
    public int status;
    public int errCode;
    public int platform;
    public int originalPlatform;
    public int primaryPlatform;
    public String exceptionMessage;
    public String exceptionStackTrace;

    public static LoginResp OnSessionProcessed(LoginSession session, Exception exception) {
        LoginResp loginResp = new LoginResp();
        // When exception is null, session must be non-null, because its status is read at once.
        if (null == exception) {
            loginResp.status = session.getStatus().getValue();
            loginResp.errCode = session.getErrorCode();
            if (session.getStatus() == SessionStatus.TOKEN_AVAILABLE) {
                loginResp.openID = session.getOpenId();
                // Reads the token object three times; each call to getToken is assumed to return
                // the same non-null token once the status says one is available.
                loginResp.accessToken = session.getToken().getAccessToken();
                loginResp.platform = session.getPlatform();
                loginResp.originalPlatform = session.getToken().getOriginalPlatform();
                loginResp.primaryPlatform = session.getToken().getPrimaryPlatform();
            } else if (session.getStatus() == SessionStatus.CLOSED_WITH_ERROR || session.getStatus() == SessionStatus.CLOSED) {
                Log.e("[GarenaMSDK]", "Login Fail");
            } else {
                Log.e("[GarenaMSDK]", "Ignoring session status: " + session.getStatus().toString());
            }
        } else {
            loginResp.exceptionMessage = exception.getMessage();
            // Each frame is rendered with toString and joined with newlines, so two frames become
            // "frameA\nframeB". An empty or null trace leaves exceptionStackTrace null.
            final StackTraceElement[] stackTraceElements = exception.getStackTrace();
            if (stackTraceElements != null && stackTraceElements.length > 0) {
                final String[] stackTrace = new String[stackTraceElements.length];
                for (int i = 0; i < stackTraceElements.length; ++i) {
                    stackTrace[i] = stackTraceElements[i].toString();
                }

                loginResp.exceptionStackTrace = String.join("\n", stackTrace);
            }
        }
        return loginResp;
    }
}
