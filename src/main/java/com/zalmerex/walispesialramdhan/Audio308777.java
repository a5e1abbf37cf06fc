/*
 * Runs an audio playlist screen that shows a Playlist in a RecyclerView and forwards play, pause,
 * seek, skip, shuffle and repeat commands to a bound AudioService. onStart binds the service and
 * registers three broadcast receivers, and onStop unbinds and unregisters them, so service and
 * playlist-manager broadcasts reach the screen only while it is started. Playlists that need
 * expanding go through Audio308777_PlaylistManager: the activity starts LOAD, SAVE or EXPAND
 * actions, and PlaylistManagerReceiver takes the result from the manager's static current
 * playlist. Context-menu entries set a track as ringtone, notification or alarm sound through a
 * chain of write-settings permission, then storage permission, then SetRingtoneService. Dialogs 2
 * and 3 show track info and the spinner that fetches it, and shuffle and repeat modes are kept in
 * shared preferences and read back on each use.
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

/**
 * The two adapter interfaces route row clicks to onPlaylistItemSelected and row long-presses to
 * onCreateContextMenu, so the adapter built in refreshPlaylistView sends selections back into
 * playTrackAt and the context menu.
 */
public class Audio308777 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with this activity and the "material" key, and what counts as reachable is decided inside
     * ParentChecker.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private static boolean sInitialized = true;

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Hands the base activity the class names listed in the activity_000_classes string array
        // resource; the array is read afresh from resources on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio308777_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // This literal is the same word getEventName lowercases, so the analytics event name built
        // from it is "audio_event".
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music_controls stub and R.id.recycler, because
        // onCreate dereferences the recycler view without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        // Reports this screen to the base activity as a list screen rather than a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the application name resource has not been resolved yet; onCreate fills it once,
     * and the share paths use it for the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * -1 means no ringtone request is in flight. Codes 1, 2 and 3 stand for ringtone, notification
     * and alarm, matching the context-menu group ids that start the request.
     */
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode, this survives the rationale dialog, the system permission
     * prompt and the write-settings screen, so the later callback knows which track to set; -1
     * means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart; the intents sent to the service carry
     * player type 0 in their own extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so consecutive shuffle and repeat messages
     * update one toast object rather than building a new one each time.
     */
    private Toast toast = null;

    /**
     * Starting tint for the enabled controls; applyColorTheme replaces it with the toolbar theme's
     * primary text color or with a palette swatch color.
     */
    private int activeColor = -536870913;
    /**
     * Starting tint for shuffle and repeat while they are off; applyColorTheme derives it from
     * activeColor, and updateShuffleButton and updateRepeatButton switch between the two tints.
     */
    private int inactiveColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a real swatch, that is anything other than -1,
     * and then used as the music controls background.
     */
    private int toolbarColor;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStop unbinds when either is set, so a pending bind is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;

    /**
     * Filled by cacheServiceConnection; while audioCacheService is null, the context-menu cache
     * actions fall back to starting AudioCacheService with explicit intents instead of calling it
     * directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each of these four flags gates one context-menu entry in onCreateContextMenu and is checked
     * again in onContextItemSelected before the action runs; all four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * onStop cancels this task and drops the reference, so a background pass never outlives the
     * started state.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Root of the track info dialog, inflated by onCreateDialog for id 2; refreshTrackInfoViews
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved and restored so a recreated dialog reopens at
     * the same place; showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * These texts feed the track info dialog and are written to the saved state, so the dialog
     * content survives activity recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null from the context-menu request until the fetch
     * ends; a non-null saved value makes onCreate pass a maximum age of 0 to loadPlaylist.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isDifferentFromLastError; when they match,
     * onPrepareDialog skips the stream fetch. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and
     * onPrepareDialog fills the dialog's views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays describe a playlist that the manager must load or expand; it
     * decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate clears it on every creation.
     */
    private boolean pendingPlaylistSync;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again on each onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when the menu was built with needRefreshAction set; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item stays in the menu; it is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The activity's own playlist; when the service holds an equivalent one, onServiceConnected
     * swaps this field to the service's object so both share one instance.
     */
    private Playlist playlist;

    /**
     * Reset to null when the cache service disconnects.
     */
    private AudioCacheStore audioCache;

    /**
     * Seek bar and labels are looked up lazily; onStop sets seekBar and titleView to null so the
     * next updateControls finds them again and re-reads the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Blink phase for the current-time label; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that constructed the activity; track
     * info results are posted through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation time, or -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Last text given to setTrackTitle; it is saved and restored, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;

    /**
     * Wires the controls, then picks one of three playlist paths: with the manager idle and an
     * expandable playlist it asks the manager to load the saved JSON copy; with the manager idle
     * and a plain playlist it builds the list straight from resource arrays; with the manager busy
     * it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio308777_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined on the inflated layout's root instead of replacing it
            // with the stub's inflated id.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            if (musicControlsView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The null checks keep buttons already cached on this instance; updatePlayButtons uses the
        // same lazy lookup when it toggles their visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all use this activity as click listener, and onClick
        // tells them apart by view id; a missing button is simply skipped.
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes never resize the view itself, so item
        // updates can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An id already resolved on this instance is kept; only the -1 sentinel triggers the
        // lookup through AppName.
        if (appNameResId == -1) {
            appNameResId = AppName.getResourceId(this);
        }

        // Stays true on a fresh start and after a restore with no saved fetch item; it only
        // influences the maximum cache age passed to loadPlaylist.
        boolean resetPlaylist = true;

        // The keys here match those written in onSaveInstanceState; absent keys give false, null,
        // or the explicit 0 default for the scroll offset.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            resetPlaylist = (trackInfoItem == null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is pushed to the view, so a fresh start leaves the title
            // view with its layout text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so no automatic start of track 0 is pending when the activity
        // first comes up.
        pendingPlaylistSync = false;

        if (!Audio308777_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable tells whether the resource arrays describe a playlist that needs
            // expanding. Only then is the saved JSON copy loaded through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio308777_track_types, R.array.Audio308777_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog open passes 86,400,000 ms, which is 24
                // hours; a restore with the track info dialog showing, or with a fetch item saved,
                // passes 0.
                long maxAgeMillis = showingTrackInfo || !resetPlaylist ? 0 : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // nonexpandable playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its builder this same file name, so both the resource-built
                // and the expanded playlist carry it.
                builder.filename = "Audio308777/playlist_791692_245788_308777";
                // The four parallel arrays of files, titles, descriptions and types are the same
                // ones expandPlaylist sends to the manager.
                Playlist.PlaylistExpander resourceBuilder = builder.setTracks(this, R.array.Audio308777_track_files,
                        R.array.Audio308777_track_titles, R.array.Audio308777_track_descriptions,
                        R.array.Audio308777_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // No playlist exists yet, so both modes come from the shared audio preferences or
                // their defaults, SEQUENTIAL and OFF.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.parentClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Shown at once, since on this path no manager broadcast will arrive to trigger
                // refreshPlaylistView.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flag; after a restore the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio308777_track_types, R.array.Audio308777_track_files);
            }
            // A manager that is merely loading shows no progress; only expanding, the refresh
            // operation, shows the refresh action.
            if (Audio308777_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this activity has focus, the hardware volume keys adjust the music stream that the
        // player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no swatch, so colors come from the toolbar theme; onToolbarSwatchReady calls
        // applyColorTheme again once palette colors are known.
        applyColorTheme(-1);
    }

    /**
     * Resolves activeColor, from the theme with -1 or the given swatch otherwise, then derives
     * inactiveColor as the theme's secondary text color relative to it, or keeps it equal to
     * activeColor when the theme attribute is missing. Play, pause, prev, next, the title and both
     * time labels get activeColor; shuffle and repeat start with inactiveColor until their update
     * methods retint them.
     */
    private void applyColorTheme(int swatchColor) {
        if (swatchColor == -1) {
            int attrResId = ThemeUtils.getThemeResId(Audio308777.this, R.attr.toolbar_theme);
            // A resource id of 0 means the theme defines no toolbar_theme attribute, and
            // activeColor then keeps whatever value it already had.
            if (attrResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(Audio308777.this, attrResId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.getThemeResId(Audio308777.this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(Audio308777.this, attrResId), activeColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            // SRC_IN keeps the icon's shape and paints every visible pixel in the given color.
            playButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButtonImage = (ImageView) findViewById(R.id.prev);
        if (prevButtonImage != null) {
            prevButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonImage = (ImageView) findViewById(R.id.next);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }

    }

    /**
     * Only a real swatch recolors the music controls background; the control tints always follow
     * statusBarColor, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(statusBarColor);
    }

    /**
     * Returns the analytics event name (based on the activity type)
     *
     * @return event.toLowerCase() + "_event"
     */
    private static String getEventName() {
        // Example: "Audio" lowercased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on each start: binds AudioService, registers the three receivers for this start-to-stop
     * span, then refreshes the controls from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bindService while an earlier bind is pending or connected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; binding alone does not
            // deliver this START intent to the service's onStartCommand.
            Intent audioIntent = new Intent("com.zalmerex.walispesialramdhan.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Lists the five service broadcasts AudioServiceReceiver handles; adding
            // CATEGORY_DEFAULT lets broadcasts that carry that category still match the filter.
            IntentFilter audioServiceFilter = new IntentFilter("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zalmerex.walispesialramdhan.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager answers each LOAD, SAVE or EXPAND request with one of these five
            // actions, which PlaylistManagerReceiver dispatches on.
            IntentFilter playlistManagerFilter = new IntentFilter("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If the service has not connected yet, audioService can be null and this only disables
        // the seek bar; onServiceConnected runs the update again.
        updateControls();
    }

    /**
     * Reconciles the activity's playlist with the service's once the binder arrives, and refreshes
     * controls, blinker and mode buttons from service state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            // The binder is cast to LocalBinder and the service is read through its
            // serviceReference, which only works when the service runs in this process.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // A service that is already paused starts the blinker, so the current-time label
            // flashes as it does after a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; an equivalent one replaces the activity's
                // copy so both share one object and the adapter shows live state; a different one
                // keeps playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resetting the error count and turning autoplay off on each hand-over keeps
                    // old failures and automatic playback from carrying into this playlist.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending sync plays track 0 once the service is there, then clears the flag so
                // the next connection does not restart playback.
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }

            // The buttons are set from the stored modes, since getShuffleMode and getRepeatMode
            // read preferences first.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is given this playlist's cache file name; on disconnection
     * the cache fields are cleared so later code sees no cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            String cacheName = "Audio308777_cache.dat";
            audioCacheService.selectCacheFile(cacheName);
        }

        @Override
        public void onServiceDisconnected(ComponentName cName) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; because blinkOn starts
     * false, the first tick hides it. Each place in this file that stops the blinker also sets the
     * label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: moves the seek bar and label, then reposts
     * itself only if still playing, so pause or stop ends the loop. A null seekBar, as after
     * onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            final int currentPosition = audioService.getPosition();
            // A position of -1 puts the seek bar at its minimum and shows "0:00" instead of a
            // formatted time.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * On return from the stopped state, an expandable playlist follows the manager's status:
     * EXPANDED runs expansion again, SAVED reloads with a 24-hour maximum age, and any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio308777_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each pause stores the list scroll position and playback state; retainingInstance is cleared
     * here and set again by onRetainCustomNonConfigurationInstance during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same contentAdLayout container that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds, unregisters
     * each receiver and sets it to null so the next onStart registers a fresh one, and clears
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager reports saving or expanding, so no second SAVE request is
        // started over work still in progress.
        if (playlistExpandable && !Audio308777_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding when only a request is pending also releases a bind whose onServiceConnected
        // never arrived.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progress loop, and nulling titleView makes the next
        // updateControls fetch the now-playing text again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgressWhenReady, so a stopped activity
        // does not replay a stale progress request.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the fetch stops a late result from posting dialogs into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read live from the dialog only
     * while it shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is running; its presence on restore makes
        // onCreate pass a maximum age of 0 to loadPlaylist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
     * Hands the manager a playlist built without tracks but with the same file name and modes,
     * plus the four resource array ids and the JSON file name, and asks it to save after
     * expanding; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The application context is used for the service intent, so the request does not depend
        // on this activity instance staying alive.
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio308777_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.filename = "Audio308777/playlist_791692_245788_308777";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.parentClassName = getClass().getName();
        // setCurrentPlaylist stores the playlist in the manager class; PlaylistManagerReceiver
        // reads it back through getCurrentPlaylist once the manager broadcasts.
        Audio308777_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio308777_track_files);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio308777_track_titles);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio308777_track_descriptions);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio308777_track_types);
        // The same JSON file name is used by loadPlaylist and savePlaylist, so the expanded result
        // is what later loads read.
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", "Audio308777_playlist.json");
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows refresh progress now, or records it in startProgressWhenReady when the menu is not
        // built yet.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * position that savePlaybackState stored, and then runs a pending sync.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio308777));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the index is 0 and the list opens at its top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Starts track 0 when the service is preparing, or when it is paused and holds a different
        // playlist; the flag is consumed only once a service exists, otherwise onServiceConnected
        // handles it.
        if (pendingPlaylistSync && playlist != null) {
            if (audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused()) && (!samePlaylist)) {
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    @Override
    public final void onPlaylistItemSelected(int index) {
        // Negative indexes are ignored, so nothing is played or marked current for them.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the activity's playlist, then, when the adapter has an item at
     * that index and a service reference exists, hands the service this playlist and sends its
     * play action with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // Resetting the error count and turning autoplay off before play matches the other
            // hand-over sites in this activity.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Class serviceClass = audioService.getClass();
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            playIntent.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling titleView makes the next updateControls read the new now-playing text.
            titleView = null;
            // audioService can be non-null while unbound, because disconnection only clears the
            // flag; the service is then bound again with the play intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this shared preferences file, separate from the activity's
     * own preferences that hold list and playback state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.zalmerex.walispesialramdhan.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to service, playlist, button and preferences in that order, then shows a
     * toast only for a non-empty message; the menu passes null, the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference before returning, so the getRepeatMode calls that
                // follow read the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles the activity playlist and redraws the list; the service playlist is
     * reshuffled only when it holds different tracks from the activity playlist or when there is
     * no activity playlist. SEQUENTIAL only sets the mode fields.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean updateServicePlaylist = false;
                if (playlist != null) {
                    updateServicePlaylist = !servicePlaylist.hasSameTracks(playlist);
                } else {
                    updateServicePlaylist = true;
                }
                if (updateServicePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences win: the stored name, or OFF when none is stored, goes through valueOf, so the
     * fallbacks below run only if prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: the stored name, or SEQUENTIAL when none is stored, and the
     * playlist or service fallbacks only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row, which refreshPlaylistView scrolls back to, together with
     * the playlist's player state and current index, into the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, as with an empty list, and is stored as 0.
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Pins the share item to the toolbar or removes it, and keeps the refresh item only when
     * needRefreshAction is set; a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored mode is checked; any shuffle
     * mode other than SEQUENTIAL maps to the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeOptionId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeOption = subMenu.findItem(shuffleModeOptionId);
                if (shuffleModeOption != null) {
                    shuffleModeOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Starts at the "off" entry, so a repeat mode without a case keeps that entry.
                int repeatModeOptionId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeOptionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeOptionId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeOption = subMenu.findItem(repeatModeOptionId);
                if (repeatModeOption != null) {
                    repeatModeOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, refresh, stop, shuffle and repeat items, returning true for handled ones and
     * passing the rest to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String sharingText = "";

                // With a service track, the text is listening_to with the now-playing text unless
                // it is empty or equals no_track, then the URL for remote items. Example: text "X"
                // on remote URL U gives listening_to("X"), a space, then U; an empty text gives U
                // alone.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharingText.length() > 0) {
                            sharingText = sharingText + " ";
                        }
                        sharingText = sharingText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sharingText = getListeningText(currentItem);
                }

                // Both branches may leave the text empty, and the application name then fills
                // listening_to.
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, AppName.getString(this, appNameResId));
                }

                Intent shareMediaIntent = new Intent(Intent.ACTION_SEND);
                shareMediaIntent.setType("text/plain");
                shareMediaIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareMediaIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so the reloaded list reopens at the
                // same row.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(Audio308777.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio308777.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices act only with a playlist; without one handled stays false and the
                // base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and isSameAs reports the service holds an equivalent playlist;
     * seek, prev, next and broadcast handling are gated by it so another playlist's playback does
     * not drive these controls.
     */
    private final boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry carries its action as group id and the track index as item id, which
     * onContextItemSelected reads back; group 6 is track info, 1 to 3 set sounds, 4 shares. An
     * invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs canSetRingtone, which is false on devices without a
            // phone radio.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action; onCreateContextMenu adds
     * only groups 1, 2, 3, 4 and 6, and the other cases act on whatever items carry those ids.
     * Each case except default returns true, even when its checks let nothing run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        boolean handled = false;
        // -1 means the item carries no track index, so the base class handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings is checked first; the storage permission step runs only once
                    // that is held, and the request code passed along equals the group, which
                    // later selects the sound type.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                Intent sendIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String sharingText = getListeningText(audioItem);
                            // An item that yields no text falls back to the application name in
                            // listening_to.
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, AppName.getString(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item must be stored before showDialog, because onPrepareDialog for
                        // dialog 3 reads trackInfoItem to start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only cacheable, non-live items download; autoplay is true here and false
                        // in group 12.
                        if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.zalmerex.walispesialramdhan.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // track is its current one.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio308777.this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio308777.this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Restarting the current track seeks to 0 and clears its cache progress; any
                    // other track only has its cache progress cleared, which needs the cache
                    // service.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    // The list redraws only when a restart or progress reset was done.
                    if (handled) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // carries the URL to the service.
                            audioCacheService.deleteFile(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.zalmerex.walispesialramdhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zalmerex.walispesialramdhan.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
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
     * The request code and the track index are stored in pendingRequestCode and
     * pendingTrackIndex, so a later permission result can finish the job. Every exit path resets
     * both to -1.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Granted permission sets the sound at once; a denial with a rationale shows the
        // explanation dialog first; otherwise the system prompt is requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int value) {
                                switch (value) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than the parameter,
                                        // since this runs later; a reset in between would request
                                        // with -1.
                                        ActivityCompat.requestPermissions(Audio308777.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // The result returns through onRequestPermissionsResult with this code, which takes
            // the track from pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
        // nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button value; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio308777.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code selects the sound type, and the track comes from pendingTrackIndex.
        // An empty grantResults array, which the platform delivers when a request is interrupted,
        // sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The reset runs for every request code, including those handed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending pair, then on OK opens the system write-settings page for this package
     * with request code 50; onActivityResult continues the chain, while Cancel or dismiss drops
     * the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int value) {
                        switch (value) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zalmerex.walispesialramdhan"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Per-app write-settings permission starts at API 23; earlier versions have no such check, so
     * the method reports true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ends the fetch state at once, then on the handler's thread removes the spinner, builds the
     * dialog texts and shows dialog 2. onPrepareDialog also calls it directly with
     * TrackInfo.empty() to show item-only info.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // TrackInfo.empty() is compared by reference, so stream details are
                            // skipped for null and for that exact object.
                            if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                // Two separators leave a blank line between title and description,
                                // and one separator splits each stream status line.
                                String lineSeparator = System.getProperty("line.separator");
                                // Example: title "T" and description "D" give "T", a blank line,
                                // then "D"; an empty description gives "T" alone.
                                if (trackInfo.description().length() > 0) {
                                    trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.description();
                                } else {
                                    trackInfoTitle = audioItem.title;
                                }
                                // Five lines: online status, current and unique listeners, peak,
                                // maximum and bitrate. A status of 0 selects the offline
                                // text.
                                trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            } else {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are cleared here, so those dialog sections
                            // are hidden for info shown through this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            // New info opens scrolled to its top; the saved offset only matters
                            // for a restored dialog.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastError(audioItem.url);
                        }
                    }
            );
        }
    }

    /**
     * True when the URL is non-null and differs from lastErrorHtml; a null URL gives false.
     * Example: with lastErrorHtml null, any non-null URL gives true.
     */
    private boolean isDifferentFromLastError(String htmlHash) {
        boolean result = false;
        if (htmlHash != null && !htmlHash.equals(lastErrorHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * Ends the fetch state, so a later state save no longer records a fetch in progress; the
     * track info texts stay.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new track info dialog opens scrolled to its top.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the managed dialogs: 2 shows the track info view and 3 is the indeterminate fetch
     * spinner. A managed dialog is created once and reused, so per-show work sits in
     * onPrepareDialog and removeDialog forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio308777.this);
                // The inflated view is kept in trackInfoView so refreshTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio308777.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialogInterface, int i) {
                                       // OK and cancel both clear the flag, so a later state save
                                       // no longer records the dialog as showing.
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                       @Override
                                       public void onCancel(DialogInterface dialogInterface) {
                                           showingTrackInfo = false;
                                       }
                                   }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio308777.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels a running fetch, forgets its item and
                        // removes the spinner so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; until the dialog is first
     * created there are no views, and showing it fills them.
     */
    void refreshTrackInfoViews() {
            // The title always shows, falling back to track_has_no_title; each of the five other
            // sections shows heading, divider and text only when its field is non-empty, and
            // otherwise all three are GONE.
            if (trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the scroll view
                            // knows its content height; the saved offset is applied only when a
                            // description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Dialog 2 is filled from the fields while it is meant to show; dialog 3 starts the fetch that
     * ends in showTrackInfo or one of the posted helper runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
        } else if (id == 3) {
            // trackInfoItem. With no item there is nothing to fetch, so the spinner is removed.
            final AudioItem streamItem = trackInfoItem;
            if (streamItem != null) {
                // A live stream is fetched with IcyFetchTask unless its URL equals lastErrorHtml,
                // in which case the item's own info is shown at once.
                if (streamItem.trackType.isLive()) {
                    if (isDifferentFromLastError(streamItem.url)) {
                        trackInfoItem = streamItem;
                        IcyFetchTask icyFetchTask = new IcyFetchTask(new Audio308777_StreamInfoListener(this, streamItem));
                        // Recording the task lets the spinner's cancel and onDestroy stop it.
                        trackInfoTask = icyFetchTask;
                        icyFetchTask.execute(new String[]{streamItem.url});
                    } else {
                        showTrackInfo(streamItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = streamItem;
                    // Both the asset and the URL paths report through this listener, which holds
                    // this activity and the item.
                    TrackDataCallback listener = new Audio308777_TrackDataListener(this, streamItem);

                    // Local items are read from the app assets, under playlist.assetsFolder when that is
                    // set. Example: folder "music" and url "t1.mp3" open "music/t1.mp3"; with an
                    // empty folder only "t1.mp3" is opened.
                    if (streamItem.isAsset()) {
                        LocalFileInfoTask localFileInfoTask = new LocalFileInfoTask(listener);
                        trackInfoTask = localFileInfoTask;
                        try {
                            String filename = streamItem.url;
                            String assetDir = playlist.assetsFolder;
                            if (assetDir != null && "".equals(assetDir) == false) {
                                filename = assetDir + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            localFileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            // On failure, the fetch state is cleared and the posted runnable
                            // handles the item instead.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio308777_ItemOnlyTrackInfo(this, streamItem));
                            }
                        }
                    } else {
                        ItemInfoTask itemInfoTask = new ItemInfoTask(listener);
                        trackInfoTask = itemInfoTask;
                        itemInfoTask.execute(new String[]{streamItem.url});
                    }
                }
            } else if (handler != null) {
                // With no item there is nothing to fetch, so the posted runnable handles the
                // spinner.
                handler.post(new Audio308777_TrackInfoUnavailable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent activityResultData) {
        // Code 50 is the write-settings page. With the permission now held and a request pending,
        // the storage step runs and resets the pair itself; without it, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, activityResultData);
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE, meaning no phone radio; a missing
     * TelephonyManager counts as capable.
     */
    private boolean canSetRingtone() {
        boolean result = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            int simState = telMgr.getPhoneType();
            if (simState == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and the type is allowed; each failure shows a toast, and success hands
     * item, assets folder and type to SetRingtoneService.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds pass even when canSetRingtone is false; only
                    // TYPE_RINGTONE needs a phone radio.
                    if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent ringtoneIntent = new Intent(Audio308777.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
                        ringtoneIntent.putExtra("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws; the callers in this class
     * pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)", then a space and the
     * URL when the item has one. An empty title falls back to the URL alone. A non-empty result is
     * passed through listening_to; an empty one stays empty.
     */
    private String getListeningText(AudioItem item) {
        String sharingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "T" with only year "Y" gives "T (Y)"; with artist "A" and album
                // "B" it gives "T (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                sharingText = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    sharingText = item.url;
                }
            }
        }

        return sharingText.length() > 0 ? getString(R.string.listening_to, sharingText) : sharingText;
    }

    /**
     * Dispatches on the view id: play hands the service this playlist at its current index, or 0
     * without a playlist; pause and stop send actions; prev and next go to the service when it
     * plays this playlist and otherwise only move the playlist's index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Without a service reference the play button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Class serviceClass = audioService.getClass();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.zalmerex.walispesialramdhan.extra.TRACK_INDEX", playlistIndex);
                playIntent.putExtra("com.zalmerex.walispesialramdhan.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio308777.this, audioService.getClass()));
            }
            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio308777.this, audioService.getClass()));
            }
            return;
        }

        if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, Audio308777.this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the selection without starting playback, since the service is playing
                // something else or nothing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio308777.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
            return;
        }
    }

    /**
     * With the menu built, the refresh item's action view is expanded at once; otherwise the
     * request waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each call and disables it unless the service plays this
     * playlist. With a track it sets max to the duration, refreshes title and times, restarts
     * polling while playing, then installs the seek listener and sets play and pause visibility.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is re-read only after titleView was cleared, as by onStop or playTrackAt,
            // so broadcast titles are not overwritten on every update.
            if (titleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int position = audioService.getPosition();
            // A position or duration of -1 shows "0:00" instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }

            // Each call while playing posts another progress update, one second later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the progress set by polling and broadcasts never seeks
                // back; the label follows the thumb even when another playlist is playing.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to LOAD the JSON copy no older than the given age; the answer arrives as
     * PLAYLIST_LOADED, read through getCurrentPlaylist, or PLAYLIST_NOT_LOADED, which falls back
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.LOAD", null, this, Audio308777_PlaylistManager.class);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", "Audio308777_playlist.json");
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.action.SAVE", null, this, Audio308777_PlaylistManager.class);
        intent.putExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.FILENAME", "Audio308777_playlist.json");
        // The manager receives the playlist through its static current slot, not through the
        // intent.
        Audio308777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when playing and the service plays this playlist; when both buttons
        // exist exactly one of them is visible.
        boolean showPause = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses activeColor; SEQUENTIAL and any other mode reset
     * the shuffle icon and use inactiveColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * activeColor; OFF and any other mode use the plain icon in inactiveColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(Audio308777.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        // One toast is created with empty text and reused, with only its text changed on later
        // calls.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String text) {
        // Both time labels are looked up lazily and left alone when the layout lacks them.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so it is still saved in
        // onSaveInstanceState and compared by the Stopped handling.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the
     * service's current track selected when both playlists hold the same tracks.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly the activity's old playlist, index fixing
                // is skipped; otherwise the service must hold an equivalent playlist, or the
                // method returns without touching the service.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item the service is
                    // playing; otherwise that item is looked up in the new playlist, first as an
                    // item, then by URL. Example: stored index -1 with the playing item at
                    // position 4 of the new list gives 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            currentIndex = newPlaylist.indexOf(activeItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(activeItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that was not found stays -1 and leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the playback state keeps the new playlist's player state in step with
                // the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // With no service playlist, the new one is handed over without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Registered only between onStart and onStop, so SetRingtoneService results that arrive while
     * the activity is stopped are not delivered here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the ringtone is set
            } else if ("com.zalmerex.walispesialramdhan.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
     * buttons, blinker and time for each state and redraws the list; the other actions update
     * position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zalmerex.walispesialramdhan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.STATE");

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title, switches to the pause button and resets time
                    // to "0:00" before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused flashes the current-time label until a later state stops the blinker.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clearing happens only when the title is not the no_track text, so that
                        // text stays shown after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zalmerex.walispesialramdhan.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int currentPosition = intent.getIntExtra("com.zalmerex.walispesialramdhan.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.zalmerex.walispesialramdhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, which is reached through
                // Audio308777.this. Empty text becomes no_track; new text while the service is
                // stopped and the shown title is not no_track is blanked, matching the Stopped
                // handling.
                String statusText = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (Audio308777.this.statusText != null)
                                && (!Audio308777.this.statusText.equals(getString(R.string.no_track)))) {
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.zalmerex.walispesialramdhan.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zalmerex.walispesialramdhan.extra.ERROR_MESSAGE");
                // An error message replaces the title, and a broadcast without one changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with stored modes applied again, merge
     * it into the service, redraw and refresh the buttons; LOADED also saves and refreshes
     * controls, and EXPANDED hides progress. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // activity playlist; a service without any playlist also counts.
                boolean serviceHasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap, so stored preferences override whatever modes
                // the loaded playlist carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio308777_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Writes the loaded playlist back through the manager, now carrying the modes
                    // just applied.
                    savePlaylist();

                    // True implies audioService was non-null when it was computed, so the
                    // hand-over can use it.
                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateControls();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio308777_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalmerex.walispesialramdhan.Audio308777.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zalmerex.walispesialramdhan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; of the three errors, only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with the files and the player: downloaded
     * items without a file are marked not downloaded, queued items download when connected, and
     * stale PLAYING or STREAMING marks become STOPPED. It returns true when something changed, and
     * activity must be set before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio308777 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;

            // Without a playlist or a cache service the pass reports no change.
            if (playlist == null || cacheService == null) {
                if (playlist != null) {
                    cacheService = activity.audioCacheService;
                }

                return false;
            }

            // With media not mounted, mediaExists stays false, so every downloaded item in the
            // list is marked not downloaded.
            boolean cacheRemoval = NetworkUtil.isMediaMounted();
            boolean autoDownload = NetworkUtil.isConnected();

            AudioService audioService = activity.audioService;
            if (audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.isSameAs(audioService.getPlaylist());
                // For any other playlist the comparison item is AudioItem.empty(), so sameTrack
                // marks the service's track only when this playlist is playing.
                AudioItem servicePlaylistTrack = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                // isCancelled is checked per item, so a cancel from onStop ends the loop early.
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        boolean sameTrack = audioItem.isSameAs(servicePlaylistTrack);

                        if (cacheService.containsItem(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean mediaExists = false;
                                if (cacheRemoval && cacheService != null && url != null && url.length() > 0) {
                                    File localFile = new File(cacheService.getCachePath(url));
                                    if (localFile.exists()) {
                                        mediaExists = true;
                                    }
                                }

                                if (!mediaExists) {
                                    cacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued items download only while connected and only when cacheable
                            // and not live, with autoplay off.
                            if (autoDownload && status == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.trackType.isLive()) {
                                        cacheService.download(audioItem.url, false, false);
                                    }
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                // The track the service is playing from this playlist keeps its
                                // mark; the block below sets it from the service state.
                                if (isPlayingThisPlaylist && sameTrack) {
                                } else {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Playing sets STREAMING or PLAYING depending on whether the service
                        // streams, and paused sets PAUSED.
                        if (isPlayingThisPlaylist && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                } else {
                                    cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                }
                                result = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file check runs, leaving download and playing
                // statuses unchanged.
                int count = playlist.size();
                for (int index = 0; index < count && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        if (cacheService.containsItem(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean mediaExists = false;
                                if (cacheRemoval && cacheService != null && url != null && url.length() > 0) {
                                    File localFile = new File(cacheService.getCachePath(url));
                                    if (localFile.exists()) {
                                        mediaExists = true;
                                    }
                                }

                                if (!mediaExists) {
                                    cacheService.setDownloaded(url, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean reload = (Boolean) object;
            // The list redraws only when the pass reported a change and the task was not
            // cancelled.
            if (!isCancelled() && reload.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
