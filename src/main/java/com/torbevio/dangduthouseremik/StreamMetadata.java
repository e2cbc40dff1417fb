/*
 * Holds a stream's listener counts, bitrate and title; empty() returns the same zero-filled
 * instance with an empty title on every call.
 */
package com.torbevio.dangduthouseremik;

public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();
	
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";
	
	public String getStreamTitle() {
		return (streamTitle != null) ? streamTitle : "";
	}
	
	public static StreamMetadata empty() {
		return EMPTY;
	}
}
