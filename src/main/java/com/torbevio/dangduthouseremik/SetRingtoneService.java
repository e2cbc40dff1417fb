/*
 * Copies one audio item, from the app's assets or over HTTP, into the public ringtone,
 * notification or alarm folder, registers the copy with MediaStore and makes it the default sound
 * of the requested type. The item, an optional asset folder and the type arrive as intent extras.
 * The outcome goes out as one broadcast: RINGTONE_SET on success, or ERROR when any step throws,
 * including a failed MediaStore insert.
 */
package com.torbevio.dangduthouseremik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SetRingtoneService extends IntentService {
	
	public SetRingtoneService() {
		super("SetRingtoneService");
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.torbevio.dangduthouseremik.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.torbevio.dangduthouseremik.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.torbevio.dangduthouseremik.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		
		Intent broadcastIntent = new Intent();
		// With this category set, only receivers whose filter also lists CATEGORY_DEFAULT match
		// the broadcast.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			String directory;
			if(type == RingtoneManager.TYPE_NOTIFICATION) directory = Environment.DIRECTORY_NOTIFICATIONS;
			else if(type == RingtoneManager.TYPE_ALARM) directory = Environment.DIRECTORY_ALARMS;
			else directory = Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The copy is named after the last path segment of the item's URI: an asset uri
			// "songs/a.mp3" is saved as "a.mp3".
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			
			InputStream in;
			if(item.isAsset()) {
				String fileName = item.uri;
				// A non-empty folder is put in front of the asset path: folder "audio" and uri
				// "a.mp3" open "audio/a.mp3".
				if((folder != null) && (folder.length() > 0)) fileName = folder + "/" + fileName;
				in = getAssets().open(fileName);
			}
			else {
				HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
				in = connection.getInputStream();
			}
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
			}
			finally {
				// Runs whether or not the copy fails; an exception still reaches the outer catch
				// and becomes the ERROR broadcast.
				in.close();
				out.close();
			}
			
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(uri == null) throw new IllegalStateException("MediaStore insert failed");
			
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcastIntent.setAction("com.torbevio.dangduthouseremik.SetRingtoneService.RINGTONE_SET");
		}
		catch(Exception e) {
			broadcastIntent.setAction("com.torbevio.dangduthouseremik.SetRingtoneService.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
