package com.altarex.allbirdsoundsready;

import android.os.AsyncTask;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean result);
	}

	public FileDeleteTask(Callback callback)
	{
		throw new UnsupportedOperationException("issue 8");
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		throw new UnsupportedOperationException("issue 8");
	}
}
