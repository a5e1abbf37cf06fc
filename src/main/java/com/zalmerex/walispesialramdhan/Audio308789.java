/*
 * Shows a list of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle,
 * repeat and seek controls that drive a bound AudioService. The playlist is either built at once
 * from resource arrays or loaded, expanded and saved by the Audio308789_PlaylistManager service,
 * which answers with broadcasts that PlaylistManagerReceiver applies and that syncServicePlaylist
 * hands on to the player. Player state changes also arrive as broadcasts, and AudioServiceReceiver
 * turns them into seek bar, time, title and button updates. A long press on a row offers track
 * info, which async tasks fetch behind a progress dialog, plus sharing, and setting the track as
 * ringtone, notification or alarm sound once write-settings and storage permissions are granted.
 * Receivers are registered and the player is bound in onStart and undone in onStop, while shuffle
 * and repeat modes persist in shared preferences.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio308789
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * One file name serves the load, save and expand requests sent to the playlist manager, so a
     * playlist saved on stop is the one a later load reads back.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Audio308789_playlist.json";
    /**
     * Selected on the cache service as soon as cacheConnection connects, so cache entries for this
     * screen are kept in their own data file.
     */
    private static final String CACHE_DATA_FILENAME = "Audio308789_cache.dat";

    // Context menu groups
    private static final int RINGTONE = 1;
    /**
     * The three sound groups also serve as permission request codes: requestRingtonePermission
     * passes the group as the code, and onRequestPermissionsResult switches on these same values
     * to pick the RingtoneManager type.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, where the menu item's id carries the
     * track index and the group picks the action.
     */
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY_TRACK = 14;
    private static final int STREAM_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESET_PROGRESS = 18;
    private static final int DELETE_CACHED_TRACK = 19;
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches it and resumes the pending ringtone request.
     */
    private static final int UNKNOWN_PERMISSIONS_REQUEST = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate number
     * space from the menu groups, so sharing the value 2 with NOTIFICATION_SOUND causes no clash.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    private static boolean sendFlagOnResume = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308789_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Profile color from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
     * share paths use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * These two hold a ringtone request across the permission dialog, the system permission prompt
     * and the write-settings screen; -1 means nothing is pending, and every finishing or
     * cancelling path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The currently active playlist.
     */
    private Playlist playlist;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it to null, so a restart never registers
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheStore audioCache;
    /**
     * Cancelled and cleared in onStop so its background loop stops checking isCancelled and its
     * result does not redraw a stopped screen.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Set when the framework asks for the retained instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Root of the track info dialog, inflated in onCreateDialog; refreshTrackInfoViews fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info texts and scroll offset are kept in fields, not only in the views, so
     * onSaveInstanceState can store them and the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched and pendingTask the task doing it; both
     * are set in onPrepareDialog and cleared when the result arrives, the progress dialog is
     * cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    boolean showingTrackInfo;
    /**
     * Volatile so a write from one thread is seen by reads on another; isNewTrackInfo compares a
     * track url against it, and it is saved and restored with the instance state.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True when the playlist comes through the playlist manager's load, expand and save cycle
     * rather than being built in place; onCreate decides it from the track types and files arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 and clears it, so the
     * restore runs once; onCreate clears it on each creation.
     */
    private boolean pendingPlaylistRestore;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Both tints start at this default and are replaced in applyToolbarColors; normalTint colors
     * the main controls and active indicators, accentTint the shuffle and repeat indicators in
     * their off state.
     */
    private int normalTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;

    /**
     * Set only while the options menu keeps the refresh entry; its action view is expanded while
     * the playlist manager is expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshMenuItem was called before the menu existed, so onCreateOptionsMenu
     * can replay it; it is also saved with the instance state.
     */
    private boolean progressBlinkPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows playlistExpandable
     * in onCreate.
     */
    private boolean refreshActionReady;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so a new message replaces the text of one already showing instead
     * of queueing a second toast.
     */
    private Toast toast = null;
    private AudioCacheService audioCacheService;

    /**
     * Set true and false by cacheConnection as the cache service connects and disconnects.
     */
    private boolean cacheBound;

    /**
     * serviceBinding is true from bindService until the connection arrives, serviceBound once it
     * has; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioService audioService;

    /**
     * Flags that decide which entries the row context menu offers and which selected entries
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Flipped on each tick of progressBlinker, so the current time view alternates between visible
     * and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info results, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * With -1 the normal tint comes from the primary text color of the toolbar_theme attribute,
     * and is left unchanged when that attribute is 0; any other value is used as the tint
     * directly. The accent tint is then derived and both are applied to every control that exists.
     */
    private void applyToolbarColors(final int toolbarThemeColor) {
        if (toolbarThemeColor == -1) {
            int customColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (customColor != 0) {
                this.normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, customColor));
            }
        }
        else {
            this.normalTint = toolbarThemeColor;
        }
        // Starting the accent at the normal tint means that without a toolbar theme both indicator
        // states share one color; the theme's secondary text color, with normalTint as fallback,
        // replaces it when present.
        this.accentTint = this.normalTint;
        int customColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (customColor != 0) {
            this.accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, customColor), this.normalTint);
        }
        // Each lookup is null-checked because the controls bar comes from a stub that may not have
        // inflated, and this also runs from onToolbarSwatchReady.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.normalTint);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(this.normalTint);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleModeImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeImageView != null) {
            shuffleModeImageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeImageView != null) {
            repeatModeImageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(this.normalTint);
        }
    }

    /**
     * A profile color of -1 leaves the controls background as it is, while the tints are reapplied
     * in either case.
     */
    @Override
    protected void onToolbarSwatchReady(final int profileColor, final int toolbarThemeColor) {
        if (profileColor != -1) {
            this.toolbarSwatchColor = profileColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyToolbarColors(toolbarThemeColor);
    }

    /**
     * Builds "audio" + "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen: inflates the controls stub, wires the buttons, restores saved state, then
     * either asks the playlist manager for a playlist or builds one from resources, and finally
     * applies tints.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio308789_activity_title);

        //Set the layout resource before looking up views
        ViewStub controlStub = (ViewStub) this.findViewById(R.id.music_controls);
        // With NO_ID the inflated controls keep the id from their own layout instead of taking one
        // from the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflatedView = controlStub.inflate();
            if (inflatedView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles their visibility
        // later; the other buttons only need a click listener, so they stay local.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
        this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so updates skip a full relayout of the parent.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The -1 sentinel means the app name resource is looked up only once per instance.
        if (this.appNameResId == -1) {
            this.appNameResId = AppName.getResourceId(this);
        }

        boolean showingInfo = false;

        // Everything below restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;

            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was still running at save time, so showingInfo turns true
            // and the playlist load below asks for a zero max age.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Pushing the saved status text to the title view right away shows the last title
            // before the player service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The saved keys differ from the field names: StartProgressWhenActionReady maps to
            // progressBlinkPending and NeedRefreshAction to refreshActionReady.
            this.progressBlinkPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionReady = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a restore flag from an earlier instance never starts
        // playback here.
        this.pendingPlaylistRestore = false;

        // The playlist is only built or requested when the manager is not already loading or
        // expanding; otherwise the broadcast from the running job supplies it.
        if (!Audio308789_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308789_track_types, R.array.Audio308789_track_files);

            if (this.playlistExpandable) {
                this.refreshActionReady = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, passed to the manager as the maximum age of
                // the cached playlist; it becomes 0 when the info dialog was showing or being
                // fetched.
                long delay = 1000 * 60 * 60 * 24; //1 day
                if (this.showingTrackInfo || showingInfo) {
                    delay = 0;
                }
                this.loadPlaylistAfter(delay);
            }
            else {
                // A playlist that is not expandable is built in place from the resource arrays
                // with the stored shuffle and repeat modes, then shown at once without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filename = "Audio308789/playlist_791692_245788_308789";
                Playlist.PlaylistExpander trackExpander = expander.setTracks(this,
                        R.array.Audio308789_track_files, R.array.Audio308789_track_titles,
                        R.array.Audio308789_track_descriptions, R.array.Audio308789_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.parentClassName = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistView();
            }
        }
        else{
            // On a fresh start expandability is computed again; on recreation the restored value
            // is kept so a running job keeps its refresh state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio308789_track_types, R.array.Audio308789_track_files);
                this.refreshActionReady = this.playlistExpandable;
            }
            // When the manager is expanding, the refresh progress is shown, or deferred through
            // progressBlinkPending if the menu is not built yet.
            if (Audio308789_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }

        //Volume controls will control music audio
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display may be null, in which case rotation stays -1.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Runs after all controls are inflated so the theme tints reach every view; the swatch
        // callback may recolor them later.
        this.applyToolbarColors(-1);
    }

    /**
     * Binds the player and registers the three receivers for the visible period; onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The PLAYER_TYPE extra 0 goes with the bind intent; onServiceConnected finishes the setup
        // once the binder arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent playIntent = new Intent("com.zalmerex.walispesialramdhan.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Create and register receivers
        if (this.audioServiceReceiver == null) {
            // All five player broadcasts go to one receiver, which ignores them unless the service
            // is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED");
            filter.addAction("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalmerex.walispesialramdhan.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalmerex.walispesialramdhan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // The manager's load, save, expand and error broadcasts for this screen drive
        // PlaylistManagerReceiver.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // If no service has connected yet this only disables the seek bar; onServiceConnected
        // calls it again once the service is there.
        this.updatePlayerControls();
    }

    /**
     * For a manager-backed playlist, returning to the screen checks the manager's last status:
     * EXPANDED triggers a new expand, SAVED a load with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio308789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistAfter(1000 * 60 * 60 * 24); //1 day
            }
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state before the screen leaves the foreground, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * task, unbinds the player, unregisters receivers and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio308789_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinding also covers a bind still in progress, because bindService registers the
        // connection before it connects.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null; //we can't know when/if the window is destroyed, so we
        this.seekBar = null; //make sure that if the window reopens that any references to views have been removed
        this.hideRefreshMenuItem();
    }

    /**
     * Cancels a track info fetch still running and drops the item and service references this
     * instance held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Writes the dialog and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastTrackInfoHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate's default 0 opens the next dialog at the top.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.progressBlinkPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionReady);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts an expander-built playlist with the stored modes in the manager's shared slot, then
     * starts an EXPAND job that gets the resource array ids and the cache file name and saves when
     * done; the result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio308789_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filename = "Audio308789/playlist_791692_245788_308789";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.parentClassName = this.getClass().getName();
        Audio308789_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308789_track_files);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308789_track_titles);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308789_track_descriptions);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308789_track_types);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh progress stays shown until PlaylistManagerReceiver hides it on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        this.startService(intent);
        this.showRefreshMenuItem();
    }

    /**
     * Puts the current playlist into the list, scrolls back to the saved position, then performs a
     * pending playback restore.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as both click and context menu listener;
        // later calls only swap in the new playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_audio308789));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex comes from savePlaybackState; with none saved the list scrolls to row 0.
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // Track 0 is started when the service is preparing, or paused on a different playlist; the
        // flag is then cleared whether or not playback started, so the restore runs at most once.
        if (this.pendingPlaylistRestore && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
            this.pendingPlaylistRestore = false;
        }
    }

    /**
     * A negative index from the adapter is ignored, so only real rows start playback.
     */
    @Override
    public final void onPlaylistItemSelected(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Selects the index locally first so the list highlights it. The service is told to play only
     * when the adapter has an item at that index and the service is bound. errorCount is 0 and
     * autoplay is off, and the real track goes in the TRACK_INDEX extra. When not bound, the same
     * intent is also used to bind.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Only an index the adapter can return an item for leads to playback; the local selection
        // above is made either way.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem clicked = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (clicked != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Nulling the title view makes the next updatePlayerControls look it up again and read
            // the new now-playing text, since it sets the title only while this field is null.
            this.trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; when bound, they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

            }
            else {
                this.updatePlayerControls();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this shared preferences file, while getPreferences holds
     * the list index and playback state private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.zalmerex.walispesialramdhan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores the
     * enum name under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
           this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; the repeat button passes a message naming
        // the new mode.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, redraws the
     * list, updates the indicator and stores the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling the local playlist reorders its items, so the adapter is told the whole
            // data set changed.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when its tracks differ from the
            // local playlist's, or there is no local playlist; when the tracks match it only
            // receives the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist != null ? !playlist.hasSameTracks(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = this.getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE from preferences, defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = this.getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            // Enum valueOf throws IllegalArgumentException when the stored name is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks run only when no preferences object was
        // returned, because valueOf either returns a value or throws.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = this.getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex and, when a playlist exists, its player
     * state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely, which
            // is stored as 0; if row 3 is cut off and row 4 is fully shown, 4 is stored.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) { //none completely visible
                index = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh entries according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced into the toolbar with its share icon; otherwise it is
        // removed from the menu.
        if (this.shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
             menu.removeItem(R.id.share);
        }

        // The refresh item is remembered only while it stays in the menu; a progress request made
        // before the menu existed is replayed here.
        if (this.refreshActionReady) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressBlinkPending) {
                this.showRefreshMenuItem();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored mode is checked, so the
     * marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // For example ONE_TRACK checks repeat_mode_single; an unlisted mode falls back to
                // repeat_mode_off.
                switch (repeatMode) {
                    case OFF:            id = R.id.repeat_mode_off;   break;
                    case ONE_TRACK: id = R.id.repeat_mode_single;   break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;      break;
                    default:                  id = R.id.repeat_mode_off;   break;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * quit marks an item as handled here; unhandled items and the shuffle entries go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean quit = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it once the expanded playlist arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                quit = true;
                break;
            }
            // Share text prefers what the service is playing, then the local current item, then a
            // line naming the app.
            case R.id.share: {
                quit = true;
                String text = "";
                // The service's now-playing text is used unless it is the no_track placeholder; a
                // remote item then adds its url, so "Song" from a remote url gives
                // listening_to("Song") followed by a space and the url.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                       text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                }
                else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = this.playlist.getCurrentItem();
                    text = this.buildShareText(item1);
                }
                // Nothing usable was found, so the text falls back to listening_to with the app
                // name.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppName.getString(this, this.appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                quit = true;
                break;
            }
            // Repeat entries are handled only with a playlist present; without one the item passes
            // to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    quit = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    quit = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    quit = true;
                }
                break;
            // Shuffle entries leave quit false, so the superclass also sees them after the mode
            // changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent; quit is set even when no service is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                quit = true;
                break;
        }
        if (quit) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when the service's playlist matches this screen's by isSameAs; controls,
     * broadcasts and seek handling all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Builds the row menu: the item id carries the track index and the group the action, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int trackIndex) {
        // An invalid index adds no entries at all, so no menu items appear for that row.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }

        // A missing item still gets the sound and share entries under a generic header, but no
        // track info entry.
        AudioItem item = this.playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a telephony device.
        if (this.ringtoneMenuEnabled) {
            if (this.hasTelephony()) {
                menu.add(RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // Share uses the literal group 4, matched by case 4 in onContextItemSelected.
        if (this.shareMenuEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * The item id is the track index; an id of -1 passes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Each sound choice first needs write-settings access; with it the storage
                // permission step follows, without it the settings screen is offered first.
                case RINGTONE: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(RINGTONE, index);
                        }
                        else {
                            this.requestSettingsPermission(RINGTONE, index);
                        }
                    }
                    break;
                }
                case NOTIFICATION_SOUND: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(NOTIFICATION_SOUND, index);
                        }
                        else {
                            this.requestSettingsPermission(NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case ALARM_SOUND: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(ALARM_SOUND, index);
                        }
                        else {
                            this.requestSettingsPermission(ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                // Sharing a row builds text with buildShareText and falls back to the app name
                // line; failures show a toast instead of starting the chooser.
                case 4: {
                    if (this.shareMenuEnabled) {
                        intent = null;
                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String text = this.buildShareText(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppName.getString(this, this.appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Only cacheable items that are not live are downloaded; download-and-play asks
                // for autoplay.
                case DOWNLOAD_AND_PLAY_TRACK: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the url and the
                            // autoplay flag.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", true);
                                this.startService(serviceIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case DOWNLOAD_TRACK: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection does nothing.
                case CANCEL_DOWNLOAD: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                case PLAY_TRACK: {
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Only the item is stored here; showing the progress dialog runs onPrepareDialog,
                // which starts the fetch.
                case TRACK_INFO: {
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            this.pendingItem = item1;
                            this.showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case STREAM_TRACK: {
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case PAUSE_TRACK: {
                    if (this.audioService != null) {
                        boolean doPause = false;
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(index)) {
                                    doPause = true;
                                }
                            }
                        }
                        if (doPause) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                case STOP_TRACK: {
                    if (this.audioService != null) {
                        boolean doStop = false;
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(index)) {
                                    doStop = true;
                                }
                            }
                        }
                        if (doStop) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                // Resetting the current track seeks the player to 0 and clears its stored
                // progress; another track only has its stored progress cleared, which needs the
                // cache service.
                case RESET_PROGRESS: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean doSeek = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                            if (this.playlist.isCurrentIndex(index)) {
                                doSeek = true;
                            }
                        }
                        // doNotify turns false only when nothing changed, that is a non-current
                        // track without a bound cache service, so the list is not redrawn
                        // needlessly.
                        boolean doNotify = true;
                        if (doSeek) {
                            this.audioService.errorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                        }
                        else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            else {
                                doNotify = false;
                            }
                        }
                        if (doNotify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_CACHED_TRACK: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the superclass; every handled group returns true below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then sets the sound at once if storage permission is held, or asks for
     * it first and lets onRequestPermissionsResult finish.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests an explanation, a dialog explains first and the OK button
            // sends the request using pendingRingtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio308789.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                }
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The menu group becomes the request code, so onRequestPermissionsResult can tell
            // ringtone, notification and alarm apart.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Maps the menu group to the RingtoneManager type: RINGTONE gives TYPE_RINGTONE,
        // NOTIFICATION_SOUND TYPE_NOTIFICATION and ALARM_SOUND TYPE_ALARM.
        switch (type) {
            case RINGTONE:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both OK and Cancel, so it must branch on which; dismissing with back or
     * outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request: on grant, the pending track is set as the sound type
     * named by the request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any result, granted or not, including codes handled
        // by the superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains and then opens the system write-settings screen for this package; the pending
     * request survives until onActivityResult checks whether access was granted.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zalmerex.walispesialramdhan"));
                            Audio308789.this.startActivityForResult(intent, UNKNOWN_PERMISSIONS_REQUEST);
                            break;
                        }
                        default: {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Write-settings access became a runtime check in API 23, which added
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the fetched info, clears the fetch state at once, and posts the dialog work to the
     * main thread handler.
     */
    void loadTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // Stream info counts only when it is not the shared empty instance, compared
                    // by reference; otherwise the dialog shows the item title alone.
                    if (info != null && info != TrackInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (info.description().length() > 0) {
                            trackInfoTitle = audioItem.title + lf + lf + info.description();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section joins five lines with the platform line separator:
                        // online or offline from status != 0, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so refreshTrackInfoViews hides those
                    // sections, and the scroll offset resets so the new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Setting showingTrackInfo first makes onPrepareDialog fill the views when
                    // showDialog runs.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackInfo(audioItem.url);
                }
            });
        }
    }

    /**
     * True when the url is non-null and differs from lastTrackInfoHtml; a null url gives false,
     * which sends a live item straight to empty info.
     */
    private boolean isNewTrackInfo(final String url) {
        return (url != null && !url.equals(lastTrackInfoHtml));
    }

    /**
     * Ends the fetch state, so a later state save no longer records a fetch in progress; the
     * track info texts stay.
     */
    void clearTrackInfoState() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * A new track info dialog opens scrolled to its top.
     */
    void updateTrackInfoState() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The framework calls this once per id until removeDialog; onPrepareDialog then runs on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // A fresh view is inflated for each new dialog and stored, so
                // refreshTrackInfoViews and onSaveInstanceState work on the dialog now shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next request builds a fresh one.
            case PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; until the dialog is first
     * created there are no views, and showing it fills them.
     */
    void refreshTrackInfoViews() {
            // Each section is shown only with non-empty text and hidden with its heading and rule
            // otherwise; the title falls back to track_has_no_title.
            if (this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    }
                    else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabelView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, once the
                        // description text has its final height.
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionLabelView != null) {
                        descriptionLabelView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Runs on every showDialog: the info dialog is refilled when showingTrackInfo is set, and the
     * progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo) {
                this.refreshTrackInfoViews();
            }
        }
        else if (id == PROGRESS_DIALOG) {
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live items fetch stream metadata with IcyFetchTask only when isNewTrackInfo
                // allows; otherwise empty info is shown at once.
                if (audioItem.trackType.isLive()) {
                    if (this.isNewTrackInfo(audioItem.url)) {
                        this.pendingItem = audioItem;
                        IcyFetchTask task = new IcyFetchTask(new Audio308789_StreamInfoListener(this, audioItem));
                        this.pendingTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                    else {
                        this.loadTrackInfo(audioItem, TrackInfo.empty());
                    }
                }
                else {
                    this.pendingItem = audioItem;
                    final TrackDataCallback callback = new Audio308789_TrackDataListener(this, audioItem);

                    // Assets are read through a file descriptor by LocalFileInfoTask; other items
                    // are read from their url by ItemInfoTask.
                    if (audioItem.isAsset()) {

                        final LocalFileInfoTask task = new LocalFileInfoTask(callback);
                        this.pendingTask = task;

                        try {
                            // The assets folder is prefixed when set: folder "audio" with url
                            // "a.mp3" opens "audio/a.mp3"; a null or empty folder opens the url as
                            // given.
                            String assetPath = audioItem.url;
                            String folderPath = playlist.assetsFolder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                assetPath = folderPath + "/" + assetPath;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and an
                            // info dialog built from the item alone is posted instead.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio308789_ItemOnlyTrackInfo(this, audioItem));
                            }
                        }
                    }
                    else {
                        ItemInfoTask task = new ItemInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            }
            else {
                // With no pending item, such as after the activity was recreated, an
                // unavailable-info runnable is posted.
                if (this.handler != null) {
                    this.handler.post(new Audio308789_TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Back from the write-settings screen, canWrite is checked again rather than trusting
     * resultCode; with access granted a pending request goes on to the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case UNKNOWN_PERMISSIONS_REQUEST:
                if (this.canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                        this.requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                }
                else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null manager counts as telephony; only PHONE_TYPE_NONE reports a device without a phone
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the item, the assets folder and the sound type to SetRingtoneService, after checking
     * mounted external storage, a valid row, a non-live track and, for ringtones, telephony.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem temp = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (temp != null) {
                    // Live streams have no file to install, so each type is refused with a message
                    // naming it.
                    if (temp.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_ITEM", temp);
                        intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetsFolder);
                        intent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Gives the label used in the refusal messages; any type other than the three RingtoneManager
     * types throws.
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Builds the share text from the title, then artist, album and year in parentheses, then the
     * url for named items. Example: title "T", artist "A" and album "B" give "T (A, B)", and a
     * named item adds " " plus the url. Without a title the url alone is used. A non-empty text is
     * wrapped in listening_to; an empty one stays empty.
     */
    private String buildShareText(final AudioItem item) {
        String shareText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                shareText = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                // Only remote items get their url appended, after a space when some text already
                // exists.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            }
            else if (item.url != null && item.url.length() > 0) {
                shareText = item.url;
            }
        }
        return shareText.length() > 0 ? this.getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * Handles the control buttons; actions that reach the service are sent as intents built from
     * the service's own action names.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the local playlist to the service and starts at its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }
    /**
     * Each tick flips the current time view, so the time blinks while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio308789.this.currentTimeView != null) {
                if (Audio308789.this.blinkVisible) {
                    Audio308789.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    Audio308789.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio308789.this.blinkVisible = !Audio308789.this.blinkVisible;
            }
        }
    });

    private void startProgressBlink() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * The time view is left visible after stopping, so a stop in the middle of a blink never
     * leaves it hidden.
     */
    private void stopProgressBlink() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped: zeroes the seek bar and shows 0:00, looking the seek bar up first if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressBlinkPending = false;
        }
        else {
            this.progressBlinkPending = true;
        }
    }
    /**
     * Collapses the progress view and drops any deferred request, so a later menu build does not
     * show it.
     */
    private void hideRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressBlinkPending = false;
    }

    /**
     * Posted on the seek bar: each run shows the service position and reposts itself 1000 ms later
     * while playing, stopping once playback is no longer active.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio308789.this.audioService != null) {
                if (Audio308789.this.seekBar != null) {
                    int progress = Audio308789.this.audioService.getPosition();
                    // A position of -1 means the player has none, so the time text shows 0:00.
                    if (progress != -1) {
                        Audio308789.this.seekBar.setProgress(progress);
                        Audio308789.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        Audio308789.this.seekBar.setProgress(progress);
                        Audio308789.this.setCurrentTimeText("0:00");
                    }
                    if (Audio308789.this.audioService.isPlaying()) {
                        Audio308789.this.seekBar.postDelayed(Audio308789.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The seek bar is looked up on every call because onStop clears the field; it is enabled only
     * while the service plays this playlist.
     */
    private void updatePlayerControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is set only when the title view field was cleared, as after
                    // playTrack or onStop, so a title already shown is not overwritten here.
                    if (this.trackTitleView == null) {
                        String nextTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(nextTitle);
                    }
                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist; the time
                // text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio308789.this.audioService != null) {
                                if (Audio308789.this.isPlayingPlaylist()) {
                                    Audio308789.this.audioService.seekTo(progress);
                                }
                                Audio308789.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the bound service and makes the player and this screen agree on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Both bindService calls that use playerConnection target AudioService, so the binder
            // is cast to LocalBinder here.
            LocalBinder binder = (LocalBinder) service;
            // The binder holds the service through a reference; get() returns the service
            // instance.
            Audio308789.this.audioService = (AudioService) binder.serviceReference.get();
            Audio308789.this.serviceBound = true;
            Audio308789.this.updatePlayerControls();

            // A service already paused makes the time text blink as soon as the screen connects.
            if (Audio308789.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio308789.this.startProgressBlink();
            }

            if (Audio308789.this.playlist != null &&
                Audio308789.this.audioService != null) {
                Playlist playlist = Audio308789.this.audioService.getPlaylist();
                // An empty service gets the local playlist; when both playlists match, the local
                // field adopts the service's instance so both share one object and its current
                // index.
                if (playlist == null || playlist.size() == 0) {
                    Audio308789.this.audioService.setPlaylist(Audio308789.this.playlist);
                    Audio308789.this.audioService.errorCount = 0;
                    Audio308789.this.audioService.setAutoPlay(false);
                }
                else if (Audio308789.this.playlist.isSameAs(playlist)) {
                    Audio308789.this.playlist = playlist;
                    Audio308789.this.audioService.errorCount = 0;
                    Audio308789.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio308789.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending restore starts track 0 once the playlists are settled.
                if (Audio308789.this.pendingPlaylistRestore) {
                    Audio308789.this.playTrack(0);
                    Audio308789.this.pendingPlaylistRestore = false;
                }
            }
            // Indicators are refreshed from the stored modes after connecting, since the service
            // may hold its own.
            Audio308789.this.updateShuffleIndicator(Audio308789.this.getShuffleMode());
            Audio308789.this.updateRepeatIndicator(Audio308789.this.getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio308789.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio308789.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            Audio308789.this.cacheBound = true;
            // Points the cache service at this screen's data file as soon as it connects.
            Audio308789.this.audioCacheService.selectCacheFile(CACHE_DATA_FILENAME);
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio308789.this.cacheBound = false;
            Audio308789.this.audioCache = null;
        }
    };

    /**
     * The age argument is the maximum cache age in milliseconds; the manager answers with
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylistAfter(long age) {
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.LOAD", null, this, Audio308789_PlaylistManager.class);

        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(intent);
    }
    /**
     * The manager reads the playlist from its shared slot, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.action.SAVE", null, this, Audio308789_PlaylistManager.class);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        Audio308789_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // A service playlist identical to the old local one skips the index search;
                // otherwise the new playlist is accepted only if it matches the service's, and any
                // other playlist returns without change.
                if (!audioPlaylist.isIdentical(this.playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own current index is kept when it still points at the item the
                    // service is playing; otherwise that item is searched in the new playlist,
                    // first as an item and then by url.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Example: the playing item sat at index 5 and the new playlist has it at 2,
                    // so index 2 becomes current; a search result of -1 leaves the selection
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the list shows the service's current state on the
                // new playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    /**
     * True only with a bound cache service and a non-empty url whose cache path exists as a file.
     */
    private boolean isCachedFileAvailable(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0
                && new File(this.audioCacheService.getCachePath(url)).exists();
    }

    /**
     * Pause shows and play hides only while playing this playlist; in every other case play shows
     * and pause hides.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showStopButton = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showStopButton) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showStopButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Sequential shows the shuffle icon in the accent tint; shuffle keeps the current icon and
     * switches to the normal tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        Drawable indicator;
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(indicator);
                    shuffleButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(indicator);
                    shuffleButton.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Off uses the repeat icon in the accent tint, single the repeat-one icon and all the repeat
     * icon, both in the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        Drawable indicator;
        ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(indicator);
                    repeatImageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImageView.setImageDrawable(indicator);
                    repeatImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(indicator);
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImageView.setImageDrawable(indicator);
                    repeatImageView.setColorFilter(this.accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                }
            }
        }
    }

    /**
     * Empty text shows nothing; otherwise the shared toast gets the new text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Time and title views are looked up lazily and cached, since onStop clears some of these
     * fields.
     */
    private void setTotalTimeText(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    /**
     * The text is recorded in statusText first, so it survives recreation and the receivers can
     * compare it with no_track.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Runs off the main thread and reconciles the cache entries for every playlist row with the
     * player, returning whether any entry changed; the activity field must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio308789 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null &&
                this.activity.audioCacheService != null) {

                // Downloaded flags are kept only when isMediaMounted holds and the cached file
                // exists; QUEUED items are started only while isConnected holds.
                boolean checkWifi = NetworkUtil.isMediaMounted();
                boolean queue = NetworkUtil.isConnected();

                if (this.activity.audioService != null) {

                    boolean changePlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, so no row counts as current.
                    final AudioItem currentItem = (changePlaying) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    CacheItem item;
                    String url;
                    AudioItem audioItem;
                    CacheItem.Status state;
                    boolean current;
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.url;
                        current = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.containsItem(url)) {
                            item = this.activity.audioCacheService.getItem(url);

                            if (item.downloaded) {
                                boolean clearDownloadFlag = true;
                                if (checkWifi && this.activity.isCachedFileAvailable(url)) {
                                    clearDownloadFlag = false;
                                }
                                if (clearDownloadFlag) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            state = item.status;

                            // Queued entries start downloading only for cacheable, non-live items;
                            // PLAYING or STREAMING entries that are not the current track are set
                            // to STOPPED.
                            if (queue && state == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                    this.activity.audioCacheService.download(audioItem.url, false, false);
                                }
                            }
                            else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && !(changePlaying && current)) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (changePlaying && current) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                }
                                else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are checked.
                    for (int i = 0, count = this.activity.playlist.size(); i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String url = audioItem.url;
                        if (this.activity.audioCacheService.containsItem(url) && this.activity.audioCacheService.getItem(url).downloaded) {
                            boolean clearDownloadFlag = true;
                            if (checkWifi && this.activity.isCachedFileAvailable(url)) {
                                clearDownloadFlag = false;
                            }
                            if (clearDownloadFlag) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!this.isCancelled() && changed &&
                this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, a load
     * miss starts an expand, and expand errors hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or one matching the old local playlist; with no service it is
                // false.
                boolean shouldRefresh = !(Audio308789.this.audioService == null || (Audio308789.this.audioService.getPlaylist() != null && !Audio308789.this.audioService.getPlaylist().isSameAs(Audio308789.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio308789.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio308789.this.getShuffleMode();
                // The loaded playlist gets the stored modes so a cached file cannot override the
                // user's shuffle and repeat choice.
                Playlist temp = Audio308789_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Audio308789.this.playlist = temp;

                    Audio308789.this.playlist.repeatMode = repeatMode;
                    Audio308789.this.playlist.shuffleMode = shuffleMode;

                    Audio308789.this.syncServicePlaylist(Audio308789.this.playlist);

                    Audio308789.this.refreshPlaylistView();
                    Audio308789.this.updateShuffleIndicator(Audio308789.this.getShuffleMode());
                    Audio308789.this.updateRepeatIndicator(Audio308789.this.getRepeatMode());

                    Audio308789.this.savePlaylist();

                    // The service is switched to the new playlist only when it was not playing a
                    // different one.
                    if (shouldRefresh) {
                        Audio308789.this.audioService.setPlaylist(Audio308789.this.playlist);
                        Audio308789.this.audioService.errorCount = 0;
                    }

                    Audio308789.this.updatePlayerControls();

                    if (Audio308789.this.audioService != null && Audio308789.this.isPlayingPlaylist()) {
                        if (Audio308789.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            Audio308789.this.startProgressBlink();
                        }
                    }
                }
            }
            else if ("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so it is rebuilt from the resource arrays.
                Audio308789.this.expandPlaylist();
            }
            else if ("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldRefresh = !(Audio308789.this.audioService == null || (Audio308789.this.audioService.getPlaylist() != null && !Audio308789.this.audioService.getPlaylist().isSameAs(Audio308789.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio308789.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio308789.this.getShuffleMode();
                Playlist temp = Audio308789_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    Audio308789.this.playlist = temp;

                    Audio308789.this.playlist.repeatMode = repeatMode;
                    Audio308789.this.playlist.shuffleMode = shuffleMode;

                    Audio308789.this.syncServicePlaylist(Audio308789.this.playlist);

                    Audio308789.this.refreshPlaylistView();
                    Audio308789.this.updateShuffleIndicator(Audio308789.this.getShuffleMode());
                    Audio308789.this.updateRepeatIndicator(Audio308789.this.getRepeatMode());
                    if (shouldRefresh) {
                        Audio308789.this.audioService.setPlaylist(Audio308789.this.playlist);
                        Audio308789.this.audioService.errorCount = 0;
                    }
                }

                // Hidden even when no playlist came back, so the progress never stays stuck after
                // an expand.
                Audio308789.this.hideRefreshMenuItem();
            }
            else if ("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalmerex.walispesialramdhan.Audio308789.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the refresh progress; other statuses are ignored, and
                // a text that is not a PlaylistStatus name makes valueOf throw.
                final String statusText = intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio308789.this.hideRefreshMenuItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Receives both outcomes of SetRingtoneService; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Turns player broadcasts into UI updates, and ignores all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audio308789.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.STATE"), nextTitle;
                intent.getIntExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // any other text.
                switch (AudioService.PlaybackState.valueOf(s)) {
                    case Preparing: {
                        if (Audio308789.this.audioService != null) {
                            nextTitle = Audio308789.this.audioService.getNowPlayingText();
                            Audio308789.this.setTrackTitle(nextTitle);
                        }
                        Audio308789.this.updatePlayButtons(true);
                        Audio308789.this.stopProgressBlink();
                        if (Audio308789.this.seekBar != null) {
                            Audio308789.this.seekBar.setProgress(0);
                        }
                        Audio308789.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio308789.this.updatePlayerControls();
                        Audio308789.this.updatePlayButtons(true);
                        Audio308789.this.stopProgressBlink();
                        break;
                    }
                    case Paused: {
                        Audio308789.this.updatePlayButtons(false);
                        Audio308789.this.startProgressBlink();
                        break;
                    }
                    // Stopped resets progress and buttons and clears the title unless it already
                    // shows no_track.
                    case Stopped: {
                        Audio308789.this.resetProgress();
                        Audio308789.this.updatePlayButtons(false);
                        Audio308789.this.stopProgressBlink();
                        if (Audio308789.this.statusText != null &&
                                !Audio308789.this.statusText.equals(Audio308789.this.getString(R.string.no_track))) {
                            Audio308789.this.setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so row status icons follow the player.
                RecyclerView.Adapter adapter = Audio308789.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (Audio308789.this.seekBar != null) {
                    int progress = intent.getIntExtra("com.zalmerex.walispesialramdhan.extra.SEEK_POSITION", 0);
                    Audio308789.this.seekBar.setProgress(progress);
                    Audio308789.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; a stopped player clears a title that is not already
                // no_track.
                String nextTitle = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.NOW_PLAYING_TEXT");
                if (nextTitle == null || nextTitle.length() == 0) {
                    nextTitle = Audio308789.this.getString(R.string.no_track);
                 }
                else if (Audio308789.this.audioService != null &&
                         Audio308789.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         Audio308789.this.statusText != null &&
                         !Audio308789.this.statusText.equals(Audio308789.this.getString(R.string.no_track))) {
                    nextTitle = "";
                }
                Audio308789.this.setTrackTitle(nextTitle);
            }
            else if ("com.zalmerex.walispesialramdhan.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.zalmerex.walispesialramdhan.broadcast.ERROR".equals(action)) {
                // Error messages replace the title and become the saved status text.
                final String statusText = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    Audio308789.this.setTrackTitle(statusText);
                }
            }
        }

    }

    /**
     * onReceive has an empty body, so broadcasts delivered to it change nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
}
