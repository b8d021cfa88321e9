/* Stand-in for the sign-in SDK's verification record (a sign-in service, not rebuilt), read from its server. */
package com.zalsabex.sdk.registration.model;

public class VerificationData {
    private String status;
    private String ageGroup;
    private int verifySource;
    private boolean boundGuardian;

    public String getStatus() { return status; }
    public String getAgeGroup() { return ageGroup; }
    public int getVerifySource() { return verifySource; }
    public boolean hasBoundGuardian() { return boundGuardian; }
}
