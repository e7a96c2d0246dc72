/*
 * Probes a web stream with one GET through open() and builds a TrackMetadata from the response
 * headers. Any failure, including a bad URL, a timeout or a bitrate that cannot be parsed, yields
 * the shared empty result.
 */
package com.altarex.allbirdsoundsready;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a web file's response headers: icy-name gives the stream name and icy-br the bitrate. The
 * stream is online when the server answered with a success code.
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
				int code = connection.getResponseCode();
				String name = connection.getHeaderField("icy-name");
				String bitrate = connection.getHeaderField("icy-br");
				if (isCancelled() || (name == null && bitrate == null))
				{
					return TrackMetadata.empty();
				}
				TrackMetadata metadata = new TrackMetadata(name);
				// code / 100 == 2 covers 200 to 299: 206 gives 1 and 404 gives 0.
				metadata.online = code / 100 == 2 ? 1 : 0;
				if (bitrate != null)
				{
					// Surrounding spaces are trimmed first; a non-numeric value throws and is
					// caught below as the empty result.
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
