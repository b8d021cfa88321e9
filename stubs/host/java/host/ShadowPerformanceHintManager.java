/*
 * Stand-in for the device's performance hint service behind android.os.PerformanceHintManager
 * (Android 12+), which Robolectric lacks: a Robolectric shadow (robolectric.properties) that hands
 * out sessions whose shadow, ShadowPerformanceHintSession, keeps their target and reported work
 * durations. The preferred update rate is one frame at 60 Hz.
 */
package host;

import android.os.Build;
import android.os.PerformanceHintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = PerformanceHintManager.class, minSdk = Build.VERSION_CODES.S)
public class ShadowPerformanceHintManager {
    private static final AtomicLong nextSession = new AtomicLong(1);

    @Implementation
    protected static PerformanceHintManager create() {
        return ReflectionHelpers.callConstructor(PerformanceHintManager.class, ClassParameter.from(long.class, 1L));
    }

    @Implementation
    protected long getPreferredUpdateRateNanos() {
        return 16_666_667L;
    }

    @Implementation
    protected PerformanceHintManager.Session createHintSession(int[] tids, long initialTargetWorkDurationNanos) {
        PerformanceHintManager.Session session = new PerformanceHintManager.Session(nextSession.getAndIncrement());
        ShadowPerformanceHintSession shadow = Shadow.extract(session);
        shadow.targetWorkDurationNanos = initialTargetWorkDurationNanos;
        return session;
    }
}
