package com.torbevio.dangduthouseremik;

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * Tracks are always streamed from their source.
	 */
	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
