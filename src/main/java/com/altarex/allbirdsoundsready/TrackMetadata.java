/*
 * Carries a fetch result from the metadata tasks to MetadataCallback; the tasks here set only the
 * name, the bitrate and online, so the listener counts stay 0.
 */
package com.altarex.allbirdsoundsready;

/**
 * What a metadata task found about a track: the SHOUTCAST figures of a live stream and the
 * stream's name. empty() stands for nothing found.
 */
public class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String streamName;

	public TrackMetadata(String streamName)
	{
		// A null name is stored as an empty string, so getStreamName never returns null.
		this.streamName = streamName != null ? streamName : "";
	}

	/**
	 * The stream's name or song title, "" when none.
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * The one shared instance for a failed, cancelled or fruitless fetch; callers compare by
	 * identity.
	 */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}
}
