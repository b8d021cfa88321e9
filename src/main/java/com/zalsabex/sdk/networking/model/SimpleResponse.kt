/*
 * Reply holding only a result code, which stays -1 when absent.
 */
package com.zalsabex.sdk.networking.model

import com.google.gson.annotations.SerializedName

class SimpleResponse {

    @field:SerializedName("result")
    var result: Int = -1
        private set

}
