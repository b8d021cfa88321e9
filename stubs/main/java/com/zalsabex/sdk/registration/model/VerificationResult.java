/* Stand-in for the sign-in SDK's user identification result (a sign-in service, not rebuilt). */
package com.zalsabex.sdk.registration.model;

public class VerificationResult {
    private final VerificationData verificationData;
    private final AgeRange ageRange;

    public VerificationResult(VerificationData verificationData, AgeRange ageRange) {
        this.verificationData = verificationData;
        this.ageRange = ageRange;
    }

    public VerificationData getVerificationData() { return verificationData; }
    public AgeRange getAgeRange() { return ageRange; }
}
