package com.ixtefen.opsysext.userage;

import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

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

/**
 * Test implementation of UserAgeMgr that uses FakeAgeSignalsManager
 * This allows testing OpSysExt without requiring Play Store Age Signals API
 */
public class TestUserAgeMgr {

    /**
     * A single thread runs every request and every completion, so results are handled one at a
     * time in the order their tasks finish.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Created lazily and reused, so a result set through prepareTestResult stays in place for
     * later requests.
     */
    private static FakeAgeSignalsManager fakeManager = null;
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
     * Get the fake manager instance
     */
    static FakeAgeSignalsManager getFakeManager(Context context) {
        return getFakeAgeSignalsManager(context);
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
        invokeCallback(callback_id, status, user_install_id, error_code, error,
                      approved_above_age, most_recent_approval_date, attest_time);
    }

    /**
     * Get or create test instance of FakeAgeSignalsManager
     */
    private static synchronized FakeAgeSignalsManager getFakeAgeSignalsManager(Context context) {
        // A null context reports the fake manager as unavailable even after it has been created.
        if (context == null) {
            Log.w("TestUserAgeMgr", "getFakeAgeSignalsManager: context is null");
            return null;
        }

        try {
            // Lazy creation under the class lock, so overlapping first calls share one instance;
            // the context argument does not influence the instance.
            if (fakeManager == null) {
                fakeManager = new FakeAgeSignalsManager();
            }
            return fakeManager;
        } catch (Exception e) {
            Log.e("TestUserAgeMgr", "getFakeAgeSignalsManager: Exception creating manager", e);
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
        // On success the result is forwarded with empty error fields; nulls are replaced with -1
        // or "" so the callback always receives primitives.
        if (task.isSuccessful()) {
            AgeSignalsResult result = task.getResult();
            if (result != null) {
                String user_install_id = result.installId();
                Integer age_signals_status = result.userStatus();
                Integer age_lower = result.ageLower();
                Integer age_upper = result.ageUpper();
                Date approval_date = result.mostRecentApprovalDate();

                int userAgeStatus = AgeStatusMapper.toUserAgeStatus(age_signals_status);

                // Absent bounds become -1, the same sentinel prepareTestResult treats as unset.
                int minAge = age_lower != null ? age_lower : -1;
                int maxAge = age_upper != null ? age_upper : -1;
                // Date milliseconds are truncated to whole seconds, for example 1700000000999
                // becomes 1700000000.
                long approvalTimeSec = approval_date != null ? approval_date.getTime() / 1000 : -1;

                invokeCallback(callback_id, userAgeStatus, user_install_id != null ? user_install_id : "",
                    "", "", minAge, maxAge, approvalTimeSec);
                return;
            }
            // A successful task with no payload still produces a callback, tagged with its own
            // error code.
            invokeCallback(callback_id, -1, "", "ANDROID_NULL_RESULT", "", -1, -1, -1);
            return;
        }

        Throwable exception = task.getException();
        // Age signal errors keep their numeric code, which is mapped back to a name so it
        // round-trips with prepareTestResult.
        if (exception instanceof AgeSignalsException) {
            AgeSignalsException ageSignalsError = (AgeSignalsException) exception;
            int errorCode = ageSignalsError.getErrorCode();
            String errorCodeStr = AgeStatusMapper.toErrorCodeName(errorCode);

            invokeCallback(callback_id, -1, "", errorCodeStr, exception.getMessage() != null ? exception.getMessage() : "", -1, -1, -1);
            return;
        }

        // Covers both a non age signal exception and a failed task that carries no exception.
        invokeCallback(callback_id, -1, "", "UNKNOWN_ERROR", exception != null && exception.getMessage() != null ? exception.getMessage() : "Unknown error", -1, -1, -1);
    }

    /**
     * Invoke the callback on the main thread
     */
    private static void invokeCallback(long callback_id, int status, String user_install_id,
                                       String error_code, String error, int approved_above_age,
                                       int most_recent_approval_date, long attest_time) {
        // Results are dropped with only a log line when no callback is registered; nothing is
        // queued for later.
        if (callback_ == null) {
            Log.w("TestUserAgeMgr", "invokeCallback: Callback is null");
            return;
        }

        // The main thread's looper delivers it, so a request made without an activity is told so.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A throwing callback is logged so it does not propagate out of the UI thread
                // runnable.
                try {
                    getCallback().onAgeVerificationResult(
                        callback_id, status, user_install_id, error_code, error,
                        approved_above_age, most_recent_approval_date, attest_time
                    );
                } catch (Exception e) {
                    Log.e("TestUserAgeMgr", "invokeCallback: Exception in callback", e);
                }
            }
        });
    }

    /**
     * Check if user age test API is available
     * Returns true on API 23+ when the current activity is available
     */
    public static boolean isAvailable() {
        // Check Android version (API 23+ required)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 availability is false without touching the manager.
            return false;
        }

        Context context = com.unity3d.player.UnityPlayer.currentActivity;
        if (context == null) {
            Log.w("TestUserAgeMgr", "isAvailable: UnityPlayer.currentActivity is null");
            return false;
        }

        // This creates the fake manager as a side effect of the availability check.
        return getFakeAgeSignalsManager(context.getApplicationContext()) != null;
    }

    /**
     * Configure the FakeAgeSignalsManager with the desired test response
     * Calls manager.setNextAgeSignalsException() for an exception or
     * manager.setNextAgeSignalsResult() for a result
     *
     * This method should be called by the test infrastructure before calling requestAgeVerification()
     *
     * @param status Status to report; -1 together with an error code configures an exception
     * @param user_install_id Not used
     * @param error_code_string Error code for exception (e.g., "INTERNAL")
     * @param error_message Not used
     * @param approved_above_age Lower age bound, ignored when negative
     * @param most_recent_approval_date Upper age bound, ignored when negative
     * @param attest_time Approval time in seconds, ignored when not positive
     */
    public static void prepareTestResult(
        int status,
        String user_install_id,
        String error_code_string,
        String error_message,
        int approved_above_age,
        int most_recent_approval_date,
        long attest_time
    ) {
        Context context = com.unity3d.player.UnityPlayer.currentActivity;
        if (context == null) {
            Log.w("TestUserAgeMgr", "prepareTestResult: UnityPlayer.currentActivity is null");
            return;
        }

        FakeAgeSignalsManager manager = getFakeAgeSignalsManager(context.getApplicationContext());
        if (manager == null) {
            Log.w("TestUserAgeMgr", "prepareTestResult: FakeAgeSignalsManager is null");
            return;
        }

        // An exception is configured only when status is -1 and a non-empty code is given; a
        // status of -1 with no code falls through to a normal result.
        if (status == -1 && error_code_string != null && !error_code_string.isEmpty()) {
            int errorCode = AgeStatusMapper.toErrorCode(error_code_string);
            AgeSignalsException ex = new AgeSignalsException(errorCode);
            manager.setNextAgeSignalsException(ex);
            Log.d("TestUserAgeMgr", "prepareTestResult: Configured exception with errorCode=" +
                errorCode + " (" + error_code_string + ")");
        } else {
            // Configure result with age signals status
            int ageSignalsStatus = AgeStatusMapper.toAgeSignalsStatus(status);
            // The install id gets a timestamp suffix, so any user_install_id passed in is ignored.
            AgeSignalsResult.Builder builder = AgeSignalsResult.builder()
                .setUserStatus(ageSignalsStatus)
                .setInstallId("test_install_id_" + System.currentTimeMillis());

            // Zero counts as a valid bound, while negative values leave the field unset so
            // handleResult reports -1.
            if (approved_above_age >= 0) {
                builder.setAgeLower(approved_above_age);
            }
            if (most_recent_approval_date >= 0) {
                builder.setAgeUpper(most_recent_approval_date);
            }
            // Seconds are converted to a Date in milliseconds, for example 1700000000 becomes
            // 1700000000000.
            if (attest_time > 0) {
                builder.setMostRecentApprovalDate(new Date(attest_time * 1000));
            }

            // Replaces whatever response was configured before; the latest call wins.
            manager.setNextAgeSignalsResult(builder.build());
            Log.d("TestUserAgeMgr", "prepareTestResult: Configured result with status=" + status +
                " (AgeSignalsStatus=" + ageSignalsStatus + "), minAge=" + approved_above_age +
                ", maxAge=" + most_recent_approval_date + ", approvalTimestamp=" + attest_time);
        }
    }

    /**
     * Request age verification from the fake manager (asynchronous)
     * @param callback_id Callback ID for this request
     */
    public static void requestAgeVerification(final long callback_id) {
        // Reported at once, delivered on the main thread like every result.
        if (com.unity3d.player.UnityPlayer.currentActivity == null) {
            Log.w("TestUserAgeMgr", "requestAgeVerification: UnityPlayer.currentActivity is null");
            invokeCallback(callback_id, -1, "", "ANDROID_ACTIVITY_NULL", "", -1, -1, -1);
            return;
        }

        // Run the request on the background executor
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The activity is read again on the executor thread and may have become null
                    // since the check above; that case ends in the catch below.
                    FakeAgeSignalsManager manager = getFakeManager(
                        com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext()
                    );

                    if (manager == null) {
                        reportResult(callback_id, -1, "", "API_NOT_AVAILABLE", "", -1, -1, -1);
                        return;
                    }

                    // Use the fake manager instead of real AgeSignalsManager
                    Task<AgeSignalsResult> task = manager.checkAgeSignals(
                        AgeSignalsRequest.builder().build()
                    );

                    // When task completes, handle the result asynchronously
                    task.addOnCompleteListener(getExecutor(), new OnCompleteListener<AgeSignalsResult>() {
                        @Override
                        public void onComplete(Task<AgeSignalsResult> task) {
                            onTaskComplete(callback_id, task);
                        }
                    });

                } catch (Exception e) {
                    Log.e("TestUserAgeMgr", "requestAgeVerification: Exception", e);
                    // The message can be null here, unlike the other error paths, which substitute
                    // "".
                    reportResult(callback_id, -1, "", "EXCEPTION", e.getMessage(), -1, -1, -1);
                }
            }
        });
    }
}
