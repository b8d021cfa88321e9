/*
 * Holds one voice-connect record as an immutable data class, and Gson reads and writes each
 * property under the snake_case key in its @SerializedName, so renaming a property leaves the JSON
 * unchanged.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is non-null with no default, so a Kotlin caller must supply all twelve values, and
 * equality and copy cover all of them.
 */
data class VodkaVoiceConnectPayload(
    @SerializedName("account_id")
    val accountId: String,
    @SerializedName("channel_id")
    val channelId: String,
    @SerializedName("region")
    val region: String,
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("join_result")
    val joinResult: Int,
    @SerializedName("voice_server_ip")
    val voiceServerIp: String,
    @SerializedName("voice_server_port")
    val voiceServerPort: Int,
    @SerializedName("network_typ")
    val networkType: String,
    @SerializedName("is_reconnect")
    val isReconnect: Int,
    @SerializedName("retry_count")
    val retryCount: Int,
    @SerializedName("connect_time")
    val connectTime: Long,
    @SerializedName("connect_result")
    val connectResult: Int,
)
