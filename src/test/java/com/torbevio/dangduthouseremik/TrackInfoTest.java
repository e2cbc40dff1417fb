/*
 * Checks the track info dialog that the Audio203871 screen opens from a row's context menu. Each
 * test first saves a playlist file that the screen loads at launch, then picks the track info item
 * and reads the TextViews of the dialog that ends up showing. A live stream is looked up through
 * the local ShoutcastServer, and a file through tags registered with Robolectric's
 * ShadowMediaMetadataRetriever. An unreachable server must leave only the item's own text, and
 * cancelling the progress dialog must stop the lookup without showing a result dialog.
 */
package com.torbevio.dangduthouseremik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The track info dialog, for a live stream from its server's status page, and for files from their tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The expected dialog texts join their lines with the platform separator, so the assertions
	 * build them the same way.
	 */
	private static final String NL = System.lineSeparator();
	private final Host host = new Host();

	@Test public void aLiveStreamShowsItsServersStatus() throws Exception {
		File audio = File.createTempFile("live", ".mp3");
		// The bytes are only there for the server to stream in a loop; their content plays no part
		// in the check.
		Files.write(audio.toPath(), new byte[4096]);
		// Port 0 lets the system pick a free port, which getPort reads back. The 64 and 128 come
		// back as "Max listeners: 64" and "Bitrate: 128 kbps".
		ShoutcastServer server = new ShoutcastServer(0, audio, "The Band, Live - Song", 64, 128);
		server.start();
		try (Socket listener = new Socket("127.0.0.1", server.getPort())) {
			listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes("ISO-8859-1"));
			// Blocking for one byte means the server has already counted this socket as a
			// listener, since stream() counts it before writing headers. That is why the status
			// shows "Listeners: 1 (1 unique)".
			listener.getInputStream().read();
			savePlaylist("http://127.0.0.1:" + server.getPort() + "/live", "Radio", "On air", "LIVE_STREAM");
			Dialog info = trackInfo(host.launch().get(), 0);
			assertEquals("Radio" + NL + NL + "The Band, Live - Song", text(info, R.id.title_text));
			assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL + "Max listeners: 64" + NL
					+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals("On air", text(info, R.id.description_text));
		} finally {
			// Closing the server also closes the listener's server-side socket, which ends its
			// streaming thread.
			server.stop();
		}
	}

	@Test public void filesShowTheirTagsAndAnUnreachableServerOnlyTheItem() throws Exception {
		int port;
		// The port is bound and released at once, so nothing listens there and both http items
		// fail to reach a server.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		// The transform names an asset's descriptor by its offset, so the key built here matches
		// the one the shadow retriever derives when the app opens the same asset.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			@Override public String toString(FileDescriptor fd, long offset) {
				return "asset@" + offset;
			}
		});
		DataSource asset;
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("track1.wav")) {
			asset = DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
		// 1411200 bits per second is shown as 1411 kbps, as the second dialog's expected text
		// requires.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "1411200");
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:" + port + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		savePlaylist("http://127.0.0.1:" + port + "/live|track1.wav|http://127.0.0.1:" + port + "/song.mp3", "Radio|Tone|Remote",
				"Gone|Local|Web", "LIVE_STREAM|FILE|FILE");
		// One lookup a screen: Robolectric's showDialog prepares a managed dialog only when it creates it.
		Dialog info = trackInfo(host.launch().get(), 0);
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Gone", text(info, R.id.description_text));

		info = trackInfo(host.launch().get(), 1);
		assertEquals("Tone" + NL + NL + "Band - Morning", text(info, R.id.title_text));
		assertEquals("Offline" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL + "Max listeners: 0" + NL
				+ "Bitrate: 1411 kbps", text(info, R.id.shoutcast_text));

		assertEquals("Remote" + NL + NL + "Song", text(trackInfo(host.launch().get(), 2), R.id.title_text));
	}

	@Test public void cancellingTheProgressDialogAbortsTheLookup() throws Exception {
		// Backlog 1 lets the lookup's connection complete without any accept. The lookup then
		// waits with no reply, which keeps the progress dialog up long enough to be cancelled.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			silent.setSoTimeout(10000);
			savePlaylist("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Radio", "On air", "LIVE_STREAM");
			Audio203871 screen = host.launch().get();
			host.chooseFromContextMenu(screen, 0, R.string.audio_context_menu_track_info);
			// The task is kept here so its status can still be polled after the cancel.
			final AsyncTask<?, ?, ?> lookup = screen.trackInfoTask;
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.cancel();
			host.settle();
			// Accepting and closing the pending connection unblocks the lookup, so it can reach
			// FINISHED. Closing the server socket stops any further connection.
			silent.accept().close();
			silent.close();
			host.await(new Callable<Boolean>() {
				@Override public Boolean call() {
					return lookup.getStatus() == AsyncTask.Status.FINISHED;
				}
			});
			// If the lookup had gone on to show the info dialog, that dialog would be the latest
			// one here instead of the progress dialog.
			assertSame(progress, ShadowDialog.getLatestDialog());
			assertFalse(progress.isShowing());
		}
	}

	/** Saves the playlist the screen loads at start; each argument holds the items' values split by '|'. */
	private void savePlaylist(String uris, String titles, String descriptions, String types) throws Exception {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio203871/playlist_679393_661729_203871", 1).setItemsFromStringArrays(
				uris.split("\\|"), titles.split("\\|"), descriptions.split("\\|"), types.split("\\|")).getPlaylist();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio203871_playlist.json", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistFile(playlist).save(out);
		}
	}

	private Dialog trackInfo(Audio203871 screen, int row) throws Exception {
		host.chooseFromContextMenu(screen, row, R.string.audio_context_menu_track_info);
		// The wait needs a showing support AlertDialog, so another dialog shown during the lookup,
		// such as the progress dialog, does not end it.
		host.await(new Callable<Boolean>() {
			@Override public Boolean call() {
				return (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
