/*
 * Copies the verification status and age group from a verification response once, at construction.
 */
package com.zalsabex.sdk.networking.model

import verification.UserVerificationResponse

class UserVerificationInfo(response: UserVerificationResponse) {

    val verificationStatus: String = response.verificationStatus
    val ageGroup: String = response.ageGroup

}
