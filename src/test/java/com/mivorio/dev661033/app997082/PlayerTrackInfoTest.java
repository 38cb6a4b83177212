/*
 * Every test opens a player screen and sends it a context item with group id 6. The track info
 * dialog is then read through text(), which reports hidden fields as "(hidden)". The asset tests
 * key metadata by "asset@" plus the asset's offset. The stream test serves a file from
 * ShoutcastServer and holds one listener connection open. The last two tests queue AsyncTask work
 * in a PausedExecutorService, so the lookups run only when the test calls runAll().
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import shoutcast.ShoutcastServer;

/**
 * The context menu's track info on a player screen (Audio554121): the tags of an asset track go
 * through its tag callback FileInfoCallback, the figures of a stream on the stand-in SHOUTcast server
 * through its stream callback ShoutcastLoadListener. A stream track reaches the screen the way the
 * screen takes a list: the bound AudioService already holds a list with the screen's id.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTrackInfoTest {

    /**
     * The folder is created before each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> audioService;

    @Before
    public void bindAudioService() {
        // The binder is registered before any screen is built, so every screen in this class binds
        // to this service.
        audioService = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Clears the descriptor naming so it cannot leak into other test classes.
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen, picks "track info" (group 6) for the first row and waits for the lookup. */
    private static Dialog trackInfoOfFirstRow() throws Exception {
        Audio554121 screen = Robolectric.buildActivity(Audio554121.class).setup().get();
        idle();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // get() blocks until the background lookup has finished; the idles afterward run its
        // main-thread results.
        screen.metadataTask.get();
        idle();
        idle();
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Reporting hidden fields as "(hidden)" tells a hidden field apart from one that shows
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFile() throws Exception {
        // The screen opens its own descriptor of the asset: the data source is named by the offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the asset here gives the same start offset that the screen's own descriptor has,
        // so the key matches.
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio554121/playlist_47/a.mp3")) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }

        Dialog dialog = trackInfoOfFirstRow();

        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Lab Band", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamTrackShowsTheStandInServersFigures() throws Exception {
        File song = folder.newFile("Night Shift.mp3");
        // 4000 zero bytes are enough for the server to serve as a song.
        Files.write(song.toPath(), new byte[4000]);
        // The assertions below expect 16 as the maximum listeners and 64 as the bitrate.
        ShoutcastServer server = new ShoutcastServer(song, 0, 16, 64);
        server.start();
        // Reading one byte keeps a live listener connected, so the server reports 1 current
        // listener and a peak of 1.
        try (InputStream listener = new URL("http://127.0.0.1:" + server.port() + "/").openStream()) {
            listener.read();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio554121.class.getName(), "Live");
            // A single stream track with the title Radio and the description On air, keyed by this
            // screen's id.
            audioService.get().setPlaylist(builder.addTracks(new String[] {"http://127.0.0.1:" + server.port() + "/"},
                    new String[] {"Radio"}, new String[] {"On air"}, new String[] {"stream"}).build());

            Dialog dialog = trackInfoOfFirstRow();

            // The dialog fields join their lines with the platform line separator.
            String nl = System.getProperty("line.separator");
            assertTrue(dialog.isShowing());
            // The title field shows the item title, a blank line, and then the song name the
            // server reports.
            assertEquals("Radio" + nl + nl + "Night Shift.mp3", text(dialog, R.id.title_text));
            assertEquals(app.getString(R.string.metadata_status_online) + nl
                    + app.getString(R.string.metadata_current_listeners, 1, 1) + nl
                    + app.getString(R.string.metadata_peak_listeners, 1) + nl
                    + app.getString(R.string.metadata_max_listeners, 16) + nl
                    + app.getString(R.string.metadata_bitrate, 64), text(dialog, R.id.shoutcast_text));
            assertEquals("On air", text(dialog, R.id.description_text));
            assertEquals("(hidden)", text(dialog, R.id.artist_text));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTrackInfoLookupRestoredWhileThePlaylistIsStillLoadingReadsTheAssetFromItsFolder() throws Exception {
        // The executor holds every AsyncTask lookup until runAll(), so the first lookup cannot
        // finish before the screen is recreated.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        ActivityController<Audio554072> controller = Robolectric.buildActivity(Audio554072.class).setup();
        idle();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        // The screen is re-created while its playlist manager is loading, so its playlist is not
        // there yet when the restored progress dialog starts the lookup again.
        app.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554072.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        Audio554072 screen = controller.get();
        // The platform re-shows the saved progress dialog; Robolectric's managed dialogs are not
        // saved, so it is shown here as that restore does.
        screen.showDialog(3);
        // runAll() runs every queued lookup, including any still held from before the recreation.
        lookups.runAll();
        idle();

        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void everyPlayerScreenShowsTheTagsOfAnAssetTrack() throws Exception {
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        List<String> wrong = new ArrayList<>();
        // Covers every launcher entry that starts with "Audio", so screens added to the array are
        // checked too.
        for (String name : Robolectric.buildActivity(MainActivity.class).setup().get().getActivityClasses()) {
            if (!name.startsWith("Audio")) continue;
            // The first entry of the screen's asset folder names its playlist folder; for
            // Audio554121 that gives Audio554121/playlist_47/a.mp3.
            try (AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + app.getAssets().list(name)[0].split("/")[0] + "/a.mp3")) {
                DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab Band");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
            }
            // The class is resolved the same way the launcher starts it: the package, a dot, and
            // the name.
            Activity screen = Robolectric.buildActivity(Class.forName(app.getPackageName() + "." + name)
                    .asSubclass(Activity.class)).setup().get();
            idle();
            RoboMenuItem trackInfo = new RoboMenuItem(0);
            trackInfo.setGroupId(6);
            screen.onContextItemSelected(trackInfo);
            lookups.runAll();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String tags = text(dialog, R.id.artist_text) + ", " + text(dialog, R.id.album_text) + ", "
                    + text(dialog, R.id.year_text);
            // Mismatches are collected instead of failing at once, so one run reports every screen
            // that is wrong.
            if (!"Lab Band, Test Tones, 2019".equals(tags)) wrong.add(name + ": " + tags);
        }
        // Comparing against an empty list makes a failure print all collected names with their
        // tags.
        assertEquals(new ArrayList<String>(), wrong);
    }
}
