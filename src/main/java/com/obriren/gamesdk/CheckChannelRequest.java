package com.obriren.gamesdk;

import j.d.d.y.c;

import java.io.Serializable;

/**
 * Request body; sourceId is always serialized as 1 under source_id.
 */
public class CheckChannelRequest implements Serializable {

    @c("source_id")
    private final int sourceId = 1;

    @c("stream_key")
    private final String streamKey;

    @c("device_id")
    private final String deviceId;

    /**
     * The stream ID argument is sent as stream_key.
     */
    public CheckChannelRequest(String streamID,String deviceID){
        streamKey = streamID;
        deviceId = deviceID;
    }
}
