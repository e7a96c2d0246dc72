/*
 * Background writer of an audio cache map: the map arrives parcelled in the intent, is written to
 * a private file with AudioCacheMap.write, and one broadcast reports how it went.
 */
package com.altarex.allbirdsoundsready;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in the app's private files and broadcasts
 * SAVED, ERROR or, when the service is stopped meanwhile, CANCELLED (the file is then removed).
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		AudioCacheMap map = intent.getParcelableExtra("com.altarex.allbirdsoundsready.extra.AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier file of that name.
		try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			map.write(out);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		// A stop during the write can leave a partial file, so the file is deleted and the result
		// overrides SAVED or ERROR.
		if (cancelled)
		{
			deleteFile(filename);
			result = "CANCELLED";
		}
		// The result word completes the action name, e.g. the action ends in "broadcast.SAVED"
		// after a good write.
		Intent messageIntent = new Intent("com.altarex.allbirdsoundsready.AudioCacheSaver.broadcast." + result);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra("com.altarex.allbirdsoundsready.extra.FILENAME", filename);
		sendBroadcast(messageIntent);
	}
}
