/*
 * Requests user identification through SdkInitializer and turns the plugin result into a
 * Gson-serialised GoogleUserIdentificationInfo holding verification data and an age range. When an
 * IUserIdentificationCallback is registered, the result goes to it as a JSON string; otherwise it
 * is sent to Unity as "OnRequestGoogleUserIdentification". A fake age range can be installed or
 * cleared through SdkInitializer, and negative bounds are passed as null.
 */
package com.ixtefen.sdkunity;

import com.zalsabex.sdk.SdkInitializer;
import com.zalsabex.sdk.registration.model.AgeRange;
import com.zalsabex.sdk.registration.model.VerificationResult;
import com.zalsabex.sdk.registration.model.VerificationData;
import com.ixtefen.pay.android.ErrorCode;
import com.google.gson.annotations.SerializedName;

import plugin.PluginResult;

public class SdkUserIdentification {

    /**
     * The explicit numbers are what gets serialised as verificationStatus; only getValue is read,
     * never the order of the constants.
     */
    public enum VerificationStatus {
        Unknown(0), VerifiedSuccess(1), Verifying(2), VerifyFailed(3), Unverified(4);

        private final int value;
        VerificationStatus(int value) { this.value = value; }

        public int getValue() { return value; }
    };

    private IUserIdentificationCallback callback;
    public void setUserIdentificationCallback(IUserIdentificationCallback callback) {
        this.callback = callback;
    }

    private static VerificationStatus toVerificationStatus(String status) {
        // Matching is exact and case-sensitive, so any other string, such as one with a trailing
        // space, maps to Unknown (0).
        switch(status) {
            case "VERIFIED_SUCCESS":
                return VerificationStatus.VerifiedSuccess;
            case "VERIFYING":
                return VerificationStatus.Verifying;
            case "VERIFIED_FAILED":
                return VerificationStatus.VerifyFailed;
            case "UNVERIFIED":
                return VerificationStatus.Unverified;
            default:
                return VerificationStatus.Unknown;
        }
    }

    private GoogleAgeRangeInfo toAgeRangeInfo(AgeRange ageRange) {
        if (ageRange == null) {
            return null;
        }

        GoogleAgeRangeInfo rangeInfo = new GoogleAgeRangeInfo();
        rangeInfo.verificationStatus = ageRange.getVerificationStatus();
        // Null bounds become -1, the same negative value that setGoogleFakeAgeRangeResult turns
        // back into null.
        rangeInfo.ageLower = ageRange.getAgeLower() != null ? ageRange.getAgeLower().intValue() : -1;
        rangeInfo.ageUpper = ageRange.getAgeUpper() != null ? ageRange.getAgeUpper().intValue() : -1;

        return rangeInfo;
    }

    private static void fillVerificationInfo(VerificationInfo info, VerificationData verificationData) {
        // If either argument is null, info is left untouched.
        if (info != null && verificationData != null) {
            info.verificationStatus = toVerificationStatus(verificationData.getStatus()).getValue();
            info.ageGroup = verificationData.getAgeGroup();
            info.verifySource = verificationData.getVerifySource();
            info.hasBoundGuardian = verificationData.hasBoundGuardian();
        }
    }

    private VerificationInfo toVerificationInfo(VerificationData verificationData) {
        if (verificationData == null) {
            return null;
        }

        VerificationInfo info = new VerificationInfo();
        // The flag is SUCCESS whenever verification data exists; with null data the whole object
        // is null instead of carrying a failure flag.
        info.flag = ErrorCode.SUCCESS.getCode();
        fillVerificationInfo(info, verificationData);

        return info;
    }

    public void setGoogleFakeAgeRangeResult(int verificationStatus, int ageLower, int ageUpper) {
        // Example: (1, 18, -1) builds a range starting at 18 with no upper bound, because any
        // negative bound is passed as null.
        AgeRange ageRange = new AgeRange(verificationStatus,
            ageLower >= 0 ? Integer.valueOf(ageLower) : null,
            ageUpper >= 0 ? Integer.valueOf(ageUpper) : null);

        SdkInitializer.setFakeAgeRangeResult(ageRange);
    }

    public void clearGoogleFakeAgeRangeResult() {
        // Passing null removes any fake range that was set before.
        SdkInitializer.setFakeAgeRangeResult(null);
    }

    public void requestGoogleUserIdentification(String verificationId) {
        SdkInitializer.requestUserIdentification(SdkUnity.getGameActivity(), verificationId, new SdkInitializer.PluginCallback<PluginResult>() {

            @Override
            public void onPluginResult(PluginResult result) {
                GoogleUserIdentificationInfo userInfo = new GoogleUserIdentificationInfo();
                // On success the data is cast to VerificationResult; on failure the error code and
                // the exception message are used, and both nested objects are null.
                if (result.isSuccess()) {
                    VerificationResult verificationResult = (VerificationResult) result.getData();
                    userInfo.flag = ErrorCode.SUCCESS.getCode();
                    userInfo.errorMsg = "";
                    userInfo.userVerificationInfo = toVerificationInfo(verificationResult.getVerificationData());
                    userInfo.thirdPartyAgeGroup = toAgeRangeInfo(verificationResult.getAgeRange());
                } else {
                    userInfo.flag = result.getError().getCode();
                    userInfo.errorMsg = result.getException().getMessage();
                    userInfo.userVerificationInfo = null;
                    userInfo.thirdPartyAgeGroup = null;
                }

                // A registered callback takes precedence, and in that case nothing is sent to
                // Unity.
                if (callback != null) {
                    String userInfoJson = UnityMessage.getInstance().toJson(userInfo);
                    callback.onRequestGoogleUserIdentification(userInfoJson);
                } else {
                    UnityMessage.getInstance().sendToUnity("OnRequestGoogleUserIdentification", userInfo);
                }
            }
        });
    }

    /**
     * The nested payload types are serialised by Gson under the key names given in SerializedName.
     */
    private class GoogleAgeRangeInfo {
        @SerializedName("verificationStatus")
        public int verificationStatus;
        @SerializedName("ageLower")
        public int ageLower;
        @SerializedName("ageUpper")
        public int ageUpper;
    }

    private class VerificationInfo {
        @SerializedName("flag")
        public int flag;
        @SerializedName("verificationStatus")
        public int verificationStatus;
        @SerializedName("ageGroup")
        public String ageGroup;
        @SerializedName("verifySource")
        public int verifySource;
        @SerializedName("hasBoundGuardian")
        public boolean hasBoundGuardian;
    }

    private class GoogleUserIdentificationInfo {
        @SerializedName("flag")
        public int flag;
        @SerializedName("errorMsg")
        public String errorMsg;
        @SerializedName("thirdPartyAgeGroup")
        public GoogleAgeRangeInfo thirdPartyAgeGroup;
        @SerializedName("userVerificationInfo")
        public VerificationInfo userVerificationInfo;
    }

    /**
     * Receives the result as a JSON string in place of the Unity message.
     */
    public interface IUserIdentificationCallback {
        void onRequestGoogleUserIdentification(String userInfoJson);
    }
}
