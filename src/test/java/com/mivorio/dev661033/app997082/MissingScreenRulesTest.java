package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rules of the issue-10 screens that only their own helpers carry (Audio556444, Audio554126). */
@RunWith(RobolectricTestRunner.class)
public class MissingScreenRulesTest {

    @Before
    public void bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    @Test
    public void audio556444ShowsTheTrackLocationInTheLastSection() throws Exception {
        Audio556444 screen = Robolectric.buildActivity(Audio556444.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("b.mp3", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aProgressDialogWithNothingPendingClosesWithTheErrorToast() {
        Audio554126 screen = Robolectric.buildActivity(Audio554126.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // As after a re-creation that restored no pending track.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        // Dialog 3 is removed (the host's removeDialog forgets it without dismissing).
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
