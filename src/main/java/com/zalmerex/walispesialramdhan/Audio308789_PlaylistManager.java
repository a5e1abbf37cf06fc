/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome by
 * broadcast, and persists a status value to SharedPreferences. LOAD opens a PlaylistFile, checks
 * its age and reads it into the static currentPlaylist. EXPAND builds a PlaylistExpander from that
 * playlist and four resource string arrays, replaces currentPlaylist with the result and can then
 * save it. SAVE writes currentPlaylist, so EXPAND and SAVE depend on an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, flagging the file
 * and expander fields that the worker thread checks.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308789_PlaylistManager extends IntentService 
{
	/**
	 * These actions select the work done in onHandleIntent; CANCEL is also intercepted in
	 * onStartCommand so it can take effect while another intent is still being handled.
	 */
	public static final String 	ACTION_LOAD 		= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.LOAD";
	public static final String 	ACTION_EXPAND 		= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.EXPAND";
	public static final String 	ACTION_SAVE 		= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.SAVE";
	public static final String 	ACTION_CANCEL 		= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts carry CATEGORY_DEFAULT; ERROR always carries EXTRA_STATUS plus whichever of
	 * filename or playlist id is non-null.
	 */
	public static final String  BROADCAST_PLAYLIST_LOADED 	= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String  BROADCAST_PLAYLIST_NOT_LOADED= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String  BROADCAST_PLAYLIST_EXPANDED = "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String  BROADCAST_PLAYLIST_SAVED 	= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String  BROADCAST_ERROR 			= "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.ERROR";

	public static final String  EXTRA_STATUS  				= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS";
	public static final String  EXTRA_FILENAME  			= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME";
	public static final String  EXTRA_PLAYLIST_ID  			= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * EXPAND saves afterwards only when this is true and EXTRA_FILENAME is not an empty string.
	 */
	public static final String  EXTRA_SAVE_AFTER_EXPANDING  = "com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Long extra for LOAD; zero or a negative value turns off the age check in loadPlaylist.
	 */
	public static final String  EXTRA_MAX_AGE_MILLISECS  	= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Integer ids of string array resources handed to the expander; a missing extra reads as 0.
	 */
	public static final String  EXTRA_FILES_RES_ID  			= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID  			= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID  	= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID  	= "com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

	/**
	 * Status is persisted under this name so other components can query it through readStatus
	 * without a reference to the service.
	 */
	private static final String PREFS_NAME                  = "com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager";
	private static final String PREFS_STATUS_KEY 		    = "STATUS";
    
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean 				 cancelled = false;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so onStartCommand and onDestroy can mark an in-progress read, write or
     * expansion as cancelled.
     */
    private volatile Playlist.PlaylistFile 	 playlistFile;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last persisted status; broadcastError and the NOT_LOADED broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus 				status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio308789_PlaylistManager() {
		super("Audio308789_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

	/**
	 * A file being read or written is marked cancelled unless the status is SAVING, so a save in
	 * progress is left to finish; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {    
	    if (status != PlaylistStatus.SAVING && playlistFile != null) {
	    	if (playlistFile.isReading() || playlistFile.isWriting()) {
	    		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    	}
	    }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
        }
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename skips loading and reports ERROR_LOADING with an ERROR
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
					// If cancelled then return
					if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						// Cancellation is checked after loadPlaylist returns, so a cancel arriving
						// mid-read yields CANCELLED_LOADING and an ERROR broadcast instead of
						// LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} 
		            if (playlist != null) {			
			            if (playlist != null) {
				            // Broadcast loaded
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers can fetch the playlist with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(broadcastIntent);	
			            }
		            } else {
			            // Broadcast not loaded
			            final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	// Here status is STALE, NOT_FOUND or ERROR_LOADING.
			        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(broadcastIntent);		
						// Not an error status
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	            } 
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Snapshot of the static field so the whole branch works on one playlist.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					
					// Captured for the error broadcasts further down.
					final String playlistId = sourcePlaylist.id;
					// Get parameters
					final int toExpandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int toExpandTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int toExpandDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int toExpandTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes the empty-string test, so saving can be
					// requested with no filename; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
							
					// If cancelled, report it and return
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {				
						Resources resources = getResources();
						if (resources != null) {
						
							// Create expander
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
						                                             sourcePlaylist.title);
							
							// Get arrays
							if (expander != null) {
								// A resource id of 0 from a missing extra makes getStringArray
								// throw Resources.NotFoundException, which nothing here catches.
								final String[] toExpandFiles = resources.getStringArray(toExpandFilesResId);
								final String[] toExpandTitles = resources.getStringArray(toExpandTitlesResId);
								final String[] toExpandDescs = resources.getStringArray(toExpandDescsResId);
								final String[] toExpandTrackTypes = resources.	getStringArray(toExpandTrackTypesResId);					
								// Source metadata is copied onto the expander before expand runs.
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
								// getPlaylist may return null, which leads to ERROR_EXPANDING
								// below.
								expandedPlaylist = expander.expand(toExpandFiles,
								                                             toExpandTitles,
								                                             toExpandDescs,
								                                             toExpandTrackTypes)
							                       .getPlaylist();
							}
						}
					}			
					// Expander cancellation takes precedence over any result it produced.
					if (((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (expandedPlaylist != null) {	
						setStatus(PlaylistStatus.EXPANDED);
			            
			            // Broadcast the expanded playlist
						if (expandedPlaylist != null) {
				            final Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
				            // Replaces the shared playlist before broadcasting so receivers see
				            // the expanded version.
				            currentPlaylist = expandedPlaylist;
	
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            sendBroadcast(broadcastIntent);	
						}
		            	// Save the playlist if set to do so
		            	if (saveAfterExpanding) {
		            		// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
		            		// ERROR_SAVING.
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError((String)null, playlistId);
		            } 
				} else {
					// No current playlist exists, so neither filename nor id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
	            } 
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
     * enough; otherwise returns null with status set. Example: maxAge 86,400,000 and a timestamp
     * two hours old gives diffTime 7,200,000, so FRESH; a timestamp in the future gives a negative
     * diffTime, so STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Assigned to the field so a cancel can mark it while open or read runs.
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null) {
	    	try {
	    		// Time is taken before open, so the time spent opening does not count toward the
	    		// file's age.
	    		long now = System.currentTimeMillis();
	    		playlistFile.open(this, filename);
	    		
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
	    			// Cancelled or failed while reading, no playlist
	    			if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    		} else {
	    			long diffTime = now - playlistFile.timestamp;
	    			if (maxAgeMillisecs <= 0 || (diffTime >= 0 && diffTime <= maxAgeMillisecs)) {
		    			playlist = playlistFile.read(this);
		    			setStatus(PlaylistStatus.FRESH);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// Caught before IOException because FileNotFoundException is its subclass.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	    	} 
    	} 
    	return playlist;
    }
    
    /**
     * On success it broadcasts SAVED and returns early; a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	
	    	// While status is SAVING, onDestroy leaves this file's state alone.
	    	playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
	            // Broadcast playlist was saved
	            final Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
	            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            sendBroadcast(broadcastIntent);				
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} 
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so the status is persisted before any broadcast that follows
     * this call.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFS_NAME, 0);
	    if (playlistManagerPrefs != null) {
	        SharedPreferences.Editor editor = playlistManagerPrefs.edit();
	        if (editor != null) {
		        editor.putString(PREFS_STATUS_KEY, status.name());
		        editor.commit();
	        }
	    }
    }
    
    /**
     * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
     * stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
	    if (playlistManagerPrefs != null) {
	    	if (playlistManagerPrefs.contains(PREFS_STATUS_KEY)) {
	    		status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return status;
    }
    
    /**
     * Reads the persisted value, so it reflects the last status set by any instance, even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus playlistStatus = readStatus(contextWrapper);
    	return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Always includes the current status name, so the status must be set before this is called.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		} 
        if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} 
        sendBroadcast(broadcastIntent);	
	}
}
