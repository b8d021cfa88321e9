/*
 * Trims the heap after a call is torn down and, when enabled, every interval while the engine
 * lives; each trim asks the runtime to collect and logs what was freed.
 */
package memory;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import util.ThreadHops;

public class MemoryTrimmer {
    private boolean enabled;
    private int intervalMs;
    private boolean verbose;
    private ScheduledFuture<?> next;

    public synchronized void configure(boolean enable, int intervalMs, boolean verbose) {
        this.enabled = enable;
        this.intervalMs = intervalMs;
        this.verbose = verbose;
        stop();
        scheduleNext();
    }

    public void trim(String reason) {
        if (!enabled) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        long before = runtime.totalMemory() - runtime.freeMemory();
        runtime.gc();
        long after = runtime.totalMemory() - runtime.freeMemory();
        if (verbose) {
            Logger.tag("MemoryTrimmer").debug("trim(%s): used %d KB -> %d KB", reason, before / 1024, after / 1024);
        }
    }

    public synchronized void stop() {
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }

    private synchronized void scheduleNext() {
        if (enabled && intervalMs > 0) {
            next = ThreadHops.schedule(() -> {
                trim("periodic");
                scheduleNext();
            }, intervalMs, TimeUnit.MILLISECONDS);
        }
    }
}
