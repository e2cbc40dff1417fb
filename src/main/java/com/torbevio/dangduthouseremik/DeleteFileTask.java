/*
 * Deletes the file at the first path argument on a background thread and reports File.delete's
 * result to an optional callback on the main thread. Any further paths are ignored.
 */
package com.torbevio.dangduthouseremik;

import android.os.AsyncTask;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... paths) {
		return (new File(paths[0])).delete();
	}

	@Override protected void onPostExecute(Boolean success) {
		if(callback != null) callback.onDeleted(success);
	}
}
