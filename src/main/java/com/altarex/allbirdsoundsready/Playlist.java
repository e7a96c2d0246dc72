/*
 * Holds one playlist's tracks, its descriptive fields and its playback position, and moves that
 * position through the tracks in list order or in a stored shuffle order, following the repeat
 * mode. PlaylistBuilder creates a new list from resource arrays. PlaylistLoader reads a saved
 * file's JSON into data, from which the public constructor rebuilds the Playlist, and it writes a
 * Playlist back through toJson. The enums are saved by name, so renaming a constant makes older
 * files fail to load. currentIndex always indexes items, never the shuffle order; orderAt and
 * orderPosition translate between a play position and an item index.
 */
package com.altarex.allbirdsoundsready;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index, shuffle order and play modes.
 */
public class Playlist
{
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistAdvanceReason
	{
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		TRACK_END
	}

	/**
	 * Shared by every playlist for reshuffling; checkInitialized creates it when it is first
	 * needed.
	 */
	private static Random random;

	public String id;
	public String name;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String folderPath;
	public PlaylistSource sourceDescriptor;
	public ShuffleMode initialShuffle;
	public RepeatMode initialRepeat;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long expiresAt;
	public long savedAt;
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * The play order in SHUFFLE mode; reshuffle fills it with a permutation of 0 to size()-1.
	 */
	public ArrayList<Integer> shuffleOrder;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; getItem() then returns null, and the first advance() starts at
	 * play position 0.
	 */
	private int currentIndex = -1;

	private Playlist()
	{
	}

