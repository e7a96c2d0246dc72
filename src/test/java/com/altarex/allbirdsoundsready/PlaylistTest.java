/*
 * Covers Playlist's marking, sharing, mode and index rules, partly through the activity and partly
 * on lists built directly. start runs the activity with a runner and lays the recycler out at a
 * fixed size, so rows exist as child views. click lays it out again after each click, because a
 * change of marked row reaches the child views only on a new layout. marked reads a row's
 * activated flag, which is how the marked row shows. The last test builds three-track lists with
 * list and checks advance and previous at both ends in each mode.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private ServiceRunner runner;

	@Before
	public void reset()
	{
		// The static current list is cleared, so each start builds its list from the resources.
		Audio251262_PlaylistManager.setCurrentPlaylist(null);
		runner = new ServiceRunner();
	}

	private Audio251262 start()
	{
		ActivityController<Audio251262> controller = Robolectric.buildActivity(Audio251262.class).setup();
		runner.run();
		RecyclerView recycler = (RecyclerView)controller.get().findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return controller.get();
	}

	private static boolean marked(Audio251262 activity, int row)
	{
		return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(row).isActivated();
	}

	private void click(Audio251262 activity, int id)
	{
		activity.findViewById(id).performClick();
		runner.run();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	@Test
	public void nextAndPrevMoveTheMarkedRowWhileNothingPlays()
	{
		Audio251262 activity = start();
		// No row is marked at first; the first next marks row 0 and the second moves the mark to
		// row 1.
		assertFalse(marked(activity, 0));
		click(activity, R.id.next);
		assertTrue(marked(activity, 0));
		click(activity, R.id.next);
		assertTrue(marked(activity, 1));
		assertFalse(marked(activity, 0));
		click(activity, R.id.prev);
		assertTrue(marked(activity, 0));
	}

	@Test
	public void shareOfARowSendsItsLabel()
	{
		Audio251262 activity = start();
		RoboMenuItem shareRow = new RoboMenuItem(1);
		shareRow.setGroupId(4);
		// The test expects the item with id 1 in group 4 to share the title of row 1, Common
		// Blackbird, through an ACTION_SEND intent.
		activity.onContextItemSelected(shareRow);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Common Blackbird"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatModesAreKeptAcrossARestart()
	{
		Audio251262 activity = start();
		// Repeat clicks cycle from off to one track to all tracks, each announced by a toast; one
		// shuffle click turns shuffle on.
		click(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		Playlist playlist = ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		// The submenu items set the modes too.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);

		// A second start must read the saved modes back: shuffle on and repeat one.
		Audio251262 restarted = start();
		Playlist restored = ((PlaylistAdapter)((RecyclerView)restarted.findViewById(R.id.recycler)).getAdapter()).playlist;
		assertEquals(Playlist.ShuffleMode.SHUFFLE, restored.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, restored.repeatMode);
		Menu menu = ((Toolbar)restarted.findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu checks the submenu items that match the current modes.
		restarted.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		restarted.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, restored.shuffleMode);
	}

	private static Playlist list(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = "birds";
		// Parallel arrays of files, titles, an unused third field and source kinds, giving one
		// asset, one url and one live track.
		builder.setTracks(new String[]{"a.ogg", "b.ogg", "c.ogg"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "url", "live"});
		builder.repeatMode = repeatMode;
		builder.shuffleMode = shuffleMode;
		return builder.build();
	}

	@Test
	public void advanceAndPreviousRulesAtBothEndsOfTheList()
	{
		Playlist off = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
		// The folder path is taken from the id.
		assertEquals("birds", off.folderPath);
		assertTrue(off.getItem(2).source.isLive());
		// With repeat off, previous at the first row stays at 0.
		assertEquals(0, off.previous());
		assertEquals(0, off.previous());
		off.setCurrentIndex(2);
		// At the last row with repeat off, advance returns -1 for both reasons and leaves the
		// index at 2.
		assertEquals(-1, off.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals(-1, off.advance(Playlist.PlaylistAdvanceReason.TRACK_END));
		assertEquals(2, off.getCurrentIndex());

		Playlist one = list(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
		one.setCurrentIndex(1);
		// Repeat one replays only on TRACK_END; a MANUAL advance still moves on from 1 to 2.
		assertEquals(1, one.advance(Playlist.PlaylistAdvanceReason.TRACK_END));
		assertEquals(2, one.advance(Playlist.PlaylistAdvanceReason.MANUAL));

		Playlist all = list(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
		all.setCurrentIndex(2);
		// Repeat all wraps both ways: from 2 to 0 on advance, and from 0 back to 2 on previous.
		assertEquals(0, all.advance(Playlist.PlaylistAdvanceReason.TRACK_END));
		assertEquals(2, all.previous());

		Playlist shuffled = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
		// shuffleOrder must be a permutation of 0, 1 and 2.
		Integer[] order = shuffled.shuffleOrder.toArray(new Integer[0]);
		Integer[] sorted = order.clone();
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(sorted));
		// A new list starts before the first shuffled entry, so three advances return the order in
		// turn; a fourth returns -1 and leaves the place at the third, and previous gives
		// order[1].
		assertEquals((int)order[0], shuffled.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals((int)order[1], shuffled.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals((int)order[2], shuffled.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals(-1, shuffled.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals((int)order[1], shuffled.previous());
	}
}
