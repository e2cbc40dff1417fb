/*
 * Stand-in for the ad service: the app's code hands it the screen's ad container as it would to
 * the real service; no ad service is reached and no ad is shown, so the container stays empty and
 * is hidden.
 */
package com.torbevio.dangduthouseremik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
	private AdManager() {}

	public static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	public static void onActivityRestarted() {}
}
