/*
 * Opens "track info" from the context menu (group 6) and checks the dialog that follows for an
 * asset, a web file and live streams. ask() shows the progress dialog. trackInfo() then idles the
 * main looper and polls until an AlertDialog shows. startOnServer() saves a playlist file that
 * points at a local HttpServer, whose handler sends the text in page with icy headers, and it has
 * to run before the activity is built so that the activity loads those rows. While hold is set,
 * the handler blocks on the semaphore, which lets a test cancel a task while its request is still
 * open; stop() frees it after each test.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Semaphore;

/**
 * Track info from the context menu: the progress dialog, the metadata task of each source, then
 * the track info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private HttpServer server;
	private ServiceRunner runner;
	/**
	 * Volatile because the server thread reads it; it must be set before any request, or the
	 * handler throws on null.
	 */
	private volatile String page;
	/**
	 * Starts with no permits, so a held handler waits until the test or stop() releases one.
	 */
	private final Semaphore release = new Semaphore(0);
	private volatile boolean hold;

	@After
	public void stop()
	{
		// Lets a handler that is still blocked return, so the server can shut down.
		release.release();
		if (server != null)
		{
			server.stop(0);
		}
	}

	/** Starts the app on a saved list of one live stream, one web file and one live stream that is down. */
	private ActivityController<Audio251262> startOnServer() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			if (hold)
			{
				release.acquireUninterruptibly();
			}
			byte[] body = page.getBytes("UTF-8");
			// These headers come back in the dialog as "Bird Radio" and "Bitrate: 96 kbps".
			exchange.getResponseHeaders().add("icy-name", "Bird Radio");
			exchange.getResponseHeaders().add("icy-br", "96");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// A port that was just closed has nothing listening, so requests to the "Down" row fail to
		// connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio251262/playlist_732113_647262_251262", null);
		// The arrays are read by index as URL, title, description and source type: row 0 is live,
		// row 1 is a web file and row 2 is a live stream on the dead port.
		builder.setTracks(new String[]{base + "/;", base + "/song.mp3", "http://127.0.0.1:" + closed.getLocalPort() + "/;"},
				new String[]{"Live", "Web", "Down"}, new String[]{"On air", "A file", "Off air"}, new String[]{"live", "url", "live"});
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio251262_playlist.json", 0);
		// The list is written to the app's files before start(), so the activity opens on it.
		new Playlist.PlaylistLoader(builder.build()).write(new DataOutputStream(out));
		out.close();
		return start();
	}

	private ActivityController<Audio251262> start()
	{
		// A new runner for each activity start.
		runner = new ServiceRunner();
		ActivityController<Audio251262> controller = Robolectric.buildActivity(Audio251262.class).setup();
		runner.run();
		return controller;
	}

	/** Picks "track info" from the row's context menu and returns the progress dialog. */
	private static Dialog ask(Audio251262 activity, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing when the menu call returns, before any
		// background work is done.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	/** Asks for the row's track info and returns the track info dialog once it shows. */
	private static Dialog trackInfo(Audio251262 activity, int row) throws Exception
	{
		ask(activity, row);
		// Each pass runs the posted main-thread work, then sleeps 10 ms so the background thread
		// can go on, for about ten seconds in all.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && dialog.isShowing())
			{
				return dialog;
			}
			Thread.sleep(10);
		}
		fail("no track info dialog");
		return null;
	}

	/** Closes the track info dialog and drops it: Robolectric's showDialog prepares only a new dialog. */
	private static void close(Audio251262 activity, Dialog dialog)
	{
		dialog.dismiss();
		activity.removeDialog(2);
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// Null means the view is hidden, so a null assertion checks that a section is not shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void assetRowShowsItsTagsTitleAndDescriptionAlsoAfterRotation() throws Exception
	{
		// Every file descriptor maps to the key "asset", so the tag added next is found for
		// whichever asset the row opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn song");
		ActivityController<Audio251262> controller = start();
		Dialog dialog = trackInfo(controller.get(), 0);
		// The row title, a blank line, then the tag title.
		String title = "European Robin" + System.lineSeparator() + System.lineSeparator() + "Dawn song";
		assertEquals(title, text(dialog, R.id.title_text));
		assertEquals("A thin, silvery warble at dawn.", text(dialog, R.id.description_text));

		// After recreation the dialog shows again with the same text.
		controller.recreate();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, text(dialog, R.id.title_text));
		assertEquals("A thin, silvery warble at dawn.", text(dialog, R.id.description_text));
	}

	@Test
	public void webFileShowsItsIcyHeaders() throws Exception
	{
		// An empty body; only the headers matter here.
		page = "";
		Dialog dialog = trackInfo(startOnServer().get(), 1);
		assertEquals("Web" + System.lineSeparator() + System.lineSeparator() + "Bird Radio", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is online" + System.lineSeparator()));
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
	}

	@Test
	public void liveStreamShowsStatsPageUnlessGarbageOrDown() throws Exception
	{
		// Read as 5 current, 9 peak, 100 max, 4 unique and 128 kbps; everything after the sixth
		// comma, commas included, is the song title.
		page = "<html><body>5,1,9,100,4,128,Dawn Chorus, live</body></html>";
		Audio251262 activity = startOnServer().get();
		Dialog dialog = trackInfo(activity, 0);
		String n = System.lineSeparator();
		assertEquals("Live" + n + n + "Dawn Chorus, live", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + n + "Current listeners: 5 (4 unique)" + n + "Peak listeners: 9" + n
				+ "Max listeners: 100" + n + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("On air", text(dialog, R.id.description_text));
		close(activity, dialog);

		// A field that is not a number makes the whole stats section hidden, as does a stream that
		// cannot be reached.
		page = "<html><body>5,1,nine</body></html>";
		dialog = trackInfo(activity, 0);
		assertEquals("Live", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		close(activity, dialog);
		dialog = trackInfo(activity, 2);
		assertEquals("Down", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		close(activity, dialog);

		// The next request blocks, so the task is still running when the progress dialog is
		// cancelled.
		hold = true;
		Dialog progress = ask(activity, 0);
		AsyncTask<?, ?, ?> task = activity.trackInfoTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		release.release();
		// After the release, wait up to about five seconds for the cancelled task to finish.
		for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A cancelled task shows no track info dialog, so the progress dialog is still the newest.
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}
}
