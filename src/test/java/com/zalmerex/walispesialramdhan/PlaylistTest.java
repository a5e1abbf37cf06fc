/*
 * Unit tests for Playlist and AudioItem built in memory. playlist() expands the given strings
 * under a chosen filename, with every track typed "asset". The tests cover cursor moves under each
 * repeat mode, shuffling, the different equality checks, index lookups, an AudioItem's trip
 * through a Parcel, and which resource arrays can be expanded.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(final String filename, final String... urls) {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(filename, "t");
        final String[] types = new String[urls.length];
        Arrays.fill(types, "asset");
        // The same array serves as URLs, titles and descriptions, so each track's title equals its
        // URL.
        return expander.expand(urls, urls, urls, types).getPlaylist();
    }

    @Test
    public void advanceAtTheLastTrackFollowsTheRepeatMode() {
        final Playlist p = playlist("S/p", "a", "b");
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the cursor on the last track when advancing automatically.
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // With ALL_TRACKS set, previous from index 0 wraps to the last track, 1.
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With OFF at the last track, a manual advance stays at 1, while an automatic one clears
        // the cursor to -1 and the current item to null.
        p.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentOne() {
        final Playlist p = playlist("S/p", "a", "b", "c", "d", "e", "f");
        p.setCurrentIndex(2);
        // Whatever order shuffle picks, the current item must stay current and the set of URLs
        // must not change.
        p.shuffle();
        assertEquals("c", p.getCurrentItem().url);
        final Set<String> urls = new HashSet<String>();
        for (int i = 0; i < p.size(); i++) {
            urls.add(p.getUri(i));
        }
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d", "e", "f")), urls);
    }

    @Test
    public void comparisonsAndLookups() {
        final Playlist p = playlist("S/p", "a", "b");
        // These pairs pin down the rules: isSameAs ignores track order but needs the same
        // filename, while hasSameTracks ignores the filename but needs the same order.
        assertTrue(p.isSameAs(playlist("S/p", "b", "a")));
        assertFalse(p.isSameAs(playlist("S/q", "a", "b")));
        assertFalse(p.isSameAs(null));
        assertTrue(p.hasSameTracks(playlist("S/q", "a", "b")));
        assertFalse(p.hasSameTracks(playlist("S/p", "b", "a")));
        // isIdentical is false even for two playlists built from identical arguments.
        assertFalse(p.isIdentical(playlist("S/p", "a", "b")));
        assertNull(p.getItem(-1));
        assertNull(p.getItem(2));
        // indexOf finds an item taken from a different playlist instance.
        assertEquals(1, p.indexOf(playlist("S/p", "b").getItem(0)));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertEquals(1, p.indexOfUri("b"));
        assertFalse(AudioItem.areSame(null, p.getItem(0)));
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        final AudioItem item = playlist("S/p", "a").getItem(0);
        item.artist = "someone";
        final Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name, so readParcelable can find the creator through
        // the given class loader.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("someone", copy.artist);
        assertEquals(TrackType.ASSET, copy.trackType);
    }

    @Test
    public void onlyArraysWithAPlaylistEntryAreExpandable() {
        // Of the two sections' arrays, only Audio308777's count as expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Audio308777_track_types, R.array.Audio308777_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio308770_track_types, R.array.Audio308770_track_files));
    }
}
