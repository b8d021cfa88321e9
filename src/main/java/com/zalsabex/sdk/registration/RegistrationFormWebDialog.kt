/*
 * A full-screen DialogFragment that shows a registration web form in an SdkWebView and reports to
 * a Listener. newInstance checks its inputs and builds the form URL with access_token, region,
 * app_id and locale query parameters. It stores that URL, with the fullscreen flag and requirement
 * JSON, as Params in the fragment arguments, then shows the dialog. onCreate reads Params back,
 * and onCreateView builds the web view; that view loads the URL and forwards form results to
 * onResult. closeType is shared between the close paths: it stays -1 until set, becomes 1 on
 * cancel and 0 on web-page close or a plain dismiss. onDismiss reports it once through onClosed
 * and then drops the listener.
 */
package com.zalsabex.sdk.registration

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.zalsabex.sdk.AuthCallbacks
import com.zalsabex.sdk.exts.handleEventWith
import com.zalsabex.sdk.helper.AppHelper
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.networking.Networking
import com.zalsabex.sdk.widget.SdkWebView
import com.zalsabex.sdk.widget.WebEventHandler
import okhttp3.HttpUrl

class RegistrationFormWebDialog : DialogFragment() {

    interface Listener {
        fun onShown()

        fun onClosed(closeType: Int)

        fun onResult(result: UserInteractionResult)
    }

    /**
     * Cleared in onDismiss and onDestroy, so any callback after closing is silently dropped.
     */
    private var listener: Listener? = null
    /**
     * -1 means not yet decided, 1 means cancelled, and 0 means closed. onDismiss turns -1 into 0.
     */
    private var closeType: Int = -1;


    /**
     * Set in onCreate. createWebView reads it, so that method can only run after onCreate.
     */
    private lateinit var params: Params

    private fun createWebView(): SdkWebView {
        val webView = SdkWebView(activity).apply {
            this.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT)
            this.setBackgroundColor(Color.TRANSPARENT)
        }
        // register user-agent
        val userAgent = "${webView.settings.userAgentString}; ${Networking.AppInfo.getInstance().getUserAgent()}"
        webView.settings.userAgentString = userAgent

        webView.handleEventWith(WebEventHandler(webView))

        // The requirement JSON from Params goes to the web client. Any result it produces is
        // forwarded to the listener, if one is still set.
        webView.handleEventWith(RegistrationWebClient(webView, params.requirementJson) { result ->
            listener?.onResult(result)
        })

        webView.setOnCloseListener {
            onWebViewClose()
        }

        webView.loadUrl(params.url)

        // The window is adjusted only when the dialog and its window both exist.
        dialog.let {
            it?.window?.let { win -> AppHelper.adjustWindow(win, webView) }
        }

