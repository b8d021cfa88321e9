/*
 * Wraps Android's PerformanceHintManager so Unity code can open hint sessions and refer to them by
 * integer handles. createHintSession takes a handle from a static counter and stores the system
 * session in a static map. The report, update and destroy calls look the session up by that handle
 * under the map's lock, so they can be called from different threads. Below API S these calls
 * return RESULT_UNSUPPORTED or do nothing.
 */
package com.ixtefen.unity.adpf;

import android.app.Activity;
import android.os.Build;
import android.os.PerformanceHintManager;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class PerfHintManager extends MsgToUnity {
    private static final String LOG_TAG = "PerfHintMgr";
    public static final int RESULT_FALSE = 0;
    public static final int RESULT_TRUE = 1;
    public static final int RESULT_UNSUPPORTED = -1;

    private static final PerfHintManager _I = new PerfHintManager();

    /**
     * Lazily filled by PerfHintMgr and then reused for every session.
     */
    private static PerformanceHintManager _PerfHintMgr = null;
    /**
     * Maps the handles given to callers to live sessions; entries leave only through
     * destroyHintSession.
     */
    private static Map<Integer, PerformanceHintManager.Session> _PerfHintMgrSessions = new HashMap<Integer, PerformanceHintManager.Session>();
    /**
     * Last handle issued; handles start at 1 and count up, which keeps them apart from
     * RESULT_UNSUPPORTED (-1).
     */
    private static Integer _SessionId = 0;

    private static final PerfHintManager I() {
        return _I;
    }

    private static PerformanceHintManager PerfHintMgr() {
        if (_PerfHintMgr == null) {
            Activity unityActivity = UnityPlayer.currentActivity;
            if (unityActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    _PerfHintMgr = unityActivity.getSystemService(PerformanceHintManager.class);
                }
            }
        }
        return _PerfHintMgr;
    }

    private static void _ToUnity(String name, String msg) {
        I().toUnity(name, msg);
    }

    /**
     * Returns RESULT_UNSUPPORTED below API S and also when tids is null or targetNs is not
     * positive; otherwise it returns a new handle, for example 1 for the first call and 2 for the
     * next.
     */
    public static int createHintSession(Integer[] tids, long targetNs) {
        int rst = RESULT_UNSUPPORTED;
        if (supportHintSession()) {
            if (tids != null && 0 < targetNs) {
                Integer request = 0;
                // _SessionId is reassigned on every increment, so lock on a stable object
                synchronized (PerfHintManager.class) {
                    request = ++_SessionId;
                }

                // The platform call takes a primitive int array, so each boxed thread id is
                // unboxed here; a null element would throw a NullPointerException.
                int[] rpcTids = new int[tids.length];
                for (int indexTid = 0; indexTid < tids.length; ++indexTid) {
                    rpcTids[indexTid] = tids[indexTid];
                }

                synchronized (_PerfHintMgrSessions) {
                    _PerfHintMgrSessions.put(request, PerfHintMgr().createHintSession(rpcTids, targetNs));
                    rst = request;
                }
            }
        }
        return rst;
    }

    public static void destroyHintSession(int handle) {
        if (supportHintSession()) {
            synchronized (_PerfHintMgrSessions) {
                // An unknown or already destroyed handle finds no session, and the call does
                // nothing.
                PerformanceHintManager.Session session = _PerfHintMgrSessions.get(handle);
                if (session != null) {
                    session.close();
                    // Removing the entry after close stops later reports and updates on this
                    // handle from reaching a closed session.
                    _PerfHintMgrSessions.remove(handle);
                }
            }
        }
    }

    /**
     * Returns the platform's preferred interval in nanoseconds, or RESULT_UNSUPPORTED (-1) widened
     * to long below API S.
     */
    public static long getPreferredUpdateRateNanos() {
        if (supportPreferredUpdateRateNanos()) {
            return PerfHintMgr().getPreferredUpdateRateNanos();
        } else {
            return RESULT_UNSUPPORTED;
        }
    }

    public static void reportActualWorkDuration(int handle, long durationNs) {
        if (supportHintSession()) {
            synchronized (_PerfHintMgrSessions) {
                PerformanceHintManager.Session session = _PerfHintMgrSessions.get(handle);
                if (session != null) {
                    session.reportActualWorkDuration(durationNs);
                }
            }
        }
    }

    public static int setPreferPowerEfficiency(int handle, boolean enable) {
        int rst = RESULT_UNSUPPORTED;
        if (supportSetPowerEfficiencyForHintSession()) {
            rst = RESULT_FALSE;
        }
        return rst;
    }

    public static int setThreadsToHintSession(int handle, int[] tids) {
        int rst = RESULT_UNSUPPORTED;
        if (supportSetThreadsToHintSession()) {
            rst = RESULT_FALSE;
        }
        return rst;
    }

    public static void setUnitySendMessageGameObjectName(String name) {
        I().setGameObjectName(name);
    }

    public static boolean supportHintSession() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    }

    public static boolean supportPreferredUpdateRateNanos() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
    }

    public static boolean supportSetPowerEfficiencyForHintSession() {
        return false;
    }

    public static boolean supportSetThreadsToHintSession() {
        return false;
    }

    public static void updateTargetWorkDuration(int handle, long targetNs) {
        if (supportHintSession()) {
            synchronized (_PerfHintMgrSessions) {
                PerformanceHintManager.Session session = _PerfHintMgrSessions.get(handle);
                if (session != null) {
                    session.updateTargetWorkDuration(targetNs);
                }
            }
        }
    }

    @Override
    protected String LogTag() {
        return LOG_TAG;
    }
}
