package com.altarex.allbirdsoundsready;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a web file's response headers: icy-name gives the stream name and icy-br the bitrate.
 */
public class StreamMetadataTask extends MetadataFetchTask<String>
{
	public StreamMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		try
		{
			HttpURLConnection connection = open(new URL(params[0]));
			try
			{
				connection.getResponseCode();
				String name = connection.getHeaderField("icy-name");
				String bitrate = connection.getHeaderField("icy-br");
				if (isCancelled() || (name == null && bitrate == null))
				{
					return TrackMetadata.empty();
				}
				TrackMetadata metadata = new TrackMetadata(name);
				if (bitrate != null)
				{
					metadata.bitrate = Integer.parseInt(bitrate.trim());
				}
				return metadata;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			return TrackMetadata.empty();
		}
	}
}
