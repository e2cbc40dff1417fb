/*
 * Drives the screen's music controls under Robolectric and checks both the views and the
 * broadcasts AudioService sends. Each test launches the screen through Host, then acts by clicking
 * views or by advancing the main looper, and calls host.settle() after every action before it
 * asserts. Host also supplies the AudioService the assertions read. The extras helper reads the
 * app's sent broadcasts back by action and extra name.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The music controls through the screen and AudioService: play, pause, stop, previous and next, shuffle and repeat, seek, and the player's errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * JUnit builds a new instance for each test, and the service field is read from this Host at
	 * construction, so both refer to one AudioService for the whole test.
	 */
	private final Host host = new Host();
	private final AudioService service = host.audioService;
	private Audio203871 screen;

	@Test public void tappingARowPlaysIt() {
		launch();
		tapRow(1);
		// A single tap yields two STATE_CHANGED broadcasts: Preparing, then Playing.
		assertEquals(Arrays.asList("Preparing", "Playing"), extras("STATE_CHANGED", "STATE"));
		assertEquals(title(1), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(Host.DURATION, seekBar().getMax());
		assertEquals("2:00", text(R.id.time_total));
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
	}

	@Test public void pauseBlinksAndStopResetsTheBar() {
		launch();
		click(R.id.play);
		// Advances the main looper by 5000 ms; the bar only has to reach 4000, so its update
		// interval may lag behind the clock.
		run(5000);
		assertTrue(seekBar().getProgress() >= 4000);
		assertEquals(TimeFormatter.formatTime(seekBar().getProgress()), text(R.id.time_current));
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// After a pause, half a second of looper time turns the current-time text invisible, which
		// is the blink; playing again makes it visible.
		run(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(0, seekBar().getProgress());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test public void nextAndPreviousMoveTheServiceOrOnlyTheCursor() {
		launch();
		tapRow(0);
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(title(1), text(R.id.track_title));
		// From index 1 the first previous goes to 0, and the second wraps to the last row of the
		// three-track list, index 2.
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(Arrays.asList(title(0), title(1), title(0), title(2)), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		// There are four TRACK_CHANGED broadcasts: one for the tap, then one each for next,
		// previous and previous.
		assertEquals(4, extras("TRACK_CHANGED", "STATE").size());

		Playlist mine = service.getPlaylist();
		Playlist other = new Playlist.PlaylistBuilder("other", 1).setItemsFromStringArrays(new String[] {"track1.wav"},
				new String[] {"Other"}, new String[] {""}, new String[] {"FILE"}).getPlaylist();
		// After the service gets a different playlist, next moves only the cursor of the list
		// captured before the swap, from 2 to 0. The new list stays at -1 and no TRACK_CHANGED is
		// added.
		service.setPlaylist(other);
		click(R.id.next);
		assertEquals(0, mine.getCurrentIndex());
		assertEquals(-1, other.getCurrentIndex());
		assertEquals(4, extras("TRACK_CHANGED", "STATE").size());
	}

	@Test public void nextWithoutAPlaylistSaysSo() {
		// Built without Host, so the screen has no playlist to step through and next answers with
		// a toast.
		screen = Robolectric.buildActivity(Audio203871.class).setup().get();
		screen.findViewById(R.id.next).performClick();
		assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test public void shuffleGivesTheServiceTheSameOrder() {
		launch();
		click(R.id.indicator_shuffle);
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(playlist.shuffleOrder, adapterPlaylist().shuffleOrder);
		// Playing the first entry of the shuffle order makes next go to its second entry, not to
		// the following row.
		tapRow(playlist.shuffleOrder.get(0));
		click(R.id.next);
		assertEquals(playlist.shuffleOrder.get(1).intValue(), playlist.getCurrentIndex());
	}

	@Test public void aTrackEndRepeatsWrapsOrStops() {
		launch();
		tapRow(2);
		// Each repeat click changes the mode. ONE_TRACK replays row 2 when it ends, the next click
		// lets the end wrap to row 0, and a third click turns repeat OFF, so the end of the last
		// row stops playback.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		run(Host.DURATION);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, service.getState());
		// The tap sends one TRACK_CHANGED and the repeated replay sends the second.
		assertEquals(2, extras("TRACK_CHANGED", "STATE").size());

		click(R.id.indicator_repeat);
		run(Host.DURATION);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(title(0), text(R.id.track_title));

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		tapRow(2);
		run(Host.DURATION);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test public void draggingTheBarSeeks() {
		launch();
		tapRow(0);
		// Calls the bar's listener directly with fromUser true, as a drag would; 65000 ms is 65
		// seconds, which shows as 1:05.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 65000, true);
		host.settle();
		assertEquals(65000, service.getCurrentPosition());
		assertEquals(Arrays.asList("65000"), extras("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals("1:05", text(R.id.time_current));
	}

	@Test public void aPlayerErrorStopsAndShowsTheMessage() {
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		launch();
		tapRow(0);
		// MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO are 1 and -1004, the two numbers the title shows.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		host.settle();
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		assertEquals("MediaPlayer error 1 (-1004)", text(R.id.track_title));

		// Pointing the playlist at a folder named missing makes the next tap fail on track2.wav,
		// giving a second ERROR broadcast whose message names that path.
		service.getPlaylist().folder = "missing";
		tapRow(1);
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
		List<String> errors = extras("ERROR", "ERROR_MESSAGE");
		assertEquals(2, errors.size());
		assertTrue(errors.get(1).contains("missing/track2.wav"));
		assertEquals(errors.get(1), text(R.id.track_title));
		assertFalse(service.hasMedia());
	}

	private void launch() {
		screen = host.launch().get();
	}

	private void tapRow(int position) {
		row(position).performClick();
		host.settle();
	}

	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	/**
	 * Idles the main looper for the given simulated time, so timers and progress updates run
	 * without real waiting.
	 */
	private void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private SeekBar seekBar() {
		return (SeekBar) screen.findViewById(R.id.seekbar);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String title(int index) {
		return screen.getResources().getStringArray(R.array.Audio203871_track_titles)[index];
	}

	private Playlist adapterPlaylist() {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/** The given extra of each broadcast the service sent under this name, in order. */
	private List<String> extras(String broadcast, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (("com.torbevio.dangduthouseremik.broadcast." + broadcast).equals(intent.getAction())) {
				// A broadcast with no extras, or without this extra, adds the string "null".
				values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get("com.torbevio.dangduthouseremik.extra." + extra) : null));
			}
		}
		return values;
	}
}
