/*
 * Keeps per-URI download records in an insertion-ordered map and implements CacheStore over it.
 * Each record holds a cache state, a completion flag, a local path and progress. Setters create an
 * entry on first use, while getters return a fresh empty item for unknown URIs, so reads never add
 * keys. The map is written to and read from data streams by the saver and loader services, and is
 * parcelled so it can travel in their intents.
 */
package com.torbevio.dangduthouseremik;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap defaultCache = new AudioCacheMap();

	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheStore.CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Every setter goes through here, so a URI becomes known to contains as soon as anything is
	 * set for it.
	 */
	private CacheItem item(String from) {
		CacheItem item = items.get(from);
		if(item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override public boolean contains(String from) {
		return items.containsKey(from);
	}

	@Override public boolean isCached(String from) {
		return getItem(from).downloaded;
	}

	@Override public CacheItem.CacheState getState(String from) {
		return getItem(from).state;
	}

	@Override public CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		// An unknown URI gets a new default item (NONE, not downloaded, empty path) that is not
		// stored, so changes made to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override public void setProgress(String from, int progress) {
		item(from).progress = progress;
	}

	@Override public void setProgress(String from, int progress, CacheItem.CacheState state) {
		setProgress(from, progress);
		setState(from, state);
	}

	@Override public void setState(String from, CacheItem.CacheState state) {
		item(from).state = state;
		// Only state changes reach the listener; progress, path and downloaded updates are silent.
		if(listener != null) listener.onStateChanged(from, state);
	}

	@Override public void setPath(String from, String to) {
		item(from).path = to;
	}

	@Override public void setDownloaded(String from, boolean complete) {
		item(from).downloaded = complete;
	}

	@Override public String getFilePath(String from) {
		String path = getItem(from).path;
		return (path.length() > 0) ? path : makePath(from);
	}

	@Override public String getPartPath(String from) {
		return getFilePath(from) + ".part";
	}

	/** A name unique to the URI that keeps the file's own name (and so its extension). */
	@Override public String makePath(String from) {
		String name = from.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getPath();
	}

	@Override public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.torbevio.dangduthouseremik/cache/audio").getPath();
	}

	@Override public void setListener(CacheStore.CacheListener cacheListener) {
		listener = cacheListener;
	}

	/**
	 * Record layout: the count, then for each entry its key, state name, downloaded flag, path and
	 * progress. read must consume the fields in exactly this order.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	void read(DataInputStream in) throws IOException {
		// Entries are merged through item(), so reading into a non-empty map overwrites matching
		// keys and keeps the others.
		for(int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			// An unknown state name throws IllegalArgumentException from valueOf rather than
			// IOException.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * Uses the same field order as write, with the boolean stored as 1 or 0; createFromParcel
	 * reads it back in this order.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.path);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for(int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.item(source.readString());
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.downloaded = (source.readInt() != 0);
				item.path = source.readString();
				item.progress = source.readInt();
			}
			return map;
		}

		@Override public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
