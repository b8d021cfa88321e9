/*
 * Wraps four social-profile operations from SnsManager: fetching profile info, linking, unlinking,
 * and opening a profile. Each call starts the asynchronous operation with the game activity. Its
 * callback builds a small result object holding an error code, a message and operation-specific
 * data, serializes it to JSON, and passes it to the registered ICallback. When no callback is set,
 * it sends the result to Unity through UnityMessage under an event name such as "OnLink". The
 * callback field is read when a result arrives, not when the call starts, so a later setCallback
 * also affects operations still pending. openProfile first parses its input JSON and reports parse
 * failures through the same route.
 */
package com.ixtefen.sdkunity;

import plugin.AuthResult;

import com.zalsabex.sdk.AuthCallbacks;
import com.zalsabex.sdk.sns.SnsManager;
import com.ixtefen.pay.android.ResultCode;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SocialMediaProfile
{
    /**
     * Each method receives one operation's result as a JSON string with errorCode and errorMsg
     * plus that operation's own fields.
     */
    public interface ICallback
    {
        void onGetProfileInfo(String json);
        void onLink(String json);
        void onUnlink(String json);
        void onOpenProfile(String json);
    }

    /**
     * When this is null, results go to UnityMessage.sendToUnity instead of to a Java callback.
     */
    private ICallback callback;

    public void setCallback(ICallback callback)
    {
        this.callback = callback;
    }

    /**
     * forceRefresh is passed through unchanged to SnsManager and is only logged here.
     */
    public void getProfileInfo(boolean forceRefresh)
    {
        SdkUnity.Log("@SocialMediaProfile.getProfileInfo: refresh=" + forceRefresh);

        // The outer reference lets the anonymous callback read the callback field as it stands
        // when the result arrives.
        final SocialMediaProfile outer = this;
        SnsManager.getProfileInfo(SdkUnity.getGameActivity(), forceRefresh, new AuthCallbacks.Callback<AuthResult>() {
            @Override
            public void onPluginResult(AuthResult result) {
                ProfileInfoResult profileResult = new ProfileInfoResult();

                if (result.isSuccess()) {
                    // On success the data is cast to ProfileInfo; any other type would throw
                    // ClassCastException inside the callback.
                    ProfileModels.ProfileInfo profileInfo = (ProfileModels.ProfileInfo) result.getData();
                    profileResult.errorCode = ResultCode.SUCCESS.getCode();
                    profileResult.errorMsg = null;

                    // Convert available platforms to IDs
                    List<Integer> platformIds = profileInfo.getAvailablePlatformsToLink();
                    // Each Integer is unboxed into a plain array for JSON; a list [3, 5] becomes
                    // int[]{3, 5}.
                    profileResult.availablePlatformsToLink = new int[platformIds.size()];
                    for (int i = 0; i < platformIds.size(); i++) {
                        profileResult.availablePlatformsToLink[i] = platformIds.get(i);
                    }

                    // Convert linked profiles
                    List<ProfileModels.LinkedProfile> profiles = profileInfo.getProfiles();
                    // Each linked profile is copied field by field into SocialMediaProfileData, so
                    // the JSON keys match those that openProfile later parses back.
                    profileResult.profiles = new SocialMediaProfileData[profiles.size()];
                    for (int i = 0; i < profiles.size(); i++) {
                        ProfileModels.LinkedProfile lp = profiles.get(i);
                        SocialMediaProfileData p = new SocialMediaProfileData();
                        p.name = lp.getName();
                        p.platformUID = lp.getPlatformUID();
                        p.platform = lp.getPlatform();
                        p.icon = lp.getIcon();
                        p.webUrl = lp.getWebUrl();
                        p.deeplink = lp.getDeeplink();
                        p.updateTime = lp.getUpdateTime();
                        p.isTokenValid = lp.isTokenValid();
                        profileResult.profiles[i] = p;
                    }
                } else {
                    profileResult.errorCode = result.getError().getCode();
                    // The error code comes from getError(), which is assumed non-null on failure.
                    // The message falls back to "Unknown error" when no exception is attached.
                    profileResult.errorMsg = result.getException() != null ? result.getException().getMessage() : "Unknown error";
                }

                // The JSON is built and logged only on the callback path; the fallback path hands
                // the object itself to UnityMessage.
                if (outer.callback != null) {
                    String json = UnityMessage.getInstance().toJson(profileResult);
                    SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: " + json);
                    outer.callback.onGetProfileInfo(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onGetProfileInfo: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnGetProfileInfo", profileResult);
                }
            }
        });
    }

    public void link(int platform)
    {
        SdkUnity.Log("@SocialMediaProfile.link: platform=" + platform);

        final SocialMediaProfile outer = this;
        SnsManager.link(SdkUnity.getGameActivity(), platform, new AuthCallbacks.Callback<AuthResult>() {
            @Override
            public void onPluginResult(AuthResult result) {
                LinkResult linkResult = new LinkResult();

                if (result.isSuccess()) {
                    // On success the data must be a single LinkedProfile, unlike getProfileInfo,
                    // which returns a list.
                    ProfileModels.LinkedProfile lp = (ProfileModels.LinkedProfile) result.getData();
                    linkResult.errorCode = ResultCode.SUCCESS.getCode();
                    linkResult.errorMsg = null;

                    // Convert linked profile
                    SocialMediaProfileData p = new SocialMediaProfileData();
                    p.name = lp.getName();
                    p.platformUID = lp.getPlatformUID();
                    p.platform = lp.getPlatform();
                    p.icon = lp.getIcon();
                    p.webUrl = lp.getWebUrl();
                    p.deeplink = lp.getDeeplink();
                    p.updateTime = lp.getUpdateTime();
                    p.isTokenValid = lp.isTokenValid();
                    linkResult.profile = p;
                } else {
                    linkResult.errorCode = result.getError().getCode();
                    linkResult.errorMsg = result.getException() != null ? result.getException().getMessage() : "Unknown error";
                    // Setting null explicitly means the failure JSON carries no profile data.
                    linkResult.profile = null; // Initialize to null on error
                }

                if (outer.callback != null) {
                    String json = UnityMessage.getInstance().toJson(linkResult);
                    SdkUnity.Log("@SocialMediaProfile.onLink: " + json);
                    outer.callback.onLink(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onLink: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnLink", linkResult);
                }
            }
        });
    }

    public void unlink(int platform)
    {
        SdkUnity.Log("@SocialMediaProfile.unlink: platform=" + platform);

        // Captured so a failed unlink still reports which platform was requested.
        final int targetPlatform = platform;
        final SocialMediaProfile outer = this;

        SnsManager.unlink(SdkUnity.getGameActivity(), platform, new AuthCallbacks.Callback<AuthResult>() {
            @Override
            public void onPluginResult(AuthResult result) {
                UnlinkResult unlinkResult = new UnlinkResult();

                if (result.isSuccess()) {
                    unlinkResult.errorCode = ResultCode.SUCCESS.getCode();
                    unlinkResult.errorMsg = null;
                    // On success the platform comes from the result data and is unboxed; a null
                    // value there would throw.
                    unlinkResult.platform = (Integer) result.getData();
                } else {
                    unlinkResult.errorCode = result.getError().getCode();
                    unlinkResult.errorMsg = result.getException() != null ? result.getException().getMessage() : "Unknown error";
                    unlinkResult.platform = targetPlatform;
                }

                if (outer.callback != null) {
                    String json = UnityMessage.getInstance().toJson(unlinkResult);
                    SdkUnity.Log("@SocialMediaProfile.onUnlink: " + json);
                    outer.callback.onUnlink(json);
                } else {
                    SdkUnity.Log("@SocialMediaProfile.onUnlink: using UnityMessage fallback");
                    UnityMessage.getInstance().sendToUnity("OnUnlink", unlinkResult);
                }
            }
        });
    }

    /**
     * Expects JSON in the SocialMediaProfileData shape, such as one entry of the profiles from
     * getProfileInfo or the profile from link.
     */
    public void openProfile(String json)
    {
        SdkUnity.Log("@SocialMediaProfile.openProfile: " + json);

        try {
            // Parse the JSON as SocialMediaProfileData
            Gson gson = new Gson();
            // Keys missing from the JSON keep their defaults (null strings, 0 platform and time,
            // false flag) and are passed on as they are.
            SocialMediaProfileData profileData = gson.fromJson(json, SocialMediaProfileData.class);

            // Convert to LinkedProfile
            ProfileModels.LinkedProfile linkedProfile = new ProfileModels.LinkedProfile(
                profileData.name,
                profileData.platformUID,
                profileData.platform,
                profileData.icon,
                profileData.webUrl,
                profileData.deeplink,
                profileData.updateTime,
                profileData.isTokenValid
            );

            final SocialMediaProfile outer = this;
            SnsManager.openProfile(SdkUnity.getGameActivity(), linkedProfile, new AuthCallbacks.Callback<AuthResult>() {
                @Override
                public void onPluginResult(AuthResult result) {
                    OpenProfileResult openResult = new OpenProfileResult();

                    if (result.isSuccess()) {
                        openResult.errorCode = ResultCode.SUCCESS.getCode();
                        openResult.errorMsg = null;
                        // The Boolean result data is unboxed into success, so a null value here
                        // would throw.
                        openResult.success = (Boolean) result.getData();
                    } else {
                        openResult.errorCode = result.getError().getCode();
                        openResult.errorMsg = result.getException() != null ? result.getException().getMessage() : "Unknown error";
                        openResult.success = false;
                    }

                    if (outer.callback != null) {
                        String resultJson = UnityMessage.getInstance().toJson(openResult);
                        SdkUnity.Log("@SocialMediaProfile.onOpenProfile: " + resultJson);
                        outer.callback.onOpenProfile(resultJson);
                    } else {
                        SdkUnity.Log("@SocialMediaProfile.onOpenProfile: using UnityMessage fallback");
                        UnityMessage.getInstance().sendToUnity("OnOpenProfile", openResult);
                    }
                }
            });
        } catch (Exception e) {
            // The catch covers parsing, building the LinkedProfile, and starting
            // SnsManager.openProfile, but not the later asynchronous callback. A null input makes
            // Gson return null, so reading profileData.name throws and ends up here.
            SdkUnity.LogError("@SocialMediaProfile.openProfile: Failed to parse JSON - " + e.getMessage());

            // Send error result
            OpenProfileResult errorResult = new OpenProfileResult();
            errorResult.errorCode = ResultCode.ERROR.getCode();
            errorResult.errorMsg = "Failed to parse profile JSON: " + e.getMessage();
            errorResult.success = false;

            // Uses the same routing as the success path but does not log the JSON it sends.
            if (callback != null) {
                String errorJson = UnityMessage.getInstance().toJson(errorResult);
                callback.onOpenProfile(errorJson);
            } else {
                UnityMessage.getInstance().sendToUnity("OnOpenProfile", errorResult);
            }
        }
    }

    // Inner classes for JSON serialization
    private static class ProfileInfoResult {
        /**
         * Each result class names its fields explicitly, so renaming a Java field does not change
         * the JSON keys Unity reads.
         */
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("availablePlatformsToLink")
        public int[] availablePlatformsToLink;

        @SerializedName("profiles")
        public SocialMediaProfileData[] profiles;
    }

    private static class LinkResult {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("profile")
        public SocialMediaProfileData profile;
    }

    private static class UnlinkResult {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        @SerializedName("platform")
        public int platform;
    }

    private static class OpenProfileResult {
        @SerializedName("errorCode")
        public int errorCode;

        @SerializedName("errorMsg")
        public String errorMsg;

        /**
         * False whenever the operation or parsing failed; on success it carries the SDK's own
         * boolean.
         */
        @SerializedName("success")
        public boolean success;
    }

    /**
     * Used for output in profile info and link results and for input to openProfile, so its keys
     * must stay the same in both directions.
     */
    private static class SocialMediaProfileData {
        @SerializedName("name")
        public String name;

        @SerializedName("platformUID")
        public String platformUID;

        @SerializedName("platform")
        public int platform;

        @SerializedName("icon")
        public String icon;

        @SerializedName("webUrl")
        public String webUrl;

        @SerializedName("deeplink")
        public String deeplink;

        @SerializedName("updateTime")
        public long updateTime;

        @SerializedName("isTokenValid")
        public boolean isTokenValid;
    }
}
