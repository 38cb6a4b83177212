/*
 * setUp gives a service a two-track list keyed by the screen's class name, binds it, and starts
 * the screen. shareFromContextMenu then lays out the list, long-presses a row, clicks the dialog
 * entry whose label is the share string, and returns the intent started. The second test swaps in
 * a new service and a different screen. Its second track has an empty path and an empty title.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The share entry of a player screen's context menu (Audio554095): it sends the track's title, and
 * the track's URL when the track is a remote file. The screen takes the list that AudioService
 * already holds for it, which here has one asset track and one downloadable file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerShareTest {
    /**
     * This is used only as the second track's path. The shared text must contain it verbatim.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;

    @Before
    public void setUp() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The playlist id is the screen's class name, which is how the screen finds the list the
        // service already holds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio554095.class.getName(), "Tones");
        builder.folder = "Audio554095/playlist_25";
        // addTracks takes parallel arrays indexed by track: paths, titles, descriptions and types.
        // Track 1 is a "file" whose path is the remote URL.
        service.setPlaylist(builder.addTracks(new String[] {"a.mp3", REMOTE}, new String[] {"Tone A", "Song"},
                new String[] {"", ""}, new String[] {"asset", "file"}).build());
        // The binder must be registered before the screen is built so that its bind connects to
        // this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        screen = Robolectric.buildActivity(Audio554095.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the menu's share entry, as a user would. */
    private Intent shareFromContextMenu(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Under Robolectric the context menu appears as an AlertDialog whose list holds the
        // entries.
        list.findViewHolderForAdapterPosition(position).itemView.showContextMenu();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String share = screen.getString(R.string.audio_context_menu_share);
        // Entries are matched by label, not position. If no label matches, nothing is clicked and
        // the returned intent is null.
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
            if (share.equals(entries.getAdapter().getItem(i).toString()))
                shadowOf(entries).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one recorded intent, so the second share in a test reads only its own
        // intent.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheTrackTitleAndARemoteTracksUrl() {
        Intent send = shareFromContextMenu(0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The asset track shares just its title in the listening_to text.
        assertEquals(screen.getString(R.string.listening_to, "Tone A"), send.getStringExtra(Intent.EXTRA_TEXT));

        send = shareFromContextMenu(1);
        // For the file track, the title and URL are joined by a space and the result is passed as
        // the single format argument.
        assertEquals(screen.getString(R.string.listening_to, "Song " + REMOTE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** An item with neither title nor uri is shared as the app-name text (Audio554126). */
    @Test
    public void anItemWithNoTitleAndNoUriSharesTheAppName() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio554126.class.getName(), "Tones");
        builder.folder = "Audio554126/playlist_52";
        service.setPlaylist(builder.addTracks(new String[] {"a.mp3", ""}, new String[] {"Tone A", ""},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build());
        // Registering again replaces setUp's binder, so the new screen binds to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        screen = Robolectric.buildActivity(Audio554126.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent send = shareFromContextMenu(1);
        // The expected text runs the app name, not the empty title, through listening_to.
        assertEquals(screen.getString(R.string.listening_to, AppInfo.getAppName(screen, AppInfo.getAppNameResId(screen))),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
