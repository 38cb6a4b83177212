/*
 * Each test runs against a real AudioService bound to a real screen. setUp registers the screen's
 * two assets as one-second media, and open() builds a service and a screen bound to it.
 * Robolectric only records startService calls, so deliver() drains them into the service after
 * each user action. The tap, select and next helpers each end with deliver(), so the service state
 * can be read straight after them.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The options menu of a player screen (Audio554072) driving a bound AudioService on Robolectric's
 * MediaPlayer: shuffle and repeat change what plays next and come back when the screen is
 * recreated or reopened with a fresh service; "go to current track" scrolls the list to the
 * playing row. The screen's two asset tracks are registered with ShadowMediaPlayer as one-second
 * tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenuTest {
    /**
     * The asset folder of Audio554072's list; setUp registers its a.mp3 and b.mp3.
     */
    private static final String FOLDER = "Audio554072/playlist_16";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced on each open(), so after a reopen they refer to the newest pair.
     */
    private ServiceController<AudioService> service;
    private ActivityController<Audio554072> screen;

    @Before
    public void setUp() throws Exception {
        // Names any file descriptor by its offset. The player's data source set from the screen's
        // own descriptor then matches the key registered below; an asset at offset 4096 becomes
        // "asset@4096".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name)) {
                // MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation delay, so a
                // track is prepared at once and completes after one second of looper time.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        open();
    }

    /** A new AudioService bound to a new screen. */
    private void open() {
        service = Robolectric.buildService(AudioService.class).create();
        // bindService for AudioService then connects to this binder, not to a service Robolectric
        // would build on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        screen = Robolectric.buildActivity(Audio554072.class, new Intent(app, Audio554072.class)).setup();
        deliver();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Runs the main looper and hands the screen's started-service intents to AudioService. */
    private void deliver() {
        // Idles first so that the service connection and the screen's posted work have run before
        // the recorded service starts are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each recorded start is delivered by calling startCommand. Handling one start can record
        // more starts or post more work, so the looper is idled after each, and the loop ends only
        // when none remain. Starts aimed at any other component are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /**
     * The exact 480 width and the given height decide how many rows RecyclerView binds.
     */
    private void layOut(int height) {
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, height);
    }

    private void tapRow(int position) {
        // A 2000-pixel height makes room for the tapped row, so its holder exists.
        layOut(2000);
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        deliver();
    }

    private void select(int itemId) {
        screen.get().onOptionsItemSelected(optionsMenu().findItem(itemId));
        deliver();
    }

    private void pressNext() {
        screen.get().findViewById(R.id.next).performClick();
        deliver();
    }

    private Menu optionsMenu() {
        // The PopupMenu only supplies a real Menu instance and is never shown. Running both create
        // and prepare makes the checked states match what the screen would display.
        Menu menu = new PopupMenu(screen.get(), screen.get().getWindow().getDecorView()).getMenu();
        screen.get().onCreateOptionsMenu(menu);
        screen.get().onPrepareOptionsMenu(menu);
        return menu;
    }

    private String playing() {
        // This fails with a NullPointerException if the service has no current item.
        return service.get().getCurrentItem().title;
    }

    @Test
    public void shuffleAndRepeatChangeWhatPlaysNextAndComeBackWhenTheScreenIsRecreated() {
        // Row 1 is Tone B, the last of the two tracks.
        tapRow(1);
        assertEquals("Tone B", playing());
        pressNext();
        assertEquals("in list order the last track has no next one", "Tone B", playing());

        select(R.id.shuffle_mode_on);
        pressNext();
        assertEquals("the shuffled order starts at the playing track and goes on to the other one", "Tone A", playing());

        select(R.id.repeat_mode_single);
        // 1500 ms runs past the 1000 ms duration, so the track completes and repeat-one takes
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        deliver();
        assertEquals("the finished track plays again instead of the list ending", AudioService.PlaybackState.Playing,
                service.get().getState());
        assertEquals("Tone A", playing());

        // recreate() keeps the same bound service. The menu's checked items must be rebuilt from
        // the modes the service reports.
        screen.recreate();
        deliver();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.get().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.get().getRepeatMode());

        // Two tracks stay in list order one shuffle in two, so the screen is reopened until one does not.
        Playlist inOrder = new Playlist.PlaylistBuilder("in order", null).addTracks(new String[2], null, null, null).build();
        int draws = 0;
        // Each pass destroys the old screen and then builds a fresh service and screen, so the
        // shuffle mode must be remembered outside both. With a one-in-two chance per draw, thirty
        // in-order draws in a row happen with odds of about one in a billion, or 2^-30.
        do {
            screen.pause().stop().destroy();
            open();
        } while (service.get().getPlaylist().hasSameOrder(inOrder) && ++draws < 30);
        assertFalse("the list built with the remembered shuffle plays in a shuffled order",
                service.get().getPlaylist().hasSameOrder(inOrder));
    }

    @Test
    public void goToCurrentTrackScrollsTheListToThePlayingRow() {
        // Before any row is tapped there is no current track, so only the toast appears.
        select(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts lets the later null check see only toasts raised after this point.
        ShadowToast.reset();

        tapRow(1);
        // The height of one row, taken from the 2000-pixel layout that tapRow made.
        int rowHeight = list().findViewHolderForAdapterPosition(0).itemView.getHeight();
        // A list exactly one row tall holds only row 0 after the scroll to the top.
        list().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        list().scrollToPosition(0);
        layOut(rowHeight);
        assertNull("only the first row fits", list().findViewHolderForAdapterPosition(1));

        select(R.id.goto_current_track);
        // A scroll request applies on the next layout, so the list is laid out again before its
        // position is read.
        layOut(rowHeight);
        assertEquals(1, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * A screen recreated (Audio554128, saved with its refresh action) while its playlist manager is
     * still loading spins the refresh action until the loaded playlist arrives.
     */
    @Test
    public void theRefreshSpinnerStopsOnceTheLoadingPlaylistArrives() {
        // The status is written into the screen's PlaylistManager preferences before the screen is
        // built. commit() writes synchronously, so the value is already there during setup.
        app.getSharedPreferences("com.mivorio.dev661033.app997082.Audio554128.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        // setup(saved) passes the bundle to the restore calls as a real recreation would.
        Audio554128 recreated = Robolectric.buildActivity(Audio554128.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(recreated).getOptionsMenu().findItem(R.id.refresh);
        // An expanded action view on the refresh item is the spinning state.
        assertTrue(refresh.isActionViewExpanded());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio554128.class.getName(), "Tones");
        builder.folder = "Audio554128/playlist_54";
        Audio554128_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"a.mp3", "b.mp3"},
                new String[] {"Tone A", "Tone B"}, new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        // LocalBroadcastManager delivers through the main looper, so the receiver runs only at the
        // following idle.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio554128_PlaylistManager.PLAYLIST_LOADED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the spinner stops with the loaded playlist", refresh.isActionViewExpanded());
    }

    /**
     * The current time blinks while this list is paused (Audio554125). Stopping the screen stops
     * the blink; coming back to the still paused service starts it again.
     */
    @Test
    public void thePausedBlinkStopsWithTheScreenAndStartsAgainWhenItComesBack() throws Exception {
        // setUp registered only Audio554072's assets, so this screen's own folder is registered
        // here under the same offset naming.
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio554125/playlist_51/" + name)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
        // This replaces the service and binding from setUp for this test; the screen built there
        // stays running.
        service = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.get().onBind(new Intent()));
        ActivityController<Audio554125> paused = Robolectric.buildActivity(Audio554125.class).setup();
        deliver();
        RecyclerView rows = (RecyclerView) paused.get().findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Tapping row 0 starts playback, which the pause button then holds.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        deliver();
        paused.get().findViewById(R.id.pause).performClick();
        deliver();
        assertEquals(AudioService.PlaybackState.Paused, service.get().getState());
        View time = paused.get().findViewById(R.id.time_current);
        assertTrue("blinks while paused", hidesWithin(time, 2));

        // Four half-second ticks, two seconds in all, must pass without the view ever being
        // hidden.
        paused.pause().stop();
        assertFalse("no blink once stopped", hidesWithin(time, 4));

        // deliver() lets the resumed screen reconnect and receive the paused state before the
        // blink is checked again.
        paused.start().resume();
        deliver();
        assertTrue("blinks again back on the paused list", hidesWithin(time, 2));
    }

    /** Whether the view is hidden at one of the next ticks of the half-second blink. */
    private boolean hidesWithin(View view, int ticks) {
        // Visibility is sampled only after each 500 ms step, so a hide and show that both fall
        // between two samples are not seen.
        for (int i = 0; i < ticks; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (view.getVisibility() != View.VISIBLE)
                return true;
        }
        return false;
    }
}
