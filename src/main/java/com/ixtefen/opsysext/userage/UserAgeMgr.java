/*
 * Connects a Unity game to the Play age signals API. A caller first sets one static callback, then
 * calls requestAgeVerification, which checks for a current Unity activity and queues work on a
 * one-thread executor. That work builds a manager from the application context and starts
 * checkAgeSignals. The task's completion listener runs on the same executor and passes the task to
 * handleResult, which flattens success or failure into a fixed argument list using -1 and
 * empty-string placeholders. Every outcome, including early errors, goes through invokeCallback,
 * which posts to the main looper so the callback runs on the main thread.
 */
package com.ixtefen.opsysext.userage;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import agestatus.AgeStatusMapper;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UserAgeMgr {
    /**
     * One thread runs every request body and every completion listener, so work for successive
     * requests never runs concurrently and is handled in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Shared by all requests and read only when a result is ready, not when the request starts; if
     * it is null at that moment the result is logged and discarded.
     */
    private static IUserAgeMgrCallback callback_ = null;

    // Accessors used by the anonymous inner classes

    /**
     * Get the current callback
     */
    static IUserAgeMgrCallback getCallback() {
        return callback_;
    }

    /**
     * Get executor for task callbacks
     */
    static Executor getExecutor() {
        return executor;
    }

    /**
     * Get AgeSignalsManager for given context
     */
    static AgeSignalsManager getManager(Context context) {
        return getAgeSignalsManager(context);
    }

    /**
     * Check age verification status by issuing a new verification request
     */
    public static void checkAgeVerificationStatus(long callback_id) {
        requestAgeVerification(callback_id);
    }

    /**
     * Called when a task completes
     */
    static void onTaskComplete(long callback_id, Task<AgeSignalsResult> task) {
        handleResult(callback_id, task);
    }

    /**
     * Called to report an error result
     */
    static void reportResult(long callback_id, int status, String user_install_id,
                            String error_code, String error, int approved_above_age,
                            int most_recent_approval_date, long attest_time) {
        // Routes errors found on the executor through the same main-thread delivery that task
        // results use.
        invokeCallback(callback_id, status, user_install_id, error_code, error,
                      approved_above_age, most_recent_approval_date, attest_time);
    }

    /**
     * Get AgeSignalsManager instance for the given context
     */
    private static AgeSignalsManager getAgeSignalsManager(Context context) {
        // A null context yields null, which isAvailable turns into false and the request path
        // turns into API_NOT_AVAILABLE.
        if (context == null) {
            Log.w("UserAgeMgr", "getAgeSignalsManager: context is null");
            return null;
        }

        try {
            // Builds a fresh manager on every call with nothing cached; any exception from the
            // factory is logged and becomes null, like a missing context.
            return AgeSignalsManagerFactory.create(context);
        } catch (Exception e) {
            Log.e("UserAgeMgr", "getAgeSignalsManager: Exception creating manager", e);
            return null;
        }
    }

    /**
     * Set the callback to receive event notifications
     * @param new_callback Callback to set
     */
    public static void setCallback(IUserAgeMgrCallback new_callback) {
        callback_ = new_callback;
    }

    /**
     * Handle the result of the verification request
     */
    private static void handleResult(long callback_id, Task<AgeSignalsResult> task) {
        // There are four outcomes: a successful non-null result, a successful but null result, a
        // failure carrying an AgeSignalsException, and any other failure; each ends in exactly one
        // invokeCallback.
        if (task.isSuccessful()) {
            AgeSignalsResult result = task.getResult();
            if (result != null) {
                String user_install_id = result.installId();
                Integer age_signals_status = result.userStatus();
                Integer age_lower = result.ageLower();
                Integer age_upper = result.ageUpper();
                Date approval_date = result.mostRecentApprovalDate();

                // The API's status is translated by AgeStatusMapper into this extension's own
                // status code before it reaches the callback.
                int userAgeStatus = AgeStatusMapper.toUserAgeStatus(age_signals_status);

                // A missing bound becomes -1 so the callback's int slots always get a value; the
                // lower bound goes in the approved_above_age slot and the upper bound in the
                // most_recent_approval_date slot.
                int minAge = age_lower != null ? age_lower : -1;
                int maxAge = age_upper != null ? age_upper : -1;
                // Milliseconds are truncated by integer division, so 90500 ms gives 90; a missing
                // date gives -1.
                long approvalTimeSec = approval_date != null ? approval_date.getTime() / 1000 : -1;  // Android: seconds

                // Success is sent with an empty error code and message, and a null install id is
                // replaced by an empty string.
                invokeCallback(callback_id, userAgeStatus, user_install_id != null ? user_install_id : "",
                    "", "", minAge, maxAge, approvalTimeSec);
                return;
            }
            // A successful task with no result is still reported as an error, with status -1 and
            // its own code.
            invokeCallback(callback_id, -1, "", "ANDROID_NULL_RESULT", "", -1, -1, -1);
            return;
        }

        Throwable exception = task.getException();
        // instanceof is also false for a null exception, so that case falls through to the generic
        // branch below.
        if (exception instanceof AgeSignalsException) {
            AgeSignalsException ageSignalsError = (AgeSignalsException) exception;
            int errorCode = ageSignalsError.getErrorCode();
            // The numeric API error code is sent as a name string, so error_code is text on every
            // error path.
            String errorCodeStr = AgeStatusMapper.toErrorCodeName(errorCode);

            invokeCallback(callback_id, -1, "", errorCodeStr, exception.getMessage() != null ? exception.getMessage() : "", -1, -1, -1);
            return;
        }

        // Any other failure, including one with no recorded exception, is reported as
        // UNKNOWN_ERROR, with a fallback message when the exception or its message is null.
        invokeCallback(callback_id, -1, "", "UNKNOWN_ERROR", exception != null && exception.getMessage() != null ? exception.getMessage() : "Unknown error", -1, -1, -1);
    }

    /**
     * Invoke the callback on the main thread
     */
    private static void invokeCallback(long callback_id, int status, String user_install_id,
                                       String error_code, String error, int approved_above_age,
                                       int most_recent_approval_date, long attest_time) {
        // The check runs on the calling thread before posting, so results produced while no
        // callback is set are lost rather than queued.
        if (callback_ == null) {
            Log.w("UserAgeMgr", "invokeCallback: Callback is null");
            return;
        }

        // The main thread's looper delivers it, so a request made without an activity is told so.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    getCallback().onAgeVerificationResult(
                        callback_id, status, user_install_id, error_code, error,
                        approved_above_age, most_recent_approval_date, attest_time
                    );
                } catch (Exception e) {
                    // An Exception thrown by the receiver is logged and swallowed here, so it does
                    // not propagate into the main looper.
                    Log.e("UserAgeMgr", "invokeCallback: Exception in callback", e);
                }
            }
        });
    }

    /**
     * Check if user age verification API is available
     * Verifies Android API level and AgeSignalsManager availability
     */
    public static boolean isAvailable() {
        // Check Android version (API 23+ required)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 (M) the API is reported unavailable without touching Unity or the
            // factory.
            return false;
        }

        // Unity's current activity is required because the manager is built from its application
        // context.
        Context context = com.unity3d.player.UnityPlayer.currentActivity;
        if (context == null) {
            Log.w("UserAgeMgr", "isAvailable: UnityPlayer.currentActivity is null");
            return false;
        }

        // Availability is probed by actually creating a manager, which is then thrown away.
        return getAgeSignalsManager(context.getApplicationContext()) != null;
    }

    /**
     * Request age verification (asynchronous)
     * @param callback_id Callback ID for this request
     */
    public static void requestAgeVerification(final long callback_id) {
        // Checked up front so a missing activity fails at once on the caller's thread instead of
        // on the executor.
        if (com.unity3d.player.UnityPlayer.currentActivity == null) {
            Log.w("UserAgeMgr", "requestAgeVerification: UnityPlayer.currentActivity is null");
            invokeCallback(callback_id, -1, "", "ANDROID_ACTIVITY_NULL", "", -1, -1, -1);
            return;
        }

        // Run the request on the background executor
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentActivity is read again on the executor thread; if it has become null
                    // in the meantime, the resulting exception is caught below and reported as
                    // EXCEPTION.
                    AgeSignalsManager manager = getManager(
                        com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext()
                    );

                    // A factory failure ends this request with API_NOT_AVAILABLE, and no task is
                    // started.
                    if (manager == null) {
                        reportResult(callback_id, -1, "", "API_NOT_AVAILABLE", "", -1, -1, -1);
                        return;
                    }

                    // Request verification from the age signals manager
                    Task<AgeSignalsResult> task = manager.checkAgeSignals(
                        AgeSignalsRequest.builder().build()
                    );

                    // When task completes, handle the result asynchronously
                    task.addOnCompleteListener(getExecutor(), new OnCompleteListener<AgeSignalsResult>() {
                        @Override
                        public void onComplete(Task<AgeSignalsResult> task) {
                            // Because the listener runs on the same single-thread executor,
                            // handleResult never overlaps another request's setup.
                            onTaskComplete(callback_id, task);
                        }
                    });

                } catch (Exception e) {
                    Log.e("UserAgeMgr", "requestAgeVerification: Exception", e);
                    // Any exception thrown while creating the manager or starting the task is
                    // reported with that exception's message as the error text.
                    reportResult(callback_id, -1, "", "EXCEPTION", e.getMessage(), -1, -1, -1);
                }
            }
        });
    }
}
