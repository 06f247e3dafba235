/*
 * Tests the OpenFrame screen that opens with a "urlToLoad" extra: the page it loads, JavaScript
 * switching off on destroy, how its web view client treats links, bridge calls made from the
 * frame, opening videos, and leaving fullscreen video or the frame by key. Bridge requests and
 * callbacks use the helpers from BridgeTest, and video and back presses use those from
 * MainScreenTest, so both screens are driven the same way.
 */
package com.cyvavo.wplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FrameScreenTest {

	/**
	 * setup() runs the activity through create, start and resume. The controller is returned, not
	 * just the activity, so a test can destroy it later.
	 */
	static ActivityController<OpenFrame> frameController() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenFrame.class).putExtra("urlToLoad", "file:///frame.html");
		return Robolectric.buildActivity(OpenFrame.class, intent).setup();
	}

	static OpenFrame launchFrame() {
		return frameController().get();
	}

	@Test
	public void frameShowsItsUrlAndTurnsJavaScriptOffOnDestroy() {
		ActivityController<OpenFrame> controller = frameController();
		OpenFrame frame = controller.get();
		assertEquals("file:///frame.html", shadowOf(frame.webView).getLastLoadedUrl());
		assertTrue(frame.webView.webSettings.getJavaScriptEnabled());
		controller.destroy();
		// JavaScript is expected on while the frame lives and off once it is destroyed.
		assertFalse(frame.webView.webSettings.getJavaScriptEnabled());
	}

	@Test
	public void frameLinks() {
		OpenFrame frame = launchFrame();
		WebView view = frame.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A false answer means the web view loads the URL itself: file pages stay inside the
		// frame. A web link is claimed and handed to a view intent.
		assertFalse(client.shouldOverrideUrlLoading(view, "file:///next.html"));
		assertTrue(client.shouldOverrideUrlLoading(view, "https://site.test/"));
		Intent web = shadowOf(frame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://site.test/", web.getDataString());
		// From here, starting an activity that nothing resolves throws. The client is still
		// expected to claim the link and keep the frame open; "api:backHome" is expected to finish
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue("no app for the link keeps the frame", client.shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertFalse(frame.isFinishing());
		client.shouldOverrideUrlLoading(view, "api:backHome");
		assertTrue(frame.isFinishing());
	}

	@Test
	public void bridgeCallBacksReachTheFrame() throws Exception {
		OpenFrame frame = launchFrame();
		// A single five-byte file in the frame's content folder should give a used space of 5,
		// both as the answer and in the callback to uid 6.
		Files.write(new File(frame.strDirFileIs, "five.txt").toPath(), "12345".getBytes());
		assertEquals("5", BridgeTest.call(frame.webView, "getUsedSpace", "6"));
		BridgeTest.awaitCallBack(frame.webView, "6,5,");
	}

	@Test
	public void openVideoPlaysInItsScreen() throws Exception {
		OpenFrame frame = launchFrame();
		// A relative name is joined to the base URL, while an absolute http name passes through
		// unchanged; either way it arrives as "urlToLoad" for the video screen.
		assertEquals("true", BridgeTest.call(frame.webView, "openVideo", "file:///videos/", "clip.mp4"));
		Intent local = shadowOf(frame).getNextStartedActivity();
		assertEquals("file:///videos/clip.mp4", local.getStringExtra("urlToLoad"));
		BridgeTest.call(frame.webView, "openVideo", "file:///videos/", "http://site.test/clip.mp4");
		assertEquals("http://site.test/clip.mp4", shadowOf(frame).getNextStartedActivity().getStringExtra("urlToLoad"));

		// The first intent then starts OpenVideo, whose VideoView is expected to hold that URI and
		// be started.
		OpenVideo video = Robolectric.buildActivity(OpenVideo.class, local).setup().get();
		ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView1));
		assertEquals("file:///videos/clip.mp4", player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	@Test
	public void fullscreenVideoEndsOrBackBringsTheFrameBack() {
		OpenFrame frame = launchFrame();
		// While a fullscreen video shows, the container is visible and the web view hidden.
		// Completion of the video, or a back press with the video focused, reverses this.
		VideoView video = MainScreenTest.showVideo(frame, frame.myWebChromeClient);
		assertEquals(View.VISIBLE, frame.othersContainer.getVisibility());
		assertEquals(View.GONE, frame.webView.getVisibility());

		shadowOf(video).getOnCompletionListener().onCompletion(new android.media.MediaPlayer());
		assertEquals(View.GONE, frame.othersContainer.getVisibility());
		assertEquals(View.VISIBLE, frame.webView.getVisibility());

		MainScreenTest.pressBack(frame, MainScreenTest.showVideo(frame, frame.myWebChromeClient));
		assertFalse(frame.statusVideo);
		assertEquals(View.VISIBLE, frame.webView.getVisibility());

		// With history, back goes back once; without it, back finishes the frame, even when no
		// view has focus.
		shadowOf(frame.webView).setCanGoBack(true);
		MainScreenTest.pressBack(frame, frame.webView);
		assertEquals(1, shadowOf(frame.webView).getGoBackInvocations());
		shadowOf(frame.webView).setCanGoBack(false);
		MainScreenTest.pressBack(frame, frame.webView);
		assertTrue(frame.isFinishing());

		OpenFrame unfocused = launchFrame();
		MainScreenTest.pressBack(unfocused, null);
		assertTrue("with no view focused back still leaves", unfocused.isFinishing());
	}
}
