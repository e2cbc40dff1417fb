/*
 * Reads tag metadata from an asset's file descriptor on a background thread through
 * MediaMetadataRetriever, passing the parsing to readTags. Any failure yields empty metadata. The
 * retriever and the descriptor are always released afterwards, and errors on closing are ignored.
 */
package com.torbevio.dangduthouseremik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	
	public LocalTrackInfoTask(Callback callback) {
		super(callback);
	}
	
	@Override protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch(Exception e) {
			return StreamMetadata.empty();
		}
		finally {
			try {
				retriever.release();
				afd.close();
			}
			catch(Exception e) {
			}
		}
	}
}
