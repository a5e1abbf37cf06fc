/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast while also writing its progress as a status name into
 * private shared preferences for other components to poll through getStatus. A load reads a saved
 * playlist file only when its timestamp is recent enough; an expand builds a new playlist from
 * four resource string arrays, using the shared static currentPlaylist as its template, and may
 * save the result. A successful load or expand replaces currentPlaylist, which the save action
 * writes out. A cancel intent is caught on arrival and marks the loader or expander that is in
 * flight.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio308770_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.EXPAND";
  public static final String ACTION_CANCEL = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.CANCEL";
  public static final String ACTION_SAVE = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.SAVE";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.ERROR";
  public static final String EXTRA_PARAM_FILES_RES_ID = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PARAM_TITLES_RES_ID = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PARAM_FILENAME = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PARAM_PLAYLIST_ID = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PARAM_STATUS = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS";
  private static final String PREFERENCE_GROUP_NAME = "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager";
  private static final String PREFERENCE_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance and is the hand-off point between this service
   * and callers using setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
   * creates and uses these objects on the worker thread; each load or save replaces loader with a
   * new object.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set when a cancel intent arrives; the load and expand paths check it before or after their
   * work.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the value setStatus persists; broadcastError reports it as the status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio308770_PlaylistManager() {
    super("Audio308770_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A read or write in progress is marked cancelled unless the status is SAVING, so a save is
    // left to finish; any pending or running expansion is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
      loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((expander != null && (expander.isPending() || expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
    // effect while the worker is still busy with an earlier intent. The cancel intent is still
    // passed to super and queued, and onHandleIntent does nothing with it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // Default maximum age is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
        if (filename == null || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
        // Cancellation is checked after loadPlaylist returns and wins over a successful read, so a
        // playlist read just before a cancel is dropped and currentPlaylist keeps its old value.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent scopedIntent = new Intent();
            scopedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            scopedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            scopedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
            sendBroadcast(scopedIntent);
          }
        }
        else {
          // The status extra carries whatever loadPlaylist last set, such as STALE or NOT_FOUND,
          // so receivers can tell why nothing was loaded.
          Intent scopedIntent = new Intent();
          scopedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          scopedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          scopedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
          scopedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
          sendBroadcast(scopedIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistToExpandId = playlistToExpand.id;
        final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // An empty filename turns saving off. A null filename passes this test, and savePlaylist
        // then reports ERROR_SAVING.
        final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
        if (cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpandId);
          return;
        }
        else if ((playlistToExpand != null) && (getResources() != null)) {
          Resources resources = getResources();
          // The expander takes the template's id and title here and its description, artwork,
          // author and source below; the tracks come from the four parallel string arrays.
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if (expander != null) {
            String[] flattenedBucketArray = resources.getStringArray(filesResId);
            String[] titlesArray = resources.getStringArray(titlesResId);
            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
            String[] tracktypesArray = resources.getStringArray(trackTypesResId);
            expander.description = playlistToExpand.description;
            expander.artwork = playlistToExpand.artwork;
            expander.author = playlistToExpand.author;
            expander.source = playlistToExpand.source;
            expandedPlaylist = expander.expand(flattenedBucketArray, titlesArray, descriptionsArray, tracktypesArray).getPlaylist();
          }
        }
        // A cancel that arrives during expansion is reported as CANCELLED_EXPANDING even if expand
        // produced a playlist.
        if (expander != null && expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
        else if (expandedPlaylist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          if (expandedPlaylist != null) {
            Intent scopedIntent = new Intent();
            scopedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            scopedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            scopedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
            sendBroadcast(scopedIntent);
          }
          // The save runs after the EXPANDED broadcast, so receivers learn of the new playlist
          // before SAVING or SAVED.
          if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
        }
        else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist loadedPlaylist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The time is read before open, so the file's age is measured from the start of this
        // request.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // If open was cancelled the status stays LOADING and null is returned; onHandleIntent then
        // reports the cancellation.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long fileAgeMilliSecs = (now - loader.timestamp);
          // A maxAge of zero or less turns the age check off. A negative age, from a timestamp in
          // the future, counts as stale. Example: with the default 86,400,000 ms and a file
          // written 90,000,000 ms ago, the file is not read, the status becomes STALE and null is
          // returned.
          if (maxAgeMilliSecs <= 0 || (fileAgeMilliSecs >= 0 && fileAgeMilliSecs <= maxAgeMilliSecs)) {
            loadedPlaylist = loader.read(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
          else this.setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException fnfe) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = false;
    if (playlist == null || filename == null || "".equals(filename)) {
      error = true;
    }
    else {
      this.setStatus(PlaylistStatus.SAVING);
      // Stored in loader so a cancel intent can reach the write; onDestroy leaves it alone while
      // the status is SAVING.
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) return;
      try {
        loader.write(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        Intent scopedIntent = new Intent();
        scopedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        scopedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        scopedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        sendBroadcast(scopedIntent);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        error = true;
      }
    }
    // Bad input and a failed write both end here, in a single ERROR_SAVING broadcast that carries
    // the filename.
    if (error) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the worker thread, so getStatus called from another component
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferenceGroup = getSharedPreferences(PREFERENCE_GROUP_NAME, Context.MODE_PRIVATE);
    if (preferenceGroup != null) {
      SharedPreferences.Editor preferencesEditor = preferenceGroup.edit();
      if (preferencesEditor != null) {
        preferencesEditor.putString(PREFERENCE_STATUS, newStatus.name());
        preferencesEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
   * stored string does not name a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferenceGroup = context.getSharedPreferences(PREFERENCE_GROUP_NAME, Context.MODE_PRIVATE);
    if (preferenceGroup != null && preferenceGroup.contains(PREFERENCE_STATUS)) {
      final String statusString = preferenceGroup.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * These helpers read the persisted value rather than the instance field, so callers need only a
   * Context and no running service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * The status extra lets receivers tell cancellation from failure; the filename and playlist id
   * extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent scopedIntent = new Intent();
    scopedIntent.setAction(BROADCAST_ERROR);
    scopedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    scopedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (filename != null) scopedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    if (playlistId != null) scopedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    sendBroadcast(scopedIntent);
  }
}
