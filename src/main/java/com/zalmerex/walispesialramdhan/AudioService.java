/*
 * Runs as a started and bound service that owns at most one MediaPlayer. Intents with the PLAY,
 * PAUSE, STOP, NEXT and PREVIOUS actions go through onStartCommand. play builds a fresh player per
 * track and prepares it asynchronously. onPrepared starts it, onCompletion advances the shared
 * playlist, and onError skips ahead until errorCount reaches the playlist size. Bound clients get
 * this instance through LocalBinder and call the getters and setters directly. The state is
 * mirrored into playlist.playerState and every change is broadcast with CATEGORY_DEFAULT.
 */
package com.zalmerex.walispesialramdhan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the Playlist object a screen hands over (the same object, so both share one cursor) and
 * reports by broadcast. The state is set before each broadcast, so a receiver's calls back into
 * the service already see it. Getters read volatile fields: the cache tasks call them off the
 * main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * These names travel as the STATE extra string in STATE_CHANGED broadcasts.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.zalmerex.walispesialramdhan.";

    /**
     * Consecutive playback errors. A failed track moves on to the next while this is below the
     * playlist's size; a track played to its end resets it.
     */
    public volatile int errorCount;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * The service writes playerState and repeatMode into this shared object as well as moving its
     * cursor.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * This is true only between onPrepared and the next release, and it guards every call that
     * needs a prepared player.
     */
    private volatile boolean prepared;
    /**
     * autoPlay is read only in setPlaylist.
     */
    private volatile boolean autoPlay;
    /**
     * The mode is kept here even without a playlist. setRepeatMode copies it into a playlist that
     * is already set, but setPlaylist does not copy it.
     */
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A new player is made for each track, and the field is null after release.
     */
    private MediaPlayer player;

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent gives a null action, which matches no branch, so nothing happens.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means no index was given. It then becomes the current index, or 0 when the
            // playlist has none (-1).
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            if (playlist != null) {
                if (index == -1) {
                    index = Math.max(playlist.getCurrentIndex(), 0);
                }
                // Playback resumes only when it is paused on that same index and the item there is
                // still the same track. Otherwise play restarts the track from its beginning. For
                // example, if it is paused at index 2, PLAY with no index resolves to 2 and
                // resumes.
                if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                        && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                final int before = playlist.getCurrentIndex();
                // MANUAL advance is used, so the playlist's rules for a user skip apply.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                // At the end with repeat off there is no next track.
                if (playlist.getCurrentIndex() != before) {
                    play(playlist.getCurrentIndex());
                }
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(final int index) {
        final AudioItem item = playlist.getItem(index);
        // An index with no item stops playback instead of playing.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so two players never run at once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The Preparing state is broadcast before TRACK_CHANGED and the new now-playing text, so
        // receivers reading the service already see the new track.
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                final String folder = playlist.assetsFolder;
                // Assets are opened under playlist.assetsFolder when it is set. For example,
                // folder "music" and url "a.mp3" open "music/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once, and onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to set the source takes the same path as a player error. For a playlist of
            // 3 failing tracks, errorCount goes 1 and 2 with a retry each time, and at 3 it stops,
            // so the recursion is bounded.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        // prepared is cleared first, so the getters stop touching the player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        release();
        // With no current item, the now-playing text becomes the no_track string and isStreaming
        // is false.
        currentItem = null;
        setState(PlaybackState.Stopped);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the shared playlist so screens holding it can read it
            // without the service.
            playlist.playerState = newState;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
    }

    private void send(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist moves on by its repeat mode; a screen may have taken it away meanwhile. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A finished track ends any run of errors.
        errorCount = 0;
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        // A current index of -1 after an AUTOMATIC advance means the list ran out, and playback
        // stops.
        if (playlist == null || playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // The count is raised before the next track is chosen, so the bound below includes this
        // failure.
        errorCount++;
        final AudioItem failed = currentItem;
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                failed != null ? "Unable to play " + (failed.title != null ? failed.title : failed.url) : null));
        if (playlist != null && errorCount < playlist.size()) {
            // The next index wraps around and ignores the repeat and shuffle modes. For example,
            // with 4 tracks a failure at index 3 plays index 0.
            play((playlist.getCurrentIndex() + 1) % playlist.size());
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** With autoplay on, a handed playlist starts when nothing plays. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts only from Stopped, so a track already playing or paused keeps going.
        if (playlist != null && autoPlay && state == PlaybackState.Stopped) {
            play(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is prepared: position, duration and now-playing text mean something. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The current track comes from the network, not from the assets or a file. */
    public boolean isStreaming() {
        final AudioItem item = currentItem;
        return item != null && item.isRemote();
    }

    public String getNowPlayingText() {
        final AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // An empty title falls back to the url.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition() {
        // The prepared check keeps these calls off a player that is null or still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(final int ms) {
        if (prepared) {
            player.seekTo(ms);
            // The broadcast carries the requested position and goes out right after seekTo is
            // called, since the seek itself completes asynchronously.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist p = playlist;
        // SEQUENTIAL is reported when there is no playlist.
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These are the action strings onStartCommand compares against.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get this very instance through the binder.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Only the player is released. No state broadcast is sent on destroy.
        release();
    }
}
