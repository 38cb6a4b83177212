/*
 * Plain checks on four helpers, each built directly without a screen around it. TimeFormatter
 * turns milliseconds into a clock string. BlinkTimer ticks on the main looper, and a second start
 * must not add a second chain of ticks. AspectRatioImageView must still measure when its reference
 * id names no view above it. ColumnGridLayoutManager must compute the same column count however
 * often it is attached.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHelpersTest {
    @Test
    public void timesFromOneHourOnShowHours() {
        // 59,999 ms is 59.999 s, and it shows as 0:59, so the seconds are truncated, not rounded.
        // 3,605,000 ms is 1 h 0 min 5 s, which gives 1:00:05 with zero-padded minutes. A negative
        // time shows as 0:00.
        assertEquals("0:59", TimeFormatter.format(59_999));
        assertEquals("1:00:05", TimeFormatter.format(3_605_000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }

    @Test
    public void startingTheBlinkTimerTwiceDoesNotTickTwice() {
        // This is a one-element array because the anonymous Runnable can only capture a final
        // variable, yet it must change the count.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        timer.start();
        // Advancing the paused looper by 1000 ms runs every delayed tick that falls due in that
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        timer.stop();
        // This second after stop must add no ticks. The count of 2 therefore comes only from the
        // first second, while a doubled start would have raised it.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);

        assertEquals(2, ticks[0]);
    }

    @Test
    public void aReferenceViewThatIsNoAncestorDoesNotBreakTheLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The reference id is a framework id that is absent here. The image becomes the content
        // root, so no ancestor carries that id.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.referenceView, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        activity.setContentView(image);

        // Both specs are AT_MOST 400. The test checks only that the measured width stays within
        // that bound despite the unresolved reference.
        image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));

        assertTrue(image.getMeasuredWidth() <= 400);
    }

    @Test
    public void flexibleColumnsDoNotGrowOnEveryAttach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(grid);
        // The 1000-pixel width is what the manager divides into columns when it attaches.
        list.layout(0, 0, 1000, 500);

        grid.onAttachedToWindow(list);
        int columns = grid.getSpanCount();
        // A second attach to the same list must leave the span count as the first attach set it.
        grid.onAttachedToWindow(list);

        assertEquals(columns, grid.getSpanCount());
    }
}
