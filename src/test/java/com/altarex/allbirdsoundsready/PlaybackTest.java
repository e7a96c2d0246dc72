/*
 * Drives playback from the activity's views through AudioService under Robolectric, with
 * ServiceRunner doing the system's part. startApp clears the playlist manager's static list and
 * starts the activity. It then takes the AudioService instance the runner bound, registers every
 * asset track with the media player shadow at 65 seconds, and lays the list out so rows exist as
 * child views. Each helper performs one user action and then runs the runner. play advances the
 * main looper's clock, which moves the shadow player's position and fires its completion and error
 * events.
 */
package com.altarex.allbirdsoundsready;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * 65000 ms is shown as "1:05" in the total time label and becomes the seek bar's maximum.
	 */
	private static final int TRACK_MS = 65000;

	private ServiceRunner runner;
	private Audio251262 activity;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void startApp() throws Exception
	{
		// The current list is static, so a list left by an earlier test would otherwise be reused.
		Audio251262_PlaylistManager.setCurrentPlaylist(null);
		runner = new ServiceRunner();
		activity = Robolectric.buildActivity(Audio251262.class).setup().get();
		runner.run();
		service = runner.service(AudioService.class);
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		playlist = ((PlaylistAdapter)recycler.getAdapter()).playlist;
		// Gives the shadow player a known duration for each asset source, so the players the
		// service creates can prepare and run to completion.
		ServiceRunner.registerTracks(playlist, TRACK_MS);
		// A fixed 480x800 layout makes the adapter create child views, which tapRow picks by
		// index.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	private String text(int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		runner.run();
	}

	/**
	 * getChildAt indexes the laid-out children, which match list positions only while the first
	 * row is at the top, as it is with three short rows.
	 */
	private void tapRow(int position)
	{
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
		runner.run();
	}

	/** Lets the player run for that long, as the clock would. */
	private void play(long ms)
	{
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		runner.run();
	}

	@Test
	public void tapPlaysTrackAndControlsFollow()
	{
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Common Blackbird", text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertEquals(TRACK_MS, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		play(2500);
		// 2500 ms shows as "0:02", since the label drops the part of a second.
		assertEquals("0:02", text(R.id.time_current));

		// Pause: the time label blinks; play resumes the same track where it was.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		play(500);
		// Half a second while paused toggles the blinking label's visibility at least once.
		assertTrue(time.getVisibility() != before);
		int position = service.getPosition();
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		// At least the paused position, since resuming must not start the track again.
		assertTrue(service.getPosition() >= position);
		assertEquals(View.VISIBLE, time.getVisibility());

		// Seek: dragging the bar seeks the player and the label follows.
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser true makes the change count as a drag, which the activity passes on to the
		// player as a seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		runner.run();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(R.id.time_current));

		// Next and previous move the service's track.
		click(R.id.next);
		assertEquals(playlist.getItem(2), service.getCurrentItem());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertEquals("European Robin", text(R.id.track_title));

		// Stop, from the options menu, resets the bar.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		runner.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackEndMovesOnByRepeatMode()
	{
		// Repeat one replays the track.
		click(R.id.indicator_repeat);
		tapRow(2);
		play(TRACK_MS + 100);
		assertEquals(playlist.getItem(2), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// Repeat all wraps from the last track to the first.
		click(R.id.indicator_repeat);
		play(TRACK_MS + 100);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// Off plays on, then stops after the last track.
		click(R.id.indicator_repeat);
		tapRow(2);
		play(TRACK_MS + 100);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertFalse(service.hasTrack());
	}

	@Test
	public void playerErrorShowsItsMessageAsTitle() throws Exception
	{
		// 65 s of media with no preparation delay, failing 1000 ms in with what 1 and extra 0.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
		broken.scheduleErrorAtOffset(1000, 1, 0);
		// Replaces the info that startApp registered for row 0's source, so only that track fails.
		ShadowMediaPlayer.addMediaInfo(ServiceRunner.assetSource(playlist, playlist.getItem(0)), broken);
		tapRow(0);
		play(1500);
		// The title shows the error string built from the track's name and the what code, 1.
		assertEquals(activity.getString(R.string.error_playing, "European Robin", "1"), text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}
}
