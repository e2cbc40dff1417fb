/*
 * Downloads one HTTP resource per intent into a ".part" file beside the target path, then renames
 * it into place. Results go out only as broadcasts: downloading once the response is accepted,
 * then downloaded, cancelled or error, each carrying the source URI and target path. A cancel
 * intent sets a shared flag from the main thread, which stops the copy loop; the catch block then
 * reports the failure as cancelled. Requests queue, so downloads run one after another.
 */
package com.torbevio.dangduthouseremik;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.example.dangduthouseremik.FileDownloader.action.CANCEL";
	static final String BROADCAST_DOWNLOADING = "com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_CANCELLED = "com.example.dangduthouseremik.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "com.example.dangduthouseremik.FileDownloader.broadcast.ERROR";
	static final String EXTRA_FROM_URI = "com.example.dangduthouseremik.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.example.dangduthouseremik.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.example.dangduthouseremik.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.dangduthouseremik.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_AUTOPLAY = "com.example.dangduthouseremik.extra.AUTOPLAY";
	static final String EXTRA_ERROR_MESSAGE = "com.example.dangduthouseremik.extra.ERROR_MESSAGE";

	/** Written by onStartCommand on the main thread, read by the download on the worker thread. */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here because onHandleIntent runs one intent at a time: the running
	 * download sees the flag at its next read.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent then drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
		String from = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		File part = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) (new URL(from)).openConnection();
			if(accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any final status other than 200, including 204 or 206, is treated as a failure.
			if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + ": " + from);
			String type = connection.getContentType();
			if((type != null) && (unacceptable != null)
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type + ": " + from);
			}

			sendBroadcast(broadcast(BROADCAST_DOWNLOADING, from, to));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while(!cancelled && ((count = in.read(buffer)) != -1)) out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
			// Turning cancellation into an IOException routes it through the shared cleanup, which
			// removes the part file.
			if(cancelled) throw new IOException("Cancelled: " + from);

			File file = new File(to);
			// Any existing target is removed first, so the rename does not collide with an older
			// copy.
			file.delete();
			if(!part.renameTo(file)) throw new IOException("Unable to rename " + part + " to " + file);
			Intent done = broadcast(BROADCAST_DOWNLOADED, from, to);
			// The request's autoplay flag is passed through to the receiver of the downloaded
			// broadcast.
			done.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			sendBroadcast(done);
		} catch(IOException e) {
			// Every failure, cancel included, deletes the partial file, so a later download starts
			// from nothing.
			part.delete();
			if(cancelled) {
				sendBroadcast(broadcast(BROADCAST_CANCELLED, from, to));
			}
			else {
				Intent error = broadcast(BROADCAST_ERROR, from, to);
				error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
				sendBroadcast(error);
			}
		} finally {
			if(connection != null) connection.disconnect();
		}
	}

	private Intent broadcast(String action, String from, String to) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		return intent;
	}
}
