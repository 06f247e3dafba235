/*
 * Shows the page's full-screen views, such as HTML5 video, and its JavaScript dialogs with native
 * Android UI. onShowCustomView moves the full-screen FrameLayout into the activity's
 * othersContainer, hides the WebView and sets the activity's video flag. onHideCustomView, reached
 * from back-key handlers or from video completion, reverses this and tells WebView the view is
 * gone. The activity's video flag is the state both sides check, and the context must be a
 * MainActivity.
 */
package com.cyvavo.wplib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

public class MainWebChromeClient extends  WebChromeClient implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{

	private FrameLayout mCustomViewContainer;
	private CustomViewCallback mCustomViewCallback;
	public VideoView mCustomVideoView;
	public MainWebViewCustom mContentView;
	public LinearLayout othersContainer;
	public Context mainContext;
	public int bgColor = Color.BLACK;
	  
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		Log.d("MyApplication", message + " -- From line " + lineNumber + " of " + sourceID);
	}

	public MainWebChromeClient(Context context,MainWebViewCustom contentView) {
		mContentView = contentView;
		mainContext = context;
		// othersContainer is read only once, so the activity must already have found it;
		// initWebView does this before it creates the WebView.
		othersContainer = getContextCustom().getOthersContainer();
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
	    super.onShowCustomView(view, callback);

	    // Views that are not a FrameLayout are ignored: nothing is shown and the video flag stays
	    // false.
	    if (view instanceof FrameLayout) {
	        mCustomViewContainer = (FrameLayout) view;
	        mCustomViewCallback = callback;
	        // Completion and error listeners are attached only when the focused child is a
	        // VideoView; otherwise the view is shown but onCompletion never fires for it.
	        if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
	            mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
	            mCustomVideoView.setOnCompletionListener(this);
	            mCustomVideoView.setOnErrorListener(this);
	        }
	  
	        othersContainer.addView(mCustomViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
	        othersContainer.setBackgroundColor(bgColor);
	        mContentView.setVisibility(View.GONE);
	        othersContainer.setVisibility(View.VISIBLE);
	        // This flag lets the back-key handlers route to onHideCustomView instead of
	        // navigating.
	        getContextCustom().setStatusVideo(true);
	    }
	}
	
	public MainActivity getContextCustom() {
		return (MainActivity) mainContext;
	}
	
	/**
	 * Returning true tells WebView the alert is handled here; the page's alert call waits until OK
	 * calls result.confirm, and since the dialog cannot be cancelled, OK is the only way to close
	 * it.
	 */
	public boolean onJsAlert(WebView view, String url,
			String message, final android.webkit.JsResult result)
	{
		  AlertDialog ad = new AlertDialog.Builder(getContextCustom())
	        .setTitle("")
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok,
	            new AlertDialog.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    result.confirm();
	                }
	            }).create();
	        ad.setCancelable(false);
	        ad.show();
		    return true;
	}
	
	/**
	 * OK makes the page's confirm() return true and Cancel makes it return false; neither back nor
	 * an outside touch can close the dialog.
	 */
	public boolean onJsConfirm(WebView view, String url,
			String message, final JsResult result)
	{

		  AlertDialog ad = new AlertDialog.Builder(getContextCustom())
	        .setTitle("")
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok,
	            new AlertDialog.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    result.confirm();
	                }
	            }).setNegativeButton(android.R.string.cancel,
		            new AlertDialog.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    result.cancel();
		                }
		            }).create();
	        ad.setCancelable(false);
	        ad.setCanceledOnTouchOutside(false);
	        ad.show();
		    return true;
	}
	
	
	/**
	 * Guarded by the video flag, so repeated calls do nothing. The callback is set whenever the
	 * flag is true, and it notifies WebView before the page is shown again.
	 */
	public void onHideCustomView() {

		if(getContextCustom().getStatusVideo()) {
			othersContainer.setVisibility(View.GONE);
			othersContainer.removeAllViews();
			mCustomViewContainer = null;
			mCustomViewCallback.onCustomViewHidden();
			mContentView.setVisibility(View.VISIBLE);
			getContextCustom().setStatusVideo(false);
		}
	}  
	  
	/**
	 * Stops playback and hides the container, then reuses the normal hide path to restore the
	 * page.
	 */
	public void onCompletion(MediaPlayer mp) {  
		mp.stop();
		mCustomViewContainer.setVisibility(View.GONE);
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	public void onPrepared(MediaPlayer mp) {
		
	}
	  
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,  long currentQuota, long estimatedSize, long totalUsedQuota,   WebStorage.QuotaUpdater quotaUpdater) {
		// Grants 1024 * 1024 * 2 = 2,097,152 bytes whatever size the page asks for.
		quotaUpdater.updateQuota(1024 * 1024 *2);
	}

	
	  
}
