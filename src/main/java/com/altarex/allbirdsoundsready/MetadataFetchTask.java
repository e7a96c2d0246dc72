/*
 * Base for background metadata lookups. A subclass implements doInBackground for its parameter
 * type P and returns a TrackMetadata. onPostExecute then passes that result to the callback given
 * at construction.
 */
package com.altarex.allbirdsoundsready;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a track's metadata in the background and hands it to the callback on the main thread.
 * A cancelled task does not call back.
 */
public abstract class MetadataFetchTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
	protected final MetadataCallback callback;

	protected MetadataFetchTask(MetadataCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * A GET connection that presents itself as a browser, with short timeouts.
	 */
	static HttpURLConnection open(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
		// Connecting and reading each give up after 5000 ms with an IOException, which
		// StreamMetadataTask catches as an empty result.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata)
	{
		callback.onMetadataFetched(metadata);
	}
}
