/*
 * Holds a user's gender, nickname, email and icon, which Gson fills through the serialized names.
 * Equality, hashing and the string form all use those four fields.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

class AccountInfo(
    @field:SerializedName("gender") private val gender: Int,
    @field:SerializedName("nickname") private val nickName: String,
    @field:SerializedName("email") private val email: String,
    @field:SerializedName("icon") private val icon: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountInfo) return false

        if (gender != other.gender) return false
        if (nickName != other.nickName) return false
        if (email != other.email) return false
        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash starts from the gender number and folds in each string's hash with a factor of
        // 31. For gender 1 and string hashes a, b, c it gives ((31*1+a)*31+b)*31+c.
        var result = gender
        result = 31 * result + nickName.hashCode()
        result = 31 * result + email.hashCode()
        result = 31 * result + icon.hashCode()
        return result
    }

    override fun toString(): String {
        return "AccountInfo(" +
                "gender=$gender, " +
                "nickName=$nickName, " +
                "email=$email, " +
                "icon=$icon" +
                ")"
    }

}
