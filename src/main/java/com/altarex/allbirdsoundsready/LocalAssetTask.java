package com.altarex.allbirdsoundsready;

import android.content.res.AssetFileDescriptor;

public class LocalAssetTask extends MetadataFetchTask<AssetFileDescriptor>
{
	public LocalAssetTask(MetadataCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params)
	{
		throw new UnsupportedOperationException("issue 6");
	}
}
