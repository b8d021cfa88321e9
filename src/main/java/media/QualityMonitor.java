/*
 * Samples the connection's stats every report interval once ICE is connected: bytes and loss
 * for the engine's getters, and a voice-quality report when events are reported. The remote
 * address comes from the server's ICE candidates.
 */
package media;

import com.ixtefen.android.vodka.engine.WebRTCEngine;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import network.ReportSink;
import route.AudioRouteManager;
import util.ThreadHops;

/**
 * One sample runs per interval. sample asks the collector for stats, and update stores the numbers
 * in volatile fields that the getters read from any thread.
 */
public class QualityMonitor {
    private final StatsCollector collector;
    private final WebRTCEngine engine;
    private final AudioRouteManager routeManager;
    private volatile String remoteIp = "";
    private volatile int remotePort;
    private volatile long sentBytes;
    private volatile long receivedBytes;
    private volatile float sendLossRate;
    private volatile float receiveLossRate;
    private ScheduledFuture<?> next;
    private boolean running;

    public QualityMonitor(StatsCollector collector, WebRTCEngine engine, AudioRouteManager routeManager) {
        this.collector = collector;
        this.engine = engine;
        this.routeManager = routeManager;
    }

    public synchronized void start() {
        if (!running) {
            running = true;
            // The running check keeps a second start from adding a second sampling chain. The
            // first sample runs at once.
            sample();
        }
    }

    public synchronized void release() {
        // A sample that is already queued sees running false and stops without rescheduling.
        running = false;
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }

    public void setRemoteAddress(String ip, int port) {
        // The address is stored as given and is only read by the getters and the voice-quality
        // report.
        remoteIp = ip == null ? "" : ip;
        remotePort = port;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public float getSendLossRate() {
        return sendLossRate;
    }

    public float getReceiveLossRate() {
        return receiveLossRate;
    }

    private synchronized void sample() {
        if (!running) {
            return;
        }
        // Collection is asynchronous, so update may run after the next sample has been scheduled.
        collector.collect(this::update);
        // The interval is read from the engine on every sample, so a changed interval applies from
        // the next one.
        next = ThreadHops.schedule(this::sample, engine.getQualityUploadIntervalMs(), TimeUnit.MILLISECONDS);
    }

    private void update(RTCStatsReport report) {
        // A skipped collection delivers null, and the previous values stay.
        if (report == null) {
            return;
        }
        Map<String, Object> out = null;
        Map<String, Object> in = null;
        Map<String, Object> pair = null;
        // When a report holds several stats of one type, the last one in map order wins. Only a
        // succeeded candidate pair supplies round-trip times.
        for (RTCStats stats : report.getStatsMap().values()) {
            if ("outbound-rtp".equals(stats.getType())) {
                out = stats.getMembers();
            } else if ("inbound-rtp".equals(stats.getType())) {
                in = stats.getMembers();
            } else if ("candidate-pair".equals(stats.getType()) && "succeeded".equals(stats.getMembers().get("state"))) {
                pair = stats.getMembers();
            }
        }
        // A missing stats object or member reads as 0, so a report without audio streams sets
        // every count to zero.
        long packetsSent = number(out, "packetsSent").longValue();
        long resent = number(out, "retransmittedPacketsSent").longValue();
        long packetsReceived = number(in, "packetsReceived").longValue();
        long lost = number(in, "packetsLost").longValue();
        sentBytes = number(out, "bytesSent").longValue();
        receivedBytes = number(in, "bytesReceived").longValue();
        // The send rate is the share of sent packets that were retransmitted, e.g. 10 of 200 gives
        // 0.05. Zero packets sent give 0.
        sendLossRate = packetsSent > 0 ? (float) resent / packetsSent : 0F;
        // Example: 95 packets received and 5 lost give 5 / 100 = 0.05.
        receiveLossRate = packetsReceived + lost > 0 ? (float) lost / (packetsReceived + lost) : 0F;
        ReportSink sink = engine.getReportSink();
        // The getters' values are refreshed even when no report is sent.
        if (sink == null || !engine.shouldReportEvents()) {
            return;
        }
        // WebRTC stats give round-trip times and delays in seconds.
        double rtt = number(pair, "currentRoundTripTime").doubleValue();
        double jitterBufferDelay = number(in, "jitterBufferDelay").doubleValue();
        // bbDelay is the jitter buffer delay per received packet in ms, e.g. 12 s over 600 packets
        // gives 20 ms. ping is the current round-trip time in ms. Without a route manager, both
        // route fields are "unknown".
        sink.reportVoiceQuality(engine.getChannelId(), resent, packetsSent, receiveLossRate, remoteIp, remotePort,
                number(out, "totalPacketSendDelay").doubleValue(), number(in, "jitter").doubleValue(),
                number(in, "totalPlayoutDelay").doubleValue(), jitterBufferDelay, rtt,
                number(pair, "totalRoundTripTime").doubleValue(),
                packetsReceived > 0 ? jitterBufferDelay * 1000 / packetsReceived : 0, rtt * 1000,
                routeManager != null ? routeManager.getRouteKey() : "unknown",
                routeManager != null ? routeManager.getRouteDetail() : "unknown");
    }

    private static Number number(Map<String, Object> members, String key) {
        Object value = members == null ? null : members.get(key);
        // Non-numeric values also count as 0, so callers never get null.
        return value instanceof Number ? (Number) value : 0;
    }
}
