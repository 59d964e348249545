/*
 * Robolectric tests that drive AdControl inside an hdpi activity. The first test checks that
 * loading builds one JavaScript-enabled WebView sized for the banner, uses the border color as the
 * control's background, and loads HTML whose iframe points at the ad URL. The second test feeds
 * URLs and taps to the WebView's client and checks which of them start an ACTION_VIEW activity.
 */
package com.dravavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class AdControlTest {

	static final String AD_URL = "https://display.ads.example/ad.php?appId=app1&adtype=300x50";
	static final String LINK = "http://shop.example/offer";

	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh activity.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void showsAdInWebView() {
		assertAd(new AdControl(activity, "app1", 0xff336699), 0xff336699, AD_URL);
		// The context-string constructor gives a background color of 0 and appends the context
		// parameter to the ad URL.
		assertAd(new AdControl(activity, "app1", "sports"), 0, AD_URL + "&context=sports");
	}

	private void assertAd(AdControl control, int borderColor, String url) {
		control.loadAd(activity);
		// Loading twice must still leave exactly one child WebView.
		control.loadAd(activity);
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), control.getLayoutParams().width);
		// The adtype is 300x50; at the hdpi scale of 1.5 that gives 450x75 pixels.
		assertEquals(75, control.getLayoutParams().height);
		assertEquals(1, control.getChildCount());
		WebView webView = (WebView) control.getChildAt(0);
		assertEquals(450, webView.getLayoutParams().width);
		assertEquals(75, webView.getLayoutParams().height);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(borderColor, ((ColorDrawable) control.getBackground()).getColor());
		ShadowWebView.LoadData page = shadowOf(webView).getLastLoadData();
		assertEquals("text/html", page.mimeType);
		// Pulls the src attribute of an iframe out of the loaded HTML.
		assertEquals(url, page.data.replaceAll("(?s).*<iframe[^>]* src=\"([^\"]*)\".*", "$1"));
	}

	@Test
	public void opensTappedLinkOutside() {
		AdControl control = new AdControl(activity, "app1");
		control.loadAd(activity);
		WebView webView = (WebView) control.getChildAt(0);
		WebViewClient client = webView.getWebViewClient();
		ShadowActivity shadow = shadowOf(activity);

		// The ad URL itself, even upper-cased, stays in the WebView and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, AD_URL.toUpperCase()));
		assertNull(shadow.getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(webView, LINK));
		assertViews(shadow.getNextStartedActivity());

		// A resource load with no preceding tap opens nothing.
		client.onLoadResource(webView, LINK);
		assertNull(shadow.getNextStartedActivity());
		shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK));
		// An ACTION_UP touch whose hit test is an anchor to LINK makes the next load of LINK open
		// outside.
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		client.onLoadResource(webView, LINK);
		assertViews(shadow.getNextStartedActivity());
		client.onLoadResource(webView, "http://shop.example/banner.png");
		assertNull(shadow.getNextStartedActivity());

		// With this setting, startActivity throws when no activity matches, so these calls pass
		// only if the control copes with an unknown scheme.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "unknown:link"));
		webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		client.onLoadResource(webView, "unknown:link");
	}

	private void assertViews(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(LINK, intent.getDataString());
	}
}
