/*
 * Drives three screens' track-info dialogs the same way as the screen helper tests, but keeps the
 * AudioService controller so a stream playlist can be handed to the service before a screen opens.
 * The text helper returns "(hidden)" for a view that is not visible, so one assertion covers both
 * text and visibility. The stream test runs a local ShoutcastServer with one listener connected.
 * The asset test feeds retriever tags through the offset transform for two screens. The last test
 * counts requests to a server that answers 404, and shows that the screen remembers the failing
 * url and builds its second dialog without a new task.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

/**
 * The track-info dialog of Audio554052, Audio554056 and Audio554125, which run it through their own
 * helper classes (PlaylistLoadCallback of 554052 for a stream; LocalFileInfoCallback of 554056 and
 * AudioInfoCallback of 554125 for an asset; TrackInfoLoadCallback of 554056 for a failing stream).
 * A stream track is handed to a screen the way the screen takes one: the bound AudioService already
 * holds the screen's playlist (same id), and the screen adopts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so streamPlaylistFor can set the playlist on the same service instance the
     * screens bind to.
     */
    private ServiceController<AudioService> audioService;

    @Before
    public void bindServices() {
        audioService = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.get().onBind(null));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-track stream playlist for the screen, held by the service before the screen binds. */
    private void streamPlaylistFor(Class<? extends Activity> screen, String url) {
        // Titled "Live", with one "stream" track titled "Radio" and described "On air", whose
        // values appear in the stream assertions.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.getName(), "Live");
        audioService.get().setPlaylist(builder.addTracks(new String[] {url}, new String[] {"Radio"},
                new String[] {"On air"}, new String[] {"stream"}).build());
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** The context menu's "track info" entry (group 6) for the track at index. */
    private static void askTrackInfo(Activity activity, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // Waits for the task to finish; the first idle runs the main-thread work it queued, and
        // the second runs anything that work posts in turn before the dialog is read.
        task.get();
        idle();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void streamTrackShowsTheStandInServersFigures() throws Exception {
        File song = folder.newFile("Night Shift.mp3");
        // 4000 zero bytes; only the file name shows up in the dialog.
        Files.write(song.toPath(), new byte[4000]);
        // Going by the assertions below, 16 appears as the maximum listener count and 64 as the
        // bitrate.
        ShoutcastServer server = new ShoutcastServer(song, 0, 16, 64);
        server.start();
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/").openStream()) {
            // Reading one byte makes sure the listener's connection is up before the screen asks
            // for status, so both current-listener figures and the peak read 1.
            listener.read();
            streamPlaylistFor(Audio554052.class, "http://127.0.0.1:" + server.port() + "/");
            Audio554052 screen = open(Audio554052.class);

            askTrackInfo(screen, 0);
            finish(screen.metadataTask);

            Dialog dialog = ShadowDialog.getLatestDialog();
            String nl = System.getProperty("line.separator");
            // The title section holds the playlist item's title, a blank line, and the song name
            // the server reports, which is the file name.
            assertEquals("Radio" + nl + nl + "Night Shift.mp3", text(dialog, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + nl
                    + screen.getString(R.string.metadata_current_listeners, 1, 1) + nl
                    + screen.getString(R.string.metadata_peak_listeners, 1) + nl
                    + screen.getString(R.string.metadata_max_listeners, 16) + nl
                    + screen.getString(R.string.metadata_bitrate, 64), text(dialog, R.id.shoutcast_text));
            // The track's own description fills the description section, while the artist section
            // stays hidden for a stream.
            assertEquals("On air", text(dialog, R.id.description_text));
            assertEquals("(hidden)", text(dialog, R.id.artist_text));
        } finally {
            server.stop();
        }
    }

    /** Feeds the retriever the tags of the screen's first asset track (its own openFd names it by offset). */
    private void tagAsset(String path) throws Exception {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            // Same offset-based key as in the transform set by the test, so each screen's openFd
            // of its first asset finds these tags.
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
    }

    private static void assertTags(Dialog dialog) {
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Lab Band", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        assertEquals("A short test tone", text(dialog, R.id.description_text));
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() throws Exception {
        // Both screens' first assets are tagged before either screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        tagAsset("Audio554056/playlist_6/a.mp3");
        tagAsset("Audio554125/playlist_51/a.mp3");

        Audio554056 screen4056 = open(Audio554056.class);
        askTrackInfo(screen4056, 0);
        finish(screen4056.metadataTask);
        assertTags(ShadowDialog.getLatestDialog());

        Audio554125 screen4125 = open(Audio554125.class);
        askTrackInfo(screen4125, 0);
        finish(screen4125.metadataTask);
        assertTags(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aStreamWhoseServerRefusesTheStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            streamPlaylistFor(Audio554056.class, url);
            Audio554056 screen = open(Audio554056.class);

            askTrackInfo(screen, 0);
            finish(screen.metadataTask);
            // The first ask makes exactly one request and gets the 404, yet the dialog still shows
            // the playlist title.
            assertEquals(1, asked.get());
            // The refused url is remembered in lastBadHtml.
            assertEquals(url, screen.lastBadHtml);
            assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));

            ShadowDialog.getLatestDialog().dismiss();
            askTrackInfo(screen, 0);
            // On the second ask no task is started and the request count stays at 1, while the
            // dialog still shows the title and the description from the playlist.
            assertNull(screen.metadataTask);
            idle();
            assertEquals(1, asked.get());
            assertEquals("Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
            assertEquals("On air", text(ShadowDialog.getLatestDialog(), R.id.description_text));
        } finally {
            server.stop(0);
        }
    }
}
