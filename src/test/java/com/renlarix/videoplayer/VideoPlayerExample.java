/*
 * Runs VideoPlayerResultCollector under Robolectric with no device. It emits a creative file's
 * HTML and prints the arguments of the WebView's last loadDataWithBaseURL call, then emits null
 * and prints the error logs.
 */
package com.renlarix.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.renlarix.sdk.exception.SuccessResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the ad SDK's part: hands the collector the HTML of the creative file given by
 * -Dcreative=FILE, then null, and prints what the WebView was given and what was logged.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerExample {
	@Test
	public void run() throws Exception {
		// Needs -Dcreative. Without it Paths.get receives null and the run fails before any
		// WebView is made.
		String html = new String(Files.readAllBytes(Paths.get(System.getProperty("creative"))), StandardCharsets.UTF_8);
		String baseUrl = "https://creative.test/player/";
		WebView webView = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
		VideoPlayerResultCollector<String> collector = new VideoPlayerResultCollector<String>(webView, baseUrl);

		collector.emit(new SuccessResult<String>(html));
		// Robolectric keeps only the latest loadDataWithBaseURL call. If nothing was loaded this
		// is null, and the prints below fail.
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
		System.out.println("base URL: " + loaded.baseUrl);
		System.out.println("MIME type: " + loaded.mimeType + ", encoding: " + loaded.encoding);
		System.out.println("data:");
		System.out.println(loaded.data);

		collector.emit(new SuccessResult<String>(null));
		// ShadowLog holds every log since the test began, so errors from the first emit would
		// print here too. The filter keeps ERROR and ASSERT.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type >= android.util.Log.ERROR) {
				System.out.println("logged error [" + item.tag + "]: " + item.msg);
			}
		}
	}
}
