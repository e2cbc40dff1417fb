/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. It is driven by intent actions (play,
 * pause, stop, previous, next) and by the player's prepared, completion and error callbacks. Each
 * track change releases the old player, builds a new one and prepares it asynchronously; playback
 * starts in onPrepared. Every state change is stored here and in the playlist, then broadcast by
 * name so screens can follow it. Track changes, seeks and errors also go out as broadcasts.
 * Commands do nothing until a playlist has been set.
 */
package com.torbevio.dangduthouseremik;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	public enum PlayerState { Playing, Paused, Preparing, Stopped }
	
	private static final String ACTION_PREFIX = "com.torbevio.dangduthouseremik.audio.action.";
	private static final String BROADCAST_PREFIX = "com.torbevio.dangduthouseremik.broadcast.";
	private static final String EXTRA_PREFIX = "com.torbevio.dangduthouseremik.extra.";
	private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	
	/**
	 * Where the next prepared track starts, in milliseconds; used once.
	 */
	public int savedPosition;
	
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoPlay;
	
	public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
	public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
	public String getStopAction() { return ACTION_PREFIX + "STOP"; }
	public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
	public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(getPlayAction().equals(action)) {
			// A play command without a track index resumes a paused track in place. With an index,
			// or in any other state, play restarts from the given track, falling back to the
			// playlist's current index.
			if(!intent.hasExtra(EXTRA_TRACK_INDEX) && (state == PlayerState.Paused)) resume();
			else play(intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1));
		}
		else if(getPauseAction().equals(action)) {
			pause();
		}
		else if(getStopAction().equals(action)) {
			stop();
		}
		else if(getPreviousAction().equals(action)) {
			if((playlist != null) && playlist.previous()) play(playlist.getCurrentIndex());
		}
		else if(getNextAction().equals(action)) {
			if((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
		}
		// Not sticky: after killing the service, the system does not restart it unless intents are
		// still pending.
		return START_NOT_STICKY;
	}
	
	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinderWrapper<AudioService>(this);
	}
	
	@Override public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}
	
	/**
	 * With no current track (-1), play starts at the first.
	 */
	private void play(int index) {
		if(index == -1) index = 0;
		// With no playlist, or an index beyond the list, the current player is left untouched.
		if((playlist == null) || !playlist.isValidIndex(index)) return;
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before the new one is created, so only one holds audio
		// resources at a time.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing and the new title are broadcast before the data source is opened, so if
		// opening fails, the Stopped state and the error follow them.
		setState(PlayerState.Preparing);
		Intent textIntent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		sendBroadcast(textIntent);
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		try {
			if(item.isAsset()) {
				// Asset items are looked up under the playlist's folder when it is non-empty; for
				// example, folder "music" and uri "a.mp3" open "music/a.mp3".
				String name = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch(IOException e) {
			fail(e.toString());
		}
	}
	
	private void pause() {
		// Pause is only acted on while Playing; in any other state it is ignored.
		if(state != PlayerState.Playing) return;
		player.pause();
		setState(PlayerState.Paused);
	}
	
	private void resume() {
		player.start();
		setState(PlayerState.Playing);
	}
	
	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}
	
	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}
	
	/**
	 * The screen blanks its title on Stopped, so the error follows the state to stay shown.
	 */
	private void fail(String message) {
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
	
	@Override public void onPrepared(MediaPlayer mp) {
		if(savedPosition > 0) {
			// The saved position is consumed by the first prepare, so later tracks start from
			// zero.
			mp.seekTo(savedPosition);
			savedPosition = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	}
	
	@Override public void onCompletion(MediaPlayer mp) {
		// An ended track asks the playlist with TRACK_ENDED, so the repeat mode decides whether to
		// replay, advance, wrap or stop.
		if((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) play(playlist.getCurrentIndex());
		else stop();
	}
	
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	private void setState(PlayerState newState) {
		state = newState;
		if(playlist != null) playlist.playerState = newState;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}
	
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public Playlist getPlaylist() { return playlist; }
	public void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }
	
	public void seekTo(int position) {
		if(!hasMedia()) return;
		player.seekTo(position);
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
		sendBroadcast(intent);
	}
	
	public boolean hasMedia() {
		// A player counts as having media only while Playing or Paused. During Preparing, duration
		// and position report -1 and seeks are ignored.
		return (player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused));
	}
	
	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}
	
	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return (item != null) ? item.title : getString(R.string.no_track);
	}
	
	public PlayerState getState() { return state; }
	public boolean isStopped() { return state == PlayerState.Stopped; }
	public boolean isPaused() { return state == PlayerState.Paused; }
	public boolean isPlaying() { return state == PlayerState.Playing; }
	
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Any http or https item counts as streaming, even when it is an ordinary file.
		return (item != null) && (item.type.isLiveStream() || item.isWebLink());
	}
	
	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) playlist.repeatMode = mode;
	}
	
	public int getDuration() {
		return hasMedia() ? player.getDuration() : -1;
	}
	
	public int getCurrentPosition() {
		return hasMedia() ? player.getCurrentPosition() : -1;
	}
}
