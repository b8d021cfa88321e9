/*
 * Models a reply that lists the accounts already bound, the ids of platforms still free to bind,
 * and an optional error text. Equality and hashing cover all three fields. Lists compare element
 * by element in order, and BoundedAccount defines no equals of its own, so its entries compare by
 * identity.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

class BindPlatformInfoResponse(
    @field:SerializedName("bounded_accounts") private val boundedAccounts: List<BoundedAccount>,
    @field:SerializedName("available_platforms") private val availablePlatforms: List<Int>,
    @field:SerializedName("error") private val error: String?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BindPlatformInfoResponse) return false

        if (boundedAccounts != other.boundedAccounts) return false
        if (availablePlatforms != other.availablePlatforms) return false
        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        var result = boundedAccounts.hashCode()
        result = 31 * result + availablePlatforms.hashCode()
        // A null error adds 0 to the hash, which agrees with equals treating two null errors as
        // equal.
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BindPlatformInfoResponse(" +
                "boundedAccounts=$boundedAccounts, " +
                "availablePlatforms=$availablePlatforms, " +
                "error=$error" +
                ")"
    }

}
