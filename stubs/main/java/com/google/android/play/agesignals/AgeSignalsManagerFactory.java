/*
 * Stand-in for Play Age Signals' AgeSignalsManagerFactory. The Play Store, which answers age signal
 * requests, is not on this device, so the manager made here fails every request the way the API
 * does on such a device: with an AgeSignalsException of code API_NOT_AVAILABLE.
 */
package com.google.android.play.agesignals;

import android.content.Context;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;

public class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {}

    public static AgeSignalsManager create(Context context) {
        return request -> {
            TaskCompletionSource<AgeSignalsResult> source = new TaskCompletionSource<>();
            source.setException(new AgeSignalsException(AgeSignalsErrorCode.API_NOT_AVAILABLE));
            return source.getTask();
        };
    }
}
