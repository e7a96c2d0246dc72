/*
 * Runs a playlist screen for audio tracks: it gets a playlist, binds to a playback service and a
 * cache service, and mirrors the service's playback into a seek bar, time labels, a title and
 * play/pause controls. In onCreate the playlist is either built from string-array resources or
 * requested from the playlist manager service. The manager's broadcasts reach
 * PlaylistManagerReceiver, which adopts the manager's playlist, applies the persisted shuffle and
 * repeat modes, lines its current index up with what the service is playing and hands it to the
 * service. Clicks and context-menu or options-menu items become intents to the playback service,
 * to the cache service, or to a ringtone-setting service behind a two-step permission flow.
 * onStart binds the services and registers receivers, and onStop saves, unbinds and unregisters
 * them, so service references may be null at any point and are checked before use.
 */
package com.altarex.allbirdsoundsready;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio251262 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Name of the cache file this screen wants the cache service to hold. When the cache service
	 * connects, it is compared with the service's currentFileName to decide whether to load it,
	 * switch to it, or keep the file already open.
	 */
	private static final String sCacheFileName = "Audio251262_cache.dat";

	/**
	 * File name passed to the playlist manager service by loadPlaylist, savePlaylist and
	 * expandPlaylist, so all three operations read and write the same saved playlist.
	 */
	private final static String mainPlaylistName = "Audio251262_playlist.json";

	/**
	 * Name of the SharedPreferences file that stores the shuffle and repeat mode names.
	 * getShuffleMode, getRepeatMode and their setters all use it, so the chosen modes outlive the
	 * activity.
	 */
	private static final String sActivityIdentifier = "com.altarex.allbirdsoundsready.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Key for the stored shuffle mode name, written by setShuffleMode and parsed back with
	 * ShuffleMode.valueOf.
	 */
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * These three keys are kept in the activity's own getPreferences file, not in the
	 * sActivityIdentifier file. savePlaybackState writes them, and refreshPlaylistView reads the
	 * list position back to restore scrolling.
	 */
	private static final String PREVIOUS_LIST_POSITION = "listIndex";
	private static final String PREVIOUS_PLAYBACK_STATE = "playerState";
	private static final String PREVIOUS_PLAYBACK_INDEX = "currentTrack";

	/**
	 * A new task is started on each cache service connection, and onStop cancels it so a pass
	 * still running is stopped with the activity.
	 */
	private CacheStateTask cacheStateTask;

	/**
	 * Codes 1 to 3 serve both as runtime-permission request codes and as the id of the pending
	 * action. requestStoragePermissionFor and onRequestPermissionsResult map each one to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE_WRITE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_WRITE = 2;
	private static final int REQUEST_ALARM_SOUND_WRITE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it in order to
	 * resume the pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Pending action and its playlist position, carried across the asynchronous permission steps.
	 * -1 in either means nothing is pending, and the completion and cancel paths reset both
	 * together.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Position of this class in the activity_000_classes array, resolved once in onCreate. It
	 * stays -1 if the class is not listed, and it is passed to ActivityNameResolver for fallback
	 * share text.
	 */
	int activityIndex = -1;

	private Playlist playlist;

	private static boolean trackInfoEnabled = true;
	/**
	 * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	MetadataFetchTask trackInfoTask;

	/**
	 * Dialog ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs before every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text for the track-info dialog. showTrackInfo fills these fields, they are saved and
	 * restored across recreation, and onPrepareDialog shows them, hiding any section whose text is
	 * null or empty.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before PROGRESS_DIALOG is shown and read in
	 * onPrepareDialog; if it is non-null when state is saved, onCreate treats the restored state
	 * as a fetch in progress.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to choose a zero playlist age.
	 */
	boolean showingTrackInfo;
	/**
	 * URL compared by isNewBadHtml: a live item whose URL equals it skips the metadata fetch and
	 * shows empty metadata. It is saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady
	 * remembers a spinner request made before refreshMenuItem exists.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	private SeekBar seekBar;
	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * playing, so a pause or stop ends the loop until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has no position yet, and the label then
					// shows 0:00 instead of a formatted time.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the bind completes,
	 * which is why the methods here check it before use.
	 */
	private AudioService audioService;
	// Flag for the Service Connection Status
	private boolean serviceBound = false;
	/**
	 * Marks a bind call that is still waiting for its connection, so onStart does not bind a
	 * second time; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef, and the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// After reconnecting to a paused service, the time label starts blinking again to
			// match.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Reconciles playlists on connect. If the service holds a non-empty playlist that
			// matches ours, this screen adopts the service's instance so both share the current
			// index and state. If the service holds nothing, ours is handed over. A non-empty
			// playlist that does not match is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getCurrentPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.matches(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResume(false);
				}

				// A play request made before the service connected is carried out here, starting
				// from the first track.
				if (pendingTrackPlay)
				{
					playTrack(0);
					pendingTrackPlay = false;
				}
			}

			// The indicators read the persisted modes, so they show the preferences rather than
			// the service playlist's own modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * On connect, points the cache service at this screen's cache file and starts a CacheStateTask
	 * to reconcile cache entries with playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheServiceBound = true;

			if (sCacheFileName.length() > 0)
			{
				// If no file is loaded yet, ours is loaded directly. If a different file is
				// loaded, ours is recorded as pendingFileName and the current one is saved first.
				// If the same file is loaded, pendingFileName is cleared so no switch is pending.
				if (cacheService.currentFileName == null || cacheService.currentFileName.length() == 0)
				{
					cacheService.loadCache(sCacheFileName);
				}
				else if (!sCacheFileName.equals(cacheService.currentFileName))
				{
					cacheService.pendingFileName = sCacheFileName;
					cacheService.saveCache(cacheService.currentFileName);
				}
				else
				{
					cacheService.pendingFileName = "";
				}
			}
			// A fresh instance is needed each time, because an AsyncTask can be executed only
			// once.
			cacheStateTask = new CacheStateTask();
			cacheStateTask.activity = Audio251262.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// The binding handle is dropped along with the connection.
			cacheBindingHandle = null;
		}
	};
	private CacheBindingHandle cacheBindingHandle;
	private SetRingtoneReceiver ringtoneReceiver;

	private boolean pendingTrackPlay;
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Visibility flag that each blink tick flips.
	 */
	private boolean blinkOn = false;

	// Toggles the current time view while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// If the time view has not been looked up yet, the tick does nothing, and blinkOn is
			// not flipped either.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	private boolean playlistExpandable;

	/**
	 * Per-action switches for the track context menu, checked both when the menu is built and when
	 * an item is picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true, onCreateOptionsMenu forces the share item onto the toolbar; when false, it
	 * removes the item.
	 */
	private boolean shareActionShown = true;

	/**
	 * Static, so every instance of this screen shares one reachability checker.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate; it stays -1 if no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * Reuses a single Toast, so a new message replaces the text on screen rather than queueing
	 * another one. Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String typeLabel = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeLabel;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid index and a non-live
	 * item, then starts SetRingtoneService with the item, the playlist folder and the type. Each
	 * failed check shows a long toast instead. The outcome is broadcast back to
	 * SetRingtoneReceiver.
	 */
	private void setTrackAsType(int position, int ringtoneType)
	{
		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs a phone-capable device, while notification and alarm
						// sounds go ahead without one.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.altarex.allbirdsoundsready.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.altarex.allbirdsoundsready.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
							intent.putExtra("com.altarex.allbirdsoundsready.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the text in statusText so it can be saved across recreation. The view is looked up
	 * lazily because onStop and playTrack clear the cached reference.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Posts the first tick after one interval and marks the timer as running, so repeated calls
	 * while it is already blinking do not stack extra callbacks.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Removes the pending tick and forces the time label visible, so stopping in mid-blink does
	 * not leave it hidden. It does nothing while currentTimeView has not been found.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only when the cache service is bound, the URL is non-empty and a file exists at the
	 * service's path for that URL.
	 */
	private boolean isCachedFile(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
	}

	/**
	 * Selects the position locally and takes the item from the adapter's playlist. It then hands
	 * this playlist to the service and starts the service with the play action and the track
	 * index. Without an adapter item or a bound service, only the local index changes. After
	 * starting, it binds if needed; otherwise it refreshes the seek bar at once.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.altarex.allbirdsoundsready.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar call set the title from the
			// service, since that method sets the title only when trackTitleView is null.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Records the pending action, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the action
	 * runs at once and the pending values are cleared. If not, the permission is requested
	 * directly, or after a rationale dialog when the system asks for one. The answer comes back in
	 * onRequestPermissionsResult, which reads pendingPermissionArg for the position.
	 */
	private void requestStoragePermissionFor(int request, int arg)
	{
		pendingPermissionRequest = request;
		pendingPermissionArg = arg;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// We don't have permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// Explain why the permission is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
								// The stored pending request is used as the request code, so
								// onRequestPermissionsResult can map it back to its action.
								ActivityCompat.requestPermissions(Audio251262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				});
			}
			else
			{
				// Request the permission.
				ActivityCompat.requestPermissions(this, new String[]{permission}, request);
			}
		}
		else
		{
			// We have permission!
			switch (request)
			{
				// Codes outside 1 to 3 fall through with no action, but the pending values are
				// still cleared below.
				case REQUEST_RINGTONE_WRITE:
					setTrackAsType(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND_WRITE:
					setTrackAsType(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND_WRITE:
					setTrackAsType(arg, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, adds the URL if the item has
	 * one, and formats the result into listening_to. Example: title "Robin", no artist, album
	 * "Songs" and year "2001" give "Robin (Songs, 2001)". Without a title, the URL is used alone;
	 * with neither, an empty label is formatted.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			label = item.title;
			String trackArtist = item.artist;
			String trackAlbum = item.album;
			String trackYear = item.year;
			boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
			boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
			boolean hasYear = trackYear != null && trackYear.length() > 0;
			// The brackets are added only when at least one of artist, album or year is non-empty.
			if (hasArtist || hasAlbum || hasYear)
			{
				label += " (";
				if (hasArtist)
				{
					label += trackArtist;
					if (hasAlbum)
					{
						label += ", " + trackAlbum;
					}
					if (hasYear)
					{
						label += ", " + trackYear;
					}
				}
				else if (hasAlbum)
				{
					label += trackAlbum;
					if (hasYear)
					{
						label += ", " + trackYear;
					}
				}
				else if (hasYear)
				{
					label += trackYear;
				}
				label += ")";
			}
			if (item.hasUrl())
			{
				if (label.length() > 0)
				{
					label += " ";
				}
				label += item.url;
			}
		}
		else if (item != null && item.url != null && item.url.length() > 0)
		{
			label = item.url;
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * The menu group encodes the action and the item id encodes the playlist position;
	 * onContextItemSelected decodes both. Group 6 (info) needs a non-null item, and group 1
	 * (ringtone) needs telephony as well as its switch.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
			{
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio251262_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * This is the same array that onCreate searches to find activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability is checked with the "material" key through the shared static checker.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, resolves activityIndex and
	 * restores saved state. It then gets a playlist in one of three ways: it builds one from
	 * resources, asks the playlist manager to load a saved one, or waits for a load or expansion
	 * that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio251262_activity_title);

		// The stub is replaced by the music_controls layout; NO_ID leaves the inflated root with
		// the id it has in that layout.
		ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null)
			{
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		// Buttons missing from the layout are skipped, so a layout without one of the controls
		// still works.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Tells the RecyclerView that its own size does not depend on adapter contents, so content
		// changes do not relayout the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compares the full class name with the package name plus each array entry. The first
		// match gives the index, and no match leaves -1.
		if (activityIndex == -1)
		{
			int index = -1;
			String className = getClass().getName();
			String basePackage = getPackageName() + ".";
			String[] names = getResources().getStringArray(R.array.activity_000_classes);
			int nameCount = names.length;
			for (int i = 0; i < nameCount; i++)
			{
				if (className.equals(basePackage + names[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Key names here must match the ones written in onSaveInstanceState, including
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time and an open info dialog both count as getting track
			// info, which changes the playlist age limit below.
			gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingTrackPlay = false;
		// While the manager is busy, no playlist is built here; the LOADED or EXPANDED broadcast
		// supplies it later.
		if (!Audio251262_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The limit is 24 hours. A restored track-info state passes 0 instead.
				long maxAgeMilliseconds = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				// The result arrives as a broadcast: PLAYLIST_LOADED adopts the saved playlist,
				// and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// A non-expandable playlist is built synchronously from four string arrays, using
				// the persisted shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This is the same id that expandPlaylist gives its builder.
				builder.id = "Audio251262/playlist_732113_647262_251262";
				builder.loader = Playlist.PlaylistBuilder.ExpanderState.RESOURCES;

				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio251262_track_files);
				String[] titles = res.getStringArray(R.array.Audio251262_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio251262_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio251262_track_types);
				builder.setTracks(files, titles, descriptions, trackTypes);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// These values are recomputed only on a fresh start; after recreation the restored
			// values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// While expanding, the refresh item shows a spinner, or is flagged to show one once
			// the menu is created.
			if (Audio251262_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.attach(this, adLayout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyColorTheme to take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * The pause button shows only when the service is playing and its playlist matches ours;
	 * otherwise the play button shows. When both buttons exist, exactly one is visible after the
	 * call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the service plays another playlist, so the controls and broadcasts here ignore
	 * playback that belongs to another list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist());
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Looks the seek bar up again on each call, and enables it only while the service plays our
	 * playlist. In that case the max, position, time labels and play/pause pair follow the
	 * service, the one-second updater starts if it is playing, and a listener is installed. A
	 * duration or position of -1 shows 0:00.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int currentDuration = audioService.getDuration();
					if (currentDuration != -1)
					{
						setTotalTime(TimeFormatter.format(currentDuration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act. The service seeks only if our playlist is still the
						// one playing, but the label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Replaces the refresh item with a spinning ProgressBar. Before the menu exists, it sets
	 * startProgressWhenReady instead, so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh item's normal look and drops any deferred spinner request.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Binds the playback service (START action, player type 0) and the cache service, then
	 * registers the three receivers. Null checks on the receiver fields keep each one registered
	 * once; onStop unregisters and nulls them, so the next onStart registers fresh ones.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.altarex.allbirdsoundsready.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.altarex.allbirdsoundsready.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.altarex.allbirdsoundsready.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.altarex.allbirdsoundsready.broadcast.STATE_CHANGED");
			iF.addAction("com.altarex.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("com.altarex.allbirdsoundsready.broadcast.POSITION_CHANGED");
			iF.addAction("com.altarex.allbirdsoundsready.broadcast.TRACK_CHANGED");
			iF.addAction("com.altarex.allbirdsoundsready.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, iF);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.altarex.allbirdsoundsready.SetRingtoneService.RINGTONE_SET");
			iF.addAction("com.altarex.allbirdsoundsready.SetRingtoneService.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, iF);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter iF = new IntentFilter("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iF.addAction("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iF.addAction("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iF.addAction("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iF.addAction("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, iF);
			}
		}

		// If the service has not connected yet, this leaves the seek bar disabled;
		// onServiceConnected calls updateSeekBar again once it connects.
		updateSeekBar();
	}

	/**
	 * Runs when a stopped screen with an expandable playlist comes back. An EXPANDED manager
	 * status starts a fresh expansion, and a SAVED status reloads with a one-day age limit; other
	 * statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio251262_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set on a configuration change and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds each dialog once per id. Track info is an alert around trackInfoView, and both its OK
	 * and cancel clear showingTrackInfo. Progress is an indeterminate ProgressDialog; cancelling
	 * it stops the fetch, clears the pending item and removes the dialog so it is rebuilt next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				dialog = builder.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// removeDialog discards the cached dialog, so the next
							// showDialog(PROGRESS_DIALOG) runs onCreateDialog and onPrepareDialog
							// afresh.
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is forced onto the toolbar or removed. The refresh item is kept and remembered only
	 * when needRefreshAction is set, and a deferred spinner request is applied now that the item
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null)
				{
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload, passing the inflater and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle and repeat submenu entries that match the persisted modes each time
		// the menu is shown.
		MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
		if (miShuffle != null)
		{
			SubMenu subMenu = miShuffle.getSubMenu();
			if (subMenu != null)
			{
				boolean shuffled = getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem menuItem = subMenu.findItem(shuffled ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
		if (miRepeat != null)
		{
			SubMenu subMenu = miRepeat.getSubMenu();
			if (subMenu != null)
			{
				MenuItem menuItem = null;
				Playlist.RepeatMode menuRepeat = getRepeatMode();
				switch (menuRepeat)
				{
					case OFF:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						menuItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						menuItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						menuItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Reads the persisted name with OFF as the default; an unknown stored name makes valueOf throw
	 * IllegalArgumentException. The fallback chain (playlist, then service, then OFF) runs only
	 * when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(sActivityIdentifier, MODE_PRIVATE);
		if (preferences != null)
		{
			String repeat = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeat);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
	 * activeColor, and ALL_TRACKS ends with the plain icon in activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(sActivityIdentifier, MODE_PRIVATE);
		if (preferences != null)
		{
			String shuffle = preferences.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only changes the color and keeps whatever drawable the indicator already
				// has.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The item id is the playlist position and the group picks the action. Groups 1 to 3 set a
	 * ringtone, notification or alarm sound; 4 shares; 6 shows info; 11 and 12 download with or
	 * without autoplay; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18 rewinds; 19
	 * deletes the cached file. Other groups and position -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		boolean result = true;
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// The two permission steps run in order: first the system write-settings
						// grant, resumed from onActivityResult, then the runtime storage
						// permission.
						if (canWriteSettings())
						{
							requestStoragePermissionFor(REQUEST_RINGTONE_WRITE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE, position);
						}
					}

					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(REQUEST_NOTIFICATION_SOUND_WRITE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_WRITE, position);
						}
					}

					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(REQUEST_ALARM_SOUND_WRITE, position);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_ALARM_SOUND_WRITE, position);
						}
					}

					break;
				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null)
							{
								String text = buildTrackLabel(shareItem);
								// Falls back to the activity name when the label is empty.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, ActivityNameResolver.resolve(this, activityIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				case 6:
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(position);
						if (infoItem != null)
						{
							infoItem.source.isLive();
							pendingTrackInfoItem = infoItem;
							// Showing the progress dialog runs onPrepareDialog, which starts the
							// fetch for pendingTrackInfoItem.
							showDialog(PROGRESS_DIALOG);
						}
					}

					break;
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						// Applies only to cacheable, non-live items. With the cache service bound,
						// the download starts directly; otherwise a DOWNLOAD intent carries the
						// URL and an AUTOPLAY flag of true.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.url, false, true);
							}
							else
							{
								Intent intent = new Intent("com.altarex.allbirdsoundsready.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
						{
							if (cacheService != null)
							{
								// Same as group 11, but without autoplay.
								cacheService.startDownload(audioItem.url, false, false);
							}
							else
							{
								Intent intent = new Intent("com.altarex.allbirdsoundsready.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String url = audioItem.url;
							if (cacheService.cache != null && url != null && url.length() > 0)
							{
								CacheItem.CacheState cacheState = cacheService.getItemStatus(url);
								if (cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING)
								{
									// The cancel request goes to FileDownloader and is started
									// through the cache service's own context.
									Intent intent = new Intent("com.altarex.allbirdsoundsready.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", url);
									cacheService.startService(intent);
								}
							}
						}
					}
					break;
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						// Acts only while the service plays our playlist and the position is
						// valid; selectIfValid moves the selection before the pause action is
						// sent.
						if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.selectIfValid(position))
						{
							audioService.startIndex = 0;
							audioService.setResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.selectIfValid(position))
						{
							audioService.startIndex = 0;
							audioService.setResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}

					break;
				case 18:
					// Rewinds to zero. If our playlist is playing and the position is valid, the
					// service seeks to 0 and the cached progress is reset. Otherwise only the
					// cached progress is reset, and only if the cache service is bound. The rows
					// are redrawn when something changed.
					if (audioService != null && playlist != null)
					{
						boolean redrawRows = false;
						if (playlist.matches(audioService.getCurrentPlaylist()) && playlist.selectIfValid(position))
						{
							audioService.startIndex = 0;
							audioService.setResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							redrawRows = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							redrawRows = true;
						}
						if (redrawRows)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.altarex.allbirdsoundsready.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altarex.allbirdsoundsready.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}

					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave result false, so the base class also sees them. Repeat items count
		// as handled only when a playlist exists. Stop, refresh and share are handled here.
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					result = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.stop:
				result = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistView can restore it on the
				// expanded list.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.share:
				// Share text is built as follows: the service's title, unless it is the no_track
				// text, plus the current item's URL. If the service has no track, the label of our
				// selected item is used, and if the text is still empty, the activity name.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String currentTitle = audioService.getTrackTitle();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ActivityNameResolver.resolve(this, activityIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses pendingPermissionArg as the playlist position, and a denial simply drops the
		// request. The pending values are cleared for every request code.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_WRITE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsType(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND_WRITE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsType(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND_WRITE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsType(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs on return from the write-settings screen. If the grant now holds and an action is
		// pending, the flow continues to the storage permission step; if not, the pending action
		// is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
				{
					requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionArg);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device has
	 * no phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * WRITE_SETTINGS became a special grant in API 23 (M), so earlier versions return true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int request, final int arg)
	{
		pendingPermissionRequest = request;
		// Stored before the dialog opens, so onActivityResult can resume the action after the
		// settings screen.
		pendingPermissionArg = arg;

		// WRITE_SETTINGS is granted through the system settings screen rather than a runtime permission request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.altarex.allbirdsoundsready"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	/**
	 * The age limit is sent as MAX_AGE_MILLISECS, and the manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.LOAD", null, this, Audio251262_PlaylistManager.class);
		intent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.FILENAME", mainPlaylistName);
		intent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.SAVE", null, this, Audio251262_PlaylistManager.class);
		intent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.FILENAME", mainPlaylistName);
		Audio251262_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A color of -1 takes activeColor from the toolbar theme; any other value is used as is.
	 * inactiveColor is derived from activeColor and the theme, or equals activeColor when no
	 * toolbar theme is set. Play, pause, prev, next and the text views take activeColor, while the
	 * shuffle and repeat indicators start in inactiveColor until their update methods recolor
	 * them.
	 */
	private void applyColorTheme(int color)
	{
		if (color == -1)
		{
			int themeRes = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				activeColor = ThemeUtil.getThemeColor(ThemeUtil.resolveTheme(this, themeRes));
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeRes = ThemeUtil.getThemeResource(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			inactiveColor = ThemeUtil.deriveInactive(ThemeUtil.resolveTheme(this, themeRes), activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int darkVibrantColor)
	{
		// -1 means there is no vibrant swatch. The controls background changes only when a swatch
		// is present, while darkVibrantColor is passed on regardless, and -1 there falls back to
		// the theme.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout llMusicControls = findViewById(R.id.music_controls);
			if (llMusicControls != null)
			{
				llMusicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(darkVibrantColor);
	}

	/**
	 * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService while registered between
	 * onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.altarex.allbirdsoundsready.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.altarex.allbirdsoundsready.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist,
	 * apply the persisted modes and reconcile it with the service. NOT_LOADED falls back to
	 * expanding from resources, ERROR hides the spinner when expansion failed, and SAVED needs no
	 * action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean selectPlaylistAfterThis = false;
			if ("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				selectPlaylistAfterThis = false;
				// Decided before the new list is adopted: true when the service has no playlist or
				// its playlist matches the one shown so far.
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
					if (audioServicePlaylist != null && !audioServicePlaylist.matches(playlist))
					{
						selectPlaylistAfterThis = false;
					}
					else
					{
						selectPlaylistAfterThis = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Audio251262_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					// The persisted modes replace whatever modes were saved with the playlist.
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconciles the new list with the service's. The two count as equal when they
					// are the same instance or when all ten compared fields agree. A list that is
					// not equal but still matches takes over the service's position; one that does
					// not match breaks out and is not handed to the service.
					reconcile:
					{
						Playlist inputPlaylist = playlist;
						if (audioService != null)
						{
							Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
							if (audioServicePlaylist != null)
							{
								Playlist.checkInitialized();
								boolean playlistsEqual = false;
								if (inputPlaylist != audioServicePlaylist)
								{
									if (inputPlaylist instanceof Playlist)
									{
										if (ObjectUtil.equal(audioServicePlaylist.sourceDescriptor, inputPlaylist.sourceDescriptor)
													&& ObjectUtil.equal(audioServicePlaylist.initialShuffle, inputPlaylist.initialShuffle)
													&& ObjectUtil.equal(audioServicePlaylist.initialRepeat, inputPlaylist.initialRepeat)
													&& ObjectUtil.equal(audioServicePlaylist.folderPath, inputPlaylist.folderPath)
													&& ObjectUtil.equal(audioServicePlaylist.shuffleMode, inputPlaylist.shuffleMode)
													&& ObjectUtil.equal(audioServicePlaylist.expiresAt, inputPlaylist.expiresAt)
													&& ObjectUtil.equal(audioServicePlaylist.repeatMode, inputPlaylist.repeatMode)
													&& ObjectUtil.equal(audioServicePlaylist.savedAt, inputPlaylist.savedAt)
													&& ObjectUtil.equal(audioServicePlaylist.items, inputPlaylist.items)
													&& ObjectUtil.equal(audioServicePlaylist.shuffleOrder, inputPlaylist.shuffleOrder))
										{
											playlistsEqual = true;
										}
									}
								}
								else
								{
									playlistsEqual = true;
								}

								if (!playlistsEqual)
								{
									if (!audioServicePlaylist.matches(inputPlaylist))
									{
										break reconcile;
									}

									// Finds the service's position in the new list. If the
									// service's own index still holds its current item, that index
									// is kept, and the break skips the reassignment below.
									// Otherwise the current item is searched for in our items,
									// first with equals and then by URL ignoring case.
									int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
									AudioItem currentItem = null;
									int currentItemIndex = -1;
									matchByIndex:
									{
										if (audioServiceIndex != -1 && AudioItem.isSameItem(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem()))
										{
											break matchByIndex;
										}
										else
										{
											currentItem = audioService.getCurrentItem();
											if (currentItem != null)
											{
												currentItemIndex = -1;
												if (inputPlaylist.items != null && currentItem != null)
												{
													int itemCount = inputPlaylist.items.size();
													for (int i = 0; i < itemCount; i++)
													{
														if (currentItem.equals(inputPlaylist.items.get(i)))
														{
															currentItemIndex = i;
															break;
														}
													}
												}
												// Example: the service's current item has URL
												// "a.mp3", no item is equal to it, but item 5 has
												// URL "A.MP3", so index 5 is chosen. With no match
												// the index stays -1, isValidIndex rejects it, and
												// our current index is left as it was.
												if (currentItemIndex == -1)
												{
													String audioItemUrl = currentItem.url;
													if (inputPlaylist.items != null && audioItemUrl != null)
													{
														int itemCount = inputPlaylist.items.size();
														for (int i = 0; i < itemCount; i++)
														{
															if (audioItemUrl.equalsIgnoreCase(inputPlaylist.items.get(i).url))
															{
																currentItemIndex = i;
																break;
															}
														}
													}
												}
											}
										}
										audioServiceIndex = currentItemIndex;
									}
									if (inputPlaylist.isValidIndex(audioServiceIndex))
									{
										inputPlaylist.setCurrentIndex(audioServiceIndex);
									}
								}
								// Copying the playback state lets the adopted list report the same
								// state the service is in.
								inputPlaylist.playbackState = audioService.getPlaybackState();
							}
							// Reached whether or not the service had a playlist, so an idle
							// service also receives the new list.
							audioService.setPlaylist(inputPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted playlist back to disk through the manager.
					savePlaylist();
					if (selectPlaylistAfterThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Starts blinking again if the service is paused on this list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no usable saved playlist, so it is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the LOADED branch, except that it neither saves (expandPlaylist already
				// asked for SAVE_AFTER_EXPANDING) nor updates the seek bar, and it ends by hiding
				// the spinner. Keep the two branches in step when changing the reconciliation.
				selectPlaylistAfterThis = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
					if (audioServicePlaylist != null && !audioServicePlaylist.matches(playlist))
					{
						selectPlaylistAfterThis = false;
					}
					else
					{
						selectPlaylistAfterThis = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist sourcePlaylist = Audio251262_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist != null)
				{
					playlist = sourcePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					reconcile:
					{
						Playlist inputPlaylist = playlist;
						if (audioService != null)
						{
							Playlist audioServicePlaylist = audioService.getCurrentPlaylist();
							if (audioServicePlaylist != null)
							{
								Playlist.checkInitialized();
								boolean playlistsEqual = false;
								if (inputPlaylist != audioServicePlaylist)
								{
									if (inputPlaylist instanceof Playlist)
									{
										if (ObjectUtil.equal(audioServicePlaylist.sourceDescriptor, inputPlaylist.sourceDescriptor)
												&& ObjectUtil.equal(audioServicePlaylist.initialShuffle, inputPlaylist.initialShuffle)
												&& ObjectUtil.equal(audioServicePlaylist.initialRepeat, inputPlaylist.initialRepeat)
												&& ObjectUtil.equal(audioServicePlaylist.folderPath, inputPlaylist.folderPath)
												&& ObjectUtil.equal(audioServicePlaylist.shuffleMode, inputPlaylist.shuffleMode)
												&& ObjectUtil.equal(audioServicePlaylist.expiresAt, inputPlaylist.expiresAt)
												&& ObjectUtil.equal(audioServicePlaylist.repeatMode, inputPlaylist.repeatMode)
												&& ObjectUtil.equal(audioServicePlaylist.savedAt, inputPlaylist.savedAt)
												&& ObjectUtil.equal(audioServicePlaylist.items, inputPlaylist.items)
												&& ObjectUtil.equal(audioServicePlaylist.shuffleOrder, inputPlaylist.shuffleOrder))
										{
											playlistsEqual = true;
										}
									}
								}
								else
								{
									playlistsEqual = true;
								}

								if (!playlistsEqual)
								{
									if (!audioServicePlaylist.matches(inputPlaylist))
									{
										break reconcile;
									}

									int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
									AudioItem currentItem = null;
									int currentItemIndex = -1;
									matchByIndex:
									{
										if (audioServiceIndex != -1 && AudioItem.isSameItem(audioServicePlaylist.getItem(audioServiceIndex), audioService.getCurrentItem()))
										{
											break matchByIndex;
										}
										else
										{
											currentItem = audioService.getCurrentItem();
											if (currentItem != null)
											{
												currentItemIndex = -1;
												if (inputPlaylist.items != null && currentItem != null)
												{
													int itemCount = inputPlaylist.items.size();
													for (int i = 0; i < itemCount; i++)
													{
														if (currentItem.equals(inputPlaylist.items.get(i)))
														{
															currentItemIndex = i;
															break;
														}
													}
												}
												if (currentItemIndex == -1)
												{
													String audioItemUrl = currentItem.url;
													if (inputPlaylist.items != null && audioItemUrl != null)
													{
														int itemCount = inputPlaylist.items.size();
														for (int i = 0; i < itemCount; i++)
														{
															if (audioItemUrl.equalsIgnoreCase(inputPlaylist.items.get(i).url))
															{
																currentItemIndex = i;
																break;
															}
														}
													}
												}
											}
										}
										audioServiceIndex = currentItemIndex;
									}
									if (inputPlaylist.isValidIndex(audioServiceIndex))
									{
										inputPlaylist.setCurrentIndex(audioServiceIndex);
									}
								}
								inputPlaylist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(inputPlaylist);
							audioService.startIndex = 0;
						}
					}
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (selectPlaylistAfterThis)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// An unknown status string makes valueOf throw IllegalArgumentException.
				String statusValue = intent.getStringExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing our playlist, so playback started from
	 * another screen leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.altarex.allbirdsoundsready.broadcast.STATE_CHANGED".equals(action))
				{
					String stateValue = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.STATE");
					intent.getIntExtra("com.altarex.allbirdsoundsready.extra.PLAYER_TYPE", 0);
					// A missing or unknown state extra makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(stateValue))
					{
						// Preparing shows the title and the pause button, and resets the position
						// to zero while the track loads.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// The rows are redrawn so the playing row shows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.altarex.allbirdsoundsready.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Moves the bar and the label to the position carried by the broadcast,
						// which defaults to 0.
						int seekPosition = intent.getIntExtra("com.altarex.allbirdsoundsready.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.altarex.allbirdsoundsready.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.NOW_PLAYING_TEXT");
					// Empty text is shown as no_track. Non-empty text is blanked when the service
					// is stopped and the title is not already no_track.
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.altarex.allbirdsoundsready.broadcast.TRACK_CHANGED".equals(action)
						&& "com.altarex.allbirdsoundsready.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED falls through with no action, while an ERROR message replaces
					// the title.
					String errorMessage = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The keys mirror those read in onCreate; the dialog's scroll offset is saved only while
		// the dialog is showing.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache task, unbinds both services, unregisters the receivers and drops
		// cached views. Broadcasts sent while the screen is stopped are missed; onStart registers
		// again and resyncs through updateSeekBar.
		super.onStop();

		if (playlistExpandable && !Audio251262_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next lookups run against the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any metadata fetch and drops the service reference; the unbinding already
		// happened in onStop.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, fills the title (with a fallback) and shows or hides the artist,
		// album, year, stats and description sections depending on whether their text is empty.
		// For the progress dialog, starts the fetch for pendingTrackInfoItem, or removes the
		// dialog when there is none.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading;
				View line;
				TextView text = null;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the saved offset is applied after the new text has been
							// laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live items use LiveMetadataTask unless their URL equals lastBadHtml, in which
				// case empty metadata is shown at once.
				if (item.source.isLive())
				{
					if (isNewBadHtml(item.url))
					{
						pendingTrackInfoItem = item;
						MetadataCallback callback = new MetadataCallback()
						{
							@Override
							public void onMetadataFetched(TrackMetadata metadata)
							{
								showTrackInfo(item, metadata);
							}
						};
						LiveMetadataTask liveTask = new LiveMetadataTask(callback);
						trackInfoTask = liveTask;
						liveTask.execute(item.url);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					MetadataCallback callback = new MetadataCallback()
					{
						@Override
						public void onMetadataFetched(TrackMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}
					};
					// Bundled assets are opened as a file descriptor; other items are fetched by
					// URL with StreamMetadataTask.
					if (item.isLocalAsset())
					{
						LocalAssetTask assetTask = new LocalAssetTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String url = item.url;
							String folderPath = playlist.folderPath;
							// Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3", while
							// a null or empty folder gives "a.mp3".
							String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog removed, and no info dialog is shown.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Called from the task callback, it posts its UI work to the handler created with the
		// activity. It clears the fetch state, closes the progress dialog, fills the info fields
		// from the item and the metadata, and shows the info dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG);
					// With metadata, the title gains two line breaks and the stream name when
					// there is one. The stats block then lists online status (non-zero online
					// means online), listeners, peak, max and bitrate, each on its own line.
					// Without metadata, the stats text is empty and its section is hidden.
					if (metadata != null && metadata != TrackMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getStreamName().length() > 0)
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamName();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = new StringBuilder()
								.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, metadata.bitrate))
								.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so their sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		// Applies the mode to the service and to the local playlist, updates the indicator, and
		// persists the mode with commit, which writes synchronously. The message is shown only if
		// one is given.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences(sActivityIdentifier, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		// Reshuffles the local list when switching to SHUFFLE, then applies the mode to the
		// service's playlist, updates the indicator and persists the mode with commit.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.reshuffle();
			}
		}

		Playlist audioServicePlaylist = audioService != null ? audioService.getCurrentPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist takes our order when the sizes agree or its list is
				// empty, and reshuffles on its own otherwise. Example: our order has 8 entries and
				// the service has 8 items, so the order is copied; with 10 service items, it
				// reshuffles.
				boolean applied = false;
				if (playlist != null && playlist.shuffleOrder != null
						&& (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioServicePlaylist.items.size()))
				{
					// Reuse this playlist's shuffle order so both stay in the same order.
					audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					applied = true;
				}
				if (!applied)
				{
					audioServicePlaylist.reshuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getSharedPreferences(sActivityIdentifier, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The OK listener is also attached to Cancel and tells the two apart by its which
		// argument. The cancel listener covers dismissal by back press or an outside touch.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOkListener);
		builder.setNegativeButton(android.R.string.cancel, onOkListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Background pass that reconciles cache entries with storage and playback. It clears the
	 * complete flag where the file is gone or storage is unavailable, starts queued downloads on
	 * Wi-Fi, and marks the current item PLAYING, STREAMING or PAUSED while setting other entries
	 * marked as playing to STOPPED. It returns whether anything changed, and onPostExecute then
	 * redraws the list.
	 */
	final class CacheStateTask extends AsyncTask
	{
		Audio251262 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean hasExternalStorage = false;
				String sdState = Environment.getExternalStorageState();
				// Storage mounted read-only also counts as available.
				if (Environment.MEDIA_MOUNTED.equals(sdState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState))
				{
					hasExternalStorage = true;
				}
				// Queued downloads start only on Wi-Fi.
				boolean downloadAllowed = NetworkUtil.isWifi();
				if (activity.audioService != null)
				{
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
					AudioItem currentItem;
					// The service's current item is used only when our playlist is the one
					// playing.
					if (playlistPlaying)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.emptyItem();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							boolean isPlaying = false;
							if (currentItem != null && item.url != null && currentItem.url != null)
							{
								// The URLs are normalized and compared ignoring case to find the
								// row that is playing.
								isPlaying = AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
							}
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cItem = activity.cacheService.getItem(url);
								// Example: an entry marked complete whose file is missing, or
								// checked while no storage is mounted, loses its complete flag.
								if (cItem.complete && !(hasExternalStorage && activity.isCachedFile(url)))
								{
									activity.cacheService.setItemComplete(url, false);
									changed = true;
								}
								CacheItem.CacheState cState = cItem.state;
								if (downloadAllowed && cState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										activity.cacheService.startDownload(item.url, false, false);
									}
								}
								else if ((cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isPlaying))
								{
									// Entries still marked PLAYING or STREAMING that are not the
									// current item of our playing list are set to STOPPED.
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistPlaying && isPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the complete flags are rechecked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.url;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).complete
									&& !(hasExternalStorage && activity.isCachedFile(url)))
							{
								activity.cacheService.setItemComplete(url, false);
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshNeeded = (Boolean)result;
			// Redraws only when the pass changed something and was not cancelled.
			if (!isCancelled() && refreshNeeded && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist built with the same id and modes, then passes
		// the four resource array ids, the file name and SAVE_AFTER_EXPANDING, and shows the
		// spinner. The result comes back as PLAYLIST_EXPANDED or ERROR.
		Intent playlistManagerIntent = new Intent("com.altarex.allbirdsoundsready.Audio251262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio251262_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio251262/playlist_732113_647262_251262";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio251262_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.FILES_RES_ID", R.array.Audio251262_track_files);
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio251262_track_titles);
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio251262_track_descriptions);
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio251262_track_types);
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.FILENAME", mainPlaylistName);
		playlistManagerIntent.putExtra("com.altarex.allbirdsoundsready.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		showRefreshAction();
	}

	private void refreshPlaylistView()
	{
		// Creates the adapter the first time and afterwards swaps in the current playlist. It then
		// restores the scroll position saved by savePlaybackState and carries out a pending play.
		if (recyclerView != null)
		{
			PlaylistAdapter adapter = null;
			if (recyclerView.getAdapter() == null)
			{
				adapter = new PlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int firstVisiblePosition = prefs.getInt(PREVIOUS_LIST_POSITION, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}
			if (pendingTrackPlay && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getCurrentPlaylist());
				// The first track plays when the service is waiting to autoplay, or when it is
				// paused on another playlist.
				if (audioService.isPendingAutoplay() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				pendingTrackPlay = false;
			}
		}
	}

	@Override
	public void onClick(final View v)
	{
		// Play hands our playlist and its current index to the service, and pause and stop send
		// their actions. Prev and next go to the service while it plays our list; otherwise they
		// move the local selection and redraw. The indicators toggle shuffle and cycle repeat from
		// OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
		if (v == null)
		{
			return;
		}
		switch (v.getId())
		{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, the index sent is 0.
					intent.putExtra("com.altarex.allbirdsoundsready.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.altarex.allbirdsoundsready.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void savePlaybackState()
	{
		// Saves the first fully visible row, using 0 when no row is fully visible, together with
		// our playback state and index, with a synchronous commit.
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREVIOUS_LIST_POSITION, firstVisiblePosition);
					if (playlist != null)
					{
						editor.putString(PREVIOUS_PLAYBACK_STATE, playlist.playbackState.name());
						editor.putInt(PREVIOUS_PLAYBACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		// Saves the list position each time the screen leaves the foreground, and clears the flag
		// set during configuration changes.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
}
