/*
 * Checks the hint-session wrapper. Creating a session returns an integer handle that keys the
 * manager's static session map. Target updates and reported durations reach the session behind
 * that handle. After destroy, the session is closed and further reports are not recorded. A
 * request with null thread ids or a zero target gets -1 instead of a handle.
 */
package com.ixtefen.unity.adpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.PerformanceHintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

import host.Calls;
import host.EngineHost;
import host.ShadowPerformanceHintSession;

@RunWith(RobolectricTestRunner.class)
public class PerfHintManagerTest {
    private static final String P = "com.ixtefen.unity.adpf.PerfHintManager.";

    @Test
    public void sessionTakesTargetsAndReportsUntilDestroyed() throws Exception {
        EngineHost.startGame();
        String out = Calls.run(P + "getPreferredUpdateRateNanos()",
                "h = " + P + "createHintSession([1, 2], 16000000L)",
                P + "updateTargetWorkDuration(h, 8000000L)",
                P + "reportActualWorkDuration(h, 9000000L)");
        // 16666667 ns is the preferred update rate: one frame at 60 Hz, rounded up.
        assertTrue(out, out.contains("= 16666667"));
        // Pulls the handle out of the "h = " line in the transcript.
        int handle = Integer.parseInt(out.replaceAll("(?s).*\nh = (\\d+).*", "$1"));
        Map<Integer, PerformanceHintManager.Session> sessions =
                ReflectionHelpers.getStaticField(PerfHintManager.class, "_PerfHintMgrSessions");
        ShadowPerformanceHintSession session = Shadow.extract(sessions.get(handle));
        assertEquals(8000000L, session.getTargetWorkDurationNanos());
        assertEquals(Arrays.asList(9000000L), session.getReportedDurations());

        Calls.run(P + "destroyHintSession(" + handle + ")", P + "reportActualWorkDuration(" + handle + ", 1L)");
        assertTrue(session.isClosed());
        // The report made after destroy left the recorded list unchanged.
        assertEquals(Arrays.asList(9000000L), session.getReportedDurations());
    }

    @Test
    public void invalidRequestsGetNoSession() throws Exception {
        EngineHost.startGame();
        String out = Calls.run(P + "createHintSession(null, 1L)", P + "createHintSession([1], 0L)");
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is exactly how
        // many times "= -1" appears: once per rejected request.
        assertEquals(2, out.split("= -1", -1).length - 1);
    }
}
