/*
 * Stand-in for Play Age Signals' FakeAgeSignalsManager: answers every request with the result or
 * the exception set last (a null result when neither was set).
 */
package com.google.android.play.agesignals.testing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class FakeAgeSignalsManager implements AgeSignalsManager {
    private AgeSignalsResult nextResult;
    private AgeSignalsException nextException;

    public synchronized void setNextAgeSignalsResult(AgeSignalsResult result) {
        nextResult = result;
        nextException = null;
    }

    public synchronized void setNextAgeSignalsException(AgeSignalsException exception) {
        nextException = exception;
        nextResult = null;
    }

    @Override
    public synchronized Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        TaskCompletionSource<AgeSignalsResult> source = new TaskCompletionSource<>();
        if (nextException != null) {
            source.setException(nextException);
        } else {
            source.setResult(nextResult);
        }
        return source.getTask();
    }
}
