package com.altarex.allbirdsoundsready;

public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean complete;
	public CacheState state = CacheState.NONE;

	public static CacheItem empty()
	{
		throw new UnsupportedOperationException("issue 8");
	}
}
