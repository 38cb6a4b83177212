package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shuffle and repeat rules of next, previous and completion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int n, Playlist.RepeatMode repeat) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void oneTrackReplaysOnCompletionButMovesOnManualNext() {
        Playlist p = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void allTracksWrapsAtBothEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void offEndsOnCompletionAndStaysOnManualNext() {
        Playlist p = playlist(3, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce() {
        Playlist p = playlist(20, Playlist.RepeatMode.OFF);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(7);
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        seen.add(7);
        for (int k = 1; k < 20; k++) {
            p.next(Playlist.AdvanceReason.COMPLETED);
            assertTrue(seen.add(p.getCurrentIndex()));
        }
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }
}
