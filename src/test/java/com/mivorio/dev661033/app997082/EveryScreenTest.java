/*
 * Checks the player screens against one shared audio service, built by the test and bound to the
 * app so every screen's bind reaches that same instance. The main test walks the launcher list
 * and, for each entry starting with "Audio", taps it, opens the screen it starts and checks the
 * title. It then taps the first track, hands the started play intent to the service and checks
 * that it plays. Finally it samples the current-time view while playing, paused, resumed, stopped
 * and after starting the next track. The other tests check binding across stop and restart, and
 * that autoplay screens neither replay on recreation nor cut into a playlist already playing.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Every player screen that the launcher lists opens from a tap and plays its first track. */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest {

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /**
     * findViewHolderForAdapterPosition only returns holders for laid-out children, so the list is
     * laid out 100000 pixels tall to give each item a holder.
     */
    private static void layOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers the screen's asset tracks with Robolectric's player as ten-minute tracks, so none ends during the test. */
    private static void registerAssetTracks(Application app, String folder, String screen) throws Exception {
        // Reads the screen's track list from a string-array resource named after it, for example
        // "Audio554097_track_files". The keys use the "asset@" offset naming that the calling test
        // sets as the descriptor transform.
        int files = app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName());
        for (String track : app.getResources().getStringArray(files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + track)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                        new ShadowMediaPlayer.MediaInfo(600000, 0));
            }
        }
    }

    /** Presses a control and hands the intent that it starts to the service. */
    private static void press(Application app, ServiceController<AudioService> serviceController, Runnable control) {
        // Clearing first makes the next started service the one this control starts, not an older
        // request.
        shadowOf(app).clearStartedServices();
        control.run();
        serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visibilities that the current time takes over two seconds. */
    private static Set<Integer> timeVisibility(Activity screen) {
        // Four samples 500 ms apart cover two seconds. A blinking view yields both VISIBLE and a
        // hidden value; a steady one yields only {VISIBLE}.
        Set<Integer> seen = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void everyPlayerScreenOpensFromTheLauncherAndPlaysItsFirstTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ServiceController<AudioService> serviceController = Robolectric.buildService(AudioService.class).create();
        AudioService service = serviceController.get();
        // Every bindService call for AudioService now receives this service's binder, so each
        // screen controls the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView screens = (RecyclerView) launcher.findViewById(R.id.recycler);
        layOut(screens);
        String[] classes = launcher.getActivityClasses();
        List<String> opened = new ArrayList<>();
        List<String> wrongBlink = new ArrayList<>();
        // The loop index is used both for the class array and for the adapter position, so the
        // launcher list must show the classes in array order.
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].startsWith("Audio")) continue;
            screens.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent open = shadowOf(launcher).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(open.getComponent().getClassName());
            // The screen is built from the launcher's own intent, so any extras it sets reach the
            // screen.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, open).setup();
            Activity screen = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            // The title must equal the string resource "<class>_activity_title". The first
            // argument names the screen in any failure message.
            assertEquals(classes[i], app.getString(app.getResources().getIdentifier(
                    classes[i] + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());

            RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
            layOut(tracks);
            shadowOf(app).clearStartedServices();
            tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent play = shadowOf(app).getNextStartedService();
            assertEquals(classes[i], AudioService.ACTION_PLAY, play.getAction());
            // Reading the folder after the tap uses the playlist the screen has already given the
            // service.
            registerAssetTracks(app, service.getPlaylist().folder, classes[i]);
            serviceController.withIntent(play).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(classes[i], AudioService.PlaybackState.Playing, service.getState());
            // Each screen's playlist id is the package name, a dot and the screen's class name.
            assertEquals(classes[i], app.getPackageName() + "." + classes[i], service.getPlaylist().id);
            assertEquals(classes[i], "a.mp3", service.getCurrentItem().uri);

            // The current time blinks while paused and stands visible playing, stopped or preparing.
            Set<Integer> steady = Collections.singleton(View.VISIBLE);
            Set<Integer> playing = timeVisibility(screen);
            press(app, serviceController, () -> screen.findViewById(R.id.pause).performClick());
            Set<Integer> paused = timeVisibility(screen);
            press(app, serviceController, () -> screen.findViewById(R.id.play).performClick());
            Set<Integer> resumed = timeVisibility(screen);
            press(app, serviceController, () -> screen.findViewById(R.id.pause).performClick());
            press(app, serviceController, () -> shadowOf(screen).clickMenuItem(R.id.stop));
            Set<Integer> stopped = timeVisibility(screen);
            press(app, serviceController, () -> tracks.findViewHolderForAdapterPosition(1).itemView.performClick());
            Set<Integer> next = timeVisibility(screen);
            // Blink failures are collected instead of asserted, so one run reports every wrong
            // screen with its five sample sets.
            if (!playing.equals(steady) || paused.size() != 2 || !resumed.equals(steady) || !stopped.equals(steady)
                    || !next.equals(steady)) {
                wrongBlink.add(classes[i] + " " + playing + paused + resumed + stopped + next);
            }
            // Ends the screen's lifecycle before the next screen opens against the same service.
            controller.pause().stop().destroy();
            opened.add(classes[i]);
        }
        // At least 55 player screens must have opened.
        assertTrue(opened.size() >= 55);
        assertEquals(new ArrayList<String>(), wrongBlink);
    }

    /** Binds the shared service to the app and returns its controller. */
    private static ServiceController<AudioService> bindableService(Application app) {
        ServiceController<AudioService> serviceController = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                serviceController.get().onBind(null));
        return serviceController;
    }

    /** The next play request that a screen sent to the service, or null when it sent none. */
    private static Intent nextPlayRequest(Application app) {
        // Drains started-service intents, skipping those with other actions, until a play request
        // or the end of the queue.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (AudioService.ACTION_PLAY.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void aScreenStoppedBeforeTheServiceConnectsLeavesNoBindingBehind() {
        Application app = RuntimeEnvironment.getApplication();
        bindableService(app);
        // start() binds without idling, so the connection has not been delivered when stop() runs;
        // stopping must still unbind.
        ActivityController<Audio554097> controller = Robolectric.buildActivity(Audio554097.class).create().start();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        controller.stop();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

        // The next start binds again and the screen reaches the service.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * The screen is opened with AutoPlayTrack 1, so it requests b.mp3 itself. After recreate() it
     * must send no new play request, and playback carries on.
     */
    @Test
    public void aRecreatedScreenDoesNotReplayItsAutoplayTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ServiceController<AudioService> serviceController = bindableService(app);
        ActivityController<Audio554097> controller = Robolectric.buildActivity(Audio554097.class,
                new Intent(app, Audio554097.class).putExtra("AutoPlayTrack", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = nextPlayRequest(app);
        registerAssetTracks(app, serviceController.get().getPlaylist().folder, "Audio554097");
        serviceController.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b.mp3", serviceController.get().getCurrentItem().uri);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextPlayRequest(app));
        assertEquals(AudioService.PlaybackState.Playing, serviceController.get().getState());
        controller.pause().stop().destroy();
    }

    @Test
    public void anAutoplayScreenOpenedWhileItsPlaylistPlaysDoesNotInterruptIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ServiceController<AudioService> serviceController = bindableService(app);
        // The first screen starts a.mp3 from a tap and is destroyed while it keeps playing.
        ActivityController<Audio554121> first = Robolectric.buildActivity(Audio554121.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tracks = (RecyclerView) first.get().findViewById(R.id.recycler);
        layOut(tracks);
        shadowOf(app).clearStartedServices();
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = nextPlayRequest(app);
        registerAssetTracks(app, serviceController.get().getPlaylist().folder, "Audio554121");
        serviceController.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();

        // A second screen of the same playlist opened with AutoPlayTrack 1 must send no play
        // request, so a.mp3 keeps playing.
        ActivityController<Audio554121> second = Robolectric.buildActivity(Audio554121.class,
                new Intent(app, Audio554121.class).putExtra("AutoPlayTrack", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextPlayRequest(app));
        assertEquals(AudioService.PlaybackState.Playing, serviceController.get().getState());
        assertEquals("a.mp3", serviceController.get().getCurrentItem().uri);
        second.pause().stop().destroy();
    }
}
