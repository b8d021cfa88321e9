/*
 * Signaling login report that Gson serializes using the snake_case key names given in the
 * annotations; isReconnect is carried as an Int, not a Boolean.
 */
package com.ixtefen.android.vodka.model

import com.google.gson.annotations.SerializedName

/**
 * The networkType property is written under the key network_typ, so changing that annotation
 * changes the serialized output.
 */
data class VodkaSignalingLoginPayload(
    @SerializedName("account_id") val accountId: String,
    @SerializedName("channel_id") val channelId: String,
    @SerializedName("region") val region: String,
    @SerializedName("app_key") val appKey: String,
    @SerializedName("signaling_server_ip") val signalingServerIp: String,
    @SerializedName("signaling_server_port") val signalingServerPort: Int,
    @SerializedName("network_typ") val networkType: String,
    @SerializedName("is_reconnect") val isReconnect: Int,
    @SerializedName("retry_count") val retryCount: Int,
    @SerializedName("login_time") val loginTime: Long,
    @SerializedName("login_result") val loginResult: String
)
