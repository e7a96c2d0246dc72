/*
 * Holds the audio cache index in memory, keyed by web address, and turns it into bytes with write
 * and back with read; the same bytes travel through parcels, so the loader and saver services can
 * pass a map inside an intent. Setters make entries on demand, except setProgress and
 * setItemComplete, which only touch entries that exist. Only status changes reach the listener.
 * generatePath derives a file name from the address, so one address always gets the same file.
 */
package com.altarex.allbirdsoundsready;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: each web address mapped to its entry, the files kept in one folder on external
 * storage. The listener is told of every status change.
 */
public class AudioCacheMap implements CacheBindingHandle, Parcelable
{
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			try
			{
				// The parcel holds the byte array that writeToParcel made; a read failure becomes
				// an unchecked exception because createFromParcel cannot throw IOException.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<>();
	private final String directory;
	private Listener listener;

	public AudioCacheMap()
	{
		// Every map, one made by read included, points at the same folder under external storage.
		directory = new File(Environment.getExternalStorageDirectory(), "com.altarex.allbirdsoundsready/cache").getPath();
	}

	/**
	 * Reads a map that write put out.
	 */
	public static AudioCacheMap read(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			// item creates the entry, so a key repeated in the stream would have its fields
			// overwritten by the later record.
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.complete = in.readBoolean();
			// valueOf throws IllegalArgumentException for a name that CacheState does not have.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
		return map;
	}

	public void write(DataOutputStream out) throws IOException
	{
		// The count goes first so read knows how many records follow; the field order after it
		// (key, path, progress, complete, state name) must match read exactly.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeBoolean(item.complete);
			out.writeUTF(item.state.name());
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The map goes into the parcel in the same form that write gives a file.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			write(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	/**
	 * The entry of the address, made when there is none yet.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		// An unknown address gets a fresh empty entry that is not stored, so changing it leaves
		// the map untouched and hasItem stays false.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory()
	{
		return directory;
	}

	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String path, int progress)
	{
		// Progress for an address without an entry is dropped.
		if (items.containsKey(path))
		{
			items.get(path).progress = progress;
		}
	}

	@Override
	public void setItemStatusAt(String path, int pos, CacheItem.CacheState state)
	{
		// The position is stored before the status, so a listener reacting to the status already
		// sees the new position through getItem.
		item(path).progress = pos;
		setItemStatus(path, state);
	}

	@Override
	public void setItemStatus(String path, CacheItem.CacheState status)
	{
		item(path).state = status;
		// Path, progress and completion changes are silent; only this method calls the listener.
		if (listener != null)
		{
			listener.onStatusChanged(path, status);
		}
	}

	@Override
	public void setItemPath(String cacheName, String path)
	{
		item(cacheName).path = path;
	}

	@Override
	public void setItemComplete(String path, boolean complete)
	{
		if (items.containsKey(path))
		{
			items.get(path).complete = complete;
		}
	}

	@Override
	public boolean hasItem(String value)
	{
		return items.containsKey(value);
	}

	@Override
	public boolean isCached(String value)
	{
		// An unknown address reports false, since the empty entry is not complete.
		return getItem(value).complete;
	}

	@Override
	public CacheItem.CacheState getItemStatus(String value)
	{
		return getItem(value).state;
	}

	@Override
	public String getItemPath(String value)
	{
		return getItem(value).path;
	}

	@Override
	public String getItemName(String value)
	{
		return new File(getItemPath(value)).getName();
	}

	/**
	 * The file of an address in the cache folder, named by the MD5 digest of the address.
	 */
	@Override
	public String generatePath(String value)
	{
		try
		{
			StringBuilder name = new StringBuilder();
			// MD5 gives 16 bytes and each prints as two lowercase hex digits, so every file name
			// is 32 characters; %02x prints a negative byte unsigned, e.g. -1 as ff.
			for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")))
			{
				name.append(String.format("%02x", b));
			}
			return new File(directory, name.toString()).getPath();
		}
		catch (NoSuchAlgorithmException | IOException e)
		{
			// Wrapped as unchecked so callers need not handle either exception.
			throw new IllegalStateException(e);
		}
	}
}
