/*
 * Stand-in for Android's part in running the app's services, which Robolectric only records:
 * run() creates and starts each service the app started since the last call, with its intent,
 * and destroys each one it stopped, printing each step and a foreground service's notification.
 */
package host;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class Services {
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private Services() {}

    public static void run() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create();
                running.put(name, service);
            }
            // The startId counts up across all services, whereas Android numbers each service's
            // start requests separately. All starts since the last run are handled before any
            // stops.
            service.withIntent(intent).startCommand(0, ++startId);
            Notification notification = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("service " + name.getShortClassName() + " started with " + intent.getExtras()
                    + (notification == null ? "" : ", in the foreground: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = running.remove(intent.getComponent());
            if (service != null) {
                service.destroy();
                System.out.println("service " + intent.getComponent().getShortClassName() + " stopped");
            }
        }
    }
}
