/*
 * Collects event JSON strings into one report body: addEvent opens the event_list array and joins
 * events with commas, and toString closes the array and appends the session fields fixed at
 * construction.
 */
package com.obriren.gamesdk;

public class SdkEventBuilder {
    public static final int PLATFORM_IOS = 1;
    public static final int PLATFORM_ANDROID = 2;

    /**
     * Events per batch before addEvent reports the batch as full.
     */
    private static final int MAX_SIZE = 200;

    private final String packageName;
    private final String streamKey;
    private final String streamId;
    private final String version;
    private final String gameAccountId;

    private final String deviceId;

    /**
     * No setter, so every report here carries the Android platform code.
     */
    private int platform = PLATFORM_ANDROID;

    private int eventCount = 0;
    private StringBuilder stringBuilder = new StringBuilder();

    public SdkEventBuilder(String packageName, String streamId, String streamKey, String version, String accountId, String deviceId) {
        this.packageName = packageName;
        this.streamId = streamId;

        this.streamKey = streamKey;
        this.version = version;
        this.gameAccountId = accountId;
        this.deviceId = deviceId;
    }

    /**
     * Returns true on the 200th event and on any event after it.
     */
    public boolean addEvent(String newEvent) {
        stringBuilder.append(eventCount == 0 ? "{\"event_list\":[" : ",").append(newEvent);
        eventCount += 1;
        return eventCount >= MAX_SIZE;
    }

    @Override
    public String toString() {
        return stringBuilder.append("],\"package_name\":\"").append(packageName)
                .append("\",\"platform\":").append(platform)
                .append(",\"stream_id\":\"").append(streamId)
                .append("\",\"stream_key\":\"").append(streamKey)
                .append("\",\"version\":\"").append(version).append("\",\"account_id\":\"").append(gameAccountId).append("\",\"device_id\": \"").append(deviceId)
                .append("\"}").toString();
    }

}
