/*
 * Checks Audio251262_PlaylistManager's load, expand, save, cancel and error paths through the
 * broadcasts it sends and the JSON file it writes in the app's files directory. Each test clears
 * the static current list and makes a new ServiceRunner, so intents started by the activity or by
 * send reach the manager. broadcasts condenses what the manager sent to action names with any
 * STATUS extra appended. It then clears them, so each call sees only what was sent since the
 * previous one.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Broadcasts from the manager carry PREFIX + "broadcast."; action intents sent to it use
	 * PREFIX + "action.".
	 */
	private static final String PREFIX = "com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.";
	/**
	 * Extras use a prefix of their own, without the activity's name, unlike the actions.
	 */
	private static final String EXTRA = "com.altarex.allbirdsoundsready.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The name that the manager saves under, so tests can read it, rewrite it or put a link in its
	 * place.
	 */
	private final File file = new File(app.getFilesDir(), "Audio251262_playlist.json");
	private ServiceRunner runner;

	@Before
	public void reset()
	{
		Audio251262_PlaylistManager.setCurrentPlaylist(null);
		runner = new ServiceRunner();
	}

	private ActivityController<Audio251262> start()
	{
		ActivityController<Audio251262> controller = Robolectric.buildActivity(Audio251262.class).setup();
		runner.run();
		return controller;
	}

	private static Playlist shown(Audio251262 activity)
	{
		return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/** The actions, and the status of each error, that the manager has broadcast so far. */
	private List<String> broadcasts()
	{
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(PREFIX))
			{
				// For example, PREFIX + "broadcast.ERROR" with STATUS "ERROR_SAVING" becomes
				// "ERROR:ERROR_SAVING".
				String action = intent.getAction().substring((PREFIX + "broadcast.").length());
				sent.add(intent.hasExtra(EXTRA + "STATUS") ? action + ":" + intent.getStringExtra(EXTRA + "STATUS") : action);
			}
		}
		// Clearing makes the next call report only newer broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}

	private JSONObject savedFile() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void rewrite(JSONObject json) throws Exception
	{
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstStartExpandsAndSavesThenFreshFileLoadsAndStaleOneExpands() throws Exception
	{
		start();
		// With no file yet, the first start reports NOT_FOUND, expands the list from the resource
		// arrays and saves it.
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio251262_PlaylistManager.getStatus(app));
		JSONObject json = savedFile();
		assertEquals(3, json.getJSONArray("items").length());

		// A fresh file is loaded as it stands, so the edited first title is what the second start
		// shows.
		json.getJSONArray("items").getJSONObject(0).put("title", "Robin from the file");
		rewrite(json);
		Audio251262 second = start().get();
		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertEquals("Robin from the file", shown(second).getItem(0).title);

		json = savedFile();
		// Dated 25 hours back, which the test expects to count as stale: the manager expands from
		// the resources again and the file's title is dropped.
		json.put("savedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
		json.getJSONArray("items").getJSONObject(0).put("title", "Stale robin");
		rewrite(json);
		Audio251262 third = start().get();
		assertTrue(broadcasts().contains("PLAYLIST_NOT_LOADED:STALE"));
		assertEquals("European Robin", shown(third).getItem(0).title);
	}

	@Test
	public void refreshShowsSpinnerUntilExpandedAndStopSaves() throws Exception
	{
		ActivityController<Audio251262> controller = start();
		Audio251262 activity = controller.get();
		Menu menu = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
		// The spinner action view is set as soon as refresh is selected, and removed only once the
		// expand has run inside runner.run.
		activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		runner.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));

		// While nothing plays, two nexts mark rows 0 then 1, and stopping the activity saves that
		// index.
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		controller.pause().stop();
		runner.run();
		assertEquals(1, savedFile().getInt("currentIndex"));
	}

	@Test
	public void offlineListComesFromTheArraysAtOnceWithoutRefresh()
	{
		// No active network makes the app offline.
		shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Audio251262 activity = Robolectric.buildActivity(Audio251262.class).setup().get();
		// The list is already filled during setup, before the runner delivers any intent, and the
		// refresh item is left out of the menu.
		assertEquals(3, shown(activity).size());
		assertNull(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		runner.run();
		// Offline, the manager sends nothing and writes no file.
		assertTrue(broadcasts().isEmpty());
		assertFalse(file.exists());
	}

	private void send(String action, Intent extras)
	{
		// setAction and setClass both return the intent, so the extras passed in travel with the
		// action.
		app.startService(extras.setAction(PREFIX + "action." + action).setClass(app, Audio251262_PlaylistManager.class));
	}

	@Test
	public void cancelAndErrorPaths() throws Exception
	{
		// A list with only an id and no tracks is made current, so the manager has something to
		// expand.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio251262/playlist_732113_647262_251262";
		Audio251262_PlaylistManager.setCurrentPlaylist(builder.build());
		// EXPAND and CANCEL are both queued before the runner delivers either, so the expand ends
		// with only a cancellation error.
		send("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio251262_track_files));
		send("CANCEL", new Intent());
		runner.run();
		assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), broadcasts());

		// A LOAD with no extras reports ERROR_LOADING.
		send("LOAD", new Intent());
		runner.run();
		assertEquals(List.of("ERROR:ERROR_LOADING"), broadcasts());

		// With no current list, both expand and save fail and no file is created.
		Audio251262_PlaylistManager.setCurrentPlaylist(null);
		send("EXPAND", new Intent());
		runner.run();
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "Audio251262_playlist.json"));
		runner.run();
		assertEquals(List.of("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING"), broadcasts());
		assertFalse(file.exists());

		// A full disk fails the save, and the file is closed all the same.
		Audio251262_PlaylistManager.setCurrentPlaylist(builder.build());
		// The playlist file becomes a link to /dev/full, where every write fails for lack of
		// space, so the save fails while writing.
		Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
		send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "Audio251262_playlist.json"));
		runner.run();
		assertEquals(List.of("ERROR:ERROR_SAVING"), broadcasts());
		// /proc/self/fd holds one link for each descriptor this process has open; none resolving
		// to /dev/full shows the failed save closed its stream.
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			assertNotEquals("/dev/full", fd.getCanonicalPath());
		}
	}
}
