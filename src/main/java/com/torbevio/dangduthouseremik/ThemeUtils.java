package com.torbevio.dangduthouseremik;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {}

	/**
	 * The colour the context's theme gives the attribute, or -1 when it gives none.
	 */
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/**
	 * The resource id the context's theme gives the attribute, or 0.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme obtainTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	public static int getTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/**
	 * The active colour faded by the theme's disabledAlpha.
	 */
	public static int getInactiveColor(Resources.Theme theme, int activeColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (activeColor & 0x00FFFFFF) | ((int) ((activeColor >>> 24) * alpha) << 24);
	}
}