	/**
	 * The playlist that the loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) throws IOException
	{
		try
		{
			// Needs a loader whose load() has finished, so that its data holds the parsed file.
			JSONObject json = loader.data;
			id = json.getString("id");
			name = json.optString("name", null);
			title = json.optString("title", null);
			description = json.optString("description", null);
			author = json.optString("author", null);
			artwork = json.optString("artwork", null);
			folderPath = json.optString("folderPath", null);
			// valueOf throws IllegalArgumentException for an unknown name, which is reported below
			// as a bad file, the same as a JSON error.
			sourceDescriptor = PlaylistSource.valueOf(json.getString("source"));
			initialShuffle = ShuffleMode.valueOf(json.getString("initialShuffle"));
			initialRepeat = RepeatMode.valueOf(json.getString("initialRepeat"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			expiresAt = json.getLong("expiresAt");
			savedAt = json.getLong("savedAt");
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++)
			{
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				AudioItem item = new AudioItem(jsonItem.getString("url"), jsonItem.optString("title", null),
						jsonItem.optString("description", null), AudioItem.Source.valueOf(jsonItem.getString("source")));
				item.artist = jsonItem.optString("artist", null);
				item.album = jsonItem.optString("album", null);
				item.year = jsonItem.optString("year", null);
				items.add(item);
			}
			// Files written while the order was null have no shuffleOrder key; isShuffled then
			// builds a new order when one is needed.
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null)
			{
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++)
				{
					shuffleOrder.add(order.getInt(i));
				}
			}
			// The index is restored as saved, with no range check; an out-of-range value acts like
			// no current track, because every lookup goes through isValidIndex.
			currentIndex = json.getInt("currentIndex");
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("Bad playlist file", e);
		}
	}

	/**
	 * putOpt leaves out null fields, and the constructor's optString(key, null) reads the missing
	 * keys back as null, so nulls survive a round trip.
	 */
	private JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.putOpt("name", name);
		json.putOpt("title", title);
		json.putOpt("description", description);
		json.putOpt("author", author);
		json.putOpt("artwork", artwork);
		json.putOpt("folderPath", folderPath);
		json.put("source", sourceDescriptor.name());
		json.put("initialShuffle", initialShuffle.name());
		json.put("initialRepeat", initialRepeat.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("expiresAt", expiresAt);
		json.put("savedAt", savedAt);
		json.put("currentIndex", currentIndex);
		JSONArray jsonItems = new JSONArray();
		for (AudioItem item : items)
		{
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("url", item.url);
			jsonItem.putOpt("title", item.title);
			jsonItem.putOpt("artist", item.artist);
			jsonItem.putOpt("album", item.album);
			jsonItem.putOpt("year", item.year);
			jsonItem.putOpt("description", item.description);
			jsonItem.put("source", item.source.name());
			jsonItems.put(jsonItem);
		}
		json.put("items", jsonItems);
		if (shuffleOrder != null)
		{
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * Makes sure that the shared random source for shuffling exists.
	 */
	public static synchronized void checkInitialized()
	{
		// The method is synchronized so that two threads cannot each create a Random and replace
		// each other's.
		if (random == null)
		{
			random = new Random();
		}
	}

	/**
	 * A playlist can be expanded from its source while the device is online.
	 */
	public static boolean isExpandable(Context context)
	{
		return NetworkUtil.isAvailable();
	}

	public int size()
	{
		return items != null ? items.size() : 0;
	}

	/**
	 * The same list: the same id.
	 */
	public boolean matches(Playlist other)
	{
		// Compares ids only, so two playlists that both have a null id match.
		return other != null && ObjectUtil.equal(id, other.id);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getItem()
	{
		return getItem(currentIndex);
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Accepts any value without checking; use selectIfValid to refuse an index outside the
		// items.
		currentIndex = index;
	}

	public boolean selectIfValid(int index)
	{
		if (isValidIndex(index))
		{
			currentIndex = index;
			return true;
		}
		return false;
	}

	/**
	 * The address of the track at that index, the key of its cache entry.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * A new random order of all the indexes.
	 */
	public void reshuffle()
	{
		// Discards the old order, so play restarts from a new permutation; for an empty list the
		// order is empty.
		checkInitialized();
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
		{
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	private boolean isShuffled()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			return false;
		}
		// A missing order, or one whose size no longer matches the items (for example after items
		// were added), is rebuilt, so merely reading the order can replace it.
		if (shuffleOrder == null || shuffleOrder.size() != size())
		{
			reshuffle();
		}
		return true;
	}

	private int orderAt(int position)
	{
		// Maps a play position to an item index: with order [2,0,1], position 0 plays item 2.
		return isShuffled() ? shuffleOrder.get(position) : position;
	}

	private int orderPosition(int index)
	{
		// The inverse, from an item index to its play position: with order [2,0,1], item 0 is at
		// position 1.
		return isShuffled() ? shuffleOrder.indexOf(index) : index;
	}

	/**
	 * Moves to the track before the current one in play order; ALL_TRACKS wraps from the first to
	 * the last, otherwise the first track stays. Returns the new current index, -1 for an empty
	 * list.
	 */
	public int previous()
	{
		int count = size();
		if (count == 0)
		{
			return -1;
		}
		// An invalid current index starts from play position 0, and the wrap below needs a valid
		// index, so previous() with no current track selects the first track in play order.
		int position = isValidIndex(currentIndex) ? orderPosition(currentIndex) : 0;
		if (position > 0)
		{
			position--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex))
		{
			position = count - 1;
		}
		// Sequential example with 3 tracks at index 0: OFF keeps position 0 and returns 0, while
		// ALL_TRACKS moves to position 2 and returns 2.
		currentIndex = orderAt(position);
		return currentIndex;
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK stays on it. After the
	 * last track ALL_TRACKS wraps to the first; otherwise the current track stays and -1 is
	 * returned. Returns the new current index.
	 */
	public int advance(PlaylistAdvanceReason reason)
	{
		int count = size();
		if (count == 0)
		{
			return -1;
		}
		// With no current track, the first track in play order is chosen whatever the reason or
		// repeat mode.
		if (!isValidIndex(currentIndex))
		{
			currentIndex = orderAt(0);
			return currentIndex;
		}
		// A MANUAL advance skips this check, so under ONE_TRACK it moves on exactly as under OFF.
		if (reason == PlaylistAdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK)
		{
			return currentIndex;
		}
		// Shuffle example with order [2,0,1]: from index 0 the position is 1+1=2, so index 1 plays
		// next. From index 1 the position is 3, past the end, which gives -1 under OFF, or
		// position 0 and index 2 under ALL_TRACKS.
		int position = orderPosition(currentIndex) + 1;
		if (position >= count)
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				// currentIndex is left unchanged here, so the caller gets -1 while getItem() still
				// returns the last track.
				return -1;
			}
			position = 0;
		}
		currentIndex = orderAt(position);
		return currentIndex;
	}

	public static class PlaylistBuilder
	{
		public enum ExpanderState
		{
			RESOURCES, READY, RUNNING
		}

		public String id;
		public String name;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String ownerClassName;
		public ExpanderState loader;
		/**
		 * volatile so that another thread sees RUNNING while addTracks works, and RESOURCES once
		 * it returns, whether or not it was cancelled.
		 */
		public volatile ExpanderState state = ExpanderState.READY;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so that cancel() called from another thread stops addTracks before its next
		 * item.
		 */
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Only files sets the count; titles, descriptions and types may be shorter, and their
		 * missing entries become null. For example, with three files and two titles the third item
		 * has no title.
		 */
		private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i)
		{
			return new AudioItem(files[i], i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null,
					AudioItem.Source.fromType(i < trackTypes.length ? trackTypes[i] : null));
		}

		/**
		 * One item for each entry of the arrays: file, title, description and type.
		 */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			// setTracks replaces the items, while addTracks appends to them.
			items.clear();
			for (int i = 0; i < files.length; i++)
			{
				items.add(makeItem(files, titles, descriptions, trackTypes, i));
			}
			return this;
		}

