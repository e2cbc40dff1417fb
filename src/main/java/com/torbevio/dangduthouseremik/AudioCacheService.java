/*
 * Runs a cache of downloaded audio files as an Android service: it owns a CacheStore map keyed by
 * source URI, relays its calls to that map, and turns lifecycle broadcasts from the downloader,
 * saver and loader services into its own AudioCache broadcasts. Downloads, saves and loads all run
 * elsewhere: this service starts FileDownloader, AudioCacheSaver or AudioCacheLoader with an
 * intent, then waits for their broadcasts to update the map. Every state change on the map goes
 * through one listener, which broadcasts STATUS_CHANGE and forwards the change to any listener a
 * client has set. Saving and loading are tracked by file name, so replies about other files are
 * ignored, and a load queued in pendingFileName runs once the current save ends.
 */
package com.torbevio.dangduthouseremik;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * Handles FileDownloader broadcasts, but only for URIs already in the map. Each branch first
	 * sets the item's state, which fires STATUS_CHANGE through the store listener, and then
	 * re-broadcasts the event under the AudioCache action with the same extras.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This test is a separate if and does not join the else-if chain below; the two
			// actions differ, so at most one branch still runs.
			if("com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
				if((from != null) && (from.length() > 0)  && cacheStore.contains(from)) {
					String to = intent.getStringExtra("com.example.dangduthouseremik.extra.TO_PATH");
					cacheStore.setState(from, CacheItem.CacheState.DOWNLOADING);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", from);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.TO_PATH", to);
					sendBroadcast(broadcastIntent);
				}
			}
			// The AUTOPLAY flag that FileDownloader echoes back is passed on, so a client that
			// asked for autoplay can start playback only when the file is complete.
			if("com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
				if((from != null) && (from.length() > 0) && cacheStore.contains(from)) {
					String to = intent.getStringExtra("com.example.dangduthouseremik.extra.TO_PATH");
					// The item is marked downloaded before its state changes, so a listener that
					// reacts to DOWNLOADED already sees the item as cached.
					cacheStore.setDownloaded(from, true);
					cacheStore.setState(from, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.example.dangduthouseremik.extra.AUTOPLAY", false);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", from);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.TO_PATH", to);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);

				}				
			}
			else if("com.example.dangduthouseremik.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
				if((from != null) && (from.length() > 0) && cacheStore.contains(from)) {
					cacheStore.setState(from, CacheItem.CacheState.CANCELLED);
				}
			}
			else if("com.example.dangduthouseremik.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
				if((from != null) && (from.length() > 0) && cacheStore.contains(from)) {
					cacheStore.setState(from, CacheItem.CacheState.ERROR);
					String errorMsg = intent.getStringExtra("com.example.dangduthouseremik.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader is passed on; otherwise a plain
					// ERROR with no message is sent.
					if((errorMsg != null) && (errorMsg.length() > 0))  broadcastError(errorMsg);
					else broadcastError();
				}
			}
		}
	};
	
	/**
	 * Handles the end of a save. SAVED, CANCELLED and ERROR each clear the saving state only when
	 * the reply names the file currently being saved, then start any load that was queued in
	 * pendingFileName while the save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.dangduthouseremik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName)) {
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					
					saving = false;
					savingFileName = "";
					// A load is started only after savingFileName has been cleared. For example, a
					// save of a.dat with a.dat pending then runs loadCache("a.dat"), which reads
					// the file just written.
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}				
			}
			else if("com.example.dangduthouseremik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName)) {
					
					broadcastCancelled(filename);
					
					saving = false;
					savingFileName = "";
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}				
			}
			else if("com.example.dangduthouseremik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(savingFileName)) {					
					broadcastError();
					
					saving = false;
					savingFileName = "";
					if((pendingFileName != null) && (pendingFileName.length() > 0)) {
						loadCache(pendingFileName);
						pendingFileName =  "";
					}
				}				
			}
		}
	};
	
	/**
	 * Handles the end of a load, again only for the file named in loadingFileName. On LOADED, the
	 * parcelled map from the loader replaces the service's current map completely.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.dangduthouseremik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					// Items held in the old map are dropped here, and the new map has no listener
					// yet, so one is attached just below.
					cacheStore = intent.<AudioCacheMap>getParcelableExtra("com.example.dangduthouseremik.extra.AUDIO_CACHE");
					
					// The pending load for this same file is now satisfied, so it will not run
					// again after the next save.
					if(filename.equals(pendingFileName)) pendingFileName = "";
					
					// Same listener as in onCreate. Without it, state changes on the loaded map
					// would send no STATUS_CHANGE broadcast and reach no client listener.
					cacheStore.setListener(new CacheStore.CacheListener() {
						@Override public void onStateChanged(String from, CacheItem.CacheState state) {
							broadcastStatus(from, state);
							if(listener != null) listener.onStateChanged(from, state);
						}
					});
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.dangduthouseremik.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);					
					
					// The loading state is cleared only after LOADED has been sent, and
					// loadedFileName has already been set, so onDestroy saves back to the file
					// that was loaded.
					loading = false;
					loadingFileName = "";
				}				
			}
			else if("com.example.dangduthouseremik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFileName)) {
					
					broadcastCancelled(filename);
					
					loading = false;
					loadingFileName = "";
				}				
			}
			else if("com.example.dangduthouseremik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFileName)) {					
					broadcastError();						

					loading = false;
					loadingFileName = "";						
				}				
			}
		}
	};
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * The saving and loading fields are written by this class but never read by it; the file-name
	 * fields are what the receivers and the saveCache/loadCache guards compare against.
	 */
	private boolean saving;
	private String savingFileName;
	private boolean loading;
	private String loadingFileName;
	/**
	 * The file the current map came from. It stays empty until a load succeeds, and while empty,
	 * onDestroy does not save.
	 */
	String loadedFileName = "";
	/**
	 * A file to load after the current save finishes. An empty string means none; it is cleared
	 * when that load starts.
	 */
	String pendingFileName = "";
	/**
	 * Client listener, set through setListener. It receives the same state changes that are
	 * broadcast as STATUS_CHANGE.
	 */
	private CacheStore.CacheListener listener;
	private final Handler handler = new Handler();
	
	/**
	 * The map that every CacheStore method on this service delegates to. It becomes null after
	 * onDestroy, and the delegates then return empty defaults.
	 */
	CacheStore cacheStore = new AudioCacheMap();
	
	@Override public void onCreate() {
        // Makes sure the service never writes into the shared AudioCacheMap.defaultCache instance.
        if((cacheStore == null) || (cacheStore == AudioCacheMap.defaultCache)) {
		        cacheStore = new AudioCacheMap();
        } // End if
        
        cacheStore.setListener(new CacheStore.CacheListener() {
			@Override public void onStateChanged(String from, CacheItem.CacheState state) {
				broadcastStatus(from, state);
				if(listener != null) listener.onStateChanged(from, state);
			}
		});
        
        // Each receiver is created and registered only once, and onDestroy unregisters it and sets
        // it to null. The saver and loader trackers are reset together with their registration.
        if(downloaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADED");
        	filter.addAction("com.example.dangduthouseremik.FileDownloader.broadcast.DOWNLOADING");
        	filter.addAction("com.example.dangduthouseremik.FileDownloader.broadcast.CANCELLED");
        	filter.addAction("com.example.dangduthouseremik.FileDownloader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	if(downloaderReceiver != null) {
        		registerAppReceiver(downloaderReceiver, filter);            		
        	} // End if
        } // End if
        
        if(saverReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.example.dangduthouseremik.AudioCacheSaver.broadcast.SAVED");
        	filter.addAction("com.example.dangduthouseremik.AudioCacheSaver.broadcast.CANCELLED");
        	filter.addAction("com.example.dangduthouseremik.AudioCacheSaver.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	saverReceiver = new AudioCacheSaverReceiver();
        	if(saverReceiver != null) {        		
        		registerAppReceiver(saverReceiver, filter);
        		saving = false;
                savingFileName = "";
        	} // End if
        } // End if
        
        if(loaderReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.example.dangduthouseremik.AudioCacheLoader.broadcast.LOADED");
        	filter.addAction("com.example.dangduthouseremik.AudioCacheLoader.broadcast.CANCELLED");
        	filter.addAction("com.example.dangduthouseremik.AudioCacheLoader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	loaderReceiver = new AudioCacheLoaderReceiver();
        	if(loaderReceiver != null) {        		
        		registerAppReceiver(loaderReceiver, filter);
        		loading = false;
                loadingFileName = "";
        	} // End if
        } // End if       
	} // End onCreate
	
	/**
	 * From API 33 (TIRAMISU) on, registering a receiver for non-system broadcasts needs an export
	 * flag. RECEIVER_NOT_EXPORTED keeps these receivers from taking broadcasts sent by other apps.
	 * Older versions use the call without the flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * The receivers are unregistered first, so no reply can arrive after this point. Because of
	 * that, a save started here gets no SAVED handling in this instance.
	 */
	@Override public void onDestroy() {
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		} // End if
		
		// Clearing savingFileName before the save below matters: saveCache ignores a file name
		// equal to savingFileName, so a save of the same file still in progress would otherwise
		// block this final save.
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver); 
			saverReceiver = null;
			saving = false;
            savingFileName = "";
		} // End if
		
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
            loadingFileName = "";
		} // End if
		
		
		// Persist the current cache to file
        saveCache(loadedFileName);
               
        // The save above reads cacheStore, so the store is detached and set to null only
        // afterwards. saveCache returns early if cacheStore is null.
        if(cacheStore != null) cacheStore.setListener(null);
        cacheStore = null;
	} // End onDestroy
	
	/**
	 * Dispatches command intents by action. Save and load fall back to a default file name when no
	 * FILENAME extra is given, and DOWNLOAD and DELETE take the source URI from FROM_URI.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.example.dangduthouseremik.AudioCache.action.START")) {
			// Nothing
		}
		else if(action.equals("com.example.dangduthouseremik.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
			if((filename == null) || (filename.length() == 0)) filename = "com.example.dangduthouseremik_cache.dat";
			saveCache(filename);
		}
		else if(action.equals("com.example.dangduthouseremik.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.dangduthouseremik.extra.FILENAME");
			if((filename == null) || (filename.length() == 0)) filename = "com.example.dangduthouseremik_cache.dat";
			loadCache(filename);
		}
		else if(action.equals("com.example.dangduthouseremik.AudioCache.action.SET_ITEM")) {
			// Nothing
		}
		else if(action.equals("com.example.dangduthouseremik.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.dangduthouseremik.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.dangduthouseremik.extra.AUTOPLAY", false);
			requestDownload(from, overwrite, autoplay);
		}
		else if(action.equals("com.example.dangduthouseremik.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.example.dangduthouseremik.extra.FROM_URI");
			deleteItem(from);
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted to replay these
		// commands.
		return START_NOT_STICKY;
	}
		
	/**
	 * Binds clients to the service instance through the wrapper, so they can call the public
	 * methods directly.
	 */
	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinderWrapper<AudioCacheService>(this);
	}
	
	/**
	 * Returning true makes Android call onRebind, not onBind, when clients bind again after all of
	 * them have unbound.
	 */
	@Override public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Returns true if the file is already on disk or a download was started, and false for a null
	 * or empty URI, a missing map, or no network. A cached item is served without any network
	 * check.
	 */
	public final boolean requestDownload(final String from, boolean overwrite, boolean autoplay) {
		if((cacheStore == null) || (from == null) || (from.length() <= 0)) return false; 
					
		// Both the map entry and the actual file are needed. For example, with overwrite false and
		// the item marked cached but its file deleted, this check fails and the file is downloaded
		// again.
		if(!overwrite && cacheStore.isCached(from)) {
			String to = cacheStore.getFilePath(from);
			if((new File(to)).exists()) {
				cacheStore.setState(from, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(from, to, autoplay);
				return true;
			} // End if
		} // End if
		
		// The network is checked only after the cache check, so cached files stay available while
		// offline.
		if(!NetworkUtils.isOnline()) return false;
		
		// QUEUED is set before the path is made, so clients see the request at once. The directory
		// is created so that FileDownloader can write into it.
		cacheStore.setState(from, CacheItem.CacheState.QUEUED);
		
		(new File(cacheStore.getDirectory())).mkdirs();
		String to = cacheStore.makePath(from);
		cacheStore.setPath(from, to);			
		
		// FileDownloader gets the destination path that was just stored, accepts only audio types,
		// and rejects text/html responses. It reports back through the broadcasts handled by
		// FileDownloaderReceiver.
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", from);
		intent.putExtra("com.example.dangduthouseremik.extra.TO_PATH", cacheStore.getFilePath(from));
		intent.putExtra("com.example.dangduthouseremik.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.example.dangduthouseremik.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.example.dangduthouseremik.extra.OVERWRITE", false);
		
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.dangduthouseremik.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        
		startService(intent);
		return true;
	}
	
	/**
	 * The CacheStore methods below pass straight through to the current map. Once the map is null,
	 * they return false, NONE, an empty item or an empty string, and the setters do nothing.
	 */
	@Override public final boolean contains(String from) {
		if(cacheStore == null) return false;
		else return cacheStore.contains(from);
	}
	
	@Override public final boolean isCached(String from) {
		if(cacheStore == null) return false;
		else return cacheStore.isCached(from);
	}
	
	@Override public final CacheItem.CacheState getState(String from) {
		if(cacheStore == null) return CacheItem.CacheState.NONE;
		else return cacheStore.getState(from);
	}
	
	@Override public final CacheItem getItem(String from){
		if (cacheStore != null) {
			return cacheStore.getItem(from); 
		} else {
			return CacheItem.empty();
		}
	}
	
	@Override public final void setProgress(String from, int progress) {
		if(cacheStore != null) cacheStore.setProgress(from, progress); 
	}
	
	@Override public final void setProgress(String from, int progress, CacheItem.CacheState state) {
		if(cacheStore != null) cacheStore.setProgress(from, progress, state); 
	}
	
	@Override public final void setState(String from, CacheItem.CacheState state) {
		if(cacheStore != null) cacheStore.setState(from, state); 
	}
	
	@Override public final void setPath(String from, String to) {
		if(cacheStore != null) cacheStore.setPath(from, to);
	}
	
	@Override public final void setDownloaded(String from, boolean complete) {
		if(cacheStore != null) cacheStore.setDownloaded(from, complete);
	}
	
	@Override public final String getFilePath(String from) {
		if(cacheStore == null) return "";
		else return cacheStore.getFilePath(from);
	}
	
	@Override public final String getPartPath(String from) {
		if(cacheStore == null) return "";
		else return cacheStore.getPartPath(from);
	}
	
	@Override public final String makePath(String from) {
		if(cacheStore == null) return "";
		else return cacheStore.makePath(from);
	}
	
	@Override public final String getDirectory() {
		if(cacheStore == null) return "";
		else return cacheStore.getDirectory();
	}
	
	/**
	 * Only stores the client listener; the map keeps its own internal listener, which forwards to
	 * this one.
	 */
	@Override public final void setListener(CacheStore.CacheListener cacheListener) {        
		listener = cacheListener;
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map parcelled into the intent. The result arrives
	 * later through AudioCacheSaverReceiver.
	 */
	final void saveCache(String filename) {
		// A second request for the file already being saved is dropped. A request for a different
		// file replaces savingFileName, so a reply about the earlier file is then ignored.
		if((filename == null) || (filename.length() <= 0) || (cacheStore == null)
				|| filename.equals(savingFileName)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);		
		// The cast needs the store to be an AudioCacheMap, the parcelable type. A map from the
		// loader or from onCreate meets this.
		intent.putExtra("com.example.dangduthouseremik.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
		intent.putExtra("com.example.dangduthouseremik.extra.FILENAME", filename);
		saving = true;
        savingFileName = filename;
		startService(intent);
	}

	/**
	 * Starts AudioCacheLoader for the file and waits for AudioCacheLoaderReceiver. A repeated
	 * request for the file already loading is ignored.
	 */
	final void loadCache(String filename) {
		if((filename == null) || (filename.length() <= 0) || (cacheStore == null) 
				|| filename.equals(loadingFileName)) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.example.dangduthouseremik.extra.FILENAME", filename);
		loading = true;
		loadingFileName = filename;
		startService(intent);
		
		// A direct load satisfies a queued load of the same file, so the saver receiver will not
		// start it a second time.
		if(filename.equals(pendingFileName)) pendingFileName = "";
	}

	/**
	 * Returns true as soon as deletion has started or nothing needed deleting; the real result of
	 * an existing file's deletion arrives later as DELETED or ERROR. It returns false if the map
	 * is missing, the URI is empty, the device is offline or the item is not cached.
	 */
	public final boolean deleteItem(final String from) {
		if(cacheStore == null) return false;
		if((from == null) || (from.length() <= 0)) return false;
        if(!NetworkUtils.isOnline()) return false;
        
        if(!cacheStore.isCached(from)) return false;

        final String to = cacheStore.getFilePath(from);
		if((to != null) && (to.length() > 0)) {
			
			// An existing file is deleted by DeleteFileTask off the calling thread, and the map is
			// updated only in its callback.
			File file = new File(to);
			if(file.exists()) {
				(new DeleteFileTask(new DeleteFileTask.DeleteCallback() {				
					// On success, the entry is kept but marked as not downloaded and READY, so it
					// can be downloaded again. On failure, an ERROR with a localized message
					// naming the path is sent, and the item's state is left unchanged.
					@Override public void onDeleted(boolean success) {
						if(success) {
							cacheStore.setDownloaded(from, false);
							cacheStore.setState(from, CacheItem.CacheState.READY);			
							broadcastDeleted(from, to);
						}
						else {
							String errorMsg = getString(R.string.unable_to_delete_file, to);
							Intent intent = new Intent();
							intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.example.dangduthouseremik.extra.ERROR_MESSAGE", errorMsg);
							intent.putExtra("com.example.dangduthouseremik.extra.FILE", from);
							sendBroadcast(intent);
						}
					}
				})).execute(to);
			}
			else {
				// A file already missing from disk needs no delete; only the map is brought back
				// in line.
				cacheStore.setDownloaded(from, false);
				cacheStore.setState(from, CacheItem.CacheState.READY);
				return true;
			} // End if
		} // End if
		
		// Also reached when the stored path is empty: nothing is changed, yet true is returned.
		return true;
	}
		
	/**
	 * Sent when requestDownload finds the file already on disk; the AUTOPLAY flag is carried so
	 * clients can react as they would to DOWNLOADED.
	 */
	final void broadcastAlreadyInCache(String from, String to, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", from);
		intent.putExtra("com.example.dangduthouseremik.extra.TO_PATH", to);
		intent.putExtra("com.example.dangduthouseremik.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", from);
		intent.putExtra("com.example.dangduthouseremik.extra.TO_PATH", to);
		sendBroadcast(intent);
	}
	
	/**
	 * The state travels as its enum name, so receivers map it back with CacheState.valueOf. FILE
	 * holds the source URI, not a path.
	 */
	final void broadcastStatus(String from, CacheItem.CacheState state) {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dangduthouseremik.extra.STATUS", state.name());
        intent.putExtra("com.example.dangduthouseremik.extra.FILE", from);
        sendBroadcast(intent);
	}
	
	/**
	 * FILE is always an empty string here, since these errors are not tied to one cached item.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dangduthouseremik.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(String errorMsg) {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dangduthouseremik.extra.ERROR_MESSAGE", errorMsg);
		intent.putExtra("com.example.dangduthouseremik.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Puts its argument in FILENAME; both callers pass the cache file name of a cancelled save or
	 * load.
	 */
	final void broadcastCancelled(String from) {
		Intent intent = new Intent();
		intent.setAction("com.example.dangduthouseremik.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dangduthouseremik.extra.FILENAME", from);
		sendBroadcast(intent);
	}
}
