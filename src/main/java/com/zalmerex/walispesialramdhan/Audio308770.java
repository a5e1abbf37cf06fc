/*
 * Runs a screen that lists audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls plus a seek bar. The
 * playlist is built directly from string-array resources when it is not expandable; otherwise it
 * comes from Audio308770_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and
 * answers with broadcasts that PlaylistManagerReceiver turns into a new playlist. onStart binds
 * the service and registers three receivers, and onStop undoes both, so code that touches the
 * service first checks audioService. A per-track context menu shares tracks, shows track-info
 * dialogs filled by background tasks, and sets ringtone, notification or alarm sounds after the
 * settings-write and storage permissions are granted. Shuffle and repeat modes persist in a named
 * preferences file, while scroll position and player state go to the activity's own preferences.
 */
package com.zalmerex.walispesialramdhan;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio308770 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	private static boolean sFirstLaunch = true;

	/**
	 * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
	 * about this activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	/**
	 * The swatch color of the toolbar.
	 */
	private int toolbarSwatchColor;

	/**
	 * The track status text.
	 */
	private String statusText;

	@Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio308770_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls stub, wires the buttons to onClick, sets up the list, restores saved
	 * fields, then gets a playlist one of three ways: a LOAD request for the saved JSON file when
	 * the playlist is expandable and the manager is idle, a synchronous build from resources when
	 * it is not expandable, or nothing here when a manager job is already running, because that
	 * job's broadcast will deliver it.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio308770_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves whatever id the inflated layout declares on its root in place;
			// onToolbarSwatchReady later looks the controls up by R.id.music_controls.
			stub.setInflatedId(View.NO_ID);

			final View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The play and pause buttons are kept in fields because setPlayButtonsVisible toggles
		// their visibility; the other buttons only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change;
		// refreshPlaylistView attaches the adapter later.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks appNameResId as unresolved; the resolved id supplies the app name for
		// fallback share text.
		if (appNameResId == -1)
			appNameResId = AppName.getResourceId(this);

		// Set when the saved state held a track-info item still being fetched; it forces the zero
		// max age below just as an open info dialog does.
		boolean restoredTrackInfo = false;

		// Every key read here is written under the same name in onSaveInstanceState, so a renamed
		// key on either side silently restores a default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoredTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Puts the last status line back into the title view right away instead of waiting for
			// the service to send one.
			if (statusText != null)
				setTrackTitle(statusText);

			// Start the refresh animation if a refresh was in progress when the activity was recreated.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;

		// When the manager is idle the playlist is obtained here; while it is loading or
		// expanding, its finishing broadcast reaches PlaylistManagerReceiver and the playlist
		// arrives there.
		if (!Audio308770_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist needs expanding is decided from the track types and track files
			// arrays.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio308770_track_types,
				R.array.Audio308770_track_files);

			if (playlistExpandable) {
				// Keeps the refresh item in the options menu, since an expandable playlist can be
				// fetched again.
				needRefreshAction = true;

				// While track info is shown or being fetched, only the saved playlist is accepted (max age 0).
				final long maxAge = showingTrackInfo || restoredTrackInfo ? 0L : 24L * 60L * 60L * 1000L;

				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver call expandPlaylist.
				loadPlaylist(maxAge);
			}
			else {
				// Build the playlist directly from the resources.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same filename is given to the builder in expandPlaylist, so both paths
				// describe the same playlist.
				builder.filename = "Audio308770/playlist_791692_245788_308770";

				// The four arrays are parallel, one entry per track, and setTracks returns the
				// builder whose fields are set next.
				final Playlist.PlaylistExpander tracksBuilder = builder.setTracks(this,
					R.array.Audio308770_track_files,
					R.array.Audio308770_track_titles,
					R.array.Audio308770_track_descriptions,
					R.array.Audio308770_track_types);

				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Modes come from the persisted preferences, so a rebuilt playlist keeps the
				// user's last shuffle and repeat choice.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.parentClassName = getClass().getName();

				this.playlist = tracksBuilder.build();

				// Attaches the adapter for the new playlist and restores the saved scroll
				// position.
				refreshPlaylistView();
			}
		}
		else {
			// On recreation playlistExpandable and needRefreshAction were already restored from
			// the bundle, so only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio308770_track_types,
					R.array.Audio308770_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner for an expansion already running; if the menu does not
			// exist yet, startRefreshAnimation only records the request.
			if (Audio308770_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 tells applyToolbarColors to take the text colour from the toolbar theme rather than
		// from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Picks normalColor (the given colour, or the toolbar theme's primary text colour when -1 is
	 * passed) and accentColor (the theme's secondary text colour derived from normalColor), then
	 * tints transport buttons and time and title text with normalColor and the shuffle and repeat
	 * indicators with accentColor. With -1 and no toolbar_theme attribute, normalColor keeps its
	 * previous value.
	 */
	private void applyToolbarColors(int appliedToolbarColor) {
		if (appliedToolbarColor == -1) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeId != 0)
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, themeId));
		}
		else
			normalColor = appliedToolbarColor;

		// accentColor falls back to normalColor when the theme lookup below finds no toolbar
		// theme.
		accentColor = normalColor;

		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeId != 0)
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, themeId), normalColor);

		// Each control is optional in the layout, so every lookup is null-checked before tinting.
		final ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null) {
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null) {
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);

		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}

		final TextView timeCurrent = (TextView)findViewById(R.id.time_current);

		if (timeCurrent != null) {
			timeCurrent.setTextColor(normalColor);
		}

		final ImageView prev = (ImageView)findViewById(R.id.prev);

		if (prev != null) {
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView next = (ImageView)findViewById(R.id.next);

		if (next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start in the accent colour; updateShuffleIndicator and
		// updateRepeatIndicator switch them to normalColor when their mode is active.
		final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appliedToolbarColor) {
		// -1 means no swatch was found; the controls background is then left alone, but the text
		// and icon colours are still reapplied.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(appliedToolbarColor);
	}

	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds AudioService unless already bound or binding, and creates each receiver only when its
	 * field is null so a second onStart cannot register it twice; onStop unbinds, unregisters and
	 * nulls them all.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a repeated onStart before onServiceConnected
			// does not bind again, and so onStop still unbinds a connection that has not
			// completed.
			serviceBinding = true;

			final Intent bindIntent = new Intent("com.zalmerex.walispesialramdhan.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers only exist between onStart and onStop, so broadcasts sent while stopped are
		// missed; the updatePlayerUi call at the end of onStart resynchronises the controls.
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			// The action strings include Audio308770, so this filter matches only that manager's
			// broadcasts.
			final IntentFilter playlistManagerFilter = new IntentFilter("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		// Before the service connects audioService is null and the seek bar is disabled;
		// onServiceConnected calls updatePlayerUi again once it is available.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from the stopped state, an expandable playlist is expanded again if the
		// manager last finished an expansion, or reloaded with a one-day max age if it last saved;
		// any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus playlistStatus = Audio308770_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(24L * 60L * 60L * 1000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the scroll position with the playlist.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// When the manager is already saving or expanding no extra SAVE is sent; an expansion
		// saves on its own because expandPlaylist sets SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio308770_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();

		if (cacheUpdateTask != null) {
			// Cancelling lets the updater's loops stop early through isCancelled and keeps
			// onPostExecute from touching the list.
			cacheUpdateTask.cancel(true);

			cacheUpdateTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		// With seekBar null, progressUpdater stops rescheduling itself, which ends the one-second
		// refresh loop while the activity is stopped.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A track-info fetch still running is cancelled so its listener cannot post a dialog to a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Present only while a fetch is in progress; finding it on restore sets restoredTrackInfo
		// in onCreate.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Places a template playlist (filename, modes, parent class, no tracks) in the manager's
	 * static slot, then sends EXPAND with the resource ids of the four track arrays and the JSON
	 * filename. The manager replies with PLAYLIST_EXPANDED, or with an ERROR whose status is
	 * ERROR_EXPANDING; both paths stop the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent iExpand = new Intent("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio308770_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.filename = "Audio308770/playlist_791692_245788_308770";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.parentClassName = getClass().getName();

		// The static hand-off is set before startService, which delivers the intent
		// asynchronously, so it is already in place when EXPAND is handled.
		Audio308770_PlaylistManager.setCurrentPlaylist(builder.build());

		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio308770_track_files);

		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio308770_track_titles);

		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio308770_track_descriptions);

		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio308770_track_types);

		// The same JSON filename is used by loadPlaylist and savePlaylistToFile, so all three
		// requests refer to one file.
		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME",
			"Audio308770_playlist.json");

		iExpand.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(iExpand);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity as both click and context-menu
	 * listener; later calls only swap the playlist into it. It then scrolls to the saved row and,
	 * when a refresh is pending and the service is connected, starts track 0 if the service is
	 * stopped or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio308770));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// getPreferences(MODE_PRIVATE) is the Activity's per-activity file, which holds listIndex;
		// the private no-argument getPreferences opens a separate named file that holds the
		// shuffle and repeat modes.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// After starting track 0, or when the service is busy with this playlist, the pending flag
		// is cleared so later refreshes don't restart playback.
		if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
			final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
				playTrack(0);

			pendingPlaylistRefresh = false;
		}
	}

	@Override
	public final void onPlaylistItemSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		// Start the selected track.
		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Starts the track at the specified position.
	 *
	 * @param position The zero-based track position.
	 */
	private void playTrack(int position) {
		// The index is moved even when nothing is sent below, so the Play button and
		// savePlaylistState then use this position.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; when the adapter is missing or returns no item, or the
		// service is not connected, no play intent is sent.
		final AudioItem selectedItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;

		if (selectedItem != null) {
			if (audioService != null) {
				// The service gets this playlist and a cleared error count before the play intent,
				// which carries the position as TRACK_INDEX.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				intent.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", position);
				startService(intent);

				// Reset the track title view.
				trackTitleView = null;

				// With trackTitleView now null, updatePlayerUi re-reads the now-playing text into
				// the title, either right away when bound or after onServiceConnected when this
				// bind completes.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
	 * getShuffleMode and written by the two setters.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.zalmerex.walispesialramdhan.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, the local playlist and the indicator, then persists
	 * it; commit writes synchronously, so a getRepeatMode call right after already reads the new
	 * value. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		final SharedPreferences preferences = getPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator and persists the mode's name. Switching to SEQUENTIAL only changes the mode field;
	 * no reordering call is made here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		Playlist audioServicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// After the local playlist is reshuffled the adapter is told the whole list
				// changed so the rows redraw in the new order.
				playlist.shuffle();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;

			// Only reshuffle the service playlist if it differs from this one.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameTracks = false;

				if (playlist != null)
					sameTracks = audioServicePlaylist.hasSameTracks(playlist);

				if (!sameTracks)
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences preferences = getPreferences();

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Reads the stored name with OFF as the default. valueOf never returns null, so the fallback
	 * chain runs only when getPreferences() yields null; a stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences preferences = getPreferences();

		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;

			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();

			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default: the fallback chain runs only
	 * when preferences are null, and an unknown stored name throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		final SharedPreferences preferences = getPreferences();

		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;

			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();

			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the playlist state to SharedPreferences.
	 */
	private void savePlaylistState() {
		if (layoutManager == null)
			return;

		// Returns NO_POSITION (-1) when no row is fully visible, for example with an empty list;
		// that is stored as 0 so the later scrollToPosition gets a valid index.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;

		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// Player state and current index go into the same per-activity file as the scroll
				// row.
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set the menu item checks for Shuffle and Repeat modes.

		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null) {
				final int shuffleMenuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				final MenuItem shuffleMenuItem = shuffleSubMenu.findItem(shuffleMenuItemId);

				if (shuffleMenuItem != null)
					shuffleMenuItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			final SubMenu repeatSubMenu = repeatItem.getSubMenu();

			if (repeatSubMenu != null) {
				final int repeatMenuItemId;
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				// An unexpected repeat mode is shown as Off, because default shares the OFF case.
				default:
				case OFF:
					repeatMenuItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatMenuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				}

				final MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatMenuItemId);

				if (repeatMenuItem != null)
					repeatMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options-menu actions and returns true for the ones it treats as handled;
	 * otherwise the base class decides.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean eventDetected = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			eventDetected = true;
			break;

		case R.id.refresh:
			// Scroll state is saved first so refreshPlaylistView returns to the same row once the
			// expanded playlist arrives.
			savePlaylistState();
			expandPlaylist();

			eventName();
			getActivityTitleForAnalytics();

			eventDetected = true;
			break;

		case R.id.share:
			// Text is built in order: the service's now-playing text wrapped in listening_to
			// (skipped when it is the no_track placeholder) plus the item URL for a remote item,
			// else the playlist's current item, else the app name. For example, now-playing "Song
			// A" on a remote item gives listening_to("Song A") followed by a space and the URL.
			String shareText = "";

			if (audioService != null && audioService.hasTrack()) {
				final String nowPlaying = audioService.getNowPlayingText();

				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);

				final AudioItem currentAudioItem = audioService.getCurrentItem();

				if (currentAudioItem != null && currentAudioItem.isRemote()) {
					if (shareText.length() > 0)
						shareText = shareText + " ";

					shareText = shareText + currentAudioItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = buildShareText(playlist.getCurrentItem());

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppName.getString(this, appNameResId));

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);

			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(shareIntent);

			eventDetected = true;
			break;

		case R.id.shuffle_mode_off:
			// The shuffle cases leave eventDetected false, so the base class also receives the
			// item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_all:
			// The repeat cases do nothing while no playlist is loaded.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				eventDetected = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				eventDetected = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				eventDetected = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(i);
			}

			eventDetected = true;
			break;
		}

		return eventDetected || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected, a playlist is loaded, and the service's playlist
	 * isSameAs this one; button handling, seek bar enabling and receiver filtering all depend on
	 * it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
			(playlist != null) &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem selectedItem = playlist.getItem(position);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);

				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with phone service, since a ringtone
			// needs a phone.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();

		// An item id of -1 carries no position, so the base class handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		Intent shareIntent = null;

		switch (groupId) {
		case MENU_GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);

				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
			}
			break;

		case MENU_GROUP_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);

				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
			}
			break;

		case MENU_GROUP_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);

				else
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						// buildShareText already wraps its result in listening_to; only an empty
						// result falls back to the app name.
						String shareText = buildShareText(selectedItem);

						if (shareText.length() == 0)
							shareText = getString(R.string.listening_to, AppName.getString(this, appNameResId));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					// The item is stored before showDialog, because onPrepareDialog for the
					// progress dialog reads it to start the fetch.
					pendingTrackInfoItem = selectedItem;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			break;

		case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(itemId);

				// Downloads are offered only for cacheable items that are not live streams.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
					// When the cache service is connected it is called directly; otherwise the
					// same request goes to AudioCacheService as a DOWNLOAD intent whose AUTOPLAY
					// extra matches the third download argument (true here, false in the plain
					// download case).
					if (cacheService != null)
						cacheService.download(selectedItem.url, false, true);

					else {
						Intent intent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", selectedItem.url);
						intent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", true);
						startService(intent);
					}

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		case MENU_GROUP_CACHE_DOWNLOAD:
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
					if (cacheService != null)
						cacheService.download(selectedItem.url, false, false);

					else {
						Intent intent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", selectedItem.url);
						intent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_CACHE_REMOVE:
			if (playlist != null) {
				// Cancelling a download needs the connected cache service; there is no intent
				// fallback for it.
				if (cacheService != null) {
					final AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null)
						cacheService.cancelDownload(selectedItem.url);
				}
			}
			break;

		case MENU_GROUP_PLAY:
			playTrack(itemId);

			eventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_PLAY_LIVE_STREAM:
			playTrack(itemId);

			eventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_PAUSE_PLAYBACK:
			if (audioService != null && playlist != null) {
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(i);
				}
			}
			break;

		case MENU_GROUP_STOP_PLAYBACK:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(i);
				}
			}
			break;

		case MENU_GROUP_RESTART_TRACK:
			if (audioService != null && playlist != null) {
				boolean changed = false;

				// For the current track of this playlist the service seeks to 0 and its cached
				// progress is reset; for any other row only the cached progress is reset, which
				// needs the cache service. The list redraws only when something changed.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					audioService.seekTo(0);

					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(itemId), 0);

					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}

				if (changed) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case MENU_GROUP_CACHE_DELETE:
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					if (cacheService != null)
						cacheService.deleteCachedFile(selectedItem.url);

					else {
						Intent intent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", selectedItem.url);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Stores the request type and position first, because the permission answer arrives later in
	 * onRequestPermissionsResult. With the permission already granted the sound is set at once and
	 * the pending state cleared; otherwise a rationale dialog may come first, and the request code
	 * passed to requestPermissions equals the request type.
	 */
	private void ensureStoragePermission(final int requestType, final int selectedIndex) {
		pendingRequestType = requestType;
		pendingRequestIndex = selectedIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display an explanation to the user.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int buttonId) {
							switch(buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter; it holds the same
								// value unless another request replaced it while the dialog was
								// open.
								ActivityCompat.requestPermissions(Audio308770.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear app state.
								pendingRequestType = -1;
								pendingRequestIndex = -1;

								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							// Clear app state.
							pendingRequestType = -1;
							pendingRequestIndex = -1;
						}
					});
			}
			else {
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else {
			// The three request types map one-to-one to the RingtoneManager sound types.
			switch (requestType) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setSoundFromTrack(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setSoundFromTrack(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setSoundFromTrack(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			// Clear app state.
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * The one click listener serves both buttons and tells them apart by the button id; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener yesClickListener,
		final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, yesClickListener)
			.setNegativeButton(android.R.string.cancel, yesClickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// An empty grantResults array counts as not granted. The pending index stored by
		// ensureStoragePermission picks the track, and both pending fields are cleared after the
		// switch on every path.
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundFromTrack(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear app state.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Stores the request before the dialog; the positive button opens the system screen for
	 * writing settings for this package, and its result comes back to onActivityResult under
	 * REQUEST_CODE_ANDROID_6_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int requestType, final int selectedItemIndex) {
		pendingRequestType = requestType;
		pendingRequestIndex = selectedItemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int buttonId) {
					switch(buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalmerex.walispesialramdhan"));
						startActivityForResult(intent, REQUEST_CODE_ANDROID_6_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear app state.
						pendingRequestType = -1;
						pendingRequestIndex = -1;

						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					// Clear app state.
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; below that the permission is granted at
		// install time, so true is returned.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Read by isNewStatus and kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	int trackInfoScrollY;

	/**
	 * The track-info strings hold the dialog's text; they survive recreation through the bundle
	 * and are written by showTrackInfo.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The inflated content of the info dialog, created in onCreateDialog; refreshTrackInfoViews
	 * and onSaveInstanceState both read it.
	 */
	private View trackInfoView;

	/**
	 * Called from the track-info listener classes when a fetch ends. The fetch state is cleared at
	 * once, then on the main thread the progress dialog is removed, the info strings are built,
	 * and the result dialog is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// A null result or the empty() instance shows only the title and no stream
					// section.
					if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
						String info;
						final String lineSep = System.getProperty("line.separator");
						int resId;

						// With a description the title becomes, for example, "Song" followed by
						// two line separators and the description.
						if (trackInfo.description().length() > 0)
							trackInfoTitle = audioItem.title + lineSep + lineSep + trackInfo.description();
						else
							trackInfoTitle = audioItem.title;

						// A non-zero status selects the online text, zero the offline one; the
						// listener, peak, max and bitrate lines follow, one per line.
						if (trackInfo.status != 0) {
							resId = R.string.metadata_status_online;
						}
						else
							resId = R.string.metadata_status_offline;

						info = getString(resId);
						info += lineSep;

						info += getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners);
						info += lineSep;

						info += getString(R.string.metadata_peak_listeners,
							trackInfo.peakListeners);
						info += lineSep;

						info += getString(R.string.metadata_max_listeners,
							trackInfo.maxListeners);
						info += lineSep;

						info += getString(R.string.metadata_bitrate,
							trackInfo.bitrate);

						trackInfoShoutcast = info;
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// The artist, album and year sections are blanked, so refreshTrackInfoViews
					// hides them.
					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;

					// Must be true before showDialog, because onPrepareDialog refills the views
					// only while showingTrackInfo is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_BROWSER);

					isNewStatus(audioItem.url);
				}
			});
		}
	}

	/**
	 * True when the URL is non-null and differs from lastBadHtml; onPrepareDialog uses it to skip
	 * the stream fetch for a URL equal to lastBadHtml.
	 */
	private boolean isNewStatus(final String currentStatus) {
		return ((currentStatus != null) && !currentStatus.equals(lastBadHtml));
	}

	/**
	 * Ends the fetch state, so a later state save no longer records a fetch in progress; the
	 * track info texts stay.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	void hideTrackInfoProgress() {
		removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	}

	/**
	 * Dialog ids are DIALOG_TRACK_INFO_BROWSER for the result and DIALOG_TRACK_INFO_PROGRESS for
	 * the progress spinner; onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;

		switch (id) {
		case DIALOG_TRACK_INFO_BROWSER:
			// Inflated without a parent and kept in trackInfoView, so later refreshes and the
			// state save find the same views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			result = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel means a later state save no longer
						// reopens the dialog after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;

		case DIALOG_TRACK_INFO_PROGRESS:
			final ProgressDialog progressDialog = new ProgressDialog(this);

			result = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the spinner cancels the running fetch and drops the pending item;
					// removeDialog discards the dialog so the next showDialog builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
			});

			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields; until the dialog is first
	 * created there are no views, and showing it fills them.
	 */
	void refreshTrackInfoViews() {
			// Before the dialog has been created there are no views to fill; the title always
			// shows, using a placeholder when it is empty.
			if (trackInfoView != null) {
				View headingView;
				View lineView;
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				// Artist, album, year, stream and description sections follow one pattern:
				// heading, divider and text become visible together for non-empty text and gone
				// together otherwise.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);

					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is reapplied only when there is a description to
						// show.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// Restore the scroll position once the view has been laid out.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);

					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_BROWSER) {
			if (showingTrackInfo)
				refreshTrackInfoViews();
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.trackType.isLive()) {
					if (isNewStatus(audioItem.url)) {
						pendingTrackInfoItem = audioItem;

						final IcyFetchTask icyTask = new IcyFetchTask(new Audio308770_StreamInfoListener(this, audioItem));

						trackInfoTask = icyTask;
						icyTask.execute(audioItem.url);
					}
					else
						showTrackInfo(audioItem, TrackInfo.empty());
				}
				else {
					pendingTrackInfoItem = audioItem;

					final TrackDataCallback callback = new Audio308770_TrackDataListener(this, audioItem);

					if (audioItem.isAsset()) {
						final LocalFileInfoTask localFileTask = new LocalFileInfoTask(callback);

						trackInfoTask = localFileTask;

						try {
							final String fileName = audioItem.url;
							final String assetsFolder = playlist.assetsFolder;
							final String fileUri;

							// With assetsFolder "audio" and url "a.mp3" the asset path is
							// "audio/a.mp3"; a null or empty folder leaves "a.mp3".
							if ((assetsFolder != null) && !"".equals(assetsFolder))
								fileUri = assetsFolder + "/" + fileName;
							else
								fileUri = fileName;

							// openFd throws IOException when the asset cannot be opened; the catch
							// clears the fetch state and shows the info the item alone provides.
							localFileTask.execute(getAssets().openFd(fileUri));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio308770_ItemOnlyTrackInfo(this, audioItem));
							}
						}
					}
					else {
						final ItemInfoTask itemTask = new ItemInfoTask(callback);

						trackInfoTask = itemTask;
						itemTask.execute(audioItem.url);
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Audio308770_TrackInfoUnavailable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ANDROID_6_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the request that was waiting for the settings permission.
				if ((pendingRequestType != -1) && (pendingRequestIndex != -1))
					ensureStoragePermission(pendingRequestType, pendingRequestIndex);
			}
			else {
				// Clear app state.
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having phone service; a device that reports
	 * PHONE_TYPE_NONE does not.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs mounted external storage, a loaded playlist and a valid position. Live streams are
	 * refused for all three sound types, and ringtones are refused on devices without phone
	 * service; otherwise SetRingtoneService receives the item, the assets folder and the sound
	 * type.
	 */
	private void setSoundFromTrack(final int selectedItemIndex, final int ringtoneManagerType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(selectedItemIndex))
					audioItem = playlist.getItem(selectedItemIndex);

				if (audioItem != null) {
					if (audioItem.trackType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneManagerType)), Toast.LENGTH_LONG).show();
						return;
					}

					final boolean phoneEnabled = hasPhoneService();

					// Only the phone ringtone needs a phone.
					if (!phoneEnabled && (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
					intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);

					startService(intent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneManagerType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types used in this class; any other value
	 * throws.
	 */
	private String getTypeLabel(final int type) {
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A titled item becomes "Title (album, artist, year)" with only the parts present, for example
	 * "Song (Album, Artist)" or "Song (Y)" when only a year Y is set. A remote item then gets a
	 * space and its URL. Without a title the URL alone is used. The final text is wrapped in
	 * listening_to, except an empty one.
	 */
	private String buildShareText(final AudioItem audioItem) {
		String shareText = "";

		if (audioItem != null) {
			String title = audioItem.title;

			if ((title != null) && (title.length() > 0)) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (audioItem.isRemote())
					shareText = (title.length() > 0 ? title + " " : title) + audioItem.url;
				else
					shareText = title;
			}
			else {
				final String uri = audioItem.url;

				if ((uri != null) && (uri.length() > 0))
					shareText = audioItem.url;
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one lets the caller
		// fall back to the app name.
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and sends its current index; that
					// index may be -1 when nothing is selected, and 0 is sent when no playlist is
					// loaded.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					i.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);

					startService(i);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(i);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(i);
				}
			}
			else if (viewId == R.id.prev) {
				// Let the service change tracks when it plays this playlist, otherwise only move the selection.
				if (isPlayingThisPlaylist()) {
					final Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(i);
				}
				else {
					if (playlist != null) {
						// Without the service playing this playlist, next only advances the
						// selection in MANUAL mode and redraws the list.
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each
				// step.
				switch (repeatMode) {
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

	/**
	 * Whether the refresh item stays in the menu; kept across recreation under
	 * "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
	 * start it later; it is saved in the bundle too.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the spinner; without the item only the
		// request flag is set.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// The flag is cleared as well, so a menu created later does not restart a stopped spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, times and play/pause buttons from the current state of AudioService.
	 */
	private void updatePlayerUi() {
		// Looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist; its maximum is
			// the track duration in milliseconds.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					// Set the progress bar and start updating it.
					final int currentPosition = audioService.getPosition();

					// A position or duration of -1 is shown as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Set the duration.
					final int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));

					else
						setTotalTime("0:00");

					if (audioService.isPlaying()) {
						// Update the progress every second.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
					seekBar.setProgress(0);

				// A user drag seeks the service only when it plays this playlist, but the time
				// label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progressMillisecs, final boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progressMillisecs);

							setCurrentTime(TimeFormatter.format(progressMillisecs));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// Picks the play or pause button from the service's playing state.
				setPlayButtonsVisible(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Each run moves the seek bar and time to the service position and reposts itself after one
	 * second only while the service is playing and seekBar is non-null, so a pause or onStop ends
	 * the loop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				// Update the seek bar.
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * maxAgeMillis is 0 while track info is showing or being fetched and one day otherwise, as
	 * chosen in onCreate and onRestart.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent iLoad = new Intent("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.LOAD", null, this,
			Audio308770_PlaylistManager.class);

		iLoad.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", "Audio308770_playlist.json");
		iLoad.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(iLoad);
	}

	private void savePlaylistToFile() {
		final Intent iSave = new Intent("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.action.SAVE", null, this,
			Audio308770_PlaylistManager.class);

		iSave.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", "Audio308770_playlist.json");

		// The playlist goes into the manager's static slot before SAVE is sent; the PLAYLIST_SAVED
		// reply needs no handling in the receiver.
		Audio308770_PlaylistManager.setCurrentPlaylist(playlist);

		startService(iSave);
	}

	private void setPlayButtonsVisible(final boolean isPlaying) {
		// Pause shows only when the service is playing this playlist; a service playing another
		// playlist leaves the play button visible here.
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			if (isPlayingThisPlaylist)
				playButton.setVisibility(View.GONE);

			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			if (isPlayingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);

			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			// SEQUENTIAL draws the shuffle icon in the accent colour and SHUFFLE in normalColor;
			// unknown modes fall to SEQUENTIAL.
			switch (shuffleMode) {
			default:
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// OFF shows the repeat icon in the accent colour, ONE_TRACK the repeat-one icon and
			// ALL_TRACKS the repeat icon in normalColor.
			switch (repeatMode) {
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				// This call replaces the filter set on the line above, so ALL_TRACKS ends up
				// tinted with normalColor.
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Redraws both indicators from the persisted modes, after the service connects and after a new
	 * playlist arrives.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing more
	 * toasts.
	 */
	private void showToast(final String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Toggles the current time view while playback is paused.
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run applies blinkVisible and then flips it; starting from false, the first tick
			// hides the current time and the next shows it.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	private void stopBlinking() {
		// Forces the time visible again so stopping mid-blink never leaves it hidden; nothing
		// happens until currentTimeView has been looked up.
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (statusBlinker != null)
			statusBlinker.start();
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * False without a connected cache service or for an empty URI; otherwise checks that the cache
	 * path the service reports exists on disk.
	 */
	private boolean isCacheFileAvailable(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getCachePath(uri)).exists();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this playlist, so another playlist's
		 * playback never changes this screen. State changes update the title, buttons, seek bar
		 * and blinking, then redraw the rows; text changes set the title; errors show their
		 * message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Only update the UI if this playlist is the one being played.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED".equals(action)) {
				final String audioServiceStateValue = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.STATE");
				intent.getIntExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
				// any other value, including null.
				switch (AudioService.PlaybackState.valueOf(audioServiceStateValue)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					// Passing true shows the pause button while the track prepares.
					setPlayButtonsVisible(true);

					stopBlinking();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();

					setPlayButtonsVisible(false);

					stopBlinking();

					// A real title such as "Song A" is cleared when playback stops, but the
					// no_track placeholder is kept.
					if (statusText != null && !statusText.equals(Audio308770.this.getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlayerUi();

					setPlayButtonsVisible(true);

					stopBlinking();
					break;

				case Paused:
					setPlayButtonsVisible(false);

					startBlinking();
					break;

				default:
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.zalmerex.walispesialramdhan.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.NOW_PLAYING_TEXT");

				if ((status != null) && (status.length() != 0)) {
					// Non-empty text is blanked while the service is stopped, unless the title
					// already shows the placeholder; empty or missing text becomes the no_track
					// string.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(Audio308770.this.getString(R.string.no_track)))
						status = "";
				}
				else
					status = Audio308770.this.getString(R.string.no_track);

				setTrackTitle(status);
			}
			else if (!"com.zalmerex.walispesialramdhan.broadcast.TRACK_CHANGED".equals(action)
				&& "com.zalmerex.walispesialramdhan.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() { }

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Applies the manager's replies. For LOADED and EXPANDED it takes the static current
		 * playlist, applies the persisted modes, syncs it with the service, refreshes the list and
		 * indicators, and LOADED also saves it and refreshes the player controls. NOT_LOADED
		 * starts an expansion; an ERROR stops the spinner only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateAudioServicePlaylist = false;

				// Update the service only if it has no playlist or is playing this one.
				if (audioService != null)
					updateAudioServicePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio308770_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current track and player state into the new playlist
					// before the list redraws.
					restorePlaylistState(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// Sends the loaded playlist straight back to the manager as a SAVE request.
					savePlaylistToFile();

					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlayerUi();

					if ((audioService != null) && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioServicePlaylist = false;

				// Update the service only if it has no playlist or is playing this one.
				if (audioService != null)
					updateAudioServicePlaylist = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist);

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newPlaylist = Audio308770_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restorePlaylistState(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (updateAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to deliver.
				stopRefreshAnimation();
			}
			else if (!"com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.zalmerex.walispesialramdhan.Audio308770.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String playlistStatusValue = intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS");

				if (playlistStatusValue != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusValue);

					switch (status) {
					case ERROR_SAVING:
						return;

					case ERROR_LOADING:
						return;

					case ERROR_EXPANDING:
						// Stop the refresh animation started for the expansion.
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioCacheStore audioCache;
	/**
	 * The running track-info fetch; cancelled from the progress dialog and in onDestroy, and
	 * cleared by showTrackInfo and clearTrackInfoState.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; set from the context menu, read by onPrepareDialog,
	 * and saved as "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Hands the given playlist to the AudioService, keeping the service's current track selected when the
	 * service already plays an equivalent playlist.
	 *
	 * @param newPlaylist The playlist to hand to the AudioService.
	 */
	private void restorePlaylistState(final Playlist newPlaylist) {
		// The service playlist is compared with the old playlist field first. If identical, only
		// the player state is copied. Otherwise, when it isSameAs the new playlist, its current
		// index carries over, or, when that index is -1 or points at another item, the service's
		// current item is found in the new playlist by item and then by URL. For example, index -1
		// with the current item's URL at row 5 selects row 5.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null) {
				Playlist.prepare();

				if (!audioServicePlaylist.isIdentical(playlist)) {
					// A service playlist that is neither identical to the old one nor the same as
					// the new one ends the method without handing the new playlist to the service.
					if (!audioServicePlaylist.isSameAs(newPlaylist))
						return;

					int index = audioServicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.url);
						}
						else
							index = -1;
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new playlist takes the service's playback state, which savePlaylistState
				// later writes as playerState.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	private void setTrackTitle(final String status) {
		// statusText is stored even when the title view is missing; it is saved in the bundle and
		// checked by the service receiver.
		statusText = status;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	/**
	 * Background pass over the playlist that keeps cache entries consistent: the activity field
	 * must point at this activity before execute. onPostExecute redraws the list only when
	 * something changed and the task was not cancelled.
	 */
	final class PlaylistCacheUpdater extends AsyncTask {
		Audio308770 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean itemCacheStatusChanged = (Boolean)result;

			if (!isCancelled() && itemCacheStatusChanged && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean itemCacheStatusChanged = false;

			if ((playlist != null) && (activity.cacheService != null)) {
				final boolean mediaMounted = NetworkUtil.isMediaMounted();
				final boolean connected = NetworkUtil.isConnected();

				if (activity.audioService != null) {
					final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current track in the isSameAs comparisons below.
					final AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();

					// Synchronize the playlist item cache states.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null)
							continue;

						final String mp3Uri = audioItem.url;
						final boolean audioItemIsCurrentItem = audioItem.isSameAs(currentTrack);

						if (activity.cacheService.containsItem(mp3Uri)) {
							final CacheItem cacheItem = activity.cacheService.getItem(mp3Uri);

							// Drop the entry when its file is gone.
							if (cacheItem.downloaded && !(mediaMounted && activity.isCacheFileAvailable(mp3Uri))) {
								activity.cacheService.setDownloaded(mp3Uri, false);
								itemCacheStatusChanged = true;
							}

							final CacheItem.Status cacheItemStatus = cacheItem.status;

							if (connected && (cacheItemStatus == CacheItem.Status.QUEUED)) {
								// Re-queue the download.
								if (audioItem.isCacheable() && !audioItem.trackType.isLive())
									activity.cacheService.download(audioItem.url, false, false);
							}
							// Only the current track can be playing.
							else if ((cacheItemStatus == CacheItem.Status.PLAYING ||
								cacheItemStatus == CacheItem.Status.STREAMING) &&
								(!isPlayingThisPlaylist || !audioItemIsCurrentItem)) {
								activity.cacheService.setStatus(mp3Uri, CacheItem.Status.STOPPED);
								itemCacheStatusChanged = true;
							}
						}

						// Marks the current track of this playlist with the service's live state:
						// STREAMING or PLAYING while playing, PAUSED while paused.
						if (isPlayingThisPlaylist && audioItemIsCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setStatus(mp3Uri, CacheItem.Status.STREAMING);

								else
									activity.cacheService.setStatus(mp3Uri, CacheItem.Status.PLAYING);

								itemCacheStatusChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(mp3Uri, CacheItem.Status.PAUSED);

								itemCacheStatusChanged = true;
							}
						}
					}
				}
				else {
					final int trackCount = activity.playlist.size();

					// Drop cache entries whose files are gone.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null)
							continue;

						final String mp3Uri = audioItem.url;

						if (activity.cacheService.containsItem(mp3Uri)
							&& activity.cacheService.getItem(mp3Uri).downloaded
							&& !(mediaMounted && activity.isCacheFileAvailable(mp3Uri))) {
							activity.cacheService.setDownloaded(mp3Uri, false);
							itemCacheStatusChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
			}

			return itemCacheStatusChanged;
		}

		@Override
		protected final void onCancelled() {
		}
	}
	private PlaylistCacheUpdater cacheUpdateTask;

	private AudioCacheService cacheService;

	/**
	 * On connect the service is taken from the LocalBinder, the controls are refreshed, and
	 * blinking starts if it is paused. A non-empty service playlist that isSameAs this one
	 * replaces the local playlist object so both share one instance; an empty or missing one
	 * receives this playlist; a different non-empty one is left as it is. A pending refresh then
	 * starts track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService)((LocalBinder)service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if ((playlist != null) && (audioService != null)) {
				final Playlist audioServicePlaylist = audioService.getPlaylist();

				// An empty service gets this playlist; an equivalent service playlist replaces this one.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.errorCount = 0;

						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					audioService.setAutoPlay(false);
				}

				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// Once connected, the cache service is pointed at this screen's own cache file,
			// "Audio308770_cache.dat".
			cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.selectCacheFile("Audio308770_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;

			audioCache = null;
		}
	};
	private boolean cacheBound;

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting colours, replaced by applyToolbarColors whenever the theme or a swatch supplies
	 * one.
	 */
	private int normalColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * Created with the activity on the main thread, so runnables posted from the fetch listeners
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO_BROWSER = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Group ids for context-menu entries; the group picks the action in onContextItemSelected,
	 * while the item id carries the playlist position.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_REMOVE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_LIVE_STREAM = 15;
	private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Each value serves as the permission request code and as pendingRequestType, so
	 * onRequestPermissionsResult maps it straight back to a sound type.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	private static final int REQUEST_CODE_ANDROID_6_WRITE_SETTINGS = 50;

	int appNameResId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Looked up lazily; trackTitleView and seekBar are set to null in onStop and in playTrack so
	 * they are looked up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The request type and playlist position waiting for a permission.
	 */
	private int pendingRequestType = -1;
	/**
	 * -1 in either field means no request is waiting; the dialog, permission and settings paths
	 * reset both once a request finishes or is refused.
	 */
	private int pendingRequestIndex = -1;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Gate both the context-menu entries and their handlers in onContextItemSelected.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;

	private boolean showShareAction = true;
	/**
	 * When set, the next refreshPlaylistView or service connection starts track 0.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * Null until a playlist is built or delivered; replaced by manager broadcasts and by the
	 * service's equivalent playlist in onServiceConnected.
	 */
	private Playlist playlist;

	/**
	 * Decides whether the playlist goes through the manager (load, expand, save) or is built from
	 * resources; kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
}
