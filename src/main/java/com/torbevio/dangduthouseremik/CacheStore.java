/*
 * A store of download records keyed by source URI, holding state, progress, local path and
 * completion. It also derives the paths for finished and partial files. The listener hears only
 * state changes.
 */
package com.torbevio.dangduthouseremik;

public interface CacheStore {
	interface CacheListener {
		void onStateChanged(String from, CacheItem.CacheState state);
	}

	boolean contains(String from);
	boolean isCached(String from);
	CacheItem.CacheState getState(String from);
	CacheItem getItem(String from);
	void setProgress(String from, int progress);
	void setProgress(String from, int progress, CacheItem.CacheState state);
	void setState(String from, CacheItem.CacheState state);
	void setPath(String from, String to);
	void setDownloaded(String from, boolean complete);
	String getFilePath(String from);
	String getPartPath(String from);
	String makePath(String from);
	String getDirectory();
	void setListener(CacheListener cacheListener);
}
