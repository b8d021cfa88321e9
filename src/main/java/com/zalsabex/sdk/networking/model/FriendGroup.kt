/*
 * Groups friends under a platform number. The uids go through ULongListJsonAdapter so large
 * numeric ids arrive as decimal strings, while friends is read as plain strings.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongListJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class FriendGroup {

    @field:SerializedName("platform")
    var platform: Int = 0
        private set

    @field:SerializedName("friends")
    var friends: List<String> = listOf()
        private set

    @JsonAdapter(ULongListJsonAdapter::class)
    @SerializedName("uids")
    var uids: List<String> = listOf()
        private set

}
