/*
 * Serializable request body whose Gson names yield JSON like
 * {"source_id":1,"stream_key":...,"device_id":...}, with source_id fixed at 1 for every instance.
 */
package com.obriren.gamesdk;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckChannelRequest implements Serializable {

    @SerializedName("source_id")
    private final int sourceId = 1;

    @SerializedName("stream_key")
    private final String streamKey;

    @SerializedName("device_id")
    private final String deviceId;

    public CheckChannelRequest(String streamKey,String deviceId){
        this.streamKey = streamKey;
        this.deviceId = deviceId;
    }
}
