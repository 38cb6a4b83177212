package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A player screen's rows (Audio554130, whose row layout has a description) show each track's title
 * and description through PlaylistAdapter. A tap and a long press on a row are followed through the
 * adapter by EveryScreenTest (plays) and PlayerShareTest (context menu).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void aScreensRowsShowTheTrackTitleAndDescription() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio554130 screen = Robolectric.buildActivity(Audio554130.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone B", ((TextView) row.findViewById(R.id.audio_list_row_title)).getText().toString());
        assertEquals("Another short test tone",
                ((TextView) row.findViewById(R.id.audio_list_row_description)).getText().toString());
    }
}
