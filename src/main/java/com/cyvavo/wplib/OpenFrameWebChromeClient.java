/*
 * Shows HTML5 fullscreen content for OpenFrame. onShowCustomView moves the supplied view into the
 * activity's othersContainer, hides the web view and sets statusVideo, and onHideCustomView
 * reverses that and tells WebView the view is gone. When the fullscreen view holds a focused
 * VideoView, this class listens for its end so finished playback also closes fullscreen. It also
 * logs console messages and answers database quota requests.
 */
package com.cyvavo.wplib;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class OpenFrameWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private final OpenFrame mainActivity;
	private FrameLayout mCustomViewContainer;
	public OpenFrameWebView mContentView;
	private CustomViewCallback mCustomViewCallback;

	public int bgColor = Color.BLACK;
	
	VideoView mCustomVideoView;


	public OpenFrameWebChromeClient(final OpenFrame cMainActivity, final OpenFrameWebView webView) {
		mainActivity = cMainActivity;
		mContentView = webView;
	}

	@Override
	public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
		Log.d("MyApplication", message + " -- From line " + lineNumber + " of " + sourceID);
	}

	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback)
	{
		super.onShowCustomView(view, callback);


		// Views that are not FrameLayouts are ignored, so statusVideo stays false and nothing is
		// shown.
		if (view instanceof FrameLayout){
			mCustomViewContainer = (FrameLayout) view;
			mCustomViewCallback = callback;
			// Only a focused VideoView child gets the completion and error listeners.
			if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
				mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
				mCustomVideoView.setOnCompletionListener(this);
				mCustomVideoView.setOnErrorListener(this);
			}
			mainActivity.othersContainer.addView(mCustomViewContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mainActivity.othersContainer.setBackgroundColor(bgColor);
		mContentView.setVisibility(View.GONE);
		mainActivity.othersContainer.setVisibility(View.VISIBLE);
		mainActivity.statusVideo = true;
		}
	}

	@Override
	public void onHideCustomView() {
		// Guarded by statusVideo so a repeated call does nothing; the callback used is the one
		// saved by onShowCustomView.
		if ( mainActivity.statusVideo ) {
		mainActivity.othersContainer.setVisibility(View.GONE);
		mainActivity.othersContainer.removeAllViews();
		mCustomViewContainer = null;
		mCustomViewCallback.onCustomViewHidden();
		mContentView.setVisibility(View.VISIBLE);
		mainActivity.statusVideo = false;
		}
	}
	
	@Override 
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) { quotaUpdater.updateQuota(2 * 1024 * 1024); }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The end of playback stops the player and leaves fullscreen the same way the back key
		// does.
		mp.stop();
		mCustomViewContainer.setVisibility(View.GONE);
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so the player does not call onCompletion
		// afterwards and fullscreen stays open.
		return true;
	}


	public void onPrepared(MediaPlayer mp) {

	}

}
