/*
 * Receives the result of a metadata fetch task on the main thread.
 */
package com.altarex.allbirdsoundsready;

public interface MetadataCallback
{
	void onMetadataFetched(TrackMetadata metadata);
}
