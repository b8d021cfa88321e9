/*
 * The report settings WebRTCEngine and its data channel read from their owner, and where they
 * hand usage metrics.
 */
package listener;

public interface ReportConfig {
    String getBindAccountId();

    boolean isEventReportEnabled();

    boolean isReportEnabled();

    void reportMetrics(float penTouchDurationSec, float statDurationSec, float finishedDurationSec, float waitPenTouchDurationSec);
}
