/*
 * Reads a saved AudioCacheMap from a private app file on the IntentService worker thread and
 * reports the result by broadcast. The filename extra picks the file, and the loaded action
 * carries the parcelled cache. The filename is echoed on success and on failure, so a receiver can
 * match the reply to its request.
 */
package com.torbevio.dangduthouseremik;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	static final String EXTRA_AUDIO_CACHE = "com.example.dangduthouseremik.extra.AUDIO_CACHE";
	static final String EXTRA_FILENAME = "com.example.dangduthouseremik.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		Intent broadcast = new Intent("com.example.dangduthouseremik.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try {
				cache.read(in);
			} finally {
				in.close();
			}
			broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
		} catch(IOException e) {
			// On failure only the action changes, and no cache extra is attached.
			broadcast.setAction("com.example.dangduthouseremik.AudioCacheLoader.broadcast.ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
}
