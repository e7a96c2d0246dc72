package com.altarex.allbirdsoundsready;

import android.os.AsyncTask;

public abstract class MetadataFetchTask<P> extends AsyncTask<P, Void, TrackMetadata>
{
	protected final MetadataCallback callback;

	protected MetadataFetchTask(MetadataCallback callback)
	{
		this.callback = callback;
	}
}
