/*
 * Collects stats reports of one peer connection. Once the channel has more members than the
 * configured threshold (0 = no threshold), collecting is skipped and the callback gets null.
 */
package media;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStatsCollectorCallback;

public class StatsCollector {
    private final PeerConnection peerConnection;
    private final int skipMemberThreshold;
    private volatile int memberCount;

    public StatsCollector(PeerConnection peerConnection, int skipMemberThreshold) {
        this.peerConnection = peerConnection;
        this.skipMemberThreshold = skipMemberThreshold;
    }

    /** VodkaSDK passes the channel's member count after each member list change. */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void collect(RTCStatsCollectorCallback callback) {
        if (skipMemberThreshold > 0 && memberCount > skipMemberThreshold) {
            callback.onStatsDelivered(null);
            return;
        }
        peerConnection.getStats(callback);
    }
}
