/*
 * Runs one MediaPlayer at a time over a playlist handed in by the bound screen. Start commands
 * carry play, pause, stop, previous and next; the playlist picks the track, and playTrack builds a
 * fresh player and prepares it asynchronously, so sound starts in onPrepared. Every state change
 * is copied into the playlist and broadcast, as are track, title, position and error news, which
 * is how the screen follows playback. Playback ends in Stopped through stop, fail or the end of
 * the list.
 */
package com.altarex.allbirdsoundsready;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screen what it does through
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION_PLAY = "com.altarex.allbirdsoundsready.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.altarex.allbirdsoundsready.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.altarex.allbirdsoundsready.audio.action.STOP";
	private static final String ACTION_PREV = "com.altarex.allbirdsoundsready.audio.action.PREV";
	private static final String ACTION_NEXT = "com.altarex.allbirdsoundsready.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.altarex.allbirdsoundsready.extra.TRACK_INDEX";
	private static final String BROADCAST = "com.altarex.allbirdsoundsready.broadcast.";
	private static final String EXTRA = "com.altarex.allbirdsoundsready.extra.";

	/** The track that a play request without an index starts. */
	int startIndex;
	/** When set, a play request resumes the paused track whatever index it names. */
	private boolean resume;
	/** A play request arrived before there was a playlist to play. */
	private boolean pendingAutoplay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next release; every call that needs a ready player
	 * checks it.
	 */
	private boolean prepared;
	private PlaybackState playbackState = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			// Pause acts only while Playing; a pause during Preparing is ignored and the track
			// still starts once prepared.
			if (playbackState == PlaybackState.Playing)
			{
				player.pause();
				setPlaybackState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			// previous and advance return -1 when there is no track to move to, and playback is
			// then left as it is.
			if (playlist != null && playlist.previous() != -1)
			{
				playTrack(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL) != -1)
			{
				playTrack(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
		{
			// The request is remembered instead of dropped; isPendingAutoplay lets the screen
			// start playback once it has set a playlist.
			pendingAutoplay = true;
			return;
		}
		// Resuming keeps the paused player's position instead of preparing anew; with resume unset
		// this applies only when the index names the paused track.
		if (playbackState == PlaybackState.Paused && (resume || AudioItem.isSameItem(playlist.getItem(index), currentItem)))
		{
			player.start();
			setPlaybackState(PlaybackState.Playing);
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// An index outside the list resets the position to -1 and lets advance pick the track.
			playlist.setCurrentIndex(-1);
			index = playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
		}
		playTrack(index);
	}

	private void playTrack(int index)
	{
		pendingAutoplay = false;
		// The old player is released first, which also clears prepared, so position and duration
		// report -1 until the new track is ready.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isLocalAsset())
			{
				String folderPath = playlist.folderPath;
				// Asset names are relative to the playlist folder when it has one, e.g. folder
				// "sounds" and name "a.mp3" open "sounds/a.mp3".
				String path = folderPath != null && folderPath.length() > 0 ? folderPath + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// The descriptor is closed once setDataSource has returned.
					afd.close();
				}
			}
			else
			{
				player.setDataSource(currentItem.url);
			}
			// Preparing is broadcast before prepareAsync so the screen can show a wait state;
			// onPrepared moves on to Playing.
			setPlaybackState(PlaybackState.Preparing);
			sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
			sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A failure to open or set the source stops playback and reports the track title with
			// the exception message.
			fail(e.getMessage());
		}
	}

	private void stop()
	{
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void fail(String reason)
	{
		// stop releases the player and broadcasts Stopped before the ERROR broadcast goes out.
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing, getTrackTitle(), reason)));
	}

	private void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
		{
			// The playlist keeps its own copy of the state, so code holding only the playlist can
			// read it.
			playlist.playbackState = state;
		}
		sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATE", state.name()));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the list moves on by its repeat and shuffle modes, or playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.TRACK_END) != -1)
		{
			playTrack(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(String.valueOf(what));
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion
		// afterwards and the list does not move on.
		return true;
	}

	public void setResume(boolean resume)
	{
		this.resume = resume;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getCurrentPlaylist()
	{
		return playlist;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public boolean hasTrack()
	{
		return player != null && currentItem != null;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * The position in the current track, -1 before a track is prepared.
	 */
	public int getPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getTrackTitle()
	{
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public void seekTo(int position)
	{
		// A seek before preparation is dropped with no broadcast.
		if (prepared)
		{
			player.seekTo(position);
			sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	/**
	 * Playing a web address rather than a file of the app.
	 */
	public boolean isStreaming()
	{
		// A paused or preparing web track does not count as streaming.
		return isPlaying() && currentItem != null && currentItem.hasUrl();
	}

	public boolean isPendingAutoplay()
	{
		return pendingAutoplay;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Without a playlist the modes read as repeat off and sequential.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
