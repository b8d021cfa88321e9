/* Stand-in for the sign-in SDK's Kotlin extensions (a sign-in service, not rebuilt). */
package com.zalsabex.sdk.exts

import com.zalsabex.sdk.AuthCallbacks
import com.zalsabex.sdk.widget.SdkWebView
import executor.AppExecutors

fun SdkWebView.handleEventWith(handler: SdkWebView.EventHandler) = addEventHandler(handler)

/** Hands the callback its result on the main thread. */
fun <T> AuthCallbacks.Callback<T>.dispatchResult(result: () -> T) = AppExecutors.MAIN.execute { onPluginResult(result()) }
