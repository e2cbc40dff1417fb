/*
 * Launches the screen through Host and prints its title, the text of each laid-out list row, and
 * whether each named control is shown, hidden or disabled. It then draws the window's decor view
 * into an ARGB_8888 bitmap and saves it as a PNG. Native graphics mode lets that draw call paint
 * real pixels.
 */
package com.torbevio.dangduthouseremik;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does (README: the start command), prints what its screen shows and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test public void start() throws Exception {
		Audio203871 screen = new Host().launch().get();
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		// Only rows the RecyclerView has laid out are children, so rows scrolled off the screen
		// are not printed.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder("Row " + i + ":");
			print(list.getChildAt(i), row);
			System.out.println(row);
		}
		String[] controls = {"play", "pause", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
		for (String name : controls) {
			// Controls are looked up by resource name at run time, so each name in the array must
			// exist as an id in the app's package.
			View view = screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
			System.out.println("Control " + name + ": " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
					+ (view.isEnabled() ? "" : ", disabled"));
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text in layout order, so a row
	 * with a title and a description prints as " [title] [description]".
	 */
	private static void print(View view, StringBuilder out) {
		if (view instanceof TextView) out.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
		}
	}
}
