package com.zalsabex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsabex.sdk.plugin.PluginManager;

import org.robolectric.RuntimeEnvironment;


/** A platform's sign-in app as the tests play it. */
public final class PlatformApp {
    private PlatformApp() {}

    public static void install() {
        ComponentName app = new ComponentName("com.example.platform", "com.example.platform.SignIn");
        IntentFilter filter = new IntentFilter(PluginManager.ACTION_AUTH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The app answers the sign-in that the activity asked it for: the user, or a cancel if uid is null. */
    public static void answer(Activity activity, String uid) {
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(ask, uid == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("uid", uid).putExtra("name", "Kai"));
    }
}
