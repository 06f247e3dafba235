/*
 * Sets up a WebView on construction: creates the chrome client and hands it to the activity,
 * installs a JavascriptInterfaceAjax on the activity, sets MainWebViewClient and applies
 * WebViewDefaultSetings with the extracted files directory. The back key closes a shown video,
 * else goes back in history, else finishes the activity.
 */
package com.cyvavo.wplib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class MainWebViewCustom extends WebView  {
	
	private final Context mainContext;
	public MainActivity mainActivity;
	public String databasePath;
	public MainWebChromeClient mainWebChromeClient;
	boolean activeOnTouchEvent = false;
	
	public MainWebViewCustom(Context context,  MainActivity cMainActivity) {
		super(context);
		mainActivity = cMainActivity;
		mainContext = context;
		set_WebView();
	}

	public MainWebViewCustom(Context context,  AttributeSet attrs, MainActivity cMainActivity) {
		super(context, attrs);
		mainActivity = cMainActivity;
		mainContext = context;
		set_WebView();

	}
	
	public MainWebViewCustom(Context context,  AttributeSet attrs, int defStyle, MainActivity cMainActivity) {
		super(context, attrs, defStyle);
		mainActivity = cMainActivity;
		mainContext = context;
		set_WebView();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	}

	@Override
	public void onResume() {
	    super.onResume();

	}
	
	/**
	 * The chrome client is stored on the activity so that MainActivity.onKeyDown can close videos;
	 * the interface and settings read assetManager and strDirFileIs, so the activity must set
	 * those before constructing this view.
	 */
	public void set_WebView() {
		
		this.requestFocus(View.FOCUS_DOWN);
		mainWebChromeClient = new MainWebChromeClient(this.mainContext,this);
		this.mainActivity.mainWebChromeClient = mainWebChromeClient;
		this.setWebChromeClient(mainWebChromeClient);
		((MainActivity)mainContext).setJsInteface(new JavascriptInterfaceAjax(this.mainActivity,this,mainActivity.assetManager,mainActivity.strDirFileIs));
		this.setWebViewClient(new MainWebViewClient(this.mainContext));
		new WebViewDefaultSetings(this.getSettings(),this,mainActivity.strDirFileIs);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Back is always consumed: while a video is shown it is closed, with history the page goes
		// back one step, and on the first page the activity finishes.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
	    	if(mainActivity.getOthersContainer().getChildCount() > 0 && mainActivity.getStatusVideo()) {
	    		mainWebChromeClient.onHideCustomView();
	    	} else if(this.canGoBack()) {
	    		this.goBack();
	    	} else {
	    	   mainActivity.finish();
	    	}
	    } else {
	    	handled = super.onKeyDown(keyCode, event);
	    }		
		return handled;    
	}

}
