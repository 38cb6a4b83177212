package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows of a screen's playlist: title and description shown, tap and long press reported. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheItemsAndReportTapAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        Playlist playlist = builder.addTracks(activity, R.array.Audio554130_track_files, R.array.Audio554130_track_titles,
                R.array.Audio554130_track_descriptions, R.array.Audio554130_track_types).build();
        List<String> events = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity,
                (ContextMenu menu, int position) -> events.add("menu " + position),
                position -> events.add("tap " + position),
                playlist, R.layout.audio_list_row_audio554130));
        activity.setContentView(list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.getChildAt(1);
        assertEquals("Tone B", ((TextView) row.findViewById(R.id.audio_list_row_title)).getText().toString());
        assertEquals("Another short test tone",
                ((TextView) row.findViewById(R.id.audio_list_row_description)).getText().toString());
        row.performClick();
        row.showContextMenu();
        assertEquals(List.of("tap 1", "menu 1"), events);
    }
}
