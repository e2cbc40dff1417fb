/*
 * Drives AudioCacheService under Robolectric against a local HTTP server and checks the broadcasts
 * it sends, the files it leaves and the state it reports for each URL. The server returns the same
 * 20000-byte body for every path, labelled text/html for .html paths and audio/mpeg otherwise.
 * Paths starting with /slow stall after 100 bytes until cancelSent is counted down. Intents reach
 * the service through its controller, Host.settle runs the services it starts in turn, and
 * received collects the suffix of each broadcast action in order.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = "com.example.dangduthouseremik.AudioCache.action.";
	private static final String BROADCAST = "com.example.dangduthouseremik.AudioCache.broadcast.";
	private static final String EXTRA = "com.example.dangduthouseremik.extra.";
	/**
	 * Filled in setUp with i mod 256, so a copy that drops or reorders bytes fails the content
	 * comparison.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Host host = new Host();
	private final List<String> received = new ArrayList<String>();
	/**
	 * The test counts it down after CANCEL is delivered; tearDown counts it down as well, so a
	 * /slow handler still waiting is let go before the server stops.
	 */
	private final CountDownLatch cancelSent = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;

	@Before public void setUp() throws IOException {
		for(int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url() reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
				// The full length is declared even on /slow, so the client sees a complete body
				// only after both writes have gone out.
				exchange.sendResponseHeaders(200, AUDIO.length);
				OutputStream out = exchange.getResponseBody();
				int sent = 0;
				if(path.startsWith("/slow")) {
					// a part, then the rest only once the test has cancelled
					out.write(AUDIO, 0, sent = 100);
					out.flush();
					try {
						cancelSent.await(10, TimeUnit.SECONDS);
					} catch(InterruptedException e) {
						throw new IOException(e);
					}
				}
				out.write(AUDIO, sent, AUDIO.length - sent);
				out.close();
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for(String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		// An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
		// broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction().substring(BROADCAST.length()));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
	}

	@After public void tearDown() {
		cancelSent.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(String action, String extra, String value) {
		Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
		intent.putExtra(EXTRA + extra, value);
		controller.withIntent(intent).startCommand(0, 1);
	}

	private String last() {
		return received.get(received.size() - 1);
	}

	private Callable<Boolean> stateIs(final String from, final CacheItem.CacheState state) {
		return new Callable<Boolean>() {
			@Override public Boolean call() {
				return cache.getState(from) == state;
			}
		};
	}

	@Test public void downloadsKeepsSavesLoadsAndDeletesATrack() throws Exception {
		final String from = url("track.mp3");
		send("DOWNLOAD", "FROM_URI", from);
		host.settle();
		File file = new File(cache.getFilePath(from));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), received);
		assertEquals(new File(cache.getDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertFalse(new File(cache.getPartPath(from)).exists());
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getState(from));
		assertTrue(cache.isCached(from));

		send("DOWNLOAD", "FROM_URI", from);
		host.settle();
		// A second request for a URL that is already cached must end with ALREADY_IN_CACHE and not
		// start a new download.
		assertEquals("ALREADY_IN_CACHE", last());

		// the index goes through its file: the loaded store replaces the one in use
		CacheStore saved = cache.cacheStore;
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		host.settle();
		send("LOAD_CACHE", "FILENAME", "test_cache.dat");
		host.settle();
		// Indexes 3 and 4 come after DOWNLOADING, DOWNLOADED and the ALREADY_IN_CACHE reply at
		// index 2.
		assertEquals(Arrays.asList("SAVED", "LOADED"), received.subList(3, 5));
		assertNotSame(saved, cache.cacheStore);
		assertTrue(cache.isCached(from));
		assertEquals(file.getPath(), cache.getFilePath(from));

		send("DELETE", "FROM_URI", from);
		host.await(new Callable<Boolean>() {
			@Override public Boolean call() {
				return received.contains("DELETED");
			}
		});
		assertFalse(file.exists());
		assertFalse(cache.isCached(from));
		assertEquals(CacheItem.CacheState.READY, cache.getState(from));
	}

	@Test public void refusedTypeCancelAndMissingIndexEndTheJob() throws Exception {
		String page = url("page.html");
		send("DOWNLOAD", "FROM_URI", page);
		host.settle();
		// The .html path is served as text/html, which the service answers with a single ERROR and
		// no file.
		assertEquals(Arrays.asList("ERROR"), received);
		assertEquals(CacheItem.CacheState.ERROR, cache.getState(page));
		assertFalse(new File(cache.getFilePath(page)).exists());

		// as on a device, the downloader works on its own thread and takes CANCEL on the main one
		String slow = url("slow.mp3");
		send("DOWNLOAD", "FROM_URI", slow);
		// The DOWNLOAD sent above starts FileDownloader; its start intent is taken from the shadow
		// application and delivered by hand, so the test decides when each command arrives.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 1);
		// CANCEL is sent only once the service reports DOWNLOADING, so it meets a transfer that is
		// already under way.
		host.await(stateIs(slow, CacheItem.CacheState.DOWNLOADING));
		cache.startService(new Intent("com.example.dangduthouseremik.FileDownloader.action.CANCEL", null, cache, FileDownloader.class));
		downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
		// The server is released only after CANCEL is delivered, so the rest of the body arrives
		// at a download already told to stop.
		cancelSent.countDown();
		host.await(stateIs(slow, CacheItem.CacheState.CANCELLED));
		downloader.destroy();
		// A cancelled download must leave neither the final file nor the partial file behind.
		assertFalse(new File(cache.getFilePath(slow)).exists());
		assertFalse(new File(cache.getPartPath(slow)).exists());

		// Loading an index file that was never saved must report ERROR.
		send("LOAD_CACHE", "FILENAME", "missing.dat");
		host.settle();
		assertEquals("ERROR", last());
	}
}
