package com.torbevio.dangduthouseremik;

public final class EqualityUtils {
	private EqualityUtils() {}

	/**
	 * True when both are null or a.equals(b).
	 */
	public static boolean areEqual(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
