/*
 * Opens each screen with an AudioService created here and bound in its place, then asks for track
 * info by calling onContextItemSelected with a fake item in group 6 whose item id is the row
 * index. The test waits on the screen's metadataTask, then idles the main looper so the finished
 * task's dialog is shown. An asset's tags come from ShadowMediaMetadataRetriever under a
 * DataSource key that a file-descriptor transform builds from the descriptor's offset, and
 * DataSource.reset clears that transform after each test. The third test calls showDialog directly
 * to reach the progress dialog with no track pending.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info dialog of three screens, through their own helper classes:
 * Audio554098's tag helper, Audio556444's rule that the last section shows the track's location,
 * and Audio554126's error helper when nothing is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelperTrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindPlayer() {
        // Binding to AudioService returns this created service's binder instead of starting a real
        // one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The context menu's track-info entry (group 6) for the row at index. */
    private static void askTrackInfo(Activity screen, int index) {
        // RoboMenuItem(index) uses the index as the item id, which the screen reads as the row.
        RoboMenuItem trackInfo = new RoboMenuItem(index);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAnAssetShowsTheTagsTheRetrieverHolds() throws Exception {
        // Every descriptor of an asset stands for the asset at its offset, so the screen's own
        // openFd finds the tags fed here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is needed only for its start offset, which gives the same key the
        // screen's own openFd of this asset produces; it is closed before the screen opens.
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio554098/playlist_27/a.mp3")) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }
        Audio554098 screen = open(Audio554098.class);

        askTrackInfo(screen, 0);
        // get blocks until the task is done, and the idle after it runs the main-thread work that
        // fills and shows the dialog.
        screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Lab", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // An asset track has no stream section, so that view is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen records that the info dialog is on screen.
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void audio556444ShowsTheTrackLocationInTheLastSection() throws Exception {
        Audio556444 screen = open(Audio556444.class);

        // Row 1's description section holds "b.mp3", the track's location, in place of its
        // description text.
        askTrackInfo(screen, 1);
        screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", text(dialog, R.id.title_text));
        assertEquals("b.mp3", text(dialog, R.id.description_text));
    }

    @Test
    public void aProgressDialogWithNothingPendingClosesWithTheErrorToast() {
        Audio554126 screen = open(Audio554126.class);

        // As after a re-creation that restored no pending track.
        screen.showDialog(3);
        // Runs the screen's handling of dialog 3, which finds no pending track.
        shadowOf(Looper.getMainLooper()).idle();

        // Dialog 3 is removed (the host's removeDialog forgets it without dismissing).
        assertNull(shadowOf(screen).getDialogById(3));
        // The failure is reported by the unable-to-get-track-info toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
