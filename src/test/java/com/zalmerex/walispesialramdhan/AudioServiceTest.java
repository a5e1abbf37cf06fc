/*
 * Tests AudioService's playback state machine on Robolectric's shadow media player, where every
 * track lasts one second and the BAD source fails 10 ms in. setUp builds a playlist from a
 * section's resource arrays and hands it to the service. send() delivers an action intent and
 * drains the main looper so state broadcasts are recorded, and states() reads them back in order.
 * Simulated time only moves when a test idles the looper, so finishTrack() pushing the clock past
 * 1000 ms is what makes a track complete.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.zalmerex.walispesialramdhan.";
    /**
     * Nothing listens on this host; the URL only serves as the key the media info provider checks.
     */
    private static final String BAD = "http://127.0.0.1/bad.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // One-second tracks; BAD fails 10 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(final DataSource source) {
                // 1000 ms duration and no preparation delay.
                final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
                if (source.equals(DataSource.toDataSource(BAD))) {
                    // Raises an error with what 1 and extra 0 once playback reaches 10 ms.
                    info.scheduleErrorAtOffset(10, 1, 0);
                }
                return info;
            }
        });
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.filename = "Audio308770/playlist";
        playlist = builder.setTracks(app, R.array.Audio308770_track_files, R.array.Audio308770_track_titles,
                R.array.Audio308770_track_descriptions, R.array.Audio308770_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(final String action, final int index) {
        // Index -1 is passed for commands that act on the current track rather than choosing one.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Preparation and state broadcasts run on the main looper, so idling here makes them
        // visible to the assertions that follow.
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        final List<String> states = new ArrayList<String>();
        // getBroadcastIntents holds every broadcast since the test began, so the list only grows
        // between calls.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(sent.getAction())) {
                states.add(sent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private void finishTrack() {
        // 1100 ms is just past the one-second track, enough for one completion to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playPreparesThenPlaysTheChosenTrackAndResumesAfterPause() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        // Resuming after pause adds only Playing, with no second Preparing, so the paused track is
        // not prepared again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveTheCursor() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        // At the last of the two tracks, next leaves the cursor at 1 under the default repeat
        // mode.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping replaces the now-playing text with the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        // With ALL_TRACKS, finishing track 1 of 2 wraps to track 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertTrue(service.isStopped());
        // With OFF, finishing the last track stops playback and clears the cursor to -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorMovesToTheNextTrackAndIsCounted() {
        // Pairs the failing URL with an asset; "url" and "asset" are the track type strings the
        // expander reads.
        final Playlist mixed = new Playlist.PlaylistExpander("Audio308770/mixed", "m").expand(
                new String[]{BAD, "tone_b.wav"}, new String[]{"Bad", "Tone B"},
                new String[]{"", ""}, new String[]{"url", "asset"}).getPlaylist();
        service.setPlaylist(mixed);
        send(service.getPlayAction(), 0);
        // 100 ms passes the error at 10 ms and leaves time for the service to move on to track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, service.errorCount);
        assertEquals(1, mixed.getCurrentIndex());
        assertTrue(service.isPlaying());
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean reported = false;
        for (Intent intent : sent) {
            reported |= (P + "broadcast.ERROR").equals(intent.getAction());
        }
        assertTrue(reported);
    }
}
