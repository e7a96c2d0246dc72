/*
 * Deletes one file on a background thread and hands the result of File.delete to the callback on
 * the main thread; false means nothing was removed.
 */
package com.altarex.allbirdsoundsready;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		callback.onResult(result);
	}
}
