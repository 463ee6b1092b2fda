/*
 * Checks the collector's two outcomes through Robolectric's WebView shadow and ShadowLog. A
 * non-null creative is loaded as UTF-8 text/html at the given base URL, and a null one loads
 * nothing and logs exactly one error.
 */
package com.renlarix.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.renlarix.sdk.exception.SuccessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerResultCollectorTest {
	private static final String BASE_URL = "https://creative.test/player/";

	/**
	 * Each test gets a WebView on a freshly built Activity, so no load carries over from another
	 * test.
	 */
	private WebView newWebView() {
		return new WebView(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void creativeHtmlIsLoadedAtTheBaseUrl() {
		WebView webView = newWebView();
		String html = "<html><body><video src=\"ad.mp4\"></video></body></html>";

		new VideoPlayerResultCollector<String>(webView, BASE_URL).emit(new SuccessResult<String>(html));

		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals(BASE_URL, loaded.baseUrl);
		assertEquals(html, loaded.data);
		assertEquals("text/html", loaded.mimeType);
		assertEquals("UTF-8", loaded.encoding);
	}

	@Test
	public void nullCreativeLoadsNothingAndLogsAnError() {
		WebView webView = newWebView();

		new VideoPlayerResultCollector<String>(webView, BASE_URL).emit(new SuccessResult<String>(null));

		// null means loadDataWithBaseURL was never called on this WebView.
		assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
		// The tag is what Logging.kt's logError gives when called on a WebView. A size of one
		// means the null case logs once.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WebView");
		assertEquals(1, logs.size());
		assertEquals(Log.ERROR, logs.get(0).type);
		assertEquals("Can't render VideoPlayer, getSpecificAssetContentFlow returned null", logs.get(0).msg);
	}
}
