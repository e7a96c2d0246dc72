/*
 * Describes one playlist track and carries it between components as a Parcelable. The source kind,
 * together with the form of the address, decides whether the track plays from the app's assets, is
 * streamed live, or may be cached. equals compares every field, while hashCode and normalize work
 * on the address alone.
 */
package com.altarex.allbirdsoundsready;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a web file or a live stream.
 */
public class AudioItem implements Parcelable
{
	public enum Source
	{
		ASSET, URL, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * The source for a track type of the resource arrays: "asset", "url" or "live".
		 */
		static Source fromType(String type)
		{
			// Case is ignored, and anything other than live or url, null included, counts as an
			// asset.
			if ("live".equalsIgnoreCase(type))
			{
				return LIVE;
			}
			return "url".equalsIgnoreCase(type) ? URL : ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public Source source;

	public AudioItem(String url, String title, String description, Source source)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; changing one side alone shifts
	 * every later field.
	 */
	protected AudioItem(Parcel in)
	{
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		url = in.readString();
		description = in.readString();
		source = Source.valueOf(in.readString());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(source.name());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * True when the address is a web address.
	 */
	public boolean hasUrl()
	{
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * A web file that is not a live stream can be downloaded into the cache.
	 */
	public boolean isCacheable()
	{
		return hasUrl() && !source.isLive();
	}

	public boolean isLocalAsset()
	{
		return source == Source.ASSET;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof AudioItem))
		{
			return false;
		}
		AudioItem other = (AudioItem)o;
		return ObjectUtil.equal(url, other.url) && ObjectUtil.equal(title, other.title) && ObjectUtil.equal(artist, other.artist)
				&& ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year)
				&& ObjectUtil.equal(description, other.description) && source == other.source;
	}

	@Override
	public int hashCode()
	{
		// Only the address is hashed; items that are equal share an address, so this agrees with
		// equals.
		return url != null ? url.hashCode() : 0;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// False whenever a is null, even when b is null too.
		return a != null && a.equals(b);
	}

	public static AudioItem emptyItem()
	{
		return new AudioItem("", "", "", Source.ASSET);
	}

	/**
	 * The address without its scheme, surrounding blanks or trailing slash, so that spellings of
	 * one address compare equal.
	 */
	public static String normalize(String url)
	{
		String result = url.trim();
		int scheme = result.indexOf("://");
		if (scheme != -1)
		{
			result = result.substring(scheme + 3);
		}
		while (result.endsWith("/"))
		{
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}
}
