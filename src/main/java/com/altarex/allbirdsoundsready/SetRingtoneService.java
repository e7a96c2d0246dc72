/*
 * Runs on the IntentService worker thread, handling one request at a time. It reads the track, the
 * playlist folder and the ringtone type from extras named with PREFIX, picks the matching public
 * folder and media-store flag, stores a copy of the track, and sets that copy as the default for
 * the type. Any exception, including a missing extra, ends in the ERROR broadcast with the
 * exception's text in the MESSAGE extra.
 */
package com.altarex.allbirdsoundsready;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for a ringtone type through the media store and makes it
 * the system default for that type. Ends with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.altarex.allbirdsoundsready.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Intent result;
		try
		{
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// Any type other than TYPE_NOTIFICATION or TYPE_ALARM uses the ringtones folder and
			// the IS_RINGTONE flag.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			String directory = Environment.DIRECTORY_RINGTONES;
			String flag = MediaStore.Audio.Media.IS_RINGTONE;
			if (type == RingtoneManager.TYPE_NOTIFICATION)
			{
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			}
			else if (type == RingtoneManager.TYPE_ALARM)
			{
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
			}
			// The copy keeps the URL's last path segment, so a URL ending in f/a.mp3 gives a.mp3.
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// An unknown extension gives a null MIME type, which is stored as null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
			values.put(flag, true);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The scoped media store takes no DATA: the row gets a name and folder, then the bytes.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// A refused insert returns null; the copy is then skipped and the check below
				// throws.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
				{
					try (OutputStream out = getContentResolver().openOutputStream(uri))
					{
						copy(item, folder, out);
					}
				}
			}
			else
			{
				// Before Q, the file is written first and its absolute path is then given to the
				// media store as DATA.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file))
				{
					copy(item, folder, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null)
			{
				throw new IOException("Media store refused " + name);
			}
			// The row's content uri, not a file path, becomes the default for the chosen type.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (Exception e)
		{
			result = new Intent(PREFIX + "ERROR");
			result.putExtra(PREFIX + "MESSAGE", e.toString());
		}
		// A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Writes the track's bytes, from the web or from the playlist's assets folder, to the stream.
	 */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException
	{
		HttpURLConnection connection = null;
		InputStream in;
		if (item.hasUrl())
		{
			// Web tracks are streamed from their URL; other tracks are read from the assets path
			// folder, a slash, then url, for example f/a.mp3.
			connection = (HttpURLConnection)new URL(item.url).openConnection();
			in = connection.getInputStream();
		}
		else
		{
			in = getAssets().open(folder + "/" + item.url);
		}
		// try-with-resources closes the input even when a write fails, and the finally block then
		// disconnects any web connection.
		try (InputStream input = in)
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
