/*
 * Drives Audio554130_PlaylistManager by calling onHandleIntent directly on the test thread. Each
 * intent is built from the action prefix and carries the playlist file name, and every local
 * broadcast the manager sends is recorded by its short name. The current playlist and the status
 * read through getStatus are static, so each test sets the current playlist before an expand and
 * clears it before a load, to see only what the load produced. The main looper is idled after each
 * handled intent because LocalBroadcastManager delivers on it. A cancel goes through
 * onStartCommand before the intent it is meant to stop.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Audio554130's playlist manager driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name, while
     * extras use a separate prefix that lacks the screen's class name.
     */
    private static final String PREFIX = "com.mivorio.dev661033.app997082.Audio554130.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev661033.app997082.PlaylistManager.extra.";
    private static final String FILE = "Audio554130_playlist.json";

    /**
     * Broadcast names in arrival order, each with PREFIX and "broadcast." stripped, e.g.
     * "PLAYLIST_SAVED".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;
    private Audio554130_PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // All five outcomes are registered, so an unexpected broadcast also lands in the list and
        // breaks the exact-list assertions.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An intent that carries categories matches only a filter holding each of them, so adding
        // DEFAULT keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, PREFIX + "broadcast.ERROR" is recorded as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
        // Only create() is run; intents are then fed to onHandleIntent by hand, so each one
        // finishes before the call returns.
        ServiceController<Audio554130_PlaylistManager> controller = Robolectric.buildService(Audio554130_PlaylistManager.class);
        manager = controller.create().get();
    }

    private Intent intent(String action) {
        // Every intent names the same FILE, which the stale-file test later reaches through
        // getFileStreamPath.
        return new Intent(PREFIX + "action." + action, null, context, Audio554130_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void expandAndSave() {
        // EXPAND needs a current playlist: a shell holding only the id and the asset folder, which
        // the expand fills from the four string-array resources and then saves to FILE because
        // SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder("com.mivorio.dev661033.app997082.Audio554130", null);
        shell.folder = "Audio554130/playlist_55";
        Audio554130_PlaylistManager.setCurrentPlaylist(shell.build());
        manager.onHandleIntent(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio554130_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio554130_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio554130_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio554130_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Delivers the EXPANDED and SAVED broadcasts sent by the expand.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Handles the intent on this thread and delivers the local broadcasts it sent. */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandSaveLoad() {
        expandAndSave();
        assertEquals(PlaylistStatus.SAVED, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        // With the static playlist cleared, the assertions below see only what LOAD read back from
        // the file.
        Audio554130_PlaylistManager.setCurrentPlaylist(null);

        handle(intent("LOAD"));

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts);
        // A successful load moves the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist loaded = Audio554130_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.mivorio.dev661033.app997082.Audio554130", loaded.id);
        assertEquals(2, loaded.size());
        // Item 1's uri is the bare file name from the resource array, not joined with the folder.
        assertEquals("b.mp3", loaded.getUri(1));
        assertEquals("Tone B", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).isAsset());
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        // Nothing has been saved yet, so the file is absent and the load reports NOT_LOADED with
        // status NOT_FOUND.
        handle(intent("LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        expandAndSave();
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours; the load then rejects the file as STALE, so
        // whatever age limit applies is below 25 hours.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Audio554130_PlaylistManager.setCurrentPlaylist(null);

        handle(intent("LOAD"));

        // Only the last broadcast is checked, because the expand before it already added EXPANDED
        // and SAVED.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(broadcasts.size() - 1));
        assertEquals(PlaylistStatus.STALE, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        assertNull(Audio554130_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsTheLoad() {
        expandAndSave();
        // Drops the expand's broadcasts so only the outcome of the load remains.
        broadcasts.clear();
        // The cancel is in effect for the next intent handled, so LOAD ends with a single ERROR
        // and CANCELLED_LOADING instead of reading the saved file.
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        handle(intent("LOAD"));

        assertEquals(List.of("ERROR"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aCancelBeforeTheExpandIsReportedOnce() {
        // A bare playlist with no folder is enough here, since the cancel ends the expand before
        // any tracks are read.
        Audio554130_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("com.mivorio.dev661033.app997082.Audio554130", null).build());
        manager.onStartCommand(intent("CANCEL"), 0, 1);

        handle(intent("EXPAND"));

        assertEquals(List.of("ERROR"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aFileThatIsNotAPlaylistEndsTheLoad() throws Exception {
        // Text that is not JSON takes the place of the playlist file.
        Files.write(context.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));

        handle(intent("LOAD"));

        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio554130_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        // A load that fails to parse reports ERROR_LOADING and leaves the manager no longer marked
        // as loading or expanding.
        assertFalse(Audio554130_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
    }
}
