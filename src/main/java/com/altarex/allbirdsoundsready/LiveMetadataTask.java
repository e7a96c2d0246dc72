/*
 * Fetches the stats page from the host and port of a stream address and turns it into
 * TrackMetadata; any failure or cancellation yields empty().
 */
package com.altarex.allbirdsoundsready;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTCAST stats page /7.html, whose body is
 * current,status,peak,max,unique,bitrate,songtitle inside html tags.
 */
public class LiveMetadataTask extends MetadataFetchTask<String>
{
	public LiveMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		try
		{
			URL stream = new URL(params[0]);
			// getPort is -1 when the address names no port, and the new URL then uses the
			// protocol's default port.
			HttpURLConnection connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
			try
			{
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				// Checked between reads of up to 1024 bytes, so cancellation ends the read early.
				while (!isCancelled() && (n = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, n);
				}
				return isCancelled() ? TrackMetadata.empty() : parse(bytes.toString("UTF-8"));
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

	/**
	 * The figures of a 7.html page; empty() when the page does not hold all seven fields.
	 */
	private static TrackMetadata parse(String html)
	{
		// Tags are stripped and the split stops at seven fields, so commas in the song title
		// survive: "<body>3,1,10,100,5,128,Song, Part 2</body>" gives title "Song, Part 2" and
		// bitrate 128.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
		{
			return TrackMetadata.empty();
		}
		try
		{
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		}
		catch (NumberFormatException e)
		{
			return TrackMetadata.empty();
		}
	}
}
