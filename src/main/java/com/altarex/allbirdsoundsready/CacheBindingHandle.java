/*
 * The operations the cache map offers its users, all keyed by web address: reading and setting
 * each entry's path, progress, completion and status, and naming cache files. Listener receives
 * status changes only.
 */
package com.altarex.allbirdsoundsready;

/**
 * Access to the audio cache: one entry for each web address.
 */
public interface CacheBindingHandle
{
	interface Listener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setListener(Listener listener);

	void setProgress(String path, int progress);

	void setItemStatusAt(String path, int pos, CacheItem.CacheState state);

	void setItemStatus(String path, CacheItem.CacheState status);

	void setItemPath(String cacheName, String path);

	void setItemComplete(String path, boolean complete);

	boolean hasItem(String value);

	boolean isCached(String value);

	CacheItem.CacheState getItemStatus(String value);

	String getItemPath(String value);

	String getItemName(String value);

	String generatePath(String value);
}
