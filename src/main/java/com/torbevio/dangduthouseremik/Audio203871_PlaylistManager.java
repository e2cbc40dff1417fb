/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Every phase is stored as a PlaylistStatus name in
 * private SharedPreferences, so other components can query it through readStatus and the is*
 * helpers. LOAD reads a PlaylistFile and accepts it only when it is young enough. EXPAND rebuilds
 * the static current playlist from string-array resources through PlaylistBuilder and may then
 * save it, and SAVE writes the current playlist to app-private storage. Cancellation arrives on
 * the main thread through onStartCommand, which marks the shared file and builder so the running
 * step can stop.
 */
package com.torbevio.dangduthouseremik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.torbevio.dangduthouseremik.Playlist.PlaylistBuilder;
import com.torbevio.dangduthouseremik.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio203871_PlaylistManager extends IntentService {
	/**
	 * setStatus writes to this preferences file and key, and readStatus reads from them, so both
	 * must use the same pair.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	
	public static final String ACTION_LOAD = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.torbevio.dangduthouseremik.PlaylistManager.extra.FILENAME",
			EXTRA_STATUS = "com.torbevio.dangduthouseremik.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID = "com.torbevio.dangduthouseremik.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.torbevio.dangduthouseremik.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.torbevio.dangduthouseremik.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.torbevio.dangduthouseremik.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.torbevio.dangduthouseremik.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.torbevio.dangduthouseremik.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.torbevio.dangduthouseremik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The field is static, so it outlives any one service instance. LOAD and EXPAND replace it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio203871_PlaylistManager() {
		super("Audio203871_PlaylistManager");
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet. Only setStatus writes the key, and it
	 * always stores an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
	 * can end in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the file's state is left alone, so a write in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.state == PlaylistFile.FileState.LOADING) 
						|| (playlistFile.state == PlaylistFile.FileState.SAVING)) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
			}
		}
		
		if (playlistBuilder != null) {
			if ((playlistBuilder.state == PlaylistBuilder.BuilderState.GENERATING) 
					|| (playlistBuilder.state == PlaylistBuilder.BuilderState.SAVING)) {
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Cancellation is checked before the result because a cancelled load also returns
				// null. Without this check, receivers would get NOT_LOADED instead of an error
				// carrying CANCELLED_LOADING.
				if (cancelled 
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// A null result leaves the status loadPlaylist set (NOT_FOUND, STALE or
				// ERROR_LOADING), and the status extra tells receivers which one it was.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The playlist is stored before the broadcast is sent, so receivers can
						// fetch it through getCurrentPlaylist. The status stays FRESH.
						setCurrentPlaylist(playlist);
						
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				Playlist currentlyExpanded = getCurrentPlaylist();
				String playlistId = null;
				
				// Expanding needs a current playlist from an earlier LOAD or from
				// setCurrentPlaylist. Without one, the error broadcast carries no playlist id.
				if (currentlyExpanded != null) {
					playlistId = currentlyExpanded.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// below throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes the empty-string test. For example, with the flag true
				// and no name, savePlaylist is still called and then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (currentlyExpanded != null){
					Resources res = getResources();
					if (res != null) {
						// The builder takes the id and version of the current playlist, and the
						// lines below copy its timeout and track-change settings, so the expanded
						// playlist keeps them.
						playlistBuilder = new PlaylistBuilder(playlistId, currentlyExpanded.version);
						if (playlistBuilder != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							playlistBuilder.fileToDownloadTimeout = currentlyExpanded.fileToDownloadTimeout;
							playlistBuilder.newTracksAllowed = currentlyExpanded.newTracksAllowed;
							playlistBuilder.tracksToRemoveAllowed = currentlyExpanded.tracksToRemoveAllowed;
							playlistBuilder.tracksToRemove = currentlyExpanded.tracksToRemove;
							playlist = playlistBuilder
									.setItemsFromStringArrays(files, titles, descriptions, trackTypes)
									.getPlaylist();
						}
					}
				}
				
				// The builder's cancellation is checked before the null result, so a cancelled
				// build reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
				boolean playlistGenerationCancelled = ((playlistBuilder != null) 
						&& playlistBuilder.isCancelled());
				
				if (playlistGenerationCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(playlist);
						
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves on to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or an empty file name, savePlaylist ends in
				// ERROR_SAVING. CANCEL does nothing here because onStartCommand already handled
				// it.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {}
		}
	}
	
	/**
	 * The age is the time now minus the file's creation timestamp. For example, with the default
	 * 86,400,000 ms and a file created 7,200,000 ms ago, the playlist is built and the status is
	 * FRESH. A negative age (a timestamp in the future) or anything older gives STALE and a null
	 * result.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;		
		playlistFile = new PlaylistFile();
		
		boolean expired = false;
		
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// On a cancelled or failed load, no playlist is built. A failed load ends in
				// ERROR_LOADING; a cancelled one is reported by the caller.
				expired = (playlistFile.isCancelled() || (playlistFile.state == PlaylistFile.FileState.ERROR));
				
				if ((!expired)) {
					long playlistAge = (now - playlistFile.creationTimestamp);
					if ((maxAgeMillisecs <= 0l) || ((playlistAge >= 0l) && (playlistAge <= maxAgeMillisecs))) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnoe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns after the SAVED broadcast on success. A null playlist, a null or empty name, or an
	 * IOException from opening, writing, flushing or closing falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		try {
			if ((playlist != null) 
					&& (fileName != null) 
					&& !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new PlaylistFile(playlist);
				
				if (playlistFile != null) {
					// The file is marked as writing before the stream opens, and it becomes SAVED
					// or ERROR depending on the outcome.
					playlistFile.state = PlaylistFile.FileState.SAVING;
					
					DataOutputStream os = null;
					try {
						os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
						playlistFile.save(os);
						playlistFile.state = PlaylistFile.FileState.SAVED;
					} catch (IOException ioe) {
						playlistFile.state = PlaylistFile.FileState.ERROR;
						throw ioe;
					} finally {
						if (os != null) {
							try {
								// The close sits in a finally block, so the stream is closed even
								// when flush fails. Any IOException is passed on to the outer
								// catch, which reports ERROR_SAVING.
								try {
									os.flush();
								} finally {
									os.close();
								}
							} catch (IOException ioe) {
								throw ioe;
							}
						}
					}
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
				return;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new status once
	 * this returns. The blocking happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the field, so every caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, which lets CANCEL reach a step
	 * already running on the worker thread. The intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFile.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
