package com.torbevio.dangduthouseremik;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the thread that created it, for as long as running is true.
 * The owner starts it by posting runnable and setting running, and stops it by removing runnable.
 */
public class RepeatTimer {
	public final Handler handler = new Handler();
	public long intervalMillis = 500;
	public boolean running;
	public final Runnable runnable;

	public RepeatTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override public void run() {
				task.run();
				if (running) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
