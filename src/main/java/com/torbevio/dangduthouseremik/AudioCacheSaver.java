/*
 * Writes an AudioCacheMap, received as a parcelable extra, into the private app file named by the
 * filename extra, replacing its earlier contents. The work runs on the IntentService worker
 * thread, and the file uses the map's write layout, which the loader reads back. Afterwards it
 * broadcasts the saved action, or the error action if writing failed, echoing the filename so the
 * sender can match the reply.
 */
package com.torbevio.dangduthouseremik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "com.example.dangduthouseremik.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.example.dangduthouseremik.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		Intent broadcast = new Intent("com.example.dangduthouseremik.AudioCacheSaver.broadcast.SAVED");
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				cache.write(out);
			} finally {
				out.close();
			}
		} catch(IOException e) {
			broadcast.setAction("com.example.dangduthouseremik.AudioCacheSaver.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
