/*
 * Hosts a full-screen web page in an activity. onCreate picks a storage directory, builds an
 * OpenFrameWebView that wires its chrome client, page client and JavascriptInterfaceAjax back onto
 * this activity, and loads the URL passed in the launching intent. The public fields are shared
 * state: the chrome client moves fullscreen video into othersContainer and raises statusVideo, and
 * the back key reads both to close that video before normal handling. openIntentVideo hands a
 * video URL on to OpenVideo.
 */
package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

public class OpenFrame extends Activity  {
	

	/**
	 * When true, files go to the app's external files directory instead of the internal one; it is
	 * read only in onCreate.
	 */
	public boolean MODEDEBUG = false;
	public LinearLayout othersContainer, customWebView;
	public OpenFrameWebView webView;
	public JavascriptInterfaceAjax javascriptInterfaceAjax;
	public String wwwPath = "file:///android_asset/www";
	public String urlToLoad, html, strDirFileIs;
	public Utils utils;
	public AssetManager assetManager;
	// Intent
	public Intent intent;
	public File dirFileIs;
	public Bundle bundle;
	public OpenFrameWebChromeClient myWebChromeClient;
	
	/**
	 * Set true while a fullscreen custom view is shown and false once it is hidden; both back-key
	 * handlers depend on it.
	 */
	public boolean statusVideo = false;

	 @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_open_frame);
		
		// The asset manager and file directory must be ready before the web view is built, since
		// its setup passes both to JavascriptInterfaceAjax.
		assetManager = getAssets();
		if (MODEDEBUG) {
			this.dirFileIs = this.getExternalFilesDir(null);
		} else {
			this.dirFileIs = this.getFilesDir();
		}
		this.strDirFileIs = this.dirFileIs.getPath();
		
		this.othersContainer = (LinearLayout) findViewById(R.id.othersContainer);
		this.customWebView = (LinearLayout) findViewById(R.id.webViewCustom);


		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT
                );
		// Constructing the view also stores its chrome client in myWebChromeClient, which
		// onKeyDown uses.
		this.webView  = new OpenFrameWebView(this, this);
		this.webView.setLayoutParams(lp);
		
		// Only logs; no setup differs in this case.
		if (!Utils.isHoneycombTablet(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			logerMoi("MOBILE? ============== IS MOBILE");
		}
		
		this.customWebView.addView(this.webView);
		
		// The launching intent must carry a "urlToLoad" extra, since the page to load comes only
		// from there.
		bundle = getIntent().getExtras();
		this.urlToLoad = bundle.getString("urlToLoad");
		this.webView.loadUrl(this.urlToLoad);


		
	}




	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Turns off JavaScript and releases web view memory before the activity is torn down.
		this.webView.webSettings.setJavaScriptEnabled(false);
		this.webView.freeMemory();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Back closes a playing fullscreen video first; otherwise the key falls through to
				// the default handling.
				if ( othersContainer.getChildCount() > 0 && statusVideo ) {
					myWebChromeClient.onHideCustomView();
					return true;
				}
				else
					return super.onKeyDown(keyCode, event);

			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void logerMoi(String txtInfos) {
		// Tags the message with a line number read from the fourth frame of the current stack
		// trace.
		Log.d("MyApplication", txtInfos + " -> AT LINE " + Thread.currentThread().getStackTrace()[3].getLineNumber());
	}
	
	public void openIntentVideo(final String host_path, final String urlVideo) {
		String new_host = "";
		if ( urlVideo.contains("http")) {
			new_host = "";
		} else {
			new_host = host_path;
		}
		intent = new Intent(this, OpenVideo.class);
		 
       // Passing data
       intent.putExtra("urlToLoad", new_host + urlVideo);
 
       // Starting new intent
       startActivity(intent);

	}
	
	
	@Override
    public boolean onCreateOptionsMenu (Menu menu) { //create the menu
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.layout.menu, menu);
       return true;
    }
    
    @Override //when an item is selected
    public boolean onOptionsItemSelected (MenuItem item) {
    
       // The refresh item shows a short toast and reloads the current page; other items go to the
       // default handler.
       if (item.getItemId() == R.id.ic_action_refresh) {
          //display a toast when "Reload" is selected
          Toast.makeText(this, "Reload", Toast.LENGTH_SHORT).show();
          webView.reload();
          return true;
       }
       return super.onOptionsItemSelected(item);
    	
    }


}
