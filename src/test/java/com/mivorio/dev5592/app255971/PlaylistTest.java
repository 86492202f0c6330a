/*
 * Tests Playlist's track order under the repeat and shuffle modes, its JSON save and load, and
 * isExpandable over resource arrays. Each test builds its own playlist through playlistOf, so no
 * state passes between tests. The save test writes through one PlaylistFile to a named file in the
 * application context, reads it into a fresh PlaylistFile and rebuilds a Playlist from it.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/**
 * The playlist's rules: which track comes next by the repeat and shuffle modes, the JSON file,
 * and which track arrays need expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds tracks with URIs track0.mp3, track1.mp3 and so on and titles "Track i", an empty
     * description array and only two types; the save test relies on track 0 being audio and track
     * 1 live.
     */
    private static Playlist playlistOf(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8766/track" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistBuilder("com.mivorio.dev5592.app255971.Podcast9923", "podcast")
                .addTracks(files, titles, new String[0], new String[] {"audio", "live"})
                .build();
    }

    @Test
    public void sequentialAdvanceStopsAtTheEndUnlessRepeatingAndRepeatsOneTrackOnlyAtItsEnd() {
        Playlist playlist = playlistOf(3);
        // Advancing a fresh playlist once lands on track 0, so a new playlist starts before its
        // first track.
        assertTrue(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, the end of the last track returns false and leaves the index on 2.
        assertFalse(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on END_OF_TRACK, while a MANUAL advance still moves on, here
        // wrapping from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ONE_TRACK, previous from track 0 returns false and does not wrap.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeARepeatOrTheEnd() {
        Playlist playlist = playlistOf(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        Set<Integer> played = new HashSet<>();
        played.add(3);
        // Starting on track 3 of 6, five advances must each land on a track not yet in played;
        // after each, previous must return to the track before it, and the advance after previous
        // resumes the shuffled order for the next round.
        for (int i = 0; i < 5; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
            assertTrue(played.add(playlist.getCurrentIndex()));
            assertTrue(playlist.previous());
            assertEquals(before, playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK);
        }
        assertEquals(6, played.size());
        int last = playlist.getCurrentIndex();
        // Once all six tracks have played with repeat off, the next end of track returns false.
        assertFalse(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS starts a new shuffled pass whose first track differs from the one that ended
        // the last pass.
        assertTrue(playlist.advance(Playlist.AdvanceTrigger.END_OF_TRACK));
        assertTrue(playlist.getCurrentIndex() != last);
    }

    @Test
    public void aSavedPlaylistLoadsBackTheSame() throws Exception {
        Playlist playlist = playlistOf(2);
        playlist.title = "Example Podcast";
        playlist.folder = "Podcast9923/podcast_playlist_31";
        playlist.itemClassName = "com.mivorio.dev5592.app255971.Podcast9923_Episode";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        AudioItem item = playlist.getItem(0);
        item.author = "Example Author";
        item.album = "Example Podcast";
        item.date = "Tue, 01 Dec 2026 10:00:00 +0000";
        item.duration = 95;
        // Taken before saving, so the timestamp written by save must be at or after it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "round_trip.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "round_trip.json");
        assertTrue(file.timestamp >= before);
        Playlist loaded = file.getPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("podcast", loaded.type);
        assertEquals("Example Podcast", loaded.title);
        assertNull(loaded.author);
        assertEquals("Podcast9923/podcast_playlist_31", loaded.folder);
        assertEquals("com.mivorio.dev5592.app255971.Podcast9923_Episode", loaded.itemClassName);
        // Derived from the class name given to the builder: the part after the last dot of
        // com.mivorio.dev5592.app255971.Podcast9923 is Podcast9923.
        assertEquals("Podcast9923", loaded.activityClassFragment);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        AudioItem first = loaded.getItem(0);
        assertTrue(first.isSameItem(item));
        assertEquals("Track 0", first.title);
        // The empty description array leaves track 0 with no description after the round trip.
        assertNull(first.description);
        assertEquals("Example Author", first.author);
        assertEquals("Example Podcast", first.album);
        assertEquals("Tue, 01 Dec 2026 10:00:00 +0000", first.date);
        assertEquals(95, first.duration);
        assertFalse(first.streamType.isLive());
        assertTrue(loaded.getItem(1).streamType.isLive());
        // The live track from playlistOf is not offered for download.
        assertFalse(loaded.getItem(1).isDownloadable());
    }

    @Test
    public void onlyTrackArraysWithAPodcastFeedAreExpandable() {
        // The first array gives the track types and the second the files; the result is true only
        // when some type entry says podcast.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast9923_track_types, R.array.Podcast9923_track_files));
        // The titles array as types: no entry says podcast.
        assertFalse(Playlist.isExpandable(context, R.array.Podcast9923_track_titles, R.array.Podcast9923_track_files));
    }
}
