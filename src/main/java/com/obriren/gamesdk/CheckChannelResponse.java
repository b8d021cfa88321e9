/*
 * Gson target for a reply carrying status and stream_id; missing keys leave status at 0 and
 * streamId null.
 */
package com.obriren.gamesdk;

import com.google.gson.annotations.SerializedName;

public class CheckChannelResponse {

    @SerializedName("status")
    private int status;

    @SerializedName("stream_id")
    private String streamId;

    public int getStatus() {
        return status;
    }

    public String getStreamId() {
        return streamId;
    }
}
