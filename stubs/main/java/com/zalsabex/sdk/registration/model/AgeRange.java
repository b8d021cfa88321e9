/* Stand-in for the sign-in SDK's age range (a sign-in service, not rebuilt); a bound may be null. */
package com.zalsabex.sdk.registration.model;

public class AgeRange {
    private final int verificationStatus;
    private final Integer ageLower;
    private final Integer ageUpper;

    public AgeRange(int verificationStatus, Integer ageLower, Integer ageUpper) {
        this.verificationStatus = verificationStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
    }

    public int getVerificationStatus() { return verificationStatus; }
    public Integer getAgeLower() { return ageLower; }
    public Integer getAgeUpper() { return ageUpper; }
}
