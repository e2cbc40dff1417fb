/*
 * Formats a millisecond count as minutes and zero-padded seconds for display.
 */
package com.torbevio.dangduthouseremik;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {}

	/**
	 * Milliseconds as minutes and seconds: 65000 gives "1:05".
	 */
	public static String formatTime(int millis) {
		// Integer division drops leftover milliseconds, so 65999 also gives 1:05.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
