/*
 * Covers the screen's own work under Robolectric: its first layout, the share and
 * go-to-current-track menu items, refresh, saving and reloading the playlist file, the playlist
 * manager service's load failures, and recreation. Most tests launch through Host and settle
 * before they assert. The save helper writes a PlaylistFile and then ages its creationTimestamp,
 * so a launch can be made to load that file or to expand a fresh list. adapterPlaylist returns the
 * Playlist the list adapter shows, which the tests compare with the service's.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The screen's own jobs: opening, share, refresh, persistence, recreation and go to current track. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * The file name the screen saves to and loads from in the app's files directory.
	 */
	private static final String FILE = "Audio203871_playlist.json";
	private final Host host = new Host();

	@Test public void opensWithTheResourcePlaylistAndTintedControls() {
		Audio203871 screen = host.launch().get();
		assertEquals(screen.getString(R.string.Audio203871_activity_title), screen.getSupportActionBar().getTitle());
		String[] titles = screen.getResources().getStringArray(R.array.Audio203871_track_titles);
		String[] descriptions = screen.getResources().getStringArray(R.array.Audio203871_track_descriptions);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Rows are checked as RecyclerView children, which holds only while every row is laid out.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
			assertEquals(descriptions[i], text(list.getChildAt(i), R.id.row_description));
		}
		LinearLayout controls = (LinearLayout) screen.findViewById(R.id.music_controls);
		assertEquals(screen.getResources().getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Controls are tinted white with SRC_IN, so each icon keeps its shape and takes the
		// colour.
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
		assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
	}

	@Test public void goToCurrentTrackSaysThereIsNone() {
		Audio203871 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test public void sharesTheTrackOrTheScreenTitle() {
		Audio203871 screen = host.launch().get();
		shadowOf(screen).clickMenuItem(R.id.share);
		// With nothing playing, the shared text uses the screen title. A context menu share uses
		// that row's title, and after row 2 is played the menu item shares the playing track.
		assertEquals("Listening to Audio", sharedText(screen));
		host.chooseFromContextMenu(screen, 1, R.string.audio_context_menu_share);
		assertEquals("Listening to Evening Tone", sharedText(screen));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Night Tone", sharedText(screen));
	}

	@Test public void refreshShowsProgressUntilExpandedAndKeepsTheModes() {
		Audio203871 screen = host.launch().get();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		Playlist before = adapterPlaylist(screen);
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The refresh item's action view stays expanded while the work is pending and collapses
		// once host.settle() has let it finish.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		Playlist after = adapterPlaylist(screen);
		// Refresh builds a new Playlist, hands that same object to the service and keeps the
		// shuffle mode.
		assertNotSame(before, after);
		assertSame(after, host.audioService.getPlaylist());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
		assertEquals(PlaylistStatus.SAVED, Audio203871_PlaylistManager.readStatus(screen));

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Clearing the manager's current playlist before the queued refresh runs makes it end with
		// ERROR_EXPANDING, and the progress view still collapses.
		Audio203871_PlaylistManager.setCurrentPlaylist(null);
		host.settle();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio203871_PlaylistManager.readStatus(screen));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test public void aFreshSavedPlaylistIsLoadedAndAStaleOneExpanded() throws Exception {
		// Age 0 counts as fresh, so the launch shows the saved one-row list instead of the
		// resource rows.
		save(new Playlist.PlaylistBuilder("Audio203871/playlist_679393_661729_203871", 1).setItemsFromStringArrays(
				new String[] {"http://127.0.0.1:9/live"}, new String[] {"Other"}, new String[] {"Saved"},
				new String[] {"LIVE_STREAM"}).getPlaylist(), 0);
		ActivityController<Audio203871> controller = host.launch();
		assertEquals("Other", text(((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0), R.id.row_title));
		controller.destroy();

		// 25 * 3600 * 1000 is 90,000,000 ms, or 25 hours. A file that old is treated as stale, and
		// the launch expands the three resource rows again.
		save(adapterPlaylist(controller.get()), 25 * 3600 * 1000L);
		assertEquals(3, adapterPlaylist(host.launch().get()).size());
	}

	@Test public void stopSavesAndRestartReloadsOrExpands() throws Exception {
		ActivityController<Audio203871> controller = host.launch();
		// Deleting the file first shows that pause and stop write it anew.
		new File(controller.get().getFilesDir(), FILE).delete();
		controller.pause().stop();
		host.settle();
		assertTrue(new File(controller.get().getFilesDir(), FILE).exists());
		Playlist before = adapterPlaylist(controller.get());
		controller.restart().start().resume();
		host.settle();
		// Restart reads the file back into a new Playlist object instead of keeping the old one.
		assertNotSame(before, adapterPlaylist(controller.get()));

		controller.pause().stop();
		host.settle();
		// With status EXPANDED in the manager's preferences, restart starts the service with
		// ACTION_EXPAND.
		controller.get().getSharedPreferences("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
		controller.restart();
		assertEquals(Audio203871_PlaylistManager.ACTION_EXPAND, shadowOf(host.app).peekNextStartedService().getAction());
	}

	@Test public void cancelOrAFileThatDoesNotParseEndsALoad() throws Exception {
		Audio203871_PlaylistManager manager = org.robolectric.Robolectric.buildIntentService(Audio203871_PlaylistManager.class).create().get();
		// A cancel delivered through onStartCommand before the load is handled turns that load
		// into BROADCAST_ERROR with status CANCELLED_LOADING.
		manager.onStartCommand(new Intent(Audio203871_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Audio203871_PlaylistManager.ACTION_LOAD).putExtra(Audio203871_PlaylistManager.EXTRA_FILENAME, FILE));
		java.util.List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Audio203871_PlaylistManager.BROADCAST_ERROR, last.getAction());
		assertEquals("CANCELLED_LOADING", last.getStringExtra(Audio203871_PlaylistManager.EXTRA_STATUS));

		// A truncated JSON object makes the load report ERROR_LOADING, and the manager no longer
		// reports itself as loading.
		Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
		manager = org.robolectric.Robolectric.buildIntentService(Audio203871_PlaylistManager.class).create().get();
		manager.onHandleIntent(new Intent(Audio203871_PlaylistManager.ACTION_LOAD).putExtra(Audio203871_PlaylistManager.EXTRA_FILENAME, FILE));
		sent = shadowOf(host.app).getBroadcastIntents();
		last = sent.get(sent.size() - 1);
		assertEquals(Audio203871_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last.getAction());
		assertEquals("ERROR_LOADING", last.getStringExtra(Audio203871_PlaylistManager.EXTRA_STATUS));
		assertFalse(Audio203871_PlaylistManager.isLoading(manager));
	}

	@Test public void recreationKeepsTheStatusTextAndTheCurrentTrack() {
		ActivityController<Audio203871> controller = host.launch();
		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		// The ERROR broadcast carries a message that the screen shows as the track title;
		// recreation must keep that text and the stored current track.
		controller.get().sendBroadcast(new Intent("com.torbevio.dangduthouseremik.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.torbevio.dangduthouseremik.extra.ERROR_MESSAGE", "Lost the stream"));
		host.settle();
		controller.recreate();
		host.settle();
		assertEquals("Lost the stream", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
		// The current track index is stored in the screen's own preferences under the key
		// currentTrack.
		assertEquals(1, controller.get().getPreferences(0).getInt("currentTrack", -1));
	}

	private void save(Playlist playlist, long ageMillis) throws Exception {
		File file = new File(host.app.getFilesDir(), FILE);
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
			new Playlist.PlaylistFile(playlist).save(out);
		}
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves creationTimestamp back by ageMillis in the saved JSON, so the file looks that much
		// older without any waiting.
		json.put("creationTimestamp", json.getLong("creationTimestamp") - ageMillis);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Playlist adapterPlaylist(Audio203871 screen) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private static String sharedText(Audio203871 screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
