/*
 * Stand-in for Cordova's old DroidGap activity, which no served package holds:
 * an Activity whose web view loadUrl(url, time) loads the url into.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class DroidGap extends Activity {

	//The web view that shows the content
	public WebView appView;

	/**
	 * The time is ignored here, unlike Cordova, where it sets how long the splash screen shows.
	 */
	public void loadUrl(String url, int time) {
		if (appView == null) {
			appView = new WebView(this);
			setContentView(appView);
		}
		appView.loadUrl(url);
	}
}
