/*
 * Holds one bound account as Gson reads it, keeping the uid as a string through ULongJsonAdapter.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class BoundedAccount {

    @field:SerializedName("create_time")
    private var createTime: Long = 0L

    @field:SerializedName("platform")
    private var platformType: Int = 0

    @field:JsonAdapter(ULongJsonAdapter::class)
    @field:SerializedName("uid")
    private var uid: String = ""

    /**
     * Stays null when the reply has no user_info key, since Gson leaves fields it finds no key for
     * at their defaults.
     */
    @field:SerializedName("user_info")
    private var accountInfo: AccountInfo? = null

}
