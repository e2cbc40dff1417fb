/*
 * Reads the artist, title and bitrate tags of a media URL on the background thread through
 * MediaMetadataRetriever; any failure yields the empty metadata, and release is called in every
 * case.
 */
package com.torbevio.dangduthouseremik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class TrackInfoLoadTask extends TrackInfoTask<String> {
	
	public TrackInfoLoadTask(Callback callback) {
		super(callback);
	}
	
	@Override protected StreamMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch(Exception e) {
			return StreamMetadata.empty();
		}
		finally {
			try {
				retriever.release();
			}
			catch(Exception e) {
			}
		}
	}
}
