/*
 * Applies a fixed set of WebSettings to a web view as a side effect of construction; the object is
 * not needed afterwards. Both constructors turn on JavaScript, turn off caching and zoom, allow
 * file access, and on newer API levels allow content and cross-file access and enable remote
 * debugging for debuggable builds. The first constructor also sets a database path and enables DOM
 * storage and databases on a white background; the second hides both scroll bars.
 */
package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewDefaultSetings {
	public int bgColor = Color.WHITE;
	private final WebSettings webSettings;

	/**
	 * Sets the database path first, then storage and background, then the shared defaults.
	 */
	WebViewDefaultSetings(final WebSettings settings, final MainWebViewCustom webView, final String strDirFileIs){
		this.webSettings = settings;
		this.setConstructNewApi(strDirFileIs);
		
		// heavily support html 5 application
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(this.bgColor);
		
		this.defSet();
		this.defSetNewApi(webView.getContext());
		this.defSetNewApi1();
		this.defSetNewApi2();
		this.defSetNewApi3();

	}

	WebViewDefaultSetings(final WebSettings settings, final OpenFrameWebView webView){
		this.webSettings = settings;
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		this.defSet();
		this.defSetNewApi(webView.getContext());
		this.defSetNewApi1();
		this.defSetNewApi2();
		this.defSetNewApi3();

	}
	
	private void setConstructNewApi(final String strDirFileIs) {
	this.webSettings.setDatabasePath(strDirFileIs);
	}
	
	@SuppressLint("NewApi")
	private void defSetNewApi(final Context context) {
		// Remote debugging follows the app's debuggable flag, so non-debuggable builds keep it
		// off; below KitKat the call is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

	}
	
	@SuppressLint("NewApi")
	private void defSetNewApi1() {
		// Each JELLY_BEAN-gated setting is skipped on older releases rather than called on an API
		// they lack.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.webSettings.setAllowContentAccess(true);
		}
	}
	
	@SuppressLint("NewApi")
	private void defSetNewApi2() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.webSettings.setAllowFileAccessFromFileURLs(true);
		}
	}
	
	@SuppressLint("NewApi")
	private void defSetNewApi3() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.webSettings.setAllowUniversalAccessFromFileURLs(true);
		}
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void jsEnabled() {
		this.webSettings.setJavaScriptEnabled(true);
	}

	/**
	 * Applies the default settings shared by all web views
	 */
	private void defSet(){
		this.jsEnabled();
		this.webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// app offline cache
		this.webSettings.setAppCacheEnabled(false);
		this.webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webSettings.setBuiltInZoomControls(false);
		this.webSettings.setUseWideViewPort(true);
		this.webSettings.setSupportZoom(false);
		this.webSettings.setSupportMultipleWindows(false);
		this.webSettings.setLoadsImagesAutomatically(true);
		// help the system to know that the content of web-view is not specific format
		this.webSettings.setUseWideViewPort(true);
		this.webSettings.setAllowFileAccess(true);
		this.deprecationSettingKitKat();
		
	}
	
	private void deprecationSettingKitKat() {
		// Level or density of zoom
		this.webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		//DEPRECATION
		this.webSettings.setAppCacheMaxSize(10485760 * 1);
		this.webSettings.setPluginState(WebSettings.PluginState.ON);
		this.webSettings.setLightTouchEnabled(true);
	}

	/**
	 * Print Logs
	 * @param txtInfos
	 */
	
	private void logerMoi(final String txtInfos) {
		Log.d("MyApplication", txtInfos + " -> AT LINE " + Thread.currentThread().getStackTrace()[3].getLineNumber());
	}
}
