/*
 * The download record for one cached URI. A new item is NONE, not downloaded, with an empty path
 * and zero progress.
 */
package com.torbevio.dangduthouseremik;

public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
