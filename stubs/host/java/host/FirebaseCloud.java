/*
 * Part of the Android host: Firebase Cloud Messaging's delivery on the device. A push message
 * starts the app's messaging service (the one the manifest declares for MESSAGING_EVENT) with the
 * message's data as extras, the way Android starts it.
 */
package host;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FirebaseCloud {
    public static void send(String messageId, String key, String value) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setClassName(app, service.serviceInfo.name)
                .putExtra("google.message_id", messageId)
                .putExtra("google.sent_time", System.currentTimeMillis())
                .putExtra(key, value);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), push)
                .create().startCommand(0, 1).destroy();
    }
}
