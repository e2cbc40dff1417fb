/*
 * Describes one playlist track: its URI, display text, optional tags, and whether it is a file or
 * a live stream. It classifies the URI as an app asset, a web link or a cacheable download. Items
 * move between components as parcels. Two kinds of equality coexist: equals compares every field,
 * while isSameItem compares only normalized URIs.
 */
package com.torbevio.dangduthouseremik;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class AudioItem implements Parcelable {
	public enum TrackType {
		FILE, LIVE_STREAM;
		
		public boolean isLiveStream() {
			return (this == LIVE_STREAM);
		}
	}
	
	public String title, description, uri, artist, album, year;
	public TrackType type;
	
	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}
	
	/**
	 * An item without a scheme names a file in the app's assets, under the playlist folder.
	 */
	public boolean isAsset() {
		return (uri != null) && (Uri.parse(uri).getScheme() == null);
	}
	
	public boolean isWebLink() {
		String scheme = (uri != null) ? Uri.parse(uri).getScheme() : null;
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	public boolean isCacheable() {
		// Live streams are excluded even when served over http or https.
		return isWebLink() && !type.isLiveStream();
	}
	
	/**
	 * Two items are the same track when their normalized URIs match, ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == b) return true;
		if ((a == null) || (b == null) || (a.uri == null) || (b.uri == null)) return false;
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}
	
	public static AudioItem emptyItem() {
		return new AudioItem("", "", "", TrackType.FILE);
	}
	
	public static String normalizeUri(String uri) {
		// Trims surrounding spaces, then decodes percent escapes; null passes through as null.
		return (uri != null) ? Uri.decode(uri.trim()) : null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
				&& EqualityUtils.areEqual(description, other.description) && EqualityUtils.areEqual(artist, other.artist)
				&& EqualityUtils.areEqual(album, other.album) && EqualityUtils.areEqual(year, other.year)
				&& (type == other.type);
	}
	
	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal items hash alike.
		return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads the strings back in this same order, and the first three feed the
		// constructor.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString((type != null) ? type.name() : null);
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String type = in.readString();
			// A null type survives the round trip as null.
			item.type = (type != null) ? TrackType.valueOf(type) : null;
			return item;
		}
		
		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
