/*
 * Runs AppContextInitializer with the application as soon as its base context is attached, which
 * is before onCreate and before any activity starts.
 */
package com.soldanor.freefireth;

import android.app.Application;
import android.content.Context;

import bootstrap.AppContextInitializer;

public class FFApplication extends Application {
    // region Base

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        AppContextInitializer.initialize(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // endregion
}
