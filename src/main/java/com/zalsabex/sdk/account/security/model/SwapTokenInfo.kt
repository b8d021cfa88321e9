/*
 * Copies the token and openId from a swap-token response into a read-only model with a readable
 * toString.
 */
package com.zalsabex.sdk.account.security.model

import security.SwapTokenResponse

class SwapTokenInfo private constructor(
    val token: String,
    val openId: String
) {

    constructor(response: SwapTokenResponse) : this(
        token = response.token,
        openId = response.openId
    )

    override fun toString(): String {
        return "SwapTokenInfo(token: $token, openId: $openId)"
    }
}
