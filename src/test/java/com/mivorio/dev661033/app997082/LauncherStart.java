/*
 * Starts the launcher with native graphics on a display of 411 by 891 dp at xhdpi, which is two
 * pixels per dp and so 822 by 1782 pixels. It brings each row of the list into view one at a time
 * so that its title can be read. Then it returns to the top and draws the whole window into a PNG.
 * It asserts nothing; its only output is what it prints and the image file.
 */
package com.mivorio.dev661033.app997082;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start example, not part of the test run: builds the launcher in Robolectric, prints the titles it
 * lists and saves a screenshot to target/launcher.png. Run: mvn -B -q test -Dtest=LauncherStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume. visible() attaches its
        // window, so the decor view gets a real size to draw at.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The main looper is paused, so the posted layout and bind work runs only when it is idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        System.out.println(activity.getTitle());
        // RecyclerView binds only the rows that fit on screen. Each position is therefore scrolled
        // to and the looper idled before its holder is read; otherwise
        // findViewHolderForAdapterPosition returns null.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            System.out.println("  " + ((TextView) row.itemView.findViewById(R.id.base_row_title)).getText());
        }
        // Scrolls back to the first row so the screenshot shows the top of the list.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and the target directory must
        // already exist for the stream to open.
        File file = new File("target/launcher.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
