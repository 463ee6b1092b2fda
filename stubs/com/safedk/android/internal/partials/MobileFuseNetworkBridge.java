// Stand-in for SafeDK's network bridge (the ad SDK's monitor is not rebuilt): passes the call
// straight on to the WebView.
package com.safedk.android.internal.partials;

import android.webkit.WebView;

public class MobileFuseNetworkBridge {
	public static void webviewLoadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
}
