/*
 * Runs an audio playlist screen that drives a bound AudioService with start-service intents and
 * mirrors its state in play and pause buttons, a seek bar and time labels, while shuffle and
 * repeat modes are kept in shared preferences. In onCreate the playlist is either built at once
 * from string-array resources or, when it is expandable, requested from
 * Audio203871_PlaylistManager, whose broadcasts later replace the local playlist and sync it into
 * the service. onStart binds the service and registers the broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so the two methods must stay paired. A track's
 * context menu passes through the write-settings and storage-permission steps before
 * SetRingtoneService is started. The track info dialog is filled by background metadata tasks
 * whose callbacks post back to the main thread.
 */
package com.torbevio.dangduthouseremik;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio203871
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener
{
  /**
   * getEventName lowercases this prefix and appends "_event", giving "audio_event".
   */
  private static final String EVENT_PREFIX = "Audio";
  /**
   * Cache file that cacheConnection asks the AudioCacheService to load, or to switch to after
   * saving whichever file the service had loaded before.
   */
  private static final String CACHE_FILENAME = "Audio203871_cache.dat";
  /**
   * Position of this class in activity_000_classes. onCreate resolves it once, and it stays -1
   * when no entry matches.
   */
  int activityIndex = -1;
  /**
   * The context menu group id (1 ringtone, 2 notification, 3 alarm) and track index are kept
   * across the write-settings screen, the rationale dialog and the permission request. -1 means
   * nothing is pending, and every path that ends the flow resets both fields to -1.
   */
  private int pendingRingtoneType = -1;
  private int pendingTrackIndex = -1;
  private static boolean firstRunPending = true;
  /**
   * Static, so all instances of this activity share one checker, which isParentReachable queries.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Refreshed from PodcastPreferences at every onStart.
   */
  private PlaybackType playbackType = PlaybackType.STREAM;
  /**
   * A single Toast is reused by showToast, so each announcement replaces the text of the last one
   * and does not queue a new toast.
   */
  private Toast toast = null;
  /**
   * activeTint colours play, pause, prev, next, the time labels, the title and any mode icon that
   * is switched on. applyThemeColors recomputes it from the toolbar theme or from the swatch text
   * colour.
   */
  private int activeTint = -536870913;
  /**
   * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors derives it from
   * activeTint.
   */
  private int inactiveTint = -536870913;
  /**
   * Last text written to the track title. It is saved in instance state and shown again when
   * onCreate restores it.
   */
  private String statusText;
  /**
   * serviceBound turns true only in onServiceConnected. serviceBindRequested stops a second
   * bindService call in the gap between asking and connecting. onStop clears both after unbinding,
   * so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These four flags are checked twice, once when the context menu is built and again when an
   * entry is selected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When true, the share item is always shown in the action bar with an icon. Otherwise it is
   * removed from the menu.
   */
  private boolean shareInActionBar = true;
  /**
   * onStop cancels this task and drops the reference, so a later sync would need a fresh instance.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Flipped by every blinkTimer tick to alternate the current-time label between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity, the main thread, so Runnables posted from
   * task callbacks touch dialogs and views there.
   */
  private final Handler handler = new Handler();
  private int displayRotationValue = -1;
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      // Dispatch is by view id. Any other clicked view falls through every branch and nothing
      // happens.
      int viewId = view.getId();
      if (viewId == R.id.play)
      {
        if (audioService != null)
        {
          // Play hands the whole local playlist to the service and zeroes savedPosition. The
          // service then starts the playlist's current index from the beginning, or index 0 when
          // there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.savedPosition = 0;
          Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startPlayIntent.putExtra("com.torbevio.dangduthouseremik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          // Player type 0 matches the value sent with the bind intent in onStart.
          startPlayIntent.putExtra("com.torbevio.dangduthouseremik.extra.PLAYER_TYPE", 0);
          startService(startPlayIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (viewId == R.id.prev)
      {
        // When the service is on this playlist, the service steps back itself. Otherwise only the
        // local current index moves, and the list is redrawn so the highlighted row follows.
        if (isPlayingCurrentPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        // Mirrors the prev branch. A local step is reported to the playlist as a MANUAL advance.
        if (isPlayingCurrentPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        // Toggles between two states. Any mode other than SEQUENTIAL counts as on and switches
        // back to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is persisted and
        // announced in a toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  @Override
  public final void onTrackClick(int position)
  {
    // Negative positions are ignored, so a row without a resolved adapter position starts nothing.
    if (position >= 0)
    {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  
  @Override
  public final void onTrackContextMenu(ContextMenu menu, int position)
  {
    // The menu is built only for an index the playlist accepts. The group id encodes the action
    // and the item id carries the track position, which onContextItemSelected reads back.
    boolean isValid = (playlist != null) && (playlist.isValidIndex(position));
    if (isValid)
    {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        // Track info (group 6) is offered only when the item exists, because the lookup needs its
        // uri and type.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony, the same test that startSetRingtone repeats
      // before setting a ringtone.
      if ((ringtoneMenuEnabled) && (isTelephonyAvailable())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean result;
    // The item id is the track position taken from onTrackContextMenu. An id of -1 carries no
    // position, so the item is handed to the superclass.
    if (itemId != -1)
    {
      result = true;
      // Groups 1 to 4 and 6 come from onTrackContextMenu, and groups 11 to 19 are also handled
      // here. Any other group returns the superclass result straight away.
      switch (item.getGroupId())
      {
      case 1: 
        // Setting a sound takes two gates. If write-settings is missing, a dialog leads to the
        // system screen that returns through onActivityResult with code 50. The storage permission
        // is then checked or requested. Both steps record the group and index in the pending
        // fields.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, itemId);
          } else {
            showWriteSettingsDialog(1, itemId);
          }
        }
        break;
      case 2: 
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, itemId);
          } else {
            showWriteSettingsDialog(2, itemId);
          }
        }
        break;
      case 3: 
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, itemId);
          } else {
            showWriteSettingsDialog(3, itemId);
          }
        }
        break;
      case 4: 
        if (shareMenuEnabled)
        {
          // The share text comes from buildTrackDescription and falls back to the activity title
          // when it comes back empty.
          Intent shareActionIntent = null;
          if (playlist != null)
          {
            AudioItem selectedTrack = playlist.getItem(itemId);
            if (selectedTrack != null)
            {
              String contextMenuText = buildTrackDescription(selectedTrack);
              if (contextMenuText.length() == 0) {
                contextMenuText = getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityIndex));
              }
              shareActionIntent = new Intent(Intent.ACTION_SEND);
              shareActionIntent.setType("text/plain");
              shareActionIntent.putExtra(Intent.EXTRA_TEXT, contextMenuText);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareActionIntent != null) {
            startActivity(shareActionIntent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            // The item is remembered so that onPrepareDialog for dialog 3 starts the lookup for
            // it. It is also saved in instance state, so recreation restarts the lookup.
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 11: 
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(itemId);
          // Groups 11 and 12 download only cacheable, non-live items, with autoplay requested by
          // 11 and not by 12. A bound cache service is called directly; otherwise a DOWNLOAD
          // intent starts AudioCacheService.
          if ((selectedTrack != null) && (selectedTrack.isCacheable()) && (!selectedTrack.type.isLiveStream()))
          {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(selectedTrack.uri, false, true);
            } else {
              Intent itemIntent = new Intent("com.example.dangduthouseremik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              itemIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", selectedTrack.uri);
              itemIntent.putExtra("com.example.dangduthouseremik.extra.AUTOPLAY", true);
              startService(itemIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(itemId);
          if ((selectedTrack != null) && (selectedTrack.isCacheable()) && (!selectedTrack.type.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(selectedTrack.uri, false, false);
            } else {
              Intent itemIntent = new Intent("com.example.dangduthouseremik.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              itemIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", selectedTrack.uri);
              itemIntent.putExtra("com.example.dangduthouseremik.extra.AUTOPLAY", false);
              startService(itemIntent);
            }
          }
        }
        break;
      case 13: 
        // Cancelling needs a bound cache service with a cacheStore. The CANCEL intent goes to
        // FileDownloader through the cache service's own context.
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null)
          {
            String uri = selectedTrack.uri;
            if ((audioCacheService.cacheStore != null) && (uri != null) && (uri.length() > 0))
            {
              CacheItem.CacheState state = audioCacheService.cacheStore.getState(uri);
              // only a running download can be cancelled
              if ((state != CacheItem.CacheState.QUEUED) && (state == CacheItem.CacheState.DOWNLOADING))
              {
                Intent cancelIntent = new Intent("com.example.dangduthouseremik.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", uri);
                audioCacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;
      case 14: 
        // Groups 14 and 15 both start the selected track through playTrackAt.
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 15: 
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16: 
        if ((audioService != null) && (playlist != null))
        {
          // Pause acts only when the selected row is the current track of the playlist the service
          // holds. savedPosition is zeroed and autoplay turned off before the pause intent is
          // sent.
          boolean isSelectedTrackPlaying = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(itemId));
          if (isSelectedTrackPlaying)
          {
            audioService.savedPosition = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;
      case 17: 
        if ((audioService != null) && (playlist != null))
        {
          boolean isSelectedTrackPlaying = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(itemId));
          if (isSelectedTrackPlaying)
          {
            audioService.savedPosition = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          // Reset progress. On the playing track it seeks to 0 and clears the stored cache
          // progress. On other tracks it clears only the stored progress, which needs a bound
          // cache service. The list is redrawn only when something changed.
          boolean isSelectedTrackPlaying = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(itemId));
          boolean playlistChanged = false;
          if (isSelectedTrackPlaying)
          {
            audioService.savedPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
            }
            playlistChanged = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
            playlistChanged = true;
          }
          if (playlistChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          AudioItem selectedTrack = playlist.getItem(itemId);
          if (selectedTrack != null)
          {
            // With a bound cache service the item is deleted directly and the break leaves the
            // switch. Otherwise a DELETE intent asks AudioCacheService to do it.
            if (audioCacheService != null)
            {
              audioCacheService.deleteItem(selectedTrack.uri);
              break;
            }
            Intent deleteIntent = new Intent("com.example.dangduthouseremik.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.example.dangduthouseremik.extra.FROM_URI", selectedTrack.uri);
            startService(deleteIntent);
          }
        }
        break;
      default: 
        return super.onContextItemSelected(item);
      }
    }
    else
    {
      result = super.onContextItemSelected(item);
    }
    // Every handled group yields true, whether or not its action could run.
    return result;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio203871_activity_title);
    
    // The playback controls are inflated from a ViewStub into the music_controls layout before any
    // of their buttons are looked up below.
    ViewStub musicControlsStub = findViewById(R.id.music_controls);
    if (musicControlsStub != null)
    {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id instead of assigning a new one.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsContainer = musicControlsStub.inflate();
      if (musicControlsContainer == null) {
        // Hides the stub when nothing was inflated.
        musicControlsStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are cached in fields and looked up only when null, because
    // updatePlayPauseButtons reuses them.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    // The layout manager is kept in a field so that savePosition can read the first visible row
    // and refreshPlaylistAdapter can scroll back to it.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Resolved once, as this class's position in activity_000_classes with each entry prefixed by
    // the package name. For example, the entry "Audio203871" matches
    // "com.torbevio.dangduthouseremik.Audio203871". It stays -1 when no entry matches.
    // ActivityNames uses it for the share fallback text.
    if (activityIndex == -1)
    {
      String[] activitiesArray = getResources().getStringArray(R.array.activity_000_classes);
      
      String prefix = getPackageName() + ".";
      
      int currentActivityIndex = -1;
      String currentActivityClassName = getClass().getName();
      for (int i = 0; i < activitiesArray.length; i++) {
        if (currentActivityClassName.equals(prefix + activitiesArray[i]))
        {
          currentActivityIndex = i;
          break;
        }
      }
      activityIndex = currentActivityIndex;
    }
    // trackInfoWasOpen is true when a lookup item was saved or the info dialog was showing. It
    // makes the playlist load below use a zero maximum age.
    boolean trackInfoWasOpen = false;
    if (savedInstanceState != null)
    {
      // These keys must match the ones written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastErrorHtml = savedInstanceState.getString("LastBad7Html");
      
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoWasOpen = (gettingTrackInfoItem != null) || (showingTrackInfo);
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    pendingRefresh = false;
    // While the manager is already loading, the local playlist stays unset. The PLAYLIST_LOADED or
    // PLAYLIST_EXPANDED broadcast supplies it later.
    boolean playlistIsLoading = Audio203871_PlaylistManager.isLoading(this);
    if (!playlistIsLoading)
    {
      // An expandable playlist is loaded from the manager's saved JSON. Otherwise it is built here
      // synchronously from the four parallel string arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // At most one day old. A pending or open track info dialog passes 0 instead.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        if ((showingTrackInfo) || (trackInfoWasOpen)) {
          maxAge = 0L;
        }
        loadPlaylistIfStale(maxAge);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // expandPlaylist uses the same id string, so both paths build playlists under one id.
        builder.id = "Audio203871/playlist_679393_661729_203871";
        builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;
        
        Resources resources = getResources();
        builder.setItemsFromStringArrays(resources
        
          .getStringArray(R.array.Audio203871_track_files), resources
          .getStringArray(R.array.Audio203871_track_titles), resources
          .getStringArray(R.array.Audio203871_track_descriptions), resources
          .getStringArray(R.array.Audio203871_track_types));
        
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        // The modes come from shared preferences, so the user's last shuffle and repeat choices
        // apply to the rebuilt playlist.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        playlist = builder.getPlaylist();
        
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null) {
        // Only on a fresh start are these flags computed here. After recreation the restored
        // values are kept.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
      }
      if (Audio203871_PlaylistManager.isExpanding(this)) {
        showRefreshMenuItem();
      }
    }
    // The hardware volume keys change music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // The current display rotation is stored once per creation.
      displayRotationValue = display.getRotation();
    }
    // -1 means no swatch text colour yet, so the tints are resolved from the toolbar theme.
    applyThemeColors(-1);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    // Request codes are the context menu group ids passed through ensureStoragePermission. Group 3
    // (alarm) is passed on as ringtone type 4. An empty grantResults counts as denied.
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending request is cleared whatever the outcome, including for request codes the
    // superclass handled.
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    // Code 50 comes from showWriteSettingsDialog. The result code is ignored and the permission is
    // checked again. Once it is granted, the saved group and index move on to the
    // storage-permission step.
    case 50: 
      if (canWriteSettings())
      {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog)
  {
    super.onPrepareDialog(dialogId, dialog);
    // Dialog 2 shows the collected track info and dialog 3 is the progress dialog shown during the
    // lookup. For each optional section the heading, divider and text are shown or hidden
    // together. An empty string counts as absent.
    if (dialogId == 2) {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the track_has_no_title string instead.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        boolean haveArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
        if (haveArtist)
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistDivider != null) {
            artistDivider.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumDivider = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        boolean haveAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
        if (haveAlbum)
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumDivider != null) {
            albumDivider.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearDivider = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        boolean haveYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
        if (haveYear)
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearDivider != null) {
            yearDivider.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        boolean haveShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
        if (haveShoutcast)
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastDivider != null) {
            shoutcastDivider.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        boolean haveDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
        if (haveDescription)
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            // The scroll is posted so it runs after the dialog has laid out. trackInfoScrollY
            // holds the offset saved in onSaveInstanceState and is reset to 0 for a fresh show.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionDivider != null) {
            descriptionDivider.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == 3) {
      final AudioItem item = gettingTrackInfoItem;
      if (item != null)
      {
        // For a live stream the remote metadata is fetched only when the uri differs from
        // lastErrorHtml. A matching uri shows empty metadata at once.
        boolean isLiveStream = item.type.isLiveStream();
        if (isLiveStream)
        {
          if (differsFromLastError(item.uri))
          {
            gettingTrackInfoItem = item;
            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
            {
              @Override
              public final void onTrackInfo(StreamMetadata metadata)
              {
                showTrackInfo(item, metadata);
              }
            };
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, StreamMetadata.empty());
          }
        }
        else
        {
          gettingTrackInfoItem = item;
          TrackInfoTask.Callback callback1 = new TrackInfoTask.Callback()
          {
            @Override
            public final void onTrackInfo(StreamMetadata metadata)
            {
              showTrackInfo(item, metadata);
            }
          };
          // Asset tracks are opened from the APK assets, with the playlist folder prefixed when
          // set. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
          if (item.isAsset())
          {
            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback1);
            trackInfoTask = localTask;
            try
            {
              String fileName = item.uri;
              String folder = playlist.folder;
              if ((folder != null) && (!"".equals(folder))) {
                fileName = folder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              localTask.execute(afd);
            }
            catch (IOException e)
            {
              // On failure the lookup state is cleared and the dialog is shown with null metadata,
              // which setTrackInfoFromMetadata treats like empty metadata.
              e.printStackTrace();
              
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    showTrackInfo(item, null);
                  }
                });
              }
            }
          }
          else
          {
            // Any other non-live track is looked up by its uri in a background load task.
            TrackInfoLoadTask loadTask = new TrackInfoLoadTask(callback1);
            trackInfoTask = loadTask;
            loadTask.execute(item.uri);
          }
        }
      }
      else if (handler != null)
      {
        // With no item there is nothing to look up, so the progress dialog is removed in a posted
        // Runnable that runs after this prepare call returns.
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2: 
      // trackInfoView is inflated when dialog 2 is created and is kept, so onPrepareDialog and
      // onSaveInstanceState can find its children on later showings.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.track_info_dialog_title);
      dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Both OK and cancel clear the flag, so the dialog is not reopened after recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling the progress dialog stops the running task and forgets the item, so
          // onSaveInstanceState no longer stores it and recreation does not restart the lookup.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
      break;
    default: 
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareInActionBar)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. If a refresh began before the menu
    // existed, progressStartPending is set and the action view is expanded now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshMenuItem();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch (item.getItemId())
    {
    case R.id.share: 
      String trackDescription = "";
      // The share text prefers the service's now-playing text, skipping it when it is empty or
      // equal to no_track, and appends the item's uri for web links. For example, now-playing
      // "Song A" on a web link gives the listening_to text for "Song A", a space, then the uri.
      if ((audioService != null) && (audioService.hasMedia()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          trackDescription = getString(R.string.listening_to, title);
        } else {
          trackDescription = "";
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isWebLink()))
        {
          if (trackDescription.length() > 0) {
            trackDescription = trackDescription + " ";
          }
          trackDescription = trackDescription + audioItem.uri;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem currentTrack = playlist.getCurrentItem();
        trackDescription = buildTrackDescription(currentTrack);
      }
      if (trackDescription.length() == 0) {
        trackDescription = getString(R.string.listening_to, ActivityNames.getActivityTitle(this, activityIndex));
      }
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
      startActivity(sharingIntent);
      break;
    case R.id.stop: 
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      break;
    case R.id.refresh: 
      // The scroll position is saved before the expansion replaces the playlist, so
      // refreshPlaylistAdapter can restore it.
      savePosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // The shuffle choices always return false, and the repeat choices do so when there is no
    // playlist, so the superclass also receives the item.
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      result = false;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      result = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        result = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        result = false;
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        result = false;
      }
      break;
    case R.id.goto_current_track: 
      // This entry only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    default: 
      result = false;
    }
    // Items left unhandled, with result false, are passed to the superclass.
    return result || super.onOptionsItemSelected(item);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // In each submenu the entry matching the stored mode is checked. An unrecognised repeat mode
    // checks "off".
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
      if (shuffleSubMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem item = shuffleSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
      if (repeatSubMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
        case OFF: 
          itemId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          itemId = R.id.repeat_mode_off;
          break;
        }
        MenuItem item = repeatSubMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    
    // Every pause stores the list scroll, the player state and the current index in this
    // activity's preferences.
    savePosition();
    
    // The flag is cleared on every pause. onRetainCustomNonConfigurationInstance sets it again
    // when the activity is kept for a configuration change.
    retainingInstance = false;
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is written only when present, because its presence is what tells onCreate a lookup
    // was under way.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastErrorHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      // The scroll offset is read from the live view only while the info dialog is showing.
      // Otherwise the last stored value is saved.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    
    playbackType = PodcastPreferences.getPlaybackType(this);
    // The bind guard stops a second onStart from binding again before the first connection
    // arrives.
    if ((!serviceBound) && (!serviceBindRequested))
    {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.torbevio.dangduthouseremik.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.torbevio.dangduthouseremik.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it is not running.
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null. onStop unregisters it and nulls the
    // field, which keeps registrations one per start.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torbevio.dangduthouseremik.broadcast.STATE_CHANGED");
      filter.addAction("com.torbevio.dangduthouseremik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torbevio.dangduthouseremik.broadcast.POSITION_CHANGED");
      filter.addAction("com.torbevio.dangduthouseremik.broadcast.TRACK_CHANGED");
      filter.addAction("com.torbevio.dangduthouseremik.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torbevio.dangduthouseremik.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torbevio.dangduthouseremik.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // If the service is not yet bound, this only disables the seek bar. The connection callback
    // refreshes the controls again.
    updatePlaybackControls();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving one.
    if ((playlistExpandable) && (!Audio203871_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The activity unbinds only when it is connected. Clearing serviceBindRequested lets the next
    // onStart bind again.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The view references are dropped so that setTitleText and updatePlaybackControls look them up
    // again.
    titleView = null;
    seekBar = null;
    hideRefreshMenuItem();
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The lookup task is cancelled so its callback does not try to show dialogs on a destroyed
    // activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio203871_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.canReachParent(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int textColor)
  {
    // -1 means the swatch has no primary colour, and the control bar keeps its background. The
    // text colour is always applied.
    if (primaryColor != -1)
    {
      toolbarColor = primaryColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // When the screen returns, an expandable playlist follows the manager's stored status.
    // EXPANDED starts a new expansion, and SAVED reloads the file when it is more than a day old.
    if (playlistExpandable)
    {
      AdManager.onActivityRestarted();
      PlaylistStatus status = Audio203871_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Builds "title (artist, album, year)" from the parts that are present and appends the uri for
   * web links. Without a title it uses the uri. The result always goes through listening_to, even
   * when empty. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)" inside
   * the listening_to text.
   */
  private String buildTrackDescription(AudioItem audioItem)
  {
    String trackDescription = "";
    if (audioItem != null) {
      if ((audioItem.title != null) && (audioItem.title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          StringBuilder builder = new StringBuilder(audioItem.title + " (");
          if (hasArtist)
          {
            builder.append(artist);
            if (hasAlbum) {
              builder.append(", " + album);
            }
            if (hasYear) {
              builder.append(", " + year);
            }
          }
          else if (hasAlbum)
          {
            builder.append(album);
            if (hasYear) {
              builder.append(", " + year);
            }
          }
          else if (hasYear)
          {
            builder.append(year);
          }
          builder.append(")");
          trackDescription = builder.toString();
        }
        else
        {
          trackDescription = audioItem.title;
        }
        if (audioItem.isWebLink())
        {
          if (trackDescription.length() > 0) {
            trackDescription = trackDescription + " ";
          }
          trackDescription = trackDescription + audioItem.uri;
        }
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackDescription = audioItem.uri;
        }
      }
    }
    trackDescription = getString(R.string.listening_to, trackDescription);
    return trackDescription;
  }
  
  /**
   * type is the context menu group (1 to 3) and doubles as the permission request code.
   * onRequestPermissionsResult maps it to a RingtoneManager type.
   */
  private void ensureStoragePermission(int type, int trackIndex)
  {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (result != PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the request is made only after the user confirms. Negative, other
      // buttons or cancel clear the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int button)
          {
            switch (button)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio203871.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
              break;
            default: 
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // If the permission is already granted, the sound is set at once and the pending fields are
      // cleared.
      switch (type)
      {
      case 1: 
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default: 
        break;
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }
  
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    // One listener serves both buttons and tells them apart by the button constant it receives.
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener).create().show();
  }
  
  private void showWriteSettingsDialog(int type, int trackIndex)
  {
    pendingRingtoneType = type;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int button)
      {
        switch (button)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE: 
          // Opens the system write-settings screen for this package. It returns through
          // onActivityResult with request code 50, where the permission is checked again.
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          
          intent.setData(Uri.parse("package:com.torbevio.dangduthouseremik"));
          startActivityForResult(intent, 50);
          break;
        default: 
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Can be called from task callbacks. The task and item are cleared at once, and the dialog
   * switch is posted to the handler: remove the progress dialog, fill the fields, reset the
   * scroll, then show dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfoFromMetadata(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          differsFromLastError(item.uri);
        }
      });
    }
  }
  
  private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata)
  {
    // Metadata is compared by reference with what StreamMetadata.empty() returns, and null is
    // handled the same way. For example, item title "Radio" with stream title "Song" becomes
    // "Radio", two line separators, then "Song".
    if ((metadata != null) && (metadata != StreamMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      if (metadata.getStreamTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // The stream section lists online status, current and unique listeners, peak, maximum and
      // bitrate, one per line.
      trackInfoShoutcast = new StringBuilder()
        .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are always blanked, so onPrepareDialog hides those sections. The
    // description comes from the item itself.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  private void setTitleText(String titleText)
  {
    // statusText is updated even when the view is missing, so the text survives into instance
    // state.
    statusText = titleText;
    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }
  
  private void setTotalTimeText(String totalTimeText)
  {
    // The label is found lazily and cached for later calls.
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTimeText);
    }
  }
  
  private void setCurrentTimeText(String currentTimeText)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTimeText);
    }
  }
  
  private void resetSeekBar()
  {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    // The seek bar returns to 0 and the current-time label shows "0:00".
    setCurrentTimeText("0:00");
  }
  
  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      // The running flag stops a second schedule. The first tick fires after the timer's interval.
      if (!blinkTimer.running)
      {
        blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
        blinkTimer.running = true;
      }
    }
  }
  
  private void stopBlinking()
  {
    // Stopping needs the label as well, because the label is forced back to visible in case a tick
    // left it hidden.
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
      blinkTimer.running = false;
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  private void updatePlaybackControls()
  {
    // The seek bar is looked up again on every call, since onStop nulls the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The controls are live only while the service holds this playlist. Otherwise the seek bar
      // is disabled.
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasMedia())
        {
          // The bar's maximum is the track duration. A position or duration of -1 is shown as
          // 0:00.
          seekBar.setMax(audioService.getDuration());
          // The title is filled only when titleView is null, which is true after onStop or
          // playTrackAt clears it.
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.formatTime(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // While playing, progressUpdater is queued to refresh the bar one second later, and it
            // keeps rescheduling itself.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service still holds this playlist.
            // Programmatic setProgress calls arrive with fromUser false and are ignored.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  
  private void updatePlayPauseButtons(boolean nowPlaying)
  {
    // Exactly one of play and pause is visible. Pause shows only when the service is playing this
    // playlist.
    boolean playlistIsPlaying = (nowPlaying) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playlistIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playlistIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null)
    {
      // SHUFFLE keeps the current drawable and only switches it to the active tint. Every other
      // mode resets the drawable and uses the inactive tint.
      switch (mode)
      {
      case SEQUENTIAL: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      // ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS uses the plain repeat
      // drawable with the active tint.
      switch (mode)
      {
      case OFF: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      default: 
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  private void applyThemeColors(int textColor)
  {
    // -1 means the tint is resolved from the toolbar_theme attribute. When that attribute is
    // missing (0), activeTint keeps its previous value.
    if (textColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    }
    else
    {
      activeTint = textColor;
    }
    // The inactive tint starts as the active one and is derived from it when a toolbar theme
    // exists.
    inactiveTint = activeTint;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeTint);
    }
    ImageView icon = findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView text = findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(activeTint);
    }
    text = findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(activeTint);
    }
    icon = findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start inactive. updateShuffleIcon and updateRepeatIcon set the real tints
    // once the modes are known.
    if (icon != null) {
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    icon = findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    text = findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(activeTint);
    }
  }
  
  private static String getEventName()
  {
    // EVENT_PREFIX "Audio" becomes "audio_event".
    return EVENT_PREFIX.toLowerCase() + "_event";
  }
  
  private void expandPlaylist()
  {
    Intent playlistIntent = new Intent("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203871_PlaylistManager.class);
    
    // The manager receives, through its static setter, a playlist with this id and the current
    // modes. It also gets the four resource array ids, the JSON file name and a
    // save-after-expanding flag. The answer arrives as PLAYLIST_EXPANDED.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio203871/playlist_679393_661729_203871";
    builder.kind = Playlist.PlaylistKind.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio203871_PlaylistManager.setCurrentPlaylist(builder.getPlaylist());
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203871_track_files);
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203871_track_titles);
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203871_track_descriptions);
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203871_track_types);
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.FILENAME", "Audio203871_playlist.json");
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    // The refresh action view is expanded, or deferred until the menu exists, until
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
    showRefreshMenuItem();
  }
  
  private void refreshPlaylistAdapter()
  {
    if (recyclerView != null)
    {
      // The adapter is created once and later only swaps playlists, which keeps the RecyclerView's
      // adapter instance stable.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        // Scrolls back to the row that savePosition stored, or to row 0 when nothing is stored.
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending refresh starts track 0 when the service is stopped, or paused on another
      // playlist. The flag is then cleared.
      if ((pendingRefresh) && (playlist != null) && (audioService != null))
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        boolean haveActivePlaylist = playlist.isSamePlaylist(audioPlaylist);
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!haveActivePlaylist)))
        {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    // This preferences file is shared with setShuffleMode. valueOf throws IllegalArgumentException
    // if a stored name is not a ShuffleMode constant. The fallbacks apply only when no preferences
    // object is returned.
    SharedPreferences preferences = getSharedPreferences("com.torbevio.dangduthouseremik.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    // Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
    SharedPreferences preferences = getSharedPreferences("com.torbevio.dangduthouseremik.AudioActivity", MODE_PRIVATE);
    if (preferences != null) {
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  private void setShuffleMode(Playlist.ShuffleMode mode, String announcement)
  {
    // Switching to SHUFFLE reshuffles the local playlist, so the order changes even when shuffle
    // was already on.
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // reuse the local shuffle order so both playlists play in the same order
        boolean shuffled = false;
        if (playlist != null)
        {
          Playlist sourcePlaylist = playlist;
          // The local order is copied only when its size matches the service's item count, or when
          // the service has no items. For example, an order of 5 entries fits 5 items, but with 4
          // items the service shuffles on its own.
          if ((sourcePlaylist != null) && (sourcePlaylist.shuffleOrder != null) && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (sourcePlaylist.shuffleOrder.size() == servicePlaylist.items.size())))
          {
            servicePlaylist.shuffleOrder = new ArrayList<>(sourcePlaylist.shuffleOrder);
            shuffled = true;
          }
        }
        if (!shuffled) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.torbevio.dangduthouseremik.AudioActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the next getShuffleMode call on this thread reads the
        // new value.
        editor.commit();
      }
    }
    if ((announcement != null) && (announcement.length() > 0)) {
      showToast(announcement);
    }
  }
  
  private void setRepeatMode(Playlist.RepeatMode mode, String announcement)
  {
    // The service and the local playlist both get the mode, and the choice is persisted under
    // REPEAT_MODE.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.torbevio.dangduthouseremik.AudioActivity", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((announcement != null) && (announcement.length() > 0)) {
      showToast(announcement);
    }
  }
  
  private boolean isPlayingCurrentPlaylist()
  {
    boolean playingCurrentPlaylist = false;
    // True whenever the service holds the same playlist, whether it is playing, paused or stopped.
    if ((audioService != null) && (playlist != null))
    {
      Playlist audioPlaylist = audioService.getPlaylist();
      boolean haveActivePlaylist = playlist.isSamePlaylist(audioPlaylist);
      if (haveActivePlaylist) {
        playingCurrentPlaylist = true;
      }
    }
    return playingCurrentPlaylist;
  }
  
  private boolean canWriteSettings()
  {
    boolean result = true;
    // Before Android 6.0 (API 23) the write-settings grant does not exist, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }
  
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.SAVE", null, this, Audio203871_PlaylistManager.class);
    
    saveIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.FILENAME", "Audio203871_playlist.json");
    
    // The playlist reaches the manager through its static setter before the SAVE intent is sent.
    // The manager writes it to Audio203871_playlist.json.
    Audio203871_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
    // reacts to the second by starting an expansion.
    Intent playlistIntent = new Intent("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.action.LOAD", null, this, Audio203871_PlaylistManager.class);
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.FILENAME", "Audio203871_playlist.json");
    
    playlistIntent.putExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    
    startService(playlistIntent);
  }
  
  private boolean differsFromLastError(String uri)
  {
    // A null uri counts as not different, so a live stream without a uri never starts a remote
    // lookup.
    return (uri != null) && (!uri.equals(lastErrorHtml));
  }
  
  private void savePosition()
  {
    if (layoutManager != null)
    {
      // When no row is completely visible, -1 is stored as 0.
      int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePos == -1) {
        firstVisiblePos = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisiblePos);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void showToast(String message)
  {
    // Null or empty messages show nothing. menu-driven mode changes pass null and so stay silent.
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  private void startSetRingtone(int index, int ringtoneType)
  {
    // The checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and telephony for the ringtone type. The first failure shows a toast.
    String extState = Environment.getExternalStorageState();
    boolean extAvailable = Environment.MEDIA_MOUNTED.equals(extState);
    if (!extAvailable) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem ringtoneItem = null;
      if (playlist.isValidIndex(index)) {
        ringtoneItem = playlist.getItem(index);
      }
      if (ringtoneItem != null) {
        if (ringtoneItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if ((!isTelephonyAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // ringtoneType is already a RingtoneManager type. The service also gets the item and the
          // playlist folder, and reports back through the RINGTONE_SET and ERROR broadcasts.
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.torbevio.dangduthouseremik.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
          
          serviceIntent.putExtra("com.torbevio.dangduthouseremik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          
          serviceIntent.putExtra("com.torbevio.dangduthouseremik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(serviceIntent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  private String getTypeLabel(int type)
  {
    String label = null;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      label = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      label = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM: 
      label = getString(R.string.alarm_sound);
      break;
    default: 
      // Only the three RingtoneManager types have labels. startSetRingtone passes nothing else,
      // but any other value throws.
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return label;
  }
  
  private void playTrackAt(int itemIndex)
  {
    if (playlist != null) {
      // The local index is moved first, so the list highlights the row even when no service is
      // bound yet.
      playlist.setCurrentIndex(itemIndex);
    }
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read through the adapter's playlist, so nothing plays before
    // refreshPlaylistAdapter has created the adapter.
    AudioItem item = playlistAdapter != null ? (playlistAdapter.playlist != null ? playlistAdapter.playlist.getItem(itemIndex) : null) : null;
    if ((item != null) && 
      (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.savedPosition = 0;
      audioService.setAutoPlay(false);
      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.torbevio.dangduthouseremik.extra.TRACK_INDEX", itemIndex);
      startService(startIntent);
      // Clearing titleView makes updatePlaybackControls fill the title for the new track.
      titleView = null;
      // If the service is not bound yet, the start intent is also used to bind, and the controls
      // update when the connection arrives.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackControls();
      }
    }
  }
  
  private void showRefreshMenuItem()
  {
    // Without a menu item yet, progressStartPending makes onCreateOptionsMenu expand the action
    // view later.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressStartPending = false;
    }
    else
    {
      progressStartPending = true;
    }
  }
  
  private void hideRefreshMenuItem()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }
  
  private boolean isTelephonyAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // A missing TelephonyManager is treated as if telephony is present.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service holds this playlist.
      if (isPlayingCurrentPlaylist()) {
        if ("com.torbevio.dangduthouseremik.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.torbevio.dangduthouseremik.extra.STATE");

          // A missing or unknown state name makes valueOf throw. Paused makes the time label
          // blink, and Playing and Preparing stop it.
          switch (AudioService.PlayerState.valueOf(stateName))
          {
          case Paused: 
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          case Playing: 
            updatePlaybackControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Preparing: 
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped: 
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On Stopped the title is cleared unless it already shows the no_track text.
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTitleText("");
            }
            break;
          default: 
            break;
          }
          // The list is redrawn after every state change so the row indicators follow the player.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.torbevio.dangduthouseremik.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.torbevio.dangduthouseremik.extra.SEEK_POSITION", 0);
            
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
        }
        else if ("com.torbevio.dangduthouseremik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String title = intent.getStringExtra("com.torbevio.dangduthouseremik.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. Non-empty text is blanked while the player is stopped,
          // unless the title already shows no_track.
          if ((title != null) && (title.length() != 0))
          {
            if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              title = "";
            }
          }
          else
          {
            title = getString(R.string.no_track);
          }
          setTitleText(title);
        }
        else if ((!"com.torbevio.dangduthouseremik.broadcast.TRACK_CHANGED".equals(action)) && ("com.torbevio.dangduthouseremik.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.torbevio.dangduthouseremik.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.torbevio.dangduthouseremik.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.torbevio.dangduthouseremik.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Whether the service was on the old playlist, or had none, is decided before the field is
        // replaced, because afterwards the comparison would use the new playlist.
        boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio203871_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The loaded playlist takes the stored modes, so preferences override what the file
          // held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (playingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
          }
          updatePlaybackControls();
          // A paused service on this playlist makes the time label blink, the same as after a
          // fresh connection.
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
            startBlinking();
          }
        }
      }
      else if ("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same order as the LOADED branch. No save is sent here, because expandPlaylist asked the
        // manager to save after expanding.
        boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        Playlist expandedPlaylist = Audio203871_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.savedPosition = 0;
          }
        }
        // The refresh spinner is hidden even when the manager supplied no playlist.
        hideRefreshMenuItem();
      }
      else if ((!"com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.torbevio.dangduthouseremik.Audio203871.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusCodeName = intent.getStringExtra("com.torbevio.dangduthouseremik.PlaylistManager.extra.STATUS");
        if (statusCodeName != null)
        {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect, hiding
          // the refresh spinner.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeName);
          switch (statusCode)
          {
          case ERROR_EXPANDING: 
            hideRefreshMenuItem();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null)
      {
        Playlist.verify();
        // Compares the service's playlist with the local field playlist, by identity or field by
        // field. Both callers assign newPlaylist to that field first.
        boolean signaturesMatch = (playlist == audioPlaylist) || (((playlist instanceof Playlist)) && (EqualityUtils.areEqual(audioPlaylist.id, playlist.id)) && (EqualityUtils.areEqual(audioPlaylist.title, playlist.title)) && (EqualityUtils.areEqual(audioPlaylist.ownerClassName, playlist.ownerClassName)) && (EqualityUtils.areEqual(audioPlaylist.folder, playlist.folder)) && (EqualityUtils.areEqual(audioPlaylist.shuffleMode, playlist.shuffleMode)) && (EqualityUtils.areEqual(audioPlaylist.kind, playlist.kind)) && (EqualityUtils.areEqual(audioPlaylist.repeatMode, playlist.repeatMode)) && (EqualityUtils.areEqual(audioPlaylist.version, playlist.version)) && (EqualityUtils.areEqual(audioPlaylist.items, playlist.items)) && (EqualityUtils.areEqual(audioPlaylist.shuffleOrder, playlist.shuffleOrder)));
        if (!signaturesMatch)
        {
          // A different playlist leaves the service untouched. For the same playlist, the
          // service's current index is kept if it still points at the service's current item.
          // Otherwise the item is searched for in newPlaylist.
          boolean playlistMatches = audioPlaylist.isSamePlaylist(newPlaylist);
          if (!playlistMatches) {
            return;
          }
          int currentPosition = audioPlaylist.getCurrentIndex();
          if ((currentPosition == -1) || (!AudioItem.isSameItem(audioPlaylist.getItem(currentPosition), audioService.getCurrentItem()))) {
            currentPosition = getTrackIndex(audioService.getCurrentItem(), newPlaylist);
          }
          if (newPlaylist.isValidIndex(currentPosition)) {
            newPlaylist.setCurrentIndex(currentPosition);
          }
        }
        // The new playlist copies the player state whenever the service held a playlist. It is
        // then handed to the service with savedPosition zeroed.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.savedPosition = 0;
    }
  }
  
  private int getTrackIndex(AudioItem item, Playlist playlist)
  {
    // The first search uses equals. The fallback compares uris ignoring case. For example, an item
    // with uri "A.MP3" matches a playlist entry "a.mp3" at index 2, giving 2. No match gives -1.
    int itemIndex = -1;
    if (item != null)
    {
      if (playlist.items != null)
      {
        int size = playlist.items.size();
        for (int i = 0; i < size; i++) {
          if (item.equals(playlist.items.get(i)))
          {
            itemIndex = i;
            break;
          }
        }
      }
      if (itemIndex == -1)
      {
        String webLocation = item.uri;
        if ((playlist.items != null) && (webLocation != null))
        {
          int size = playlist.items.size();
          for (int i = 0; i < size; i++) {
            if (webLocation.equalsIgnoreCase(playlist.items.get(i).uri))
            {
              itemIndex = i;
              break;
            }
          }
        }
      }
    }
    return itemIndex;
  }
  
  /**
   * True while dialog 2 is showing. It is cleared by OK or cancel, and saved so recreation can
   * reopen the dialog.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * On connection the service is taken from the binder wrapper's reference and the controls are
   * refreshed. A non-empty service playlist that matches is adopted, along with its adapter
   * contents. A null or empty one receives the local playlist instead. The mode icons are set
   * last.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioService = ((AudioService)((ServiceBinderWrapper)service).serviceReference.get());
      serviceBound = true;
      updatePlaybackControls();
      if (audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        if ((audioPlaylist != null) && (audioPlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(audioPlaylist))
          {
            playlist = audioPlaylist;
            audioService.savedPosition = 0;
            audioService.setAutoPlay(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.savedPosition = 0;
          audioService.setAutoPlay(false);
        }
        if (pendingRefresh)
        {
          playTrackAt(0);
          pendingRefresh = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };
  private ServiceBinderWrapper serviceHolder;
  /**
   * A cache service that has already loaded a different file saves that file and records this file
   * as pending. The same file clears the pending name. No loaded file means this one is loaded
   * directly.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinderWrapper)service).serviceReference.get());
      cacheServiceBound = true;
      if (CACHE_FILENAME.length() > 0)
      {
        if ((audioCacheService.loadedFileName != null) && (audioCacheService.loadedFileName.length() != 0))
        {
          if (!CACHE_FILENAME.equals(audioCacheService.loadedFileName))
          {
            audioCacheService.pendingFileName = CACHE_FILENAME;
            audioCacheService.saveCache(audioCacheService.loadedFileName);
          }
          else
          {
            audioCacheService.pendingFileName = "";
          }
        }
        else
        {
          audioCacheService.loadCache(CACHE_FILENAME);
        }
      }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      cacheServiceBound = false;
      serviceHolder = null;
    }
  };
  private boolean cacheServiceBound;
  private Playlist playlist;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Compared with track uris in differsFromLastError to skip remote lookups. It is saved in
   * instance state.
   */
  volatile String lastErrorHtml;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean playlistExpandable;
  private boolean pendingRefresh;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  private boolean progressStartPending;
  private boolean needRefreshAction;
  /**
   * Each tick shows or hides the current-time label according to blinkVisible, then flips it.
   */
  private RepeatTimer blinkTimer = new RepeatTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          // INVISIBLE keeps the label's space so the layout does not shift while
          // blinking.
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Reschedules itself every second while the service is playing and stops once it is not. A
      // position of -1 shows "0:00".
      if ((audioService != null) && 
        (seekBar != null))
      {
        int progress = audioService.getCurrentPosition();
        if (progress != -1)
        {
          seekBar.setProgress(progress);
          setCurrentTimeText(TimeFormatter.formatTime(progress));
        }
        else
        {
          seekBar.setProgress(progress);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };
  
  /**
   * Works through the activity field, which must be set before execute. For every playlist item it
   * reconciles the cache store with the files and the player on a background thread, and
   * cancellation is checked before each item.
   */
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio203871 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean updatedUi = false;
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
        String mediaState = Environment.getExternalStorageState();
        // Files count as readable when external storage is mounted, even read-only. Queued
        // downloads start only on Wi-Fi.
        boolean extOk = (Environment.MEDIA_MOUNTED.equals(mediaState)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));
        boolean wifiOk = NetworkUtils.isWifiConnected();
        if (activity.audioService != null)
        {
          boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          
          AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
          
          int numItems = activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String webLocation = item.uri;
              
              boolean isCurrentItem = false;
              if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null))
              {
                String cachedUrl = AudioItem.normalizeUri(item.uri);
                String currentUrl = AudioItem.normalizeUri(currentItem.uri);
                
                // URIs are normalised before a case-insensitive comparison, so small differences
                // in how the same address is written still match the current item.
                isCurrentItem = cachedUrl.equalsIgnoreCase(currentUrl);
              }
              if (activity.audioCacheService.contains(webLocation))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(webLocation);
                
                // a cached entry whose file is gone is marked as not downloaded
                boolean fileAvailable = (extOk) && (activity.audioCacheService != null) && 
                  (webLocation != null) && (webLocation.length() > 0) && 
                  (new File(activity.audioCacheService.getFilePath(webLocation)).exists());
                if ((cacheItem.downloaded) && (!fileAvailable))
                {
                  activity.audioCacheService.setDownloaded(webLocation, false);
                  updatedUi = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if ((wifiOk) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    activity.audioCacheService.requestDownload(item.uri, false, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (
                  (!playlistMatches) || (!isCurrentItem)))
                {
                  activity.audioCacheService.setState(webLocation, CacheItem.CacheState.STOPPED);
                  updatedUi = true;
                }
              }
              // The current item's entry takes the live player state: STREAMING or PLAYING while
              // playing, or PAUSED.
              if ((playlistMatches) && (isCurrentItem)) {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setState(webLocation, CacheItem.CacheState.STREAMING);
                    updatedUi = true;
                  }
                  else
                  {
                    activity.audioCacheService.setState(webLocation, CacheItem.CacheState.PLAYING);
                    updatedUi = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setState(webLocation, CacheItem.CacheState.PAUSED);
                  updatedUi = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only downloaded entries are checked, and those whose file is gone
          // are marked as not downloaded.
          int numItems = activity.playlist.size();
          for (int i = 0; (i < numItems) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String webLocation = item.uri;
              if ((activity.audioCacheService.contains(webLocation)) && (activity.audioCacheService.getItem(webLocation).downloaded))
              {
                boolean fileAvailable = (extOk) && (activity.audioCacheService != null) && 
                  (webLocation != null) && (webLocation.length() > 0) && 
                  (new File(activity.audioCacheService.getFilePath(webLocation)).exists());
                if (!fileAvailable)
                {
                  activity.audioCacheService.setDownloaded(webLocation, false);
                  updatedUi = true;
                }
              }
            }
          }
        }
      }
      return updatedUi;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      boolean updatedUi = (Boolean)result;
      // The list is redrawn only when the task finished uncancelled and changed at least one
      // entry.
      if ((!isCancelled()) && (updatedUi) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