		/**
		 * The same items as setTracks, added one at a time until cancel() is called.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				items.add(makeItem(files, titles, descriptions, trackTypes, i));
			}
			// Reached both when the loop ends and after a cancel, so RESOURCES does not tell
			// whether every track was added.
			loader = ExpanderState.RESOURCES;
			state = ExpanderState.RESOURCES;
			return this;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			// The playlist id is also its assets folder.
			playlist.folderPath = id;
			playlist.sourceDescriptor = source;
			playlist.initialShuffle = shuffleMode;
			playlist.initialRepeat = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// A copy, so later setTracks or addTracks calls on the builder leave the built
			// playlist unchanged.
			playlist.items = new ArrayList<>(items);
			// A shuffled list gets its order now; currentIndex stays -1, and expiresAt and savedAt
			// stay 0.
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.reshuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads a playlist from, and writes it to, a JSON file in the app's private files.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState
		{
			LOADING, SAVING, CANCELLED, FAILED, DONE
		}

		/**
		 * Another thread stops a load by setting CANCELLED; load() checks it between 8 KB reads
		 * and then returns without parsing.
		 */
		public volatile LoaderState state;
		/** When the loaded list was saved. */
		public long timestamp;
		private final Playlist playlist;
		JSONObject data;

		public PlaylistLoader()
		{
			// A loader made this way can only load(); write() needs the playlist given to the
			// other constructor.
			playlist = null;
			state = LoaderState.LOADING;
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
			state = LoaderState.DONE;
		}

		/**
		 * Reads the named file; FileNotFoundException when there is none.
		 */
		public void load(Context context, String filename) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename))
			{
				byte[] buffer = new byte[8192];
				int n;
				// The whole file is gathered in memory first, because JSONObject parses the
				// complete text.
				while (!isCancelled() && (n = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, n);
				}
			}
			if (isCancelled())
			{
				return;
			}
			try
			{
				data = new JSONObject(bytes.toString("UTF-8"));
				timestamp = data.getLong("savedAt");
				// Only a JSON error sets FAILED; an IOException while opening or reading leaves
				// the state at LOADING.
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
		}

		/**
		 * Writes the list, its modes, its current index and its items, stamped with the time.
		 */
		public void write(DataOutputStream out) throws IOException
		{
			// Stamped before serialising, so the written savedAt is this write's time and becomes
			// timestamp when the file is next loaded.
			playlist.savedAt = System.currentTimeMillis();
			try
			{
				// Writes the bare JSON with no length or end mark; load() reads to the end of the
				// file, so the stream should hold nothing else.
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}
	}
}
