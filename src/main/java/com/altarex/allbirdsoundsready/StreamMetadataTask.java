package com.altarex.allbirdsoundsready;

public class StreamMetadataTask extends MetadataFetchTask<String>
{
	public StreamMetadataTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... params)
	{
		throw new UnsupportedOperationException("issue 6");
	}
}
