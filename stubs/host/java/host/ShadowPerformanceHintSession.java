/*
 * Part of the performance hint service stand-in (ShadowPerformanceHintManager): a session keeps
 * its target work duration, the durations reported, and whether it is closed.
 */
package host;

import android.os.Build;
import android.os.PerformanceHintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = PerformanceHintManager.Session.class, minSdk = Build.VERSION_CODES.S)
public class ShadowPerformanceHintSession {
    long targetWorkDurationNanos;
    private final List<Long> reported = new ArrayList<>();
    private boolean closed;

    /**
     * Android's Session rejects a duration that is not positive with IllegalArgumentException, but
     * this method and reportActualWorkDuration keep any value.
     */
    @Implementation
    protected void updateTargetWorkDuration(long targetDurationNanos) {
        targetWorkDurationNanos = targetDurationNanos;
    }

    @Implementation
    protected void reportActualWorkDuration(long actualDurationNanos) {
        reported.add(actualDurationNanos);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    public long getTargetWorkDurationNanos() {
        return targetWorkDurationNanos;
    }

    public List<Long> getReportedDurations() {
        return reported;
    }

    public boolean isClosed() {
        return closed;
    }
}
