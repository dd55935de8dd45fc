/*
 * Tests Playlist navigation under each repeat mode, one shuffle round, lookups and comparisons,
 * and a JSON save and load through PlaylistLoader. It also tests AudioItem kinds and a Parcel
 * round trip. All of it runs on the four-track Audio332370 playlist built by playlist(), which
 * AudioServiceTest also uses. Track 0 is an asset, track 2 a cacheable web stream and track 3 a
 * live stream.
 */
package com.lornevik.dta.birma.bangkok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds the playlist from four parallel array resources for files, titles, descriptions and
     * track types; the expander key becomes the folder.
     */
    static Playlist playlist() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio332370/playlist_811319_714185_332370";
        return expander.withResources(context, R.array.Audio332370_track_files, R.array.Audio332370_track_titles,
                R.array.Audio332370_track_descriptions, R.array.Audio332370_track_types).build();
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist p = playlist();
        p.setCurrentIndex(3);
        // With the playlist's starting repeat mode, a track ending on the last index returns false
        // and stays at 3. A manual advance returns true and wraps to 0.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a track end replay the same index and return true.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(3);
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        // Going back from index 0 wraps to the last index, 3.
        p.previous();
        assertEquals(3, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRound() {
        Playlist p = playlist();
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffle runs after the mode is set, and four manual advances must then visit all four
        // indices.
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 4; i++) {
            p.advance(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void lookUpsAndComparisons() {
        Playlist p = playlist();
        // Out-of-range lookups give null instead of throwing: index 4 is one past the last track.
        assertNull(p.getItem(4));
        assertNull(p.getUri(-1));
        assertEquals(2, p.indexOfUri("http://127.0.0.1:8089/Audio332370/river.wav"));
        assertEquals(1, p.indexOf(p.getItem(1)));
        assertTrue(p.isCurrent(0));
        assertFalse(p.isCurrent(9));
        Playlist other = playlist();
        // Two builds from the same resources count as the same playlist with the same tracks, yet
        // isEqualTo still tells them apart.
        assertTrue(p.isSameAs(other) && p.hasSameTracks(other) && !p.isEqualTo(other));
        // The first argument is the track-type array; passing the titles array in that place makes
        // the check fail.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio332370_track_types,
                R.array.Audio332370_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio332370_track_titles,
                R.array.Audio332370_track_files));
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = playlist();
        p.title = "T";
        p.author = "A";
        p.genre = "G";
        p.source = "S";
        p.className = "C";
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.PlayerState.Paused;
        p.setCurrentIndex(2);
        p.getItem(1).artist = "Artist";
        p.getItem(1).year = "1999";
        // Every field set above is saved, so the load below can check each one survived.
        new Playlist.PlaylistLoader(p).save(context, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        // open records the file's modification time in lastModified, here within the last minute.
        assertTrue(System.currentTimeMillis() - loader.lastModified < 60000);
        Playlist q = loader.readPlaylist(context);
        assertTrue(q.hasSameTracks(p));
        assertEquals(p.folder, q.folder);
        assertEquals("T A G S C", q.title + " " + q.author + " " + q.genre + " " + q.source + " " + q.className);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, q.playlistMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(AudioService.PlayerState.Paused, q.playerState);
        assertEquals(2, q.getCurrentIndex());
        // Fields left unset, such as album, come back as null.
        assertEquals("Artist 1999 null", q.getItem(1).artist + " " + q.getItem(1).year + " " + q.getItem(1).album);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state returns null from readPlaylist even though the
        // file opens.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.open(context, "round.json");
        assertNull(cancelled.readPlaylist(context));
    }

    @Test
    public void audioItemKindsAndMatching() {
        Playlist p = playlist();
        AudioItem asset = p.getItem(0), web = p.getItem(2), live = p.getItem(3);
        assertTrue(asset.isAsset() && !asset.isStream() && !asset.isCacheable());
        assertTrue(web.isStream() && web.isCacheable() && !web.trackType.isLiveStream());
        assertTrue(live.isStream() && !live.isCacheable() && live.trackType.isLiveStream());
        // Two empty items do not match each other, while isSame treats two nulls as the same.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
        assertTrue(AudioItem.isSame(null, null));
        assertFalse(AudioItem.isSame(asset, null));

        web.album = "Album";
        Parcel parcel = Parcel.obtain();
        web.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that reading starts where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(web));
        assertEquals("River Song Album", copy.title + " " + copy.album);
    }
}
