/*
 * Drives AudioCacheService end to end, with a real HTTP server on the loopback address and
 * ServiceRunner doing the system's part. setUp makes async task bodies run inline and starts the
 * server with three handlers. It then builds the runner, whose constructor makes the one service
 * instance the tests read through cache. send starts an intent and runs the runner, so each
 * assertion sees the settled state. answer records the Accept header of each request it serves in
 * accept. lastBroadcast picks the newest broadcast of an action from everything the application
 * has sent.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.altarex.allbirdsoundsready.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The audio cache: the activity binds it and it loads its file; downloads, cancel, delete, save and
 * load through AudioCacheService's intents, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	/**
	 * Prefix for every action and extra name the tests build. For example, X + "extra.FROM_URI"
	 * names the source URI extra.
	 */
	private static final String X = "com.altarex.allbirdsoundsready.";
	/**
	 * 20000 zero bytes served as the track body; the slow handler sends it in 1000-byte slices.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Bound to port 0 so the system picks a free port; url reads the real port back from the
	 * server's address.
	 */
	private HttpServer server;
	private ServiceRunner runner;
	private AudioCacheService cache;
	/**
	 * Written by answer on every request it serves, so a test that clears it first can tell
	 * whether a request reached the server at all.
	 */
	private String accept;

	@Before
	public void setUp() throws IOException
	{
		// Task callbacks then run within runner.run().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A backlog of 0 leaves the connection queue length to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bird.mp3", ex -> answer(ex, "audio/mpeg", AUDIO));
		server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/slow", this::slow);
		server.start();
		runner = new ServiceRunner();
		// Made through the runner, so intents that the app starts or binds reach this same
		// instance.
		cache = runner.service(AudioCacheService.class);
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	private void answer(HttpExchange ex, String type, byte[] body) throws IOException
	{
		accept = ex.getRequestHeaders().getFirst("Accept");
		ex.getResponseHeaders().set("Content-Type", type);
		// Passing the body length sends a fixed Content-Length, so the client reads exactly
		// body.length bytes and then sees the end.
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * Sends a part, then the CANCEL as the system hands it to the downloader, then trickles on
	 * until the client hangs up (two seconds at most).
	 */
	private void slow(HttpExchange ex) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// A length of 0 selects chunked encoding, so the client cannot know where the body ends
		// and keeps reading until the handler closes or the client disconnects.
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		try
		{
			out.write(AUDIO, 0, 1000);
			out.flush();
			// The cancel is built and handed straight to the downloader instance from the server
			// thread, while the transfer is mid-way and the first 1000 bytes have been flushed.
			Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
			cancel.putExtra(X + "extra.FROM_URI", url("/slow"));
			runner.service(FileDownloader.class).onStartCommand(cancel, 0, 0);
			// 40 rounds of 50 ms make the two-second limit; once the client has disconnected a
			// write throws, which ends the loop early through the catch.
			for (int i = 0; i < 40; i++)
			{
				Thread.sleep(50);
				out.write(AUDIO, 0, 1000);
				out.flush();
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the downloader hung up
		}
		// Reached on both the normal and the failed path, so the exchange is always closed.
		ex.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String extra, String value)
	{
		// For example, action "DOWNLOAD" becomes X + "AudioCache.action.DOWNLOAD", addressed
		// explicitly to AudioCacheService so the runner can find its class.
		Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(X + "extra." + extra, value);
		// startService only queues the intent in the shadow; runner.run delivers it and runs all
		// the work it causes.
		app.startService(intent);
		runner.run();
	}

	private Intent lastBroadcast(String action)
	{
		// Overwritten on each match, so the result is the latest matching broadcast, or null when
		// none was sent.
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ((X + action).equals(intent.getAction()))
			{
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void startBindsCacheWhichLoadsItsFileAndRestartChecksTheList()
	{
		ActivityController<Audio251262> controller = Robolectric.buildActivity(Audio251262.class).setup();
		runner.run();
		// A fresh test has saved no cache file, so the loader reports an error naming the file the
		// activity asked to load.
		assertEquals("Audio251262_cache.dat", lastBroadcast("AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "extra.FILENAME"));
		assertTrue(lastBroadcast("AudioCache.broadcast.ERROR") != null);

		// A stale entry for a list track, flagged complete without a file, loses the flag once
		// the cache is bound again.
		String track = app.getResources().getStringArray(R.array.Audio251262_track_files)[0];
		cache.setItemStatus(track, CacheState.DOWNLOADED);
		cache.setItemComplete(track, true);
		// Stopping and starting the activity binds the cache again, which checks the list's
		// entries against their files.
		controller.stop().start();
		runner.run();
		assertFalse(cache.isCached(track));
	}

	@Test
	public void downloadIsCachedThenAnsweredFromCacheThenDeleted() throws IOException
	{
		String uri = url("/bird.mp3");
		send("DOWNLOAD", "FROM_URI", uri);
		String path = cache.getItemPath(uri);
		assertEquals("audio/*", accept);
		assertEquals(cache.getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.getItem(uri).complete);
		assertEquals(CacheState.DOWNLOADED, cache.getItemStatus(uri));
		assertEquals(path, lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));

		// Cleared so the assertion after the second download proves that no request was made.
		accept = null;
		send("DOWNLOAD", "FROM_URI", uri);
		assertNull(accept);
		assertEquals(uri, lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));

		// A cached file is deleted offline too.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the delete still removes the file and returns the item to READY
		// and not complete.
		send("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(cache.getItem(uri).complete);
		assertEquals(CacheState.READY, cache.getItemStatus(uri));
		assertEquals(path, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));

		// The delete's result arrives after the service is destroyed.
		Files.write(new File(path).toPath(), AUDIO);
		// The file is written again and flagged complete, so deleteItem has something to remove.
		cache.setItemComplete(uri, true);
		assertTrue(cache.deleteItem(uri));
		cache.onDestroy();
		runner.run();
		// The file is expected gone even though onDestroy ran before the runner carried out the
		// queued deletion.
		assertFalse(new File(path).exists());
	}

	@Test
	public void refusedAndCancelledDownloadsLeaveNoFile()
	{
		String page = url("/page");
		String slow = url("/slow");
		// The two URLs must map to different paths, or the second case's file check would also
		// cover the first.
		assertNotEquals(cache.generatePath(page), cache.generatePath(slow));

		send("DOWNLOAD", "FROM_URI", page);
		assertEquals(CacheState.ERROR, cache.getItemStatus(page));
		// The refused HTML download leaves no file, and the error message names the content type
		// it got.
		assertFalse(new File(cache.getItemPath(page)).exists());
		Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
		assertEquals(page, error.getStringExtra(X + "extra.FILE"));
		assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));

		send("DOWNLOAD", "FROM_URI", slow);
		// The slow handler cancels mid-transfer, so the item ends CANCELLED and the partial file
		// is removed.
		assertEquals(CacheState.CANCELLED, cache.getItemStatus(slow));
		assertFalse(new File(cache.getItemPath(slow)).exists());
	}

	@Test
	public void savedCacheLoadsInNewServiceAndForeignResultsAreIgnored()
	{
		String uri = url("/bird.mp3");
		// The item is marked downloaded and complete at its generated path by hand, without any
		// request to the server.
		cache.setItemStatus(uri, CacheState.DOWNLOADED);
		cache.setItemPath(uri, cache.generatePath(uri));
		cache.setItemComplete(uri, true);
		send("SAVE_CACHE", "FILENAME", "test_cache.dat");
		assertEquals("test_cache.dat", lastBroadcast("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));

		// Kept to check later that loading the file into another instance does not replace this
		// instance's map.
		CacheBindingHandle before = cache.cache;
		// Built outside the runner, so intents the app starts still go to cache; fresh gets its
		// LOAD_CACHE command directly, with start id 1.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE");
		load.putExtra(X + "extra.FILENAME", "test_cache.dat");
		fresh.onStartCommand(load, 0, 1);
		runner.run();
		assertEquals(cache.getItemPath(uri), fresh.getItemPath(uri));
		assertTrue(fresh.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, fresh.getItemStatus(uri));
		// The first service loads nothing, so it keeps its own map.
		assertSame(before, cache.cache);

		String unknown = url("/unknown");
		// A downloader result for a URI the cache never asked for must neither create an item nor
		// produce the cache's own DOWNLOADED broadcast.
		Intent downloaded = new Intent(X + "FileDownloader.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(X + "extra.FROM_URI", unknown);
		app.sendBroadcast(downloaded);
		runner.run();
		assertFalse(cache.hasItem(unknown));
		assertNull(lastBroadcast("AudioCache.broadcast.DOWNLOADED"));
	}
}
