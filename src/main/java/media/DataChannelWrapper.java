/*
 * Keeps one data channel alive: while it is open and ICE connected it sends a small ping every
 * interval, and it counts the bytes sent and received for the engine's rate getters.
 */
package media;

import com.ixtefen.android.vodka.engine.WebRTCEngine;

import org.webrtc.DataChannel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import listener.ReportConfig;
import util.ThreadHops;

/**
 * The byte counts are volatile so the rate getters can read them without the lock. ping and stop
 * share the lock, so a stop never interleaves with a ping that is rescheduling itself.
 */
public class DataChannelWrapper {
    private final DataChannel dataChannel;
    private final WebRTCEngine engine;
    private final ReportConfig reportConfig;
    private final int pingIntervalMs;
    private volatile long startedAtMs;
    private volatile long sentBytes;
    private volatile long receivedBytes;
    private ScheduledFuture<?> next;
    private boolean running;

    public DataChannelWrapper(DataChannel dataChannel, WebRTCEngine engine, ReportConfig reportConfig, int pingIntervalMs) {
        this.dataChannel = dataChannel;
        this.engine = engine;
        this.reportConfig = reportConfig;
        this.pingIntervalMs = pingIntervalMs;
    }

    public synchronized void start() {
        running = true;
        startedAtMs = System.currentTimeMillis();
        // Only incoming messages are counted; buffered-amount and state changes are ignored.
        dataChannel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                receivedBytes += buffer.data.remaining();
            }
        });
        // The first ping fires one interval after start, not at once.
        next = ThreadHops.schedule(this::ping, pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        // cancel(false) does not stop a task that has already started, so clearing running is what
        // makes a queued ping return without rescheduling.
        running = false;
        if (next != null) {
            next.cancel(false);
            next = null;
        }
        dataChannel.unregisterObserver();
        dataChannel.close();
    }

    /**
     * Both rates are averages since start, not over the last interval.
     */
    public double getReceiveRate() {
        return perSecond(receivedBytes);
    }

    public double getSendRate() {
        return perSecond(sentBytes);
    }

    private synchronized void ping() {
        if (!running) {
            return;
        }
        // A closed channel or a lost ICE connection skips this ping but keeps the loop running, so
        // sending resumes once both recover.
        if (dataChannel.state() == DataChannel.State.OPEN && engine.isConnected()) {
            // With no report config the account part is empty, which gives "ping  <millis>".
            String account = reportConfig != null ? reportConfig.getBindAccountId() : "";
            byte[] bytes = ("ping " + account + " " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
            if (dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
                // Only bytes the channel accepted are counted; send returns false when it refuses
                // them.
                sentBytes += bytes.length;
            }
        }
        next = ThreadHops.schedule(this::ping, pingIntervalMs, TimeUnit.MILLISECONDS);
    }

    private double perSecond(long bytes) {
        long elapsedMs = System.currentTimeMillis() - startedAtMs;
        // Example: 12,000 bytes counted 6,000 ms after start give 2,000 bytes per second. Zero
        // elapsed time gives 0 instead of dividing by zero.
        return elapsedMs > 0 ? bytes * 1000.0 / elapsedMs : 0;
    }
}
