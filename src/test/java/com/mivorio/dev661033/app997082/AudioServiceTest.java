/*
 * Drives the audio service through the intents its screens and notification send, and checks the
 * local broadcasts it answers with. Robolectric's MediaPlayer stands in for playback: setUp maps
 * every asset file descriptor to an "asset@<offset>" data source and registers the two asset
 * tracks under those keys as one-second tracks. A receiver records each broadcast as one short
 * string, and the tests compare those strings after idling the main looper. The last two tests
 * hand an asset track to the ringtone service and check the stored ringtone or the error it
 * reports.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * AudioService driven by its intents on Robolectric's MediaPlayer, and SetRingtoneService with an
 * asset track. The asset tracks' file descriptors are named by their offset in the resource apk,
 * so each one is registered with ShadowMediaPlayer as a one-second track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Asset folder holding a.mp3 and b.mp3; playlists built by playlist() and the ringtone
     * requests both point at it.
     */
    private static final String FOLDER = "Audio554047/playlist_2";
    /**
     * Length every registered track reports; idling for TRACK_MS + 10 steps just past a track's
     * end so its completion has run.
     */
    private static final int TRACK_MS = 1000;
    /**
     * Playlist id for every test list, and the class the foreground notification's content intent
     * is expected to open.
     */
    private static final String OWNER = "com.mivorio.dev661033.app997082.Audio554047";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Turns each broadcast into one string: the action's last dot-separated segment, then every
     * extra present, in this fixed order and space-separated. For example, a state change to
     * Playing becomes "STATE_CHANGED Playing", and a failed track becomes "ERROR Unable to play
     * Tone m".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // lastIndexOf gives -1 for an action without a dot, so substring(0) keeps the whole
            // action.
            String name = action.substring(action.lastIndexOf('.') + 1);
            if (intent.hasExtra(AudioService.EXTRA_STATE))
                name += " " + intent.getStringExtra(AudioService.EXTRA_STATE);
            if (intent.hasExtra(AudioService.EXTRA_NOW_PLAYING_TEXT))
                name += " " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            if (intent.hasExtra(AudioService.EXTRA_ERROR_MESSAGE))
                name += " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
            if (intent.hasExtra(SetRingtoneService.EXTRA_MESSAGE))
                name += " " + intent.getStringExtra(SetRingtoneService.EXTRA_MESSAGE);
            if (intent.hasExtra(SetRingtoneService.EXTRA_URI))
                name += " " + intent.getStringExtra(SetRingtoneService.EXTRA_URI);
            events.add(name);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // With this transform a data source set from a file descriptor is named only by its
        // offset, which is the same key built below, so the player finds the media info registered
        // for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            // The descriptor is opened only to read the track's start offset inside the resource
            // apk; try-with-resources closes it again.
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            }
        }
        // Every category an intent carries must appear in the filter, so CATEGORY_DEFAULT is
        // listed for broadcasts that carry it.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR,
                SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create() alone issues no start command; each test starts the service through send() or
        // withIntent.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform so later tests see plain data sources again.
        DataSource.reset();
        // Registers null under the cache name the remote-track test registers its own cache with.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Builds an asset playlist in FOLDER whose titles are "Tone " plus the file's first letter:
     * "a.mp3" gives "Tone a", "missing.mp3" gives "Tone m". The third array is passed with every
     * entry null.
     */
    private Playlist playlist(String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(OWNER, "Tones");
        builder.folder = FOLDER;
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Tone " + files[i].charAt(0);
            types[i] = "asset";
        }
        return builder.addTracks(files, titles, new String[files.length], types).build();
    }

    /**
     * A negative trackIndex sends the intent with no track-index extra at all. Idling afterwards
     * runs the work the command posted, so its broadcasts are delivered before the caller looks.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending local broadcasts reach the recorder, then copies and clears the list,
     * so each assertion sees only the events since the previous call.
     */
    private List<String> takeEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeNextAndStopThroughTheIntents() {
        service.setPlaylist(playlist("a.mp3", "b.mp3"));

        // A freshly opened screen sends the list's current index, -1: the list starts at its first track.
        send(service.getPlayAction(), -1);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone a, STATE_CHANGED Preparing, TRACK_CHANGED, STATE_CHANGED Playing]",
                takeEvents().toString());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        // The foreground notification's tap intent must reopen the owner screen, marked with
        // fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED Paused]", takeEvents().toString());
        assertTrue(service.isPaused());

        // The play button sends the current index: the paused track goes on where it was.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Playing]", takeEvents().toString());

        send(service.getNextAction(), -1);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone b, STATE_CHANGED Preparing, TRACK_CHANGED, STATE_CHANGED Playing]",
                takeEvents().toString());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // An item's uri holds the file name as given to the playlist builder.
        assertEquals("b.mp3", service.getCurrentItem().uri);

        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped]", takeEvents().toString());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // Stopping drops the current track, so position reads -1, while the list keeps pointing at
        // track 1.
        assertEquals(-1, service.getPosition());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist list = playlist("a.mp3", "b.mp3");
        service.setPlaylist(list);

        // Each repeat mode is set mid-track and takes effect at the next completion. In ONE_TRACK,
        // b finishing replays b with the full start-up sequence.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(TRACK_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone b, STATE_CHANGED Preparing, TRACK_CHANGED, STATE_CHANGED Playing]",
                takeEvents().toString());
        assertEquals(1, list.getCurrentIndex());

        // In ALL_TRACKS, the last track (index 1) finishing wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(Looper.getMainLooper()).idleFor(TRACK_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // In OFF, track 0 finishing moves on to 1. Track 1, the last, finishing then stops
        // playback and resets the index to -1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(TRACK_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals(1, list.getCurrentIndex());
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(TRACK_MS + 10, TimeUnit.MILLISECONDS);
        assertEquals("[STATE_CHANGED Stopped]", takeEvents().toString());
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aStoppedTrackResumesOnceAndThenRepeatsFromItsStart() {
        service.setPlaylist(playlist("a.mp3"));
        // Auto-resume lets the next play of a stopped track start where it was stopped, here after
        // about 400 ms of play.
        service.setAutoResume(true);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        send(service.getStopAction(), -1);

        send(service.getPlayAction(), 0);
        int resumedAt = service.getPosition();
        assertTrue(String.valueOf(resumedAt), resumedAt >= 400);

        // Runs 10 ms past the resumed track's end. ONE_TRACK then restarts it from its start, so
        // the position falls below the resume point rather than resuming again.
        shadowOf(Looper.getMainLooper()).idleFor(TRACK_MS - resumedAt + 10, TimeUnit.MILLISECONDS);
        assertTrue(service.isPlaying());
        assertTrue(String.valueOf(service.getPosition()), service.getPosition() < resumedAt);
    }

    @Test
    public void aTrackThatCannotBePlayedGivesStoppedThenError() {
        // missing.mp3 has no media info registered with the shadow player, so preparing it fails.
        service.setPlaylist(playlist("missing.mp3"));

        send(service.getPlayAction(), 0);

        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone m, STATE_CHANGED Preparing, TRACK_CHANGED, "
                + "STATE_CHANGED Stopped, ERROR Unable to play Tone m]", takeEvents().toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayWaitsForTheManagerToLoadTheList() {
        // The request names the playlist by id and title, but the service has no playlist yet. It
        // can only announce the title and must stay stopped until one is loaded.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        play.putExtra(AudioService.EXTRA_TITLE, "Tone b");
        controller.withIntent(play).startCommand(0, 1);
        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone b]", takeEvents().toString());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("a.mp3", "b.mp3");
        // Loading the list carries out the pending request on the loaded object itself, at the
        // requested index 1.
        AudioService.onPlaylistLoaded(loaded);

        assertEquals("[NOW_PLAYING_TEXT_CHANGED Tone b, STATE_CHANGED Preparing, TRACK_CHANGED, STATE_CHANGED Playing]",
                takeEvents().toString());
        assertTrue(loaded == service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void aListTheManagerCannotLoadEndsTheDownloadAndPlayRequest() {
        // With a manager prefix, the service also listens for that manager's broadcasts about the
        // list.
        String prefix = "com.mivorio.dev661033.app997082.Audio554047.PlaylistManager.";
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, OWNER);
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
        play.putExtra(AudioService.EXTRA_TITLE, "Tone b");
        controller.withIntent(play).startCommand(0, 1);
        takeEvents();

        // The not-loaded broadcast ends the pending request with an error. A list loaded
        // afterwards must then start nothing, and no further events follow.
        Intent notLoaded = new Intent(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        assertEquals("[ERROR Unable to play Tone b]", takeEvents().toString());

        AudioService.onPlaylistLoaded(playlist("a.mp3", "b.mp3"));
        assertEquals("[]", takeEvents().toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedRemoteTrackPlaysFromTheCacheFile() throws Exception {
        // The cache maps this remote URL to a local file, so playback must come from that file and
        // not from the network.
        String url = "http://127.0.0.1:9/c.mp3";
        AudioCacheMap cache = new AudioCacheMap();
        File file = new File(cache.getDirectory(), "c.mp3");
        file.getParentFile().mkdirs();
        // The file is empty; the shadow player's media info, keyed on the file's path, supplies
        // its one-second duration.
        file.createNewFile();
        cache.setItemPath(url, file.getPath());
        AudioCacheService.registerCache("audio_cache.dat", cache);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(OWNER, "Remote");
        service.setPlaylist(builder.addTracks(new String[] {url}, new String[] {"Remote"}, new String[1], new String[] {"file"}).build());

        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
    }

    private void setAsRingtone(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the intent service's work at once on the test thread, so its
        // broadcasts and settings are in place when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void anAssetTrackBecomesTheRingtone() throws Exception {
        setAsRingtone(playlist("a.mp3").getItem(0));

        // The ringtone URI now set must read back byte for byte the same as the asset track.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        byte[] expected;
        byte[] stored;
        try (InputStream asset = app.getAssets().open(FOLDER + "/a.mp3");
             InputStream entry = app.getContentResolver().openInputStream(uri)) {
            expected = asset.readAllBytes();
            stored = entry.readAllBytes();
        }
        assertArrayEquals(expected, stored);
        assertEquals("[RINGTONE_SET " + uri + "]", takeEvents().toString());
    }

    @Test
    public void withoutLeaveToWriteSettingsNoRingtoneIsSet() {
        // Marks the write-settings app op as errored for this app, so the ringtone service finds
        // it may not change the ringtone.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        setAsRingtone(playlist("a.mp3").getItem(0));

        assertEquals("[ERROR " + app.getString(R.string.write_settings_permission_request) + "]", takeEvents().toString());
        // No ringtone URI is set when the permission is missing.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
