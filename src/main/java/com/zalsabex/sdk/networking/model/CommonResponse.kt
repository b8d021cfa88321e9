/*
 * Base reply model whose code starts as the error code. isSuccess therefore holds only when a
 * parsed result equals the success code.
 */
package com.zalsabex.sdk.networking.model

import com.ixtefen.pay.android.ErrorCode
import com.google.gson.annotations.SerializedName

open class CommonResponse {

    @field:SerializedName("result")
    val code: Int = ErrorCode.ERROR.code

    @field:SerializedName("error")
    var error: String = ""
        private set

    val isSuccess: Boolean
        get() = code == ErrorCode.SUCCESS.code

}
