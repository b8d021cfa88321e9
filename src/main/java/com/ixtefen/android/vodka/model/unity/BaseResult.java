/*
 * A result code and message, sent to Unity as {"message":...,"resultCode":...}.
 */
package com.ixtefen.android.vodka.model.unity;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a result as a code plus text; Gson writes both fields under the names given in their
 * SerializedName annotations, whatever the getters are called.
 */
public class BaseResult {
    @SerializedName("message")
    private String message = "";
    @SerializedName("resultCode")
    private int resultCode;

    public BaseResult() {
    }

    public BaseResult(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMsg() {
        return message;
    }
}
