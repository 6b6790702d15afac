/*
 * Checks Playlist's index rules on the three tracks from the Audio292982 resource arrays: how a
 * track end and a manual step move the index in each repeat mode, and that a shuffled order visits
 * every track once.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
                .fromResources(RuntimeEnvironment.getApplication(), R.array.Audio292982_track_files,
                        R.array.Audio292982_track_titles, R.array.Audio292982_track_descriptions,
                        R.array.Audio292982_track_types)
                .build();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndTheUserWraps() {
        Playlist playlist = threeTracks();
        // Trace from index 2 of 3: in the default mode a track end returns false and stays at 2;
        // ONE_TRACK replays 2; a manual step wraps to 0 and previous wraps back to 2; ALL_TRACKS
        // wraps a track end to 0.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Shuffling with index 1 current keeps it first; each advance must yield an unseen index,
        // and the loop ends only when advance returns false, after three distinct tracks.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(3, played.size());
    }
}
