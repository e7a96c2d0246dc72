/*
 * Reads the title and bitrate tags of a packaged asset on a background thread and turns them into
 * a TrackMetadata for the callback. The task closes the AssetFileDescriptor the caller hands over
 * whatever the outcome, so the caller must not use it afterwards.
 */
package com.altarex.allbirdsoundsready;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's own tags: its title as the stream name and its bitrate. The file
 * descriptor is closed.
 */
public class LocalAssetTask extends MetadataFetchTask<AssetFileDescriptor>
{
	public LocalAssetTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The descriptor may cover a larger file, so the start offset and length pick out just
			// this asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (isCancelled() || (title == null && bitrate == null))
			{
				return TrackMetadata.empty();
			}
			TrackMetadata metadata = new TrackMetadata(title);
			if (bitrate != null)
			{
				// The tag is in bits per second; the dialog shows kbps.
				metadata.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			return metadata;
		}
		catch (RuntimeException e)
		{
			return TrackMetadata.empty();
		}
		finally
		{
			try
			{
				retriever.release();
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
