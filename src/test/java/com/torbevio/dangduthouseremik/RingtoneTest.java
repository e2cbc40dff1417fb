/*
 * Exercises the row context menu entries that set a track as ringtone, notification sound or alarm
 * sound. MediaRows is registered under the media store authority and keeps the inserted rows so
 * they can be read back. The app ops, permission, telephony and storage shadows are switched to
 * walk each path: the write-settings detour, a granted copy for each sound type, and each refusal,
 * which must end with no SetRingtoneService broadcast. Host launches the screen and drives the
 * context menu.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set a track as ringtone, notification or alarm sound, and the screen's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The one permission the copy needs. Tests either grant it on the app or pass it to
	 * onRequestPermissionsResult.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final Host host = new Host();

	/** The device's media store, as far as the service uses it: inserted rows by id. */
	public static class MediaRows extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids count from 1 in insert order, so the test reads a row back at its id minus 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test public void eachEntryMakesTheTrackThatTypesDefault() throws Exception {
		// Registering under MediaStore.AUTHORITY routes the service's inserts into this provider.
		MediaRows media = Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY).get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings start out refused, so the first entry has to go through the system
		// settings screen.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		shadowOf(host.app).grantPermissions(STORAGE);
		Audio203871 screen = host.launch().get();
		byte[] track;
		try (InputStream in = host.app.getAssets().open("track1.wav")) {
			track = in.readAllBytes();
		}
		int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		// Index i pairs the menu label, ringtone type, public folder and media flag of the same
		// kind.
		for (int i = 0; i < 3; i++) {
			host.chooseFromContextMenu(screen, 0, labels[i]);
			if (i == 0) {
				// Without the write-settings grant the dialog sends the user to the system screen; the request resumes on return.
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				host.settle();
				ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
				// The write-settings request must use code 50; the result that carries that code
				// resumes the pending copy.
				assertEquals(50, request.requestCode);
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
				setWriteSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
				host.settle();
			}
			// The copy lands in the public folder of its kind under the asset's name and must
			// match the asset byte for byte.
			File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
			assertArrayEquals(track, Files.readAllBytes(file.toPath()));
			// The system default for the type must point at the row inserted for that file, and
			// that row must carry the flag of the same kind.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(Boolean.TRUE, row.getAsBoolean(flags[i]));
		}
	}

	private void setWriteSettings(int mode) {
		// Sets the write-settings app op for this process's uid and the app's package, so the next
		// check sees the chosen mode.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test public void refusalsStartNoCopy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Saved under the screen's playlist file name with the id it expects, so the launch shows
		// row 0 as a file and row 1 as a live stream.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio203871/playlist_679393_661729_203871", 1).setItemsFromStringArrays(
				new String[] { "track1.wav", "http://127.0.0.1:9/live" }, new String[] { "Tone", "Radio" },
				new String[] { "Local", "On air" }, new String[] { "FILE", "LIVE_STREAM" }).getPlaylist();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio203871_playlist.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistFile(playlist).save(out);
		}
		Audio203871 screen = host.launch().get();

		// A denial drops the pending request, so a later grant has no track to set.
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
		// Storage is not granted yet, so the notification entry asks for it under request code 2.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		screen.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

		// Telephony gone while the permission was asked for a ringtone; the entry is then no longer offered.
		// A new screen: Android keeps one permission request a screen until its result comes.
		screen = host.launch().get();
		// The ringtone entry asks under request code 1, and the phone type changes before the
		// grant arrives.
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_ringtone);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.onRequestPermissionsResult(1, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performLongClick();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			assertNotEquals(screen.getString(R.string.audio_context_menu_ringtone), entries.getAdapter().getItem(i).toString());
		}
		ShadowDialog.getLatestDialog().dismiss();

		// With storage granted, the alarm entry on the live stream row is refused because of the
		// item's type, not a permission.
		shadowOf(host.app).grantPermissions(STORAGE);
		host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

		// With storage unmounted, the notification entry on the file row is refused with its own
		// message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_notification_sound);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

		// After all the refusals, no sent broadcast action may start with the SetRingtoneService
		// prefix.
		host.settle();
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			assertEquals(false, sent.getAction().startsWith("com.torbevio.dangduthouseremik.SetRingtoneService."));
		}
	}
}
