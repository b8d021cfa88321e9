package bootstrap;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context from the moment FFApplication attaches its base context, for code
 * that runs before any activity exists.
 */
public final class AppContextInitializer {
    private static Context sAppContext;

    private AppContextInitializer() {}

    public static void initialize(Application application) {
        sAppContext = application;
    }

    public static Context getAppContext() {
        return sAppContext;
    }
}
