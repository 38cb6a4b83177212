/*
 * Checks the launcher against the activity_000_classes string array: one row per entry, each row
 * titled from a string resource named after its class, and a tap that starts that class. It also
 * checks that the share menu item wraps a plain-text send in a chooser. Both tests start from
 * startLauncher, which forces a layout so that rows are bound before they are read.
 */
package com.mivorio.dev661033.app997082;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * measure(0, 0) passes UNSPECIFIED specs. The 480 by 4000 layout then gives the list room to
     * bind the first rows, so findViewHolderForAdapterPosition(1) is not null after the idle.
     */
    private static MainActivity startLauncher() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void listsTheScreensByTitleAndATapOpensTheChosenOne() {
        MainActivity activity = startLauncher();
        String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // There is one adapter item for each array entry, with no header or footer rows.
        assertEquals(classes.length, list.getAdapter().getItemCount());

        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // The resource is looked up by name, class plus "_activity_title"; an entry "Foo" needs
        // the string Foo_activity_title. A missing name gives id 0, and getString then throws.
        assertEquals(activity.getString(activity.getResources().getIdentifier(classes[1] + "_activity_title", "string",
                activity.getPackageName())), ((TextView) second.itemView.findViewById(R.id.base_row_title)).getText().toString());

        second.itemView.performClick();
        // Pops the intent recorded by the click. It is null if the tap started nothing, which
        // would fail on the next line.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The array holds class names relative to the app package; the started component is the
        // package, a dot, and that name.
        assertEquals(activity.getPackageName() + "." + classes[1], started.getComponent().getClassName());
    }

    @Test
    public void shareSendsAShareIntent() {
        MainActivity activity = startLauncher();
        // A menu item carrying only the id is enough, because the activity dispatches on the item
        // id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(true, send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }
}
