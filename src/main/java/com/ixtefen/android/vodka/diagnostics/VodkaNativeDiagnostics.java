/*
 * Thread diagnostics: a watchdog that beats on the main thread and, when a beat is not answered
 * within the stall threshold, logs every thread's stack (again at most every re-dump interval);
 * and a thread dump on request.
 */
package com.ixtefen.android.vodka.diagnostics;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import util.ThreadHops;

public final class VodkaNativeDiagnostics {
    /**
     * Defaults in milliseconds: a beat each second, a stall after 3 s, and no repeat dump within 5
     * s.
     */
    private static int heartbeatMs = 1000;
    private static int stallThresholdMs = 3000;
    private static int reDumpIntervalMs = 5000;
    /**
     * Non-null while the watchdog is enabled. check returns without rescheduling once this is
     * null.
     */
    private static ScheduledFuture<?> next;
    /**
     * Volatile because the main thread writes it and the scheduler thread reads it.
     */
    private static volatile long lastBeat;
    private static long lastDump;

    private VodkaNativeDiagnostics() {
    }

    /**
     * New values apply from the next scheduled check; a check already scheduled keeps its delay.
     */
    public static synchronized void configureWatchdog(int heartbeat, int stallThreshold, int reDumpInterval) {
        heartbeatMs = heartbeat;
        stallThresholdMs = stallThreshold;
        reDumpIntervalMs = reDumpInterval;
    }

    public static synchronized void setWatchdogEnabled(boolean enabled) {
        // Cancelling first means re-enabling never leaves two check chains running.
        if (next != null) {
            next.cancel(false);
            next = null;
        }
        if (enabled) {
            // A fresh beat keeps the first check from seeing an old, stale age.
            lastBeat = SystemClock.uptimeMillis();
            next = ThreadHops.schedule(VodkaNativeDiagnostics::check, heartbeatMs, TimeUnit.MILLISECONDS);
        }
    }

    public static boolean dumpThreads(String reason) {
        StringBuilder dump = new StringBuilder("Thread dump (" + reason + ")\n");
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            dump.append('"').append(entry.getKey().getName()).append("\" ").append(entry.getKey().getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                dump.append("    at ").append(element).append('\n');
            }
        }
        Logger.tag("VodkaDiagnostics").warn("%s", dump);
        // Always returns true.
        return true;
    }

    private static synchronized void check() {
        // A check that was already running when the watchdog was disabled stops here, because
        // cancel(false) does not interrupt it.
        if (next == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // With 3000/5000: a beat 3500 ms old and a last dump 6000 ms ago give a dump; a second
        // stall within 5 s gives none. lastDump starts at 0.
        if (now - lastBeat > stallThresholdMs && now - lastDump > reDumpIntervalMs) {
            lastDump = now;
            dumpThreads("main thread stalled " + (now - lastBeat) + " ms");
        }
        // The beat runs on the main thread, so while that thread is stalled lastBeat keeps ageing.
        ThreadHops.postToMain(() -> lastBeat = SystemClock.uptimeMillis());
        next = ThreadHops.schedule(VodkaNativeDiagnostics::check, heartbeatMs, TimeUnit.MILLISECONDS);
    }
}
