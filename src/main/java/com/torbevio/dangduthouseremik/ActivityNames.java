/*
 * Looks up the user-visible label of an activity listed in the activity_000_classes string array.
 * Each entry is resolved against the app's package through the package manager.
 */
package com.torbevio.dangduthouseremik;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames {
	private ActivityNames() {}

	/**
	 * The label of the activity at this index of activity_000_classes, or "" when there is none.
	 */
	public static String getActivityTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if ((index < 0) || (index >= classes.length)) return "";
		PackageManager pm = context.getPackageManager();
		try {
			// Entries are class names relative to the package, so an entry "Main" becomes the
			// package name plus ".Main". A class that is not declared raises NameNotFoundException
			// and falls through to "".
			ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
