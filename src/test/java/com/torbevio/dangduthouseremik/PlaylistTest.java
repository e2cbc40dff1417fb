/*
 * Checks Playlist's cursor rules and its file round trip under Robolectric. The playlist helper
 * builds a three-item list of two files and a live stream with the chosen shuffle and repeat
 * modes. The tests then step that list with next and previous, save it through PlaylistFile into
 * the app's private files and load it back, and feed unparsable text to PlaylistFile.load.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torbevio.dangduthouseremik.Playlist.AdvanceReason;
import com.torbevio.dangduthouseremik.Playlist.PlaylistFile;
import com.torbevio.dangduthouseremik.Playlist.RepeatMode;
import com.torbevio.dangduthouseremik.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();
	
	/**
	 * The four arrays are read in parallel by index: location, title, description and item type.
	 */
	private Playlist playlist(ShuffleMode shuffleMode, RepeatMode repeatMode) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", 1);
		builder.shuffleMode = shuffleMode;
		builder.repeatMode = repeatMode;
		return builder.setItemsFromStringArrays(new String[] { "track1.wav", "track2.wav", "http://127.0.0.1:8000/live" },
				new String[] { "One", "Two", "Live" }, new String[] { "1", "2", "3" },
				new String[] { "FILE", "FILE", "LIVE_STREAM" }).getPlaylist();
	}
	
	/**
	 * With OFF, a track ending on the last row returns false and keeps index 2, while a manual
	 * next wraps to 0 and previous from 0 wraps to 2. ONE_TRACK stays on 2 only when the track
	 * ended, and ALL_TRACKS wraps to 0 on an ending as well.
	 */
	@Test
	public void theEndsOfTheListFollowTheRepeatMode() {
		Playlist off = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
		off.setCurrentIndex(1);
		assertTrue(off.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		assertFalse(off.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.next(AdvanceReason.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertTrue(off.previous());
		assertEquals(2, off.getCurrentIndex());
		
		Playlist one = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.ONE_TRACK);
		one.setCurrentIndex(2);
		assertTrue(one.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.next(AdvanceReason.MANUAL));
		assertEquals(0, one.getCurrentIndex());
		
		Playlist all = playlist(ShuffleMode.SEQUENTIAL, RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.next(AdvanceReason.TRACK_ENDED));
		assertEquals(0, all.getCurrentIndex());
	}
	
	@Test
	public void shuffleOrderAndCursorSurviveSaveAndLoad() throws Exception {
		Playlist saved = playlist(ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS);
		// The order 2, 0, 1 with current index 2 puts the cursor at the start of the shuffled
		// order.
		saved.shuffleOrder = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
		saved.setCurrentIndex(2);
		PlaylistFile savedFile = new PlaylistFile(saved);
		DataOutputStream os = new DataOutputStream(context.openFileOutput("test.json", Context.MODE_PRIVATE));
		savedFile.save(os);
		os.close();
		
		PlaylistFile file = new PlaylistFile();
		file.load(context, "test.json");
		assertEquals(PlaylistFile.FileState.LOADED, file.state);
		assertEquals(savedFile.creationTimestamp, file.creationTimestamp);
		Playlist loaded = new Playlist(file, context);
		assertEquals(saved.items, loaded.items);
		assertEquals(Arrays.asList(2, 0, 1), loaded.shuffleOrder);
		assertTrue(loaded.isSamePlaylist(saved));
		
		// Steps follow the shuffle order, not the rows: 2 to 0 to 1. ALL_TRACKS then wraps a track
		// ending back to 2, and previous returns to 1.
		assertTrue(loaded.next(AdvanceReason.MANUAL));
		assertEquals(0, loaded.getCurrentIndex());
		assertTrue(loaded.next(AdvanceReason.MANUAL));
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.next(AdvanceReason.TRACK_ENDED));
		assertEquals(2, loaded.getCurrentIndex());
		assertTrue(loaded.previous());
		assertEquals(1, loaded.getCurrentIndex());
	}
	
	@Test
	public void aFileThatDoesNotParseLoadsAsError() throws Exception {
		// A truncated object and a complete one with a kind of OTHER must both end in state ERROR
		// without throwing.
		for (String text : new String[] { "{\"id\":", "{\"version\":1,\"kind\":\"OTHER\"}" }) {
			FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
			PlaylistFile file = new PlaylistFile();
			file.load(context, "broken.json");
			assertEquals(text, PlaylistFile.FileState.ERROR, file.state);
		}
	}
}
