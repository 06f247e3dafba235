/*
 * Tests the native bridge of the main screen under Robolectric. Each test builds the request URL a
 * page would send, passes it to the web view client's request interception, and reads the text
 * answer. Asynchronous methods answer at once and later load a javascript callback URL into the
 * view, which awaitCallBack waits for by running the main looper. A loopback HTTP server feeds the
 * downloads; it is created on first use, shared by every path in a test and stopped after it, and
 * some of its responses stall halfway until a latch releases them.
 */
package com.cyvavo.wplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elrilor.jmm.JmmMainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	/**
	 * JUnit creates one instance per test method, so each test runs these initializers again and
	 * gets a newly launched main activity, its web view and its content folder.
	 */
	private final JmmMainActivity activity = MainScreenTest.launch();
	private final WebView view = activity.webView;
	private final String dir = activity.strDirFileIs;
	private HttpServer server;

	/** A page's request to the native bridge, as the web view hands it to its client */
	static String call(WebView view, String method, String... args) throws Exception {
		StringBuilder url = new StringBuilder("http://jsinterface.native?method=" + method);
		for (String arg : args) {
			url.append("&args%5B%5D=").append(URLEncoder.encode(arg, "UTF-8"));
		}
		// Only bridge URLs get a response here: ordinary URLs come back null (see
		// dispatchAnswersTheMethodOrFalse), and reading that null would throw on the next line.
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url.toString());
		return new String(response.getData().readAllBytes(), "UTF-8");
	}

	/** Runs the main thread until the page is called back with "uid,value," */
	static void awaitCallBack(WebView view, String uidAndValue) throws InterruptedException {
		// Callers pass the uid and value with a trailing comma, so "3,200," cannot match a
		// callback that starts "3,2000".
		String expected = "javascript:(_GLOBALS.main.javaScriptInterface.callCallBackList(" + uidAndValue;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// At most 1000 rounds. The loop sleeps 10 ms whenever the looper is idle, which gives
		// background threads time to post their callback. String.valueOf copes with a view that
		// has loaded nothing yet.
		for (int i = 0; i < 1000 && !String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith(expected); i++) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		// The last loaded URL is the failure message, so a failing test shows which callback
		// actually arrived.
		assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(expected));
	}

	/**
	 * Arguments alternate entry name and content, so ("a/b.txt", "b") gives one entry; an odd
	 * count throws at i + 1.
	 */
	static byte[] zip(String... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndContents[i]));
				zip.write(namesAndContents[i + 1].getBytes());
			}
		}
		return bytes.toByteArray();
	}

	private String serve(String path, int code, byte[] body, CountDownLatch halfway) throws Exception {
		if (server == null) {
			// Port 0 lets the system pick a free port. The URL below reads that port back, so
			// contexts added later share one address.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			// This header carries the full body size, even when the response is sent in pieces.
			// The tree zip test expects it as totalSize, and its /unsized context leaves it out.
			exchange.getResponseHeaders().add("X-Content-Length", String.valueOf(body.length));
			// With a latch, length 0 makes the response chunked, with no Content-Length. Only the
			// first 10 bytes go out; the handler then waits up to 10 s for the latch before
			// sending the rest. A body sent this way must therefore be at least 10 bytes long.
			exchange.sendResponseHeaders(code, halfway == null ? body.length : 0);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, halfway == null ? body.length : 10);
			out.flush();
			try {
				if (halfway != null && halfway.await(10, TimeUnit.SECONDS)) {
					out.write(body, 10, body.length - 10);
				}
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 closes the server at once, so the next test starts its own server on a
			// fresh port.
			server.stop(0);
		}
	}

	@Test
	public void dispatchAnswersTheMethodOrFalse() throws Exception {
		assertEquals("ping", call(view, "byAjax", "ping"));
		assertEquals("false", call(view, "noSuchMethod", "ping"));
		assertEquals("false", call(view, "byAjax"));
		assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, "http://site.test/style.css"));
	}

	@Test
	public void openFrameStartsTheFrameScreen() throws Exception {
		// Only the URL is checked here; the test expects it as the "urlToLoad" extra of the
		// started OpenFrame. The other arguments are passed but not checked.
		assertEquals("true", call(view, "openFrame", "0", "file:///frame.html", "0", "0", "100", "100"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenFrame.class.getName(), intent.getComponent().getClassName());
		assertEquals("file:///frame.html", intent.getStringExtra("urlToLoad"));
	}

	@Test
	public void folderAndFileWork() throws Exception {
		// Relative paths resolve under www/v2 in the content folder. createDirJs answers the
		// absolute path it created.
		assertEquals(dir + "/www/v2/docs", call(view, "createDirJs", "docs"));
		assertEquals("true", call(view, "writeFileTxtJs", "hello", "docs/a.txt"));
		assertEquals("true", call(view, "moveFileJs", "docs", "moved"));
		assertEquals("hello", new String(Files.readAllBytes(new File(dir, "www/v2/moved/a.txt").toPath())));
		// The source was already moved, so a second move answers "false".
		assertEquals("false", call(view, "moveFileJs", "docs", "other"));

		assertEquals("true", call(view, "deleteFileJs", "moved/a.txt"));
		assertEquals("false", call(view, "deleteFileJs", "moved/a.txt"));
		call(view, "writeFileTxtJs", "hello", "moved/b.txt");
		assertEquals("true", call(view, "deleteDirJs", "moved"));
		assertFalse(new File(dir, "www/v2/moved").exists());
		// Writing into a folder that does not exist answers "false" instead of creating the
		// folder.
		assertEquals("false", call(view, "writeFileTxtJs", "hello", "missing/c.txt"));
	}

	@Test
	public void downloadsAnswer200Or304Or0() throws Exception {
		String url = serve("/file", 200, "content".getBytes(), null);
		String missing = serve("/missing", 404, new byte[0], null);
		File file = new File(dir, "www/v2/got.txt");

		assertEquals("200", call(view, "downloadFileFromUrl", url, "got.txt", "true"));
		assertEquals("content", new String(Files.readAllBytes(file.toPath())));
		assertEquals("304", call(view, "downloadFileFromUrl", url, "got.txt", "false"));
		assertEquals("0", call(view, "downloadFileFromUrl", missing, "got.txt", "true"));
		assertEquals("a failed replace keeps the file", "content", new String(Files.readAllBytes(file.toPath())));
		assertEquals("0", call(view, "downloadFileFromUrl", "no url", "got.txt", "true"));

		// Deleting the file first lets "false" still fetch it, giving 200. The next call, with
		// "0", then finds the file and gets 304.
		file.delete();
		assertEquals("true", call(view, "downloadFileFromUrlAsync", url, "got.txt", "false", "3"));
		awaitCallBack(view, "3,200,");
		assertEquals("content", new String(Files.readAllBytes(file.toPath())));
		call(view, "downloadFileFromUrlAsync", url, "got.txt", "0", "4");
		awaitCallBack(view, "4,304,");
		call(view, "downloadFileFromUrlAsync", missing, "got.txt", "1", "5");
		awaitCallBack(view, "5,0,");

		CountDownLatch halfway = new CountDownLatch(1);
		CountDownLatch crashed = new CountDownLatch(1);
		// The default handler is swapped in so that an exception on any download thread counts
		// down crashed instead of going unseen. The old handler is restored before the assert, so
		// a failing test does not leave the swapped one behind.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.countDown());
		call(view, "downloadFileFromUrlAsync", serve("/slow", 200, "stopped while loading".getBytes(), halfway), "got.txt", "1", "6");
		// Waits until the download has registered its uid, so the stop below reaches a running
		// process and not one that is about to start.
		while (!activity.getJsInteface().uIdList.contains("6")) {
			Thread.sleep(10);
		}
		call(view, "stopProcessById", "6");
		halfway.countDown();
		// The test expects a stop during a stalled single-file download to call back 200, and no
		// thread to crash within 500 ms after the latch lets the rest of the body through.
		awaitCallBack(view, "6,200,");
		boolean threadCrashed = crashed.await(500, TimeUnit.MILLISECONDS);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertFalse(threadCrashed);
	}

	@Test
	public void treeZipUnpacksWhenWholeAnd499WhenStoppedOrOffline() throws Exception {
		byte[] tree = zip("tree/leaf.txt", "leaf");
		String url = serve("/tree", 200, tree, null);
		CountDownLatch halfway = new CountDownLatch(1);
		String slow = serve("/slow", 200, tree, halfway);
		// Going online first gives the later offline case a known change to make.
		MainScreenTest.network(activity, true);

		assertEquals("true", call(view, "get_x_or_y_tree_zip", url, "null", "1"));
		awaitCallBack(view, "1,false,");
		assertEquals("leaf", new String(Files.readAllBytes(new File(dir, "tree/leaf.txt").toPath())));
		// The temporary zipTmp.zip is expected to be gone after unpacking.
		assertFalse(new File(dir, "zipTmp.zip").exists());

		// The second argument "{}" asks for progress callbacks, where "null" gives none. totalSize
		// comes from X-Content-Length; here it is tree.length, sent after the first 10 bytes.
		call(view, "get_x_or_y_tree_zip", slow, "{}", "2");
		awaitCallBack(view, "2,{totalSize:" + tree.length + ",loaded:");
		assertEquals("true", call(view, "stopProcessById", "2"));
		halfway.countDown();
		awaitCallBack(view, "2,499,");

		call(view, "get_x_or_y_tree_zip", serve("/gone", 500, new byte[0], null), "null", "3");
		awaitCallBack(view, "3,500,");

		// This context sends a real Content-Length but no X-Content-Length. The leaf is deleted
		// first, so finding the file afterwards proves a fresh unpack.
		server.createContext("/unsized", exchange -> {
			exchange.sendResponseHeaders(200, tree.length);
			exchange.getResponseBody().write(tree);
			exchange.close();
		});
		new File(dir, "tree/leaf.txt").delete();
		call(view, "get_x_or_y_tree_zip", url.replace("/tree", "/unsized"), "null", "5");
		awaitCallBack(view, "5,false,");
		assertTrue("no X-Content-Length: whole once read", new File(dir, "tree/leaf.txt").isFile());

		MainScreenTest.network(activity, false);
		call(view, "get_x_or_y_tree_zip", url, "null", "4");
		awaitCallBack(view, "4,499,");
	}

	@Test
	public void unZipSkipsEntriesOutsideItsFolder() throws Exception {
		File folder = new File(dir, "in");
		folder.mkdirs();
		Files.write(new File(folder, "in.zip").toPath(), zip("a/b.txt", "b", "../../escaped.txt", "x"));
		assertEquals("true", call(view, "unZip", "in.zip", folder.getPath() + "/"));
		// Called on the interface directly, a missing zip answers "false", the same text the
		// bridge would send back.
		assertEquals("false", activity.getJsInteface().unZip("missing.zip", folder.getPath() + "/"));
		assertTrue(new File(folder, "a/b.txt").isFile());
		assertFalse(new File(dir, "escaped.txt").exists());
		assertFalse(new File(folder.getParentFile().getParentFile(), "escaped.txt").exists());

		MainActivity.deleteDirectory(new File(dir, "www"));
		assertEquals("true", call(view, "unpackWwwZipJs"));
		assertTrue(new File(dir, "www/v2/indexConteneur.html").isFile());
	}

	@Test
	public void clearHistoryJsClearsTheWebView() throws Exception {
		assertEquals("true", call(view, "clearHistoryJs"));
		// The history is cleared through a task posted to the main thread, so the looper must run
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(view).wasClearHistoryCalled());
	}

	@Test
	public void storageFigures() throws Exception {
		// The stats are 100 blocks in total, 50 free and 40 available. Free space is expected to
		// be 40 × BLOCK_SIZE, the available count and not the free one. The method answers at once
		// and also calls back with the same value.
		ShadowStatFs.registerStats(new File(dir), 100, 50, 40);
		String free = String.valueOf(40L * ShadowStatFs.BLOCK_SIZE);
		assertEquals(free, call(view, "getFreeSpace", "1"));
		awaitCallBack(view, "1," + free + ",");

		// After launch the content folder is expected to hold exactly these three files: used
		// space is their summed length, and getFileQuantity answers 3.
		String[] files = {"version.txt", "www.zip", "www/v2/indexConteneur.html"};
		long used = 0;
		for (String name : files) {
			used += new File(dir, name).length();
		}
		assertEquals(String.valueOf(used), call(view, "getUsedSpace", "2"));
		awaitCallBack(view, "2," + used + ",");
		assertEquals("3", call(view, "getFileQuantity"));
	}

	@Test
	public void resetFolderKeepsIntegration() throws Exception {
		for (String name : new String[] {"42/a.txt", "42/sub/b.txt", "42/integration/keep.txt"}) {
			// File.getParent gives the folder part of each name, for example "42/sub" for
			// "42/sub/b.txt". createDirJs creates it before the write.
			call(view, "createDirJs", new File(name).getParent());
			call(view, "writeFileTxtJs", "x", name);
		}
		// The argument is the callback uid. Files under 42 are expected to go, while its
		// integration subfolder and contents stay.
		assertEquals("true", call(view, "resetFolder", "7"));
		awaitCallBack(view, "7,true,");
		assertFalse(new File(dir, "www/v2/42/a.txt").exists());
		assertFalse(new File(dir, "www/v2/42/sub/b.txt").exists());
		assertTrue(new File(dir, "www/v2/42/integration/keep.txt").exists());
	}

	@Test
	public void shareAppOpensAChooser() throws Exception {
		// The arguments are subject, shared text, chooser title and uid. The result should be a
		// chooser wrapping a send intent that carries the subject and the text.
		assertEquals("true", call(view, "shareApp", "Jmm", "https://site.test/app", "Share with", "1"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Jmm", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("https://site.test/app", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
