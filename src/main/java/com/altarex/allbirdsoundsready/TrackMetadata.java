package com.altarex.allbirdsoundsready;

public class TrackMetadata
{
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public String getStreamName()
	{
		throw new UnsupportedOperationException("issue 6");
	}

	public static TrackMetadata empty()
	{
		throw new UnsupportedOperationException("issue 6");
	}
}
