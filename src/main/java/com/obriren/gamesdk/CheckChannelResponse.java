package com.obriren.gamesdk;

import j.d.d.y.c;

/**
 * Response fields are filled by the JSON serializer through the annotated names.
 */
public class CheckChannelResponse {

    @c("status")
    private int status;

    @c("stream_id")
    private String streamId;

    public int getStatus() {
        return status;
    }

    public String getStreamId() {
        return streamId;
    }
}
