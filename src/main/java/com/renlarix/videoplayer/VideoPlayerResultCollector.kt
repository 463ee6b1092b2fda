/*
 * Renders a flow's successful string result as HTML in the WebView, resolved against the given
 * base URL, and logs an error when that result is null.
 */
package com.renlarix.videoplayer

import android.webkit.WebView

import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.logError
import com.renlarix.sdk.rx.FlowCollector
import com.safedk.android.internal.partials.MobileFuseNetworkBridge

class VideoPlayerResultCollector<T>(
    private val webView: WebView,
    private val webviewBaseUrl: String,
) : FlowCollector<T?> {
    override fun emit(result: Either<T?>) {
        // Only a SuccessResult is handled; any other Either case matches no branch and does
        // nothing.
        when (result) {
            is SuccessResult -> {
                // The value must be a String or null at runtime for this cast to succeed.
                val htmlCreativeData = result.value as String?
                if (htmlCreativeData != null) {
                    // The history URL is null.
                    MobileFuseNetworkBridge.webviewLoadDataWithBaseURL(webView, webviewBaseUrl, htmlCreativeData, "text/html", "UTF-8", null)
                }
                else {
                    webView.logError("Can't render VideoPlayer, getSpecificAssetContentFlow returned null")
                }
            }
        }
    }
}
