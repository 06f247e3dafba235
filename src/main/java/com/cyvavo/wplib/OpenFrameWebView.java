/*
 * A WebView bound to one OpenFrame activity. Every constructor stores the activity and then runs
 * set_WebView, which attaches the chrome and page clients, creates the activity's
 * JavascriptInterfaceAjax and applies WebViewDefaultSetings. Its back-key handling closes
 * fullscreen video, then steps back through history, then finishes the activity.
 */
package com.cyvavo.wplib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class OpenFrameWebView extends WebView {

	public OpenFrame mainActivity;
	public OpenFrameWebChromeClient myWebChromeClient;
	 public WebSettings webSettings;
	
	public OpenFrameWebView(Context context, OpenFrame cMainActivity) {
		super(context);
		// mainActivity must be set before set_WebView, which reads it throughout.
		mainActivity = cMainActivity;
		set_WebView();
		
		
	}
	
	public OpenFrameWebView( Context context, AttributeSet attrs, OpenFrame cMainActivity ) {
		super(context, attrs );
		mainActivity = cMainActivity;
		set_WebView();
	}
	
	public OpenFrameWebView( Context context, AttributeSet attrs, int defStyle, OpenFrame cMainActivity ) {
		super( context, attrs, defStyle );
		mainActivity = cMainActivity;
		set_WebView();
	}
	


	public void set_WebView() {
		this.requestFocus(View.FOCUS_DOWN);
		//CUSTOM CHROME
		myWebChromeClient = new OpenFrameWebChromeClient(mainActivity, this);
		// The same client instance is shared with the activity so both back-key handlers can close
		// fullscreen video.
		mainActivity.myWebChromeClient = myWebChromeClient;
		this.setWebChromeClient(mainActivity.myWebChromeClient);
		this.setWebViewClient(new OpenFrameWebViewClient(mainActivity) );
		
		// Reads the activity's assetManager and strDirFileIs, so those must already be set.
		mainActivity.javascriptInterfaceAjax = new JavascriptInterfaceAjax(mainActivity, this, mainActivity.assetManager, mainActivity.strDirFileIs);
		
		this.webSettings = this.getSettings();
		new WebViewDefaultSetings(this.getSettings(), this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Back is always consumed here: close the video, else go back in history, else
				// finish the activity.
				if ( mainActivity.othersContainer.getChildCount() > 0 && mainActivity.statusVideo ) {
					myWebChromeClient.onHideCustomView();
					return true;
				} else if ( canGoBack() ) {
					goBack();
					return true;
				} else {
					mainActivity.finish();
					return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
