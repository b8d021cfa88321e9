/*
 * Gson payload holding an error code and message under capitalised key names.
 */
package com.ixtefen.sdkunity;

import com.google.gson.annotations.SerializedName;

public class MSDKResult {
    @SerializedName("ErrorCode")
    public int errorCode;
    @SerializedName("ErrorMessage")
    public String errorMessage;
}
