/*
 * Holds an ordered list of tracks with the current position and the shuffle and repeat settings,
 * and works out which track comes next or before. PlaylistBuilder assembles a playlist from
 * parallel string arrays and can be cancelled from another thread. PlaylistFile saves a playlist
 * as JSON with a creation time and loads it back; the package constructor then copies the loaded
 * fields into a fresh instance. AudioService drives previous and next and mirrors its player state
 * into playerState.
 */
package com.torbevio.dangduthouseremik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum PlaylistKind { AUTOMATIC }
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	
	public String id, title, folder = "", ownerClassName;
	public int version;
	public PlaylistKind kind = PlaylistKind.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	public ArrayList<Integer> shuffleOrder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public int fileToDownloadTimeout;
	public boolean newTracksAllowed, tracksToRemoveAllowed;
	public ArrayList<String> tracksToRemove = new ArrayList<String>();
	
	/**
	 * -1 means there is no current track, and getCurrentItem then returns null.
	 */
	private int currentIndex = -1;
	
	private Playlist() {}
	
	/**
	 * Builds the playlist that the file read. The player state is not kept in the file, so it
	 * starts Stopped.
	 */
	Playlist(PlaylistFile file, Context context) {
		// Fields are assigned, not copied, so the item, order and removal lists are the same
		// objects the file holds.
		Playlist read = file.playlist;
		id = read.id;
		title = read.title;
		folder = read.folder;
		ownerClassName = read.ownerClassName;
		version = read.version;
		kind = read.kind;
		shuffleMode = read.shuffleMode;
		repeatMode = read.repeatMode;
		items = read.items;
		shuffleOrder = read.shuffleOrder;
		fileToDownloadTimeout = read.fileToDownloadTimeout;
		newTracksAllowed = read.newTracksAllowed;
		tracksToRemoveAllowed = read.tracksToRemoveAllowed;
		tracksToRemove = read.tracksToRemove;
		currentIndex = read.currentIndex;
	}
	
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio203871_playlist_expandable);
	}
	
	public static void verify() {}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}
	
	public boolean isCurrentIndex(int index) {
		return (index == currentIndex);
	}
	
	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < size());
	}
	
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}
	
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}
	
	/**
	 * The cache knows a track by its URI.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}
	
	public int size() {
		return (items != null) ? items.size() : 0;
	}
	
	public boolean isSamePlaylist(Playlist other) {
		// Playlists with the same id, including two null ids, count as the same whatever their
		// contents.
		return (other != null) && EqualityUtils.areEqual(id, other.id);
	}
	
	/**
	 * Moves to the previous item in the order of play, wrapping to the last.
	 */
	public boolean previous() {
		ArrayList<Integer> order = playOrder();
		if (order.isEmpty()) return false;
		// A current index missing from the order, such as -1, gives indexOf -1, so position -2
		// wraps to the last entry.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) position = order.size() - 1;
		currentIndex = order.get(position);
		return true;
	}
	
	/**
	 * Moves to the next item in the order of play. When a track ended, ONE_TRACK keeps it and OFF
	 * stops after the last item (false, the index stays); otherwise the order wraps to the first.
	 */
	public boolean next(AdvanceReason reason) {
		boolean trackEnded = (reason == AdvanceReason.TRACK_ENDED);
		// With ONE_TRACK, an ended track keeps the index, and the result is true only while it
		// still points at an item.
		if (trackEnded && (repeatMode == RepeatMode.ONE_TRACK)) return isValidIndex(currentIndex);
		ArrayList<Integer> order = playOrder();
		if (order.isEmpty()) return false;
		// Example: with order [2,0,1], current 0 moves to 1. With current -1, indexOf gives -1 and
		// position 0 starts at the first entry, 2.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			// Only an ended track honours OFF; a manual next from the last entry wraps to the
			// first.
			if (trackEnded && (repeatMode == RepeatMode.OFF)) return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}
	
	public void shuffle() {
		ArrayList<Integer> order = itemOrder();
		Collections.shuffle(order);
		shuffleOrder = order;
	}
	
	/**
	 * In SHUFFLE mode an order that does not fit the items is made anew.
	 */
	private ArrayList<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) return itemOrder();
		// A stored order whose length differs from the item count, for example after items were
		// added, is reshuffled. The current track keeps its index but gets a new place in the
		// order.
		if ((shuffleOrder == null) || (shuffleOrder.size() != size())) shuffle();
		return shuffleOrder;
	}
	
	private ArrayList<Integer> itemOrder() {
		// The identity order 0 to size-1, used in SEQUENTIAL mode and as the base of a shuffle.
		int size = size();
		ArrayList<Integer> order = new ArrayList<Integer>(size);
		for (int i = 0; i < size; i++) order.add(i);
		return order;
	}
	
	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("version", version);
		json.put("kind", kind.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("currentIndex", currentIndex);
		json.put("fileToDownloadTimeout", fileToDownloadTimeout);
		json.put("newTracksAllowed", newTracksAllowed);
		json.put("tracksToRemoveAllowed", tracksToRemoveAllowed);
		json.put("tracksToRemove", new JSONArray(tracksToRemove));
		// shuffleOrder is written only when one exists; readJson treats it as optional, while the
		// other settings keys are required.
		if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			JSONObject entry = new JSONObject();
			entry.put("uri", item.uri);
			entry.put("title", item.title);
			entry.put("description", item.description);
			entry.put("artist", item.artist);
			entry.put("album", item.album);
			entry.put("year", item.year);
			// Every item must have a type, and its enum name is what gets stored.
			entry.put("type", item.type.name());
			array.put(entry);
		}
		json.put("items", array);
		return json;
	}
	
	private void readJson(JSONObject json) throws JSONException {
		id = text(json, "id");
		title = text(json, "title");
		folder = text(json, "folder");
		ownerClassName = text(json, "ownerClassName");
		// A missing required key throws JSONException, which load turns into ERROR.
		version = json.getInt("version");
		// Unknown enum names throw IllegalArgumentException, which load also turns into ERROR.
		kind = PlaylistKind.valueOf(json.getString("kind"));
		shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		currentIndex = json.getInt("currentIndex");
		fileToDownloadTimeout = json.getInt("fileToDownloadTimeout");
		newTracksAllowed = json.getBoolean("newTracksAllowed");
		tracksToRemoveAllowed = json.getBoolean("tracksToRemoveAllowed");
		JSONArray array = json.getJSONArray("tracksToRemove");
		// Entries are appended to the existing lists, so this expects a fresh instance, as load
		// provides.
		for (int i = 0; i < array.length(); i++) tracksToRemove.add(array.getString(i));
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < array.length(); i++) shuffleOrder.add(array.getInt(i));
		}
		array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			// Items are rebuilt in file order, so the saved currentIndex and shuffleOrder still
			// point at the same tracks.
			AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
					AudioItem.TrackType.valueOf(entry.getString("type")));
			item.artist = text(entry, "artist");
			item.album = text(entry, "album");
			item.year = text(entry, "year");
			items.add(item);
		}
	}
	
	/**
	 * A null string is left out of the file, so an absent name reads back as null.
	 */
	private static String text(JSONObject json, String name) throws JSONException {
		return json.isNull(name) ? null : json.getString(name);
	}
	
	public static class PlaylistBuilder {
		public enum Source { RESOURCES }
		public enum BuilderState { IDLE, GENERATING, SAVING, DONE, CANCELLED }
		
		public String id;
		public Source source = Source.RESOURCES;
		public PlaylistKind kind = PlaylistKind.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public int fileToDownloadTimeout;
		public boolean newTracksAllowed, tracksToRemoveAllowed;
		public ArrayList<String> tracksToRemove = new ArrayList<String>();
		/**
		 * Volatile so that a cancel from another thread is seen by the loop in
		 * setItemsFromStringArrays.
		 */
		public volatile BuilderState state = BuilderState.IDLE;
		
		/**
		 * The version is 1 unless the id-and-version constructor sets it.
		 */
		private int version = 1;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		
		public PlaylistBuilder(Context context) {
			// The owner is the concrete class of the context passed in, such as the activity that
			// builds the playlist.
			activityClassName = context.getClass().getName();
		}
		
		public PlaylistBuilder(String id, int version) {
			this.id = id;
			this.version = version;
		}
		
		/**
		 * One item a row of the four arrays; the types are TrackType names.
		 */
		public PlaylistBuilder setItemsFromStringArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = BuilderState.GENERATING;
			items.clear();
			// titles, descriptions and types must be at least as long as files. A cancel stops the
			// loop between rows and keeps the items read so far, and the state then stays
			// CANCELLED rather than DONE.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				// An unknown type name throws IllegalArgumentException.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			if (!isCancelled()) state = BuilderState.DONE;
			return this;
		}
		
		/**
		 * Null once cancelled. The resource playlist's assets sit at the root, so its folder is empty.
		 */
		public Playlist getPlaylist() {
			if (isCancelled()) return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.version = version;
			playlist.ownerClassName = activityClassName;
			playlist.kind = kind;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The item list is copied, so later builder changes do not reach the playlist;
			// tracksToRemove is handed over as the same list.
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.fileToDownloadTimeout = fileToDownloadTimeout;
			playlist.newTracksAllowed = newTracksAllowed;
			playlist.tracksToRemoveAllowed = tracksToRemoveAllowed;
			playlist.tracksToRemove = tracksToRemove;
			return playlist;
		}
		
		public void cancel() {
			state = BuilderState.CANCELLED;
		}
		
		public boolean isCancelled() {
			return (state == BuilderState.CANCELLED);
		}
	}
	
	/**
	 * The playlist as a JSON file in the app's files folder.
	 */
	public static class PlaylistFile {
		public enum FileState { IDLE, LOADING, SAVING, SAVED, LOADED, CANCELLED, ERROR }
		
		/**
		 * Volatile so that a cancel set on another thread stops load between reads.
		 */
		public volatile FileState state = FileState.IDLE;
		public long creationTimestamp;
		
		/**
		 * Null until it is set by the constructor or by a successful load; save needs it set.
		 */
		private Playlist playlist;
		
		public PlaylistFile() {}
		
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}
		
		public boolean isCancelled() {
			return (state == FileState.CANCELLED);
		}
		
		/**
		 * A file that does not parse leaves the state at ERROR.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = FileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Reads the whole file into memory in 8 KB chunks, checking for a cancel before
				// each read.
				while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A cancelled load returns with the state CANCELLED and the previous playlist kept.
			if (isCancelled()) return;
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist read = new Playlist();
				read.readJson(json);
				// A file without creationTimestamp fails with JSONException and is treated like
				// any unparseable file.
				creationTimestamp = json.getLong("creationTimestamp");
				// The playlist is replaced only after parsing has fully succeeded, so a bad file
				// leaves the earlier one in place.
				playlist = read;
				if (!isCancelled()) state = FileState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.ERROR;
			}
		}
		
		public void save(DataOutputStream os) throws IOException {
			// The timestamp is the save time in epoch milliseconds, stored inside the JSON.
			creationTimestamp = System.currentTimeMillis();
			try {
				JSONObject json = playlist.toJson();
				json.put("creationTimestamp", creationTimestamp);
				// Writes the JSON text as UTF-8 bytes with no length prefix. load reads the file
				// to its end, so the stream must hold nothing else.
				os.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// JSON errors are wrapped, so callers handle a single exception type.
				throw new IOException(e);
			}
		}
	}
}
