/*
 * Displays a banner ad inside this layout. The constructors build the ad URL from the app id, plus
 * a URI-encoded context when one is given. init sizes the view to the full display width and a
 * scaled 50 dp height. loadAd replaces the children with a WebView that loads a 300x50 iframe
 * pointing at that URL. The inner client keeps the ad URL inside the view and sends other links to
 * the system as ACTION_VIEW intents, and the tapped flag links touches to those hand-offs.
 */
package com.dravavo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AdControl extends LinearLayout {

	Activity activity;

	WebView webView;
	/**
	 * Set by the WebView touch listener and cleared in onLoadResource once a link is handed off;
	 * it stays set if no matching resource load follows the touch.
	 */
	boolean tapped;
	String appId;
	String adContext;
	
	final String baseUrl = "https://display.ads.example/ad.php?appId=";
	final String adSizeParam = "&adtype=300x50";
	final String adContextParam = "&context=";

	/**
	 * The client compares this to each URL to tell the ad's own page from outbound links; with
	 * appId "42" and no context it is baseUrl + "42&adtype=300x50".
	 */
	String adUrl;

	private static final float AdWidth = 300;
	private static final float AdHeight = 50;

	int borderColor;
	int scaledWidth;
	int scaledHeight;

	public AdControl(Activity activity, String appId) {
		super(activity);
		init(activity,Color.TRANSPARENT);
		this.appId = appId;
		this.adContext = "";
		this.adUrl = baseUrl + this.appId + adSizeParam;
	}

	public AdControl(Activity activity, String appId, int borderColor) {
		super(activity);
		init(activity,borderColor);
		this.appId = appId;
		this.adContext = "";
		this.adUrl = baseUrl + this.appId + adSizeParam;
	}

	public AdControl(Activity activity, String appId, String adContext) {
		super(activity);
		init(activity,Color.TRANSPARENT);
		this.appId = appId;
		this.adContext = adContext;
		// Encoding keeps spaces or '&' in the context from breaking the query, e.g. "a b" becomes
		// "a%20b".
		this.adUrl = baseUrl + this.appId + adSizeParam + adContextParam
				+ Uri.encode(this.adContext);
	}

	public AdControl(Activity activity, String appId, String adContext,
			int borderColor) {
		super(activity);
		init(activity,borderColor);
		this.appId = appId;
		this.adContext = adContext;
		this.adUrl = baseUrl + this.appId + adSizeParam + adContextParam
				+ Uri.encode(this.adContext);
	}

	private void init(Activity activity, int borderColor) {
		this.activity = activity;
		this.borderColor = borderColor;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		final float scale = getContext().getResources()
				.getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 1.5, 300*1.5+0.5 = 450.5 gives 450 and
		// 50*1.5+0.5 = 75.5 gives 75.
		scaledWidth = (int) (AdWidth * scale + 0.5f);
		scaledHeight = (int) (AdHeight * scale + 0.5f);

		setMinimumHeight(scaledHeight);
		// The layout spans the whole display width while the WebView is only scaledWidth wide, so
		// CENTER_HORIZONTAL gravity centres the ad.
		setMinimumWidth(width);
		LinearLayout.LayoutParams adControlLayoutParams = new LinearLayout.LayoutParams(width, scaledHeight);
		
		this.setLayoutParams(adControlLayoutParams);

		this.setGravity(Gravity.CENTER_HORIZONTAL);

	}

	public void loadAd(Activity activity) {
		// Clearing old children lets loadAd be called again to replace the ad instead of stacking
		// WebViews.
		this.removeAllViews();

		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollContainer(false);
		webView.setScrollBarStyle(4);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				scaledWidth, scaledHeight));

		webView.setWebViewClient(new OutsideWebViewClient());
		webView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				tapped = true;
				// Returning false leaves the event unconsumed, so the WebView still handles the
				// touch.
				return false;
			}
		});
		this.setScrollContainer(false);

		this.addView(webView);
		// Any space around the centred WebView shows this colour as a border; it is transparent by
		// default.
		this.setBackgroundColor(this.borderColor);
        
		this.activity = activity;
		String loadData = "<html><head></head><body>"
				+ "<iframe width=\"300\" height=\"50\" src=\""
				+ this.adUrl
				+ "\" frameborder=\"0\" scrolling=\"no\" hspace=\"0\" vspace=\"0\" marginheight=\"0\" marginwidth=\"0\" style=\"overflow:hidden;width:300px;height:50px;border:none;padding:0;margin:0\"></iframe>"
				+ "<body style=\"width:300px;height:50px;border:0;margin:0;padding:0\"></body></html>";
		webView.loadData(loadData, "text/html", "utf-8");
	}

	/** Opens clicked ad links outside the ad view. */
	private class OutsideWebViewClient extends WebViewClient {				
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			System.out.println("shouldOverrideKeyEvent");
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads of the ad URL itself, matched ignoring case, stay in the view.
			if (url.equalsIgnoreCase(adUrl)) {
				return false;
			}
			System.out.println("shouldOverrideUrlLoading " + url);
			Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no app opens this link: the ad stays as it is
			}
			// True tells the WebView not to load the URL itself, even when no app could open it.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// The link is opened only after a touch, when the hit test reports a known target type
			// and the URL is not the ad's own. Clearing tapped first means one touch opens at most
			// one link.
			if (tapped && view.getHitTestResult().getType() > WebView.HitTestResult.UNKNOWN_TYPE && !url.equalsIgnoreCase(adUrl)) {
				tapped = false;
				view.stopLoading();
	            System.out.println("onLoadResource hit test" + url);
	            System.out.println("onLoadResource hit test" + activity);
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setData(Uri.parse(url));
				try {
					activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					// no app opens this link: the ad stays as it is
				}
			}
			System.out.println("onLoadResource " + url);
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			System.out.println("onPageStarted " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			System.out.println("onPageFinished " + url);
		}
	}
}
