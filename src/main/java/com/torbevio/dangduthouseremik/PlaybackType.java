/*
 * Kinds of playback; STREAM is the only one defined.
 */
package com.torbevio.dangduthouseremik;

public enum PlaybackType {
	STREAM
}
