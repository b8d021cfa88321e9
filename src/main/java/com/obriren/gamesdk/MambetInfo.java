/*
 * Immutable pair of stream key and device id, with a getter for each.
 */
package com.obriren.gamesdk;

public class MambetInfo {

    private final String streamKey;

    private final String deviceId;

    public MambetInfo(String streamKey, String deviceId) {
        this.streamKey = streamKey;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getStreamKey() {
        return streamKey;
    }
}
