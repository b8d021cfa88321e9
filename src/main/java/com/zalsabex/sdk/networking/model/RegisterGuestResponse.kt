/*
 * Reply to guest registration. The uid sits inside a nested data object, and the top-level uid
 * property reads it from there.
 */
package com.zalsabex.sdk.networking.model

import com.zalsabex.sdk.networking.ULongJsonAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class RegisterGuestResponse {

    @SerializedName("error")
    var error: String? = null
        private set

    @SerializedName("data")
    private var data: Data = Data()

    /**
     * Gives an empty string when the reply had no data or no uid, since both start at their
     * defaults.
     */
    val uid: String
        get() = data.uid

    class Data {

        @JsonAdapter(ULongJsonAdapter::class)
        @SerializedName("uid")
        var uid: String = ""
            private set

    }

}
