/*
 * Checks how Playlist moves its current index under each repeat mode and under shuffle, using
 * playlists whose tracks are asset entries named "0.mp3", "1.mp3" and so on. next takes a reason,
 * COMPLETED for a track that ended and MANUAL for a skip, and the tests show that the two reasons
 * act differently under ONE_TRACK and OFF. An index of -1 marks the end of playback. The last test
 * serves a .pls file from a local HttpServer, and the builder downloads and expands it during
 * build.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shuffle and repeat rules of next, previous and completion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file names double as titles and descriptions, so each track's three text fields are the
     * same string.
     */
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
        // Under ONE_TRACK a completion replays index 1, while the MANUAL next after it moves on to
        // 2.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void allTracksWrapsAtBothEnds() {
        Playlist p = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        // From the last index 2, a completion wraps to 0, and previous from 0 wraps back to 2.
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
        // Under OFF, a manual next on the last track stays on 2, a completion there gives -1, and
        // previous at 0 stays at 0.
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
        // The mode is set before shuffle(). With 7 current, the order keeps 7 and the 19
        // completions that follow each land on an unseen index, so all 20 tracks play once before
        // -1.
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

    @Test
    public void playlistEntryExpandsIntoItsPlsEntriesAndAFailedDownloadGivesNull() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back into base below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // The body has two entries: a live one with Length -1 titled "Live", and a file with
            // Length 120 and no title, which the assertions show keeping the playlist entry's
            // title "Radio".
            byte[] body = "[playlist]\nFile1=http://127.0.0.1:1/live\nTitle1=Live\nLength1=-1\nFile2=http://127.0.0.1:1/a.mp3\nLength2=120\nNumberOfEntries=2\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist p = new Playlist.PlaylistBuilder("id", "title")
                    .addTracks(new String[] {base + "/radio.pls"}, new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"})
                    .build();
            // The single playlist entry is replaced by its two pls entries, in file order.
            assertEquals(2, p.size());
            assertEquals("Live", p.getItem(0).title);
            assertTrue(p.getItem(0).type.isLiveStream());
            assertEquals("Radio", p.getItem(1).title);
            assertEquals(AudioItem.TrackType.FILE, p.getItem(1).type);

            // No context serves /missing.pls, so HttpServer answers 404, and a playlist whose only
            // entry fails to download builds to null.
            assertNull(new Playlist.PlaylistBuilder("id", "title")
                    .addTracks(new String[] {base + "/missing.pls"}, new String[] {"x"}, new String[] {"d"}, new String[] {"playlist"})
                    .build());
        } finally {
            server.stop(0);
        }
    }
}
