/*
 * Part of the Android host (a Robolectric shadow): the device's alarm service. As on a device,
 * every alarm goes off when its time comes; Robolectric counts each alarm's time from boot, so a
 * wall-clock (RTC) alarm is handed to it as the same moment counted from boot.
 */
package host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class ShadowAlarmClock extends ShadowAlarmManager {
    @Implementation
    @Override
    protected void set(int type, long triggerAtTime, PendingIntent operation) {
        setAutoSchedule(true);
        if (type == AlarmManager.RTC_WAKEUP || type == AlarmManager.RTC) {
            type = type == AlarmManager.RTC ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
            triggerAtTime += SystemClock.elapsedRealtime() - System.currentTimeMillis();
        }
        super.set(type, triggerAtTime, operation);
    }
}