        return webView
    }

    fun setListener(listener: Listener): RegistrationFormWebDialog {
        this.listener = listener

        return this
    }

    override fun onCancel(dialog: DialogInterface?) {
        // Set before super, because a cancel is followed by onDismiss. There, a value other than
        // -1 is kept, so 1 is reported rather than 0.
        closeType = 1
        listener?.onResult(UserInteractionResult(false))
        super.onCancel(dialog)
    }

    override fun dismissAllowingStateLoss() {
        // Reports a failed result before the normal dismiss, which then leads to onDismiss and
        // onClosed.
        listener?.onResult(UserInteractionResult(false))
        super.dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 33 and later, the typed getParcelable is used; older versions use the untyped
        // call with a safe cast. !! throws if the arguments lack Params or hold another type.
        params = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments.getParcelable(EXTRA_URL_PARAMS, Params::class.java) else arguments.getParcelable<Parcelable>(EXTRA_URL_PARAMS) as? Params)!!

        // Blocks back-press cancelling; closing happens through the web page or dismiss calls.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Assumes the dialog has a window and throws otherwise.
            val window = window!!
            this.setCanceledOnTouchOutside(false)
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setGravity(Gravity.CENTER)
            window.setDimAmount(0.60f)
            window.setWindowAnimations(0)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            this.setOnShowListener { di ->
                onDialogShown(di)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = FrameLayout(activity)
        layout.addView(createWebView())

        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        listener = null
    }

    private fun onDialogShown(dialog: DialogInterface) {
        listener?.onShown()
        Logger.i("RegistrationFormDialog show")
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        // Covers dismissals that set no type, such as a direct dismiss call.
        if (closeType == -1) {
            closeType = 0
        }

        // The listener is cleared right after this, so onClosed fires at most once per dialog.
        listener?.onClosed(closeType)
        listener = null

        Logger.i("RegistrationFormDialog dismiss, closeType: ${closeType}")
    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, once the dialog window exists, to stretch it across the whole
        // screen.
        dialog?.window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    private fun onWebViewClose() {
        closeType = 0
        this.dismiss()
    }

    /**
     * Parcel order is url, the flag as an int, then requirementJson. Creator must read in exactly
     * this order.
     */
    private class Params(val url: String, val requiresFullscreen: Boolean, val requirementJson: String) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(this.url)
            dest.writeInt(if (this.requiresFullscreen) 1 else 0)
            dest.writeString(this.requirementJson)
        }

        class Creator : Parcelable.Creator<Params> {
            override fun createFromParcel(parcel: Parcel): Params {
                // readString()!! throws if either string arrives as null.
                return Params(parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<Params?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Params> = Creator()
        }
    }

    /**
     * All fields have defaults, so UserInteractionResult(false) means not successful, not
     * cancelled, with an empty message. Parcel order is success, cancelled, errMsg.
     */
    class UserInteractionResult(val success: Boolean = false, val cancelled: Boolean = false, val errMsg: String = "") : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (this.success) 1 else 0)
            dest.writeInt(if (this.cancelled) 1 else 0)
            dest.writeString(this.errMsg)
        }

        class Creator : Parcelable.Creator<UserInteractionResult> {
            override fun createFromParcel(parcel: Parcel): UserInteractionResult {
                return UserInteractionResult(parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<UserInteractionResult?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<UserInteractionResult> = Creator()
        }
    }

    companion object {
        /**
         * Returns null and shows nothing if the activity is finishing or destroyed, if any of url,
         * accessToken, region or locale is empty, or if the URL cannot be parsed.
         */
        fun newInstance(activity: Activity, url: String, accessToken: String, region: String, locale: String, requiresFullscreen: Boolean, requirementJson: String): RegistrationFormWebDialog? {
            if (activity.isFinishing || activity.isDestroyed) {
                return null
            }

            if (url.isEmpty() || accessToken.isEmpty() || region.isEmpty() || locale.isEmpty()) {
                // The access token is logged only as "<hidden>" or as empty, never as its value.
                Logger.error("Contains invalid param, url: '${url}', accessToken: '${if (accessToken.isEmpty()) "" else "<hidden>"}', region: '${region}', locale: '${locale}'")
                return null
            }

            val baseUrl = HttpUrl.parse(url.trim('/'))
            val builder = baseUrl?.newBuilder()

            if (builder == null) {
                Logger.error("Invalid url, parse failed: ${url}")
                return null
            }

            val queries = arrayOf(
                    "access_token" to accessToken,
                    "region" to region,
                    "app_id" to AppHelper.getAppId(AuthCallbacks.getAppContext()).toString(),
                    "locale" to locale
            )

            for (i in queries.indices) {
                queries[i].also { (name, value) ->
                    builder.addQueryParameter(name, value)
                }
            }

            val dialog = RegistrationFormWebDialog()

            dialog.arguments = Bundle().apply {
                putParcelable(EXTRA_URL_PARAMS, Params(builder.build().toString(), requiresFullscreen, requirementJson))
            }

            // Shown through the activity's fragment manager under this tag, and the same instance
            // is returned so the caller can set a listener.
            dialog.show(activity.fragmentManager, "UserRegistrationDialog")

            return dialog
        }

        private const val EXTRA_URL_PARAMS = "extra_url"
    }
}
