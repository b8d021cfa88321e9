/*
 * Runs a social media profile sign-in in a dedicated activity and turns its outcome into an
 * AuthResult for the caller's callback. start posts launchAuth to the main executor, which opens
 * the activity through ResultBridge with the platform as an extra. The activity runs
 * ProfileAuthHandler, and deliverResult packs the outcome into an Intent, either as a parcelable
 * under the data key or as an AuthError under the error key. handleResult unpacks that Intent on
 * the caller's side. Both sides rely on the same keys, with RESULT_OK carrying data and
 * RESULT_CANCELED carrying an error.
 */
package com.zalsabex.sdk.sns

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import auth.AuthResult
import com.zalsabex.sdk.AuthCallbacks
import com.zalsabex.sdk.exts.dispatchResult
import com.zalsabex.sdk.sns.networking.model.SocialMediaProfileResponse
import com.ixtefen.pay.android.ErrorCode
import executor.AppExecutors
import launcher.ResultBridge
import profile.SocialMediaProfile
import java.io.Serializable

internal class SocialMediaProfileAuthActivity : AppCompatActivity() {

    private val resultLauncher = ResultBridge(this)
    private var handler: ProfileAuthHandler? = null
    /**
     * -1 marks a missing platform; onCreate checks for it, and onSaveInstanceState stores the
     * value across recreation.
     */
    private var platform = -1

    private val resultCallback =
        ProfileAuthHandler.ResultListener { result ->
            deliverResult(this, result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored bundle wins over the launching intent, so a recreated activity keeps the
        // platform it saved.
        platform = savedInstanceState?.getInt(EXTRA_PLATFORM, -1) ?: intent.getIntExtra(EXTRA_PLATFORM, -1)
        if (platform == -1) {
            resultLauncher.finishWithResult(
                ActivityResult(
                    RESULT_CANCELED,
                    Intent().putExtra(
                        EXTRA_ERROR,
                        ErrorCode.ERROR_IN_PARAMS
                    )
                )
            )
            // Returning here keeps the handler from being created or asked to authenticate with
            // the -1 sentinel.
            return
        }
        handler = ProfileAuthHandler(this, resultCallback)
        // Authentication starts only on first creation; after recreation the handler is rebuilt,
        // but authenticate is not called again.
        if (savedInstanceState == null) {
            handler?.authenticate(platform)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_PLATFORM, platform)
    }

    private fun deliverResult(activity: SocialMediaProfileAuthActivity, internalResult: AuthResult) {
        // Success stores the data under the data key. Failure wraps the error code and the
        // exception message (empty if null) in an AuthError. A result that is neither leaves the
        // Intent empty with RESULT_CANCELED, which handleResult reads as USER_CANCELLED.
        val result = Intent().apply {
            if (internalResult.isSuccess()) {
                putExtra(EXTRA_DATA, internalResult.getData() as Parcelable)
            } else if (internalResult.isFailure()) {
                putExtra(
                    EXTRA_ERROR,
                    AuthError(
                        errorCode = internalResult.getErrorCode(),
                        message = internalResult.getException().message ?: "",
                    )
                )
            }
        }

        activity.resultLauncher.finishWithResult(
            ActivityResult(
                if (internalResult.isSuccess()) RESULT_OK else RESULT_CANCELED,
                result
            )
        )
    }

    /**
     * Serializable so it can travel as a serializable extra and be read back with
     * getSerializableExtra.
     */
    internal class AuthError(
        val errorCode: ErrorCode,
        val message: String = ""
    ) : Serializable

    companion object {
        private const val EXTRA_PLATFORM =
            "platform"

        private const val EXTRA_ERROR =
            "error"

        private const val EXTRA_DATA =
            "data"

        fun start(activity: Activity, platform: Int, callback: AuthCallbacks.Callback<AuthResult>) {
            AppExecutors.MAIN.execute {
                launchAuth(activity, platform, callback)
            }
        }

        private fun launchAuth(activity: Activity, platform: Int, callback: AuthCallbacks.Callback<AuthResult>) {
            val input = Intent(activity, SocialMediaProfileAuthActivity::class.java)
                .putExtra(EXTRA_PLATFORM, platform)
            ResultBridge.launch(activity, input) { result ->
                handleResult(callback, result)
            }
        }

        private fun handleResult(callback: AuthCallbacks.Callback<AuthResult>, activityResult: ActivityResult) {
            val intent = activityResult.data
            // A missing Intent becomes a LOGIN_FAILED result before the result code is examined.
            if (intent == null) {
                callback.dispatchResult { AuthResult.failure(ErrorCode.LOGIN_FAILED, "result not found") }
                return
            }
            when (activityResult.resultCode) {
                RESULT_OK -> {
                    // API 33 and above uses the typed getter; older versions use the deprecated
                    // untyped call with a safe cast. Either way, a null response becomes
                    // LOGIN_FAILED.
                    val response = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(
                            EXTRA_DATA,
                            SocialMediaProfileResponse::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(EXTRA_DATA) as? SocialMediaProfileResponse
                    }
                    val result = response?.let {
                        AuthResult.success(SocialMediaProfile(it))
                    } ?: AuthResult.failure(ErrorCode.LOGIN_FAILED, "profile result not found")
                    callback.dispatchResult { result }
                }
                RESULT_CANCELED -> {
                    // With no AuthError extra, the failure falls back to USER_CANCELLED with an
                    // empty message.
                    val error = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra(
                            EXTRA_ERROR,
                            AuthError::class.java,
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra(EXTRA_ERROR) as? AuthError
                    } ?: AuthError(ErrorCode.USER_CANCELLED)
                    callback.dispatchResult {
                        AuthResult.failure(error.errorCode, error.message)
                    }
                }
            }
        }
    }
}
