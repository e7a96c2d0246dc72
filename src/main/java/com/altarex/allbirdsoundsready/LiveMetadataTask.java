package com.altarex.allbirdsoundsready;

public class LiveMetadataTask extends MetadataFetchTask<String>
{
	public LiveMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		throw new UnsupportedOperationException("issue 6");
	}
}
