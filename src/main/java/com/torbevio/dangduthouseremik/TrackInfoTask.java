/*
 * Base of the background tasks that look up track metadata: a subclass supplies doInBackground,
 * and the result reaches the optional callback on the UI thread. readTags is a helper for
 * subclasses that read tags with a MediaMetadataRetriever.
 */
package com.torbevio.dangduthouseremik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {
	
	public interface Callback {
		void onTrackInfo(StreamMetadata metadata);
	}
	
	private final Callback callback;
	
	public TrackInfoTask(Callback callback) {
		this.callback = callback;
	}
	
	@Override protected void onPostExecute(StreamMetadata metadata) {
		if(callback != null) callback.onTrackInfo(metadata);
	}
	
	// The tags of a file opened by the retriever: "artist - title" and the bitrate in kbps.
	static StreamMetadata readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if((artist == null) && (title == null) && (bitrate == null)) return StreamMetadata.empty();
		
		StreamMetadata metadata = new StreamMetadata();
		// The title is "artist - title" when both tags exist, otherwise whichever one is present;
		// with only a bitrate, the title stays empty.
		if((artist != null) && (title != null)) metadata.streamTitle = artist + " - " + title;
		else if(title != null) metadata.streamTitle = title;
		else if(artist != null) metadata.streamTitle = artist;
		// The retriever reports bits per second, so "128000" gives 128.
		if(bitrate != null) metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		return metadata;
	}
}
