/*
 * Part of the Android host (a Robolectric shadow): the device's alarm service. As on a device,
 * every alarm goes off when its time comes; Robolectric counts each alarm's time from boot, so a
 * wall-clock (RTC) alarm is handed to it as the same moment counted from boot. There is one alarm
 * service: the AlarmManager of every context (the application's, each activity's) holds the same
 * alarms, made anew for each test and run (Reset, a Robolectric plugin in META-INF/services).
 */
package host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.PriorityQueue;

@Implements(AlarmManager.class)
public class ShadowAlarmClock extends ShadowAlarmManager {
    private static PriorityQueue<?> alarms;

    public ShadowAlarmClock() throws ReflectiveOperationException {
        Field queue = ShadowAlarmManager.class.getDeclaredField("scheduledAlarms");
        queue.setAccessible(true);
        if (alarms == null) alarms = (PriorityQueue<?>) queue.get(this);
        else queue.set(this, alarms);
    }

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

    public static class Reset implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            alarms = null;
        }
    }
}
