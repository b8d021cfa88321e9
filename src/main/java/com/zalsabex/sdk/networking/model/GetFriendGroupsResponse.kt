/*
 * Reply with an optional error text and the friend groups, which stay an empty list when absent.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

class GetFriendGroupsResponse {

    @field:SerializedName("error")
    var error: String? = null
        private set

    @field:SerializedName("friends_groups")
    var groups: List<FriendGroup> = listOf()
        private set

}
