/*
 * Downloads queued by intents, handled one at a time on a worker thread: each one broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, with source and target echoed. Cancellation
 * crosses threads through a shared set: onStartCommand adds the address as soon as CANCEL arrives,
 * the copy loop checks it between reads, and the CANCEL intent removes the address when its turn
 * in the queue comes.
 */
package com.altarex.allbirdsoundsready;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and tells of it by broadcasts. A CANCEL for
 * an address stops its running or queued download.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.altarex.allbirdsoundsready.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.altarex.allbirdsoundsready.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.altarex.allbirdsoundsready.extra.TO_PATH";

	/**
	 * Addresses cancelled by a CANCEL that has not been handled yet. Every download queued before
	 * that CANCEL stops, and handling the CANCEL itself clears the address.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * A CANCEL is noticed here, since onHandleIntent is busy with the download it stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// The CANCEL is still queued, so its later handling clears the address.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try
		{
			// Sent before the connection opens, so even a failure to connect follows a
			// DOWNLOADING.
			broadcast("DOWNLOADING", fromUri, toPath);
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.altarex.allbirdsoundsready.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Any status outside 200 to 299 fails; e.g. 404 / 100 = 4, so a 404 throws with the
			// code and the server's message.
			if (connection.getResponseCode() / 100 != 2)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.altarex.allbirdsoundsready.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut and case is ignored: "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				throw new IOException(getString(R.string.unacceptable_mime_type, type));
			}
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				int n;
				// The cancel set is checked before each read of up to 8192 bytes, so a cancel
				// stops the copy within one buffer.
				while (!cancelled.contains(fromUri) && (n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
				}
			}
			if (cancelled.contains(fromUri))
			{
				// A cancelled download leaves no partial file behind.
				file.delete();
				broadcast("CANCELLED", fromUri, toPath);
			}
			else
			{
				Intent done = message("DOWNLOADED", fromUri, toPath);
				// AUTOPLAY is passed through from the request, false when absent.
				done.putExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", intent.getBooleanExtra("com.altarex.allbirdsoundsready.extra.AUTOPLAY", false));
				sendBroadcast(done);
			}
		}
		catch (IOException e)
		{
			// Every failure, a bad status or refused type included, deletes the target and
			// reports; String.valueOf turns a null message into "null".
			file.delete();
			Intent error = message("ERROR", fromUri, toPath);
			error.putExtra("com.altarex.allbirdsoundsready.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			sendBroadcast(error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private Intent message(String name, String fromUri, String toPath)
	{
		Intent messageIntent = new Intent("com.altarex.allbirdsoundsready.FileDownloader.broadcast." + name);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_FROM_URI, fromUri);
		messageIntent.putExtra(EXTRA_TO_PATH, toPath);
		return messageIntent;
	}

	private void broadcast(String name, String fromUri, String toPath)
	{
		sendBroadcast(message(name, fromUri, toPath));
	}
}
