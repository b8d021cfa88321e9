/*
 * Bytes received and sent on the voice connection, as getAverageTrafficStats hands them to Unity.
 */
package com.ixtefen.android.vodka.model;

public class TrafficStats {
    public final long receivedBytes;
    public final long sentBytes;

    public TrafficStats(long receivedBytes, long sentBytes) {
        this.receivedBytes = receivedBytes;
        this.sentBytes = sentBytes;
    }
}
