/*
 * Unity-facing bridge for account binding. Each public method starts an SDK login, binding or
 * clearing call and reports the outcome to Unity through UnityMessage.sendToUnity under a fixed
 * message name. getBindSession and getPlatformBindingSession build a LoginSession for the chosen
 * channel, register it with SdkPlatform, open it, and answer with a BindSessionRsp.
 * performPlatformBinding needs both the current session token and a stored binding session token.
 * Results arrive asynchronously in callbacks, and failure paths also send a message, often with an
 * empty payload.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.SdkPlatform;
import com.zalsabex.sdk.CompatMode;
import com.zalsabex.sdk.LoginSession;
import com.zalsabex.sdk.networking.ApiClient;
import com.zalsabex.sdk.networking.service.BindingService;
import com.zalsabex.sdk.SessionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class Bind {
    /**
     * This field is held for the caller; the methods here reach SdkUnity only through its static
     * members.
     */
    SdkUnity sdkUnity;

    public Bind(SdkUnity sdkUnity) {
        this.sdkUnity = sdkUnity;
    }

    private final String bindSessionCallback = "OnGetBindSession";

    public void getBindSession(int channel) {
        SdkUnity.Log("getBindSession");
        // Builds the session for the given channel and registers it with setBindSession before
        // openBindSession starts it.
        LoginSession.Builder builder = new LoginSession.Builder(SdkUnity.getGameActivity())
                .setApplicationId(SdkPlatform.getApplicationId())
                .setCompatMode(CompatMode.LEGACY_ENABLED)
                .setProvider(Utility.getProvider(channel))
                .setRequestCode(56300)
                .setApplicationKey(SdkUnity.appKey);
        SdkPlatform.setBindSession(builder.build());

        SdkPlatform.openBindSession(SdkUnity.getGameActivity(), new LoginSession.SessionCallback() {
            @Override
            public void onSessionProcessed(LoginSession session, Exception exception) {
                // OPENING is an intermediate status. Nothing is sent for it, so Unity receives
                // only finished outcomes.
                if (session.getStatus() == SessionStatus.OPENING) {
                    SdkUnity.Log("opening new session");
                    return;
                }

                // Only the fields for the outcome are set and the rest keep their defaults. For
                // example, a success leaves errCode 0 and exception null, and a failure leaves
                // accessToken and openID null.
                BindSessionRsp rsp = new BindSessionRsp();
                if (exception == null) {
                    if (session.getStatus() == SessionStatus.TOKEN_AVAILABLE) {
                        SdkUnity.Log("Bind Login Success. Game can send the new token to game server");
                        rsp.openID = session.getOpenId();
                        rsp.accessToken = session.getToken().getAccessToken();
                        rsp.platform = session.getPlatform();
                    } else if (session.getStatus() == SessionStatus.CLOSED_WITH_ERROR || session.getStatus() == SessionStatus.CLOSED) {
                        SdkUnity.LogError("Bind Login fail");
                        rsp.errCode = session.getErrorCode();
                    } else {
                        SdkUnity.LogError("unprocess seesion status: " + session.getStatus().toString());
                    }
                } else {
                    // An exception takes priority over any status, and only its message is sent.
                    rsp.exception = exception.getMessage();
                }

                UnityMessage.getInstance().sendToUnity(bindSessionCallback, rsp);
            }
        });
    }

    public void resetGuest() {
        SdkUnity.Log("Bind.resetGuest");
        SdkPlatform.resetGuest(SdkUnity.getGameActivity());
    }

    private final String thirdPartyClearCallback = "OnClearThirdPartySession";

    public void clearThirdPartySession() {
        LoginSession.clearThirdPartySession(new LoginSession.CompletionCallback() {
            @Override
            public void onComplete() {
                // Unity gets an empty payload once the SDK reports the third-party session
                // cleared.
                UnityMessage.getInstance().sendToUnity(thirdPartyClearCallback, "");
            }
        });
    }

    private final String platformBindingInfoCallback = "OnGetPlatformBindingInfoComplete";

    public void getPlatformBindingInfo() {
        try {
            // A missing current session or token throws here and is caught below. Unity still
            // receives a message, with an empty payload.
            BindingService.getPlatformBindingInfo(LoginSession.getCurrentSession().getToken().getAccessToken(),
                    response -> UnityMessage.getInstance()
                            .sendToUnity(platformBindingInfoCallback, response));
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(platformBindingInfoCallback, "");
        }
    }

    private final String platformBindingSessionCallback = "OnGetPlatformBindingSession";

    public void getPlatformBindingSession(int channel) {
        try {
            LoginSession.Builder builder =
                    new LoginSession.Builder(SdkUnity.getGameActivity())
                            .setApplicationId(SdkPlatform.getApplicationId())
                            .setApplicationKey(SdkUnity.appKey)
                            .setCompatMode(CompatMode.LEGACY_ENABLED)
                            .setProvider(Utility.getProvider(channel))
                            .setRequestCode(56301);

            SdkPlatform.setPlatformBindingSession(builder.build());

            SdkPlatform.openPlatformBindingSession(SdkUnity.getGameActivity(), new LoginSession.SessionCallback() {
                @Override
                public void onSessionProcessed(LoginSession session, Exception exception) {
                    // Same outcome handling as getBindSession, without the log lines.
                    if (session.getStatus() == SessionStatus.OPENING) {
                        return;
                    }

                    BindSessionRsp rsp = new BindSessionRsp();
                    if (exception == null) {
                        if (session.getStatus() == SessionStatus.TOKEN_AVAILABLE) {
                            rsp.openID = session.getOpenId();
                            rsp.accessToken = session.getToken().getAccessToken();
                            rsp.platform = session.getPlatform();
                        } else if (session.getStatus() == SessionStatus.CLOSED_WITH_ERROR || session.getStatus() == SessionStatus.CLOSED) {
                            rsp.errCode = session.getErrorCode();
                        } else {
                            SdkUnity.LogError("unprocess seesion status: " + session.getStatus().toString());
                        }
                    } else {
                        rsp.exception = exception.getMessage();
                    }

                    UnityMessage.getInstance().sendToUnity(platformBindingSessionCallback, rsp);
                }
            });
        } catch (Throwable e) {
            // Failures while building or opening the session are reported in the same response
            // shape, with only exception set.
            BindSessionRsp rsp = new BindSessionRsp();
            rsp.exception = e.getMessage();
            UnityMessage.getInstance().sendToUnity(platformBindingSessionCallback, rsp);
        }
    }

    private final String performBindingCallback = "OnPerformPlatformBindingComplete";

    public void performPlatformBinding() {
        try {
            // A missing current session or token ends the call with an empty payload and no
            // request.
            if (LoginSession.getCurrentSession() == null || LoginSession.getCurrentSession().getToken() == null) {
                UnityMessage.getInstance().sendToUnity(performBindingCallback, "");
                return;
            }

            LoginSession session = LoginSession.getBindingSession();
            // The stored binding session and its token are checked the same way.
            if (session == null || session.getToken() == null) {
                UnityMessage.getInstance().sendToUnity(performBindingCallback, "");
                return;
            }

            // The binding session's access token is sent as the session id, alongside the current
            // account's access token.
            String sessionId = session.getToken().getAccessToken();
            BindingService.performPlatformBinding(LoginSession.getCurrentSession().getToken().getAccessToken(), sessionId, new ApiClient.JsonCallback() {
                @Override
                public void onCompleted(JSONObject response) {
                    UnityMessage.getInstance().sendToUnity(performBindingCallback, response);
                }
            });
        } catch (Throwable e) {
            // Errors are wrapped as {"error": message}. A JSONException while building it is
            // ignored, and the object is still sent, possibly empty.
            JSONObject object = new JSONObject();
            try {
                object.put("error", e.getMessage());
            } catch (JSONException ignore) {
            }
            UnityMessage.getInstance().sendToUnity(performBindingCallback, object);
        }

    }

    private final String clearBindingCallback = "OnClearPlatformBindingSession";

    public void clearSwapSession() {
        // Reports completion of LoginSession.clearBindingSession to Unity with an empty payload.
        LoginSession.clearBindingSession(new LoginSession.CompletionCallback() {
            @Override
            public void onComplete() {
                UnityMessage.getInstance().sendToUnity(clearBindingCallback, "");
            }
        });
    }

    /**
     * Response payload for both session-opening flows. platform and errCode default to 0 and the
     * strings to null when they are not filled.
     */
    public class BindSessionRsp {
        public int platform;
        public String accessToken;
        public String openID;
        public String exception;
        public int errCode;
    }
}
