/*
 * Wraps a bind-info response in a read-only model. Its only public constructor copies the mobile
 * and email fields from the response and computes a cool-down flag from the remaining time.
 */
package com.zalsabex.sdk.account.security.model

import security.BindInfoResponse

class SecurityVerifierBindInfo private constructor(
    val mobile: String,
    val email: String,
    val mobileToBe: String,
    val emailToBe: String,
    val remainingCoolDownTime: Long,
    val isInCoolDown: Boolean
) {

    constructor(response: BindInfoResponse) : this(
        mobile = response.mobile,
        email = response.email,
        mobileToBe = response.mobileToBe,
        emailToBe = response.emailToBe,
        remainingCoolDownTime = response.remainingCoolDownTime,
        isInCoolDown = response.remainingCoolDownTime > 0
    )

    override fun toString(): String {
        return "SecurityVerifierBindInfo(" +
                "mobile='$mobile', " +
                "email='$email', " +
                "mobileToBe='$mobileToBe', " +
                "emailToBe='$emailToBe', " +
                "remainingCoolDownTime=$remainingCoolDownTime, " +
                "isInCoolDown=$isInCoolDown" +
                ")"
    }

}
