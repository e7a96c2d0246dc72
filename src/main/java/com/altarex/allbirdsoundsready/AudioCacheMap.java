package com.altarex.allbirdsoundsready;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioCacheMap implements CacheBindingHandle, Parcelable
{
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			throw new UnsupportedOperationException("issue 8");
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public String getCacheDirectory()
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setListener(Listener listener)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setProgress(String path, int progress)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setItemStatusAt(String path, int pos, CacheItem.CacheState state)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setItemStatus(String path, CacheItem.CacheState status)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setItemPath(String cacheName, String path)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public void setItemComplete(String path, boolean complete)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public boolean hasItem(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public boolean isCached(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public CacheItem.CacheState getItemStatus(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public String getItemPath(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public String getItemName(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	public String generatePath(String value)
	{
		throw new UnsupportedOperationException("issue 8");
	}
}
