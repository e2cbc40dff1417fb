package com.torbevio.dangduthouseremik;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: lays out the content, sets the layout's Toolbar as the action bar
 * and hands the theme's toolbar colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	public static class ParentChecker {
		/**
		 * True when a declared activity other than this one is named in its parent list.
		 */
		public boolean canReachParent(AndromoActivity activity, String style) {
			PackageManager pm = activity.getPackageManager();
			for (String name : activity.getParentClassNamesArray()) {
				String className = activity.getPackageName() + "." + name;
				if (className.equals(activity.getClass().getName())) continue;
				try {
					pm.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared
				}
			}
			return false;
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if ((actionBar != null) && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The swatch is handed on after the screen's onCreate, when the views it colours exist. A text
	 * colour of -1 lets the screen take it from its toolbar theme.
	 */
	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) actionBar.setTitle(titleResId);
		else setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);
}
