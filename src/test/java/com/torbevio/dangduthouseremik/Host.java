package com.torbevio.dangduthouseremik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Android's part under Robolectric, for the launcher and the tests: Robolectric records started and
 * bound services but runs none, so this creates and runs them, binds the screen to a real
 * AudioService, and tells the MediaPlayer shadow the media (the device's part).
 */
public class Host {
	public static final int DURATION = 120000;

	public final Application app = RuntimeEnvironment.getApplication();
	public final AudioService audioService;
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			}
		});
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		running.put(AudioService.class, controller);
		audioService = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), audioService.onBind(null));
	}

	/** Starts the screen as the launcher does, then lets it load its playlist. */
	public ActivityController<Audio203871> launch() {
		ActivityController<Audio203871> controller = Robolectric.buildActivity(Audio203871.class).setup();
		settle();
		return controller;
	}

	/** Runs every started service and delivers what they post, until nothing is left. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (IntentService.class.isAssignableFrom(cls)) {
				Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
			} else {
				ServiceController controller = running.get(cls);
				if (controller == null) {
					controller = Robolectric.buildService(cls).create();
					running.put(cls, controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Long-presses a row of the list and picks the context menu entry with this label. */
	public void chooseFromContextMenu(Audio203871 screen, int row, int labelRes) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.getChildAt(row).performLongClick();
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getAdapter().getItem(i).toString().equals(screen.getString(labelRes))) {
				shadowOf(entries).performItemClick(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(labelRes));
	}

	/** Settles until the condition holds, for work done on background threads (AsyncTasks). */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		settle();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
			settle();
		}
	}
}
