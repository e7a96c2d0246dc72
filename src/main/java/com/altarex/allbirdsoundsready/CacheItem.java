/*
 * Mutable record of one cache entry; a new one, as empty returns, has an empty path, progress 0,
 * is not complete and has state NONE.
 */
package com.altarex.allbirdsoundsready;

/**
 * One entry of the audio cache: where the file of a web address lies and how far it got.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String path = "";
	public int progress;
	public boolean complete;
	public CacheState state = CacheState.NONE;

	/**
	 * An entry that stands for no cached file.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
