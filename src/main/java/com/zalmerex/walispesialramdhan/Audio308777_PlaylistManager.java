/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * saved playlist file and rejects it if it is older than a maximum age. EXPAND builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and SAVE writes
 * the current playlist to a file. Results go out as broadcasts carrying filename, playlist id or
 * status extras. The static currentPlaylist hands results between steps, and every status change
 * is also written to private shared preferences so the static helpers can query progress from any
 * context.
 */
package com.zalmerex.walispesialramdhan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio308777_PlaylistManager extends IntentService {
	//
	// This class loads, expands and saves an audio playlist in the background and reports the results by broadcast
	//
	
	public Audio308777_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super("Audio308777_PlaylistManager");
	}
	
	/**
	 * Static, so it is shared with callers in the same process and outlives this service instance.
	 * LOAD and EXPAND store their results here, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds a reader during LOAD and a writer during SAVE. It is volatile because onStartCommand
	 * and onDestroy, on the main thread, change its state while onHandleIntent uses it on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared. LOAD checks it after loading, and EXPAND
	 * checks it before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. setStatus also persists each value for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// A loader busy while the status is SAVING is left alone, so a write in progress is not
		// marked cancelled. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			// stop loading
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// stop expansion
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String actn = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a loader or expander that is busy with an earlier intent. The intent is
			// still passed to super and queued, where onHandleIntent ignores it.
			if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.CANCEL".equals(actn)) {
				cancelled = true;
				
				// stop loading soon
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				
				// stop expanding soon
				if (expander != null) {
					expander.cancel();
				}
				
				// end this service!
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24);
				Playlist p = null;
				// A null or empty filename is reported as ERROR_LOADING without opening anything.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load and wins over a loaded playlist. The
				// expander is checked too, because it may remain from an earlier EXPAND on this
				// instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null) {
					if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one. The status stays FRESH, as
						// loadPlaylist set it.
						currentPlaylist = p;
						broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null;
				String origPlaylistId = "";
				Playlist orig = currentPlaylist;
				if (orig != null) {
					origPlaylistId = orig.id;
					int filesResId = intent.getIntExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, but savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					else if (orig != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander is stored in the field so that a CANCEL arriving
							// during expand can reach it. Its metadata is copied from the current
							// playlist.
							expander = new Playlist.PlaylistExpander(orig.id, orig.title);
							if (expander != null) {
								// expand playlist
								String[] fileNames = res.getStringArray(filesResId); // array of file names
								String[] trackTitles = res.getStringArray(titlesResId); // array of track titles
								String[] descriptions = res.getStringArray(descriptionsResId); // array of track descriptions
								String[] trackTypes = res.getStringArray(trackTypesResId); // array of track types
								expander.description = orig.description;
								expander.category = orig.category;
								expander.version = orig.version;
								expander.language = orig.language;
								p = expander.expand(fileNames, trackTitles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// A cancelled expansion is reported as an error even if it produced a
					// playlist, so the shared playlist is not replaced.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
					else if (p != null) {
						// expansion complete
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after PLAYLIST_EXPANDED is sent. Receivers therefore get
						// that first, then PLAYLIST_SAVED or ERROR.
						if (save) {
							// save the expanded playlist
							savePlaylist(p, filename);
						}
					}
					else {
						// error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else {
					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing: handling cancellation in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; otherwise it returns null and leaves the cause in status. For example, with a
	 * maximum of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and is not read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent opening is not counted in the
				// file's age.
				long nowMillis = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load returns null and leaves status at LOADING; a failed one is
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					// A maximum of zero or less turns the age check off. A timestamp in the future
					// gives a negative age, which also counts as STALE.
					if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist pl, String saveAs) {
		if (pl != null && saveAs != null && !"".equals(saveAs)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a writer lets CANCEL mark it. onDestroy skips that while the
			// status is SAVING.
			loader = new Playlist.PlaylistFile(pl);
			if (loader != null) {
				try {
					loader.write(this, saveAs);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", saveAs);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch(IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty name, or a failed write; each is reported
		// as ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAs, null);
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes before returning, so a getStatus call made afterward reads the new value.
		SharedPreferences prefs = getSharedPreferences("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, always with an enum name, so valueOf gets a valid
			// constant.
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// True only while the last persisted status is EXPANDING. It reads preferences, so it also
		// works when no service instance exists.
		return getStatus(context) == PlaylistStatus.EXPANDING? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING? true : false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING? true : false;
	}
	
	/**
	 * The STATUS extra comes from the current status field, so each caller sets the error status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
