/*
 * Tests the main screen: unpacking its content on launch and copying it again, tracking the
 * network from broadcasts, the reload menu, the back key, fullscreen and embedded video,
 * JavaScript dialogs, and handing links to other apps. Its static helpers, launch, network,
 * showVideo and pressBack, stand in for what Android does, and the frame and bridge tests use them
 * too.
 */
package com.cyvavo.wplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.internal.view.menu.MenuBuilder;
import com.elrilor.jmm.JmmMainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static JmmMainActivity launch() {
		return Robolectric.setupActivity(JmmMainActivity.class);
	}

	/** What Android does when the network comes or goes */
	static void network(Activity activity, boolean online) {
		// Going offline clears the active network first, so the activity's own check agrees with
		// the broadcast. Going online leaves the network the shadow already reports as it is.
		if (!online) {
			shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		}
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
		// The broadcast is delivered on the main looper, so running the looper applies it before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a web view does when a page's video goes fullscreen */
	static VideoView showVideo(Activity activity, WebChromeClient client) {
		FrameLayout view = new FrameLayout(activity);
		VideoView video = new VideoView(activity);
		view.addView(video);
		// The video takes focus so that pressBack, given this view, sends the key to the video
		// before the activity. The custom view callback does nothing.
		video.requestFocus();
		client.onShowCustomView(view, () -> {});
		return video;
	}

	/** A back press and release as Android hands them on: to the focused view, if any, then to the activity (Robolectric's web view takes no size nor keys itself) */
	static void pressBack(Activity activity, View focused) {
		// One dispatcher state serves both events, so the release is matched to the press it
		// follows. An event the focused view does not handle goes to the activity.
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent back = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (focused == null || !back.dispatch(focused, state, focused)) {
				back.dispatch(activity, state, activity);
			}
		}
	}

	@Test
	public void launchShowsTheUnpackedPage() {
		JmmMainActivity activity = launch();
		String page = shadowOf(activity.webView).getLastLoadedUrl();
		System.out.println("Page loaded: " + page);
		System.out.println("Content unpacked to: " + activity.strDirFileIs + "/www");
		assertEquals("file://" + activity.strDirFileIs + "/www/v2/indexConteneur.html", page);
		assertTrue(new File(activity.strDirFileIs, "www/v2/indexConteneur.html").isFile());
		assertTrue(new File(activity.strDirFileIs, "version.txt").isFile());
	}

	@Test
	public void launchGoesOnWhenTheZipCannotBeCopied() {
		new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "www.zip/left").mkdirs();
		JmmMainActivity activity = launch();
		assertTrue(shadowOf(activity.webView).getLastLoadedUrl().endsWith("/www/v2/indexConteneur.html"));
	}

	@Test
	public void contentIsCopiedAgainOnANewVersionOrInDebugMode() throws Exception {
		JmmMainActivity activity = launch();
		File marker = new File(activity.strDirFileIs, "www/v2/marker.txt");
		marker.createNewFile();
		launch();
		assertTrue("the same version keeps the content", marker.exists());

		// Raising the installed versionCode to 2 should make the next launch copy the content
		// again, which removes the marker.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		launch();
		assertFalse(marker.exists());
		assertTrue(new File(activity.strDirFileIs, "www/v2/indexConteneur.html").isFile());

		MainActivity debug = null;
		// MODEDEBUG is set between build and setup, so onCreate sees it. There are two rounds, and
		// the second has no version change, so only debug mode can explain the marker
		// disappearing; the last page load is then a debug alert.
		for (int i = 0; i < 2; i++) {
			marker.createNewFile();
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
			debug = controller.get();
			debug.MODEDEBUG = true;
			controller.setup();
		}
		assertFalse(marker.exists());
		assertEquals("javascript:alert('!! MODEDEBUG = TRUE !!')", shadowOf(debug.webView).getLastLoadedUrl());
	}

	@Test
	public void networkStateFollowsTheBroadcastWhileResumed() {
		ActivityController<JmmMainActivity> controller = Robolectric.buildActivity(JmmMainActivity.class).setup();
		JmmMainActivity activity = controller.get();
		network(activity, true);
		assertTrue(activity.statConnectionInternet);
		network(activity, false);
		assertFalse(activity.statConnectionInternet);

		// After onPause the receiver should be gone, so going offline leaves the flag set here as
		// it was.
		controller.pause();
		activity.statConnectionInternet = true;
		network(activity, false);
		assertTrue("no receiver after onPause", activity.statConnectionInternet);
	}

	@Test
	public void reloadMenuOnBothScreens() {
		JmmMainActivity activity = launch();
		OpenFrame frame = FrameScreenTest.launchFrame();
		for (Activity screen : Arrays.asList(activity, frame)) {
			// Both screens are given the same menu object and are expected to show "Reload", toast
			// it, and reload their own web view once.
			Menu menu = new MenuBuilder(screen);
			screen.onCreateOptionsMenu(menu);
			MenuItem reload = menu.findItem(R.id.ic_action_refresh);
			assertEquals("Reload", reload.getTitle());
			ShadowToast.reset();
			assertTrue(screen.onOptionsItemSelected(reload));
			assertEquals("Reload", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
		assertEquals(1, shadowOf(frame.webView).getReloadInvocations());
	}

	@Test
	public void backKeyGoesBackThenFinishes() {
		JmmMainActivity activity = launch();
		shadowOf(activity.webView).setCanGoBack(true);
		// With history, back goes back and the screen stays; without it, back finishes, even when
		// no view has focus.
		pressBack(activity, activity.webView);
		assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(activity.webView).setCanGoBack(false);
		pressBack(activity, activity.webView);
		assertTrue(activity.isFinishing());

		JmmMainActivity unfocused = launch();
		pressBack(unfocused, null);
		assertTrue("with no view focused back still leaves", unfocused.isFinishing());
	}

	@Test
	public void fullscreenVideoEndsOrBackBringsThePageBack() {
		JmmMainActivity activity = launch();
		VideoView video = showVideo(activity, activity.mainWebChromeClient);
		assertEquals(View.VISIBLE, activity.getOthersContainer().getVisibility());
		assertEquals(View.GONE, activity.webView.getVisibility());
		// Layout runs on the looper, so the container only has a height after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the video has room", activity.getOthersContainer().getHeight() > 0);

		shadowOf(video).getOnCompletionListener().onCompletion(new android.media.MediaPlayer());
		assertEquals(View.GONE, activity.getOthersContainer().getVisibility());
		assertEquals(View.VISIBLE, activity.webView.getVisibility());

		// Back with the video focused hides it and empties the container without leaving the
		// screen. Even when the web view has focus and no history, a showing video is hidden
		// first.
		pressBack(activity, showVideo(activity, activity.mainWebChromeClient));
		assertFalse(activity.getStatusVideo());
		assertEquals(0, activity.getOthersContainer().getChildCount());
		assertFalse(activity.isFinishing());

		showVideo(activity, activity.mainWebChromeClient);
		pressBack(activity, activity.webView);
		assertFalse("a page with no history hides the video first", activity.getStatusVideo());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void alertAndConfirmBecomeDialogs() {
		JmmMainActivity activity = launch();
		// The dialog buttons answer the JsResult: the positive button confirms the alert, and the
		// negative button cancels the confirm. Clicks are handled on the looper, hence the idle
		// after each.
		JsResult alert = new JsResult(r -> {});
		activity.mainWebChromeClient.onJsAlert(activity.webView, "", "Saved", alert);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alert.getResult());

		JsResult confirm = new JsResult(r -> {});
		activity.mainWebChromeClient.onJsConfirm(activity.webView, "", "Delete?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void pageLinksOpenTheMatchingApp() {
		JmmMainActivity activity = launch();
		WebView view = activity.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();

		// A web link becomes a view intent. A mailto link is split into a send intent with the
		// address, subject and body. A tel link becomes a dial intent. A file URL stays in the
		// page. A link no app can open is still claimed, and the page stays.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://site.test/a"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://site.test/a", web.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:team@site.test?subject=Hi&body=Hello"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("team@site.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0123"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

		assertFalse(client.shouldOverrideUrlLoading(view, "file:///page.html"));

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue("no app for the link keeps the page", client.shouldOverrideUrlLoading(view, "vnd.youtube:abc"));
	}

	@Test
	public void videoPlayerShowsTheVideo() {
		JmmMainActivity activity = launch();
		// The window is expected to turn translucent and the container's first child to be a
		// VideoView playing base and name joined. Once laid out it is shown with a height above
		// zero.
		activity.videoPlayer("file:///videos", "clip.mp4", true);
		assertEquals(PixelFormat.TRANSLUCENT, activity.getWindow().getAttributes().format);
		VideoView video = (VideoView) activity.getOthersContainer().getChildAt(0);
		assertEquals("file:///videos/clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isShown());
		assertTrue(video.getHeight() > 0);
	}
}
