/*
 * Background reader of a saved audio cache map: the worker thread reads the file with
 * AudioCacheMap.read and reports through one broadcast whose action tells the outcome.
 */
package com.altarex.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the map from the FILENAME file in the app's private files and broadcasts LOADED with it
 * as AUDIO_CACHE, ERROR (also when there is no such file) or, when the service is stopped
 * meanwhile, CANCELLED.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.FILENAME");
		Intent messageIntent = new Intent();
		// A missing file throws FileNotFoundException, which is an IOException, so it ends as
		// ERROR.
		try (DataInputStream in = new DataInputStream(openFileInput(filename)))
		{
			messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.AUDIO_CACHE", AudioCacheMap.read(in));
			messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.LOADED");
		}
		catch (IOException e)
		{
			messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.ERROR");
		}
		// Checked only after the read, so a stop overrides LOADED or ERROR; a map read before the
		// stop stays on the intent.
		if (cancelled)
		{
			messageIntent.setAction("com.altarex.allbirdsoundsready.AudioCacheLoader.broadcast.CANCELLED");
		}
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name is echoed so a receiver can match the reply to its request.
		messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILENAME", filename);
		sendBroadcast(messageIntent);
	}
}
