/*
 * Boots the launcher under Robolectric with native graphics, prints the text of its visible views
 * and renders the screen to a PNG, stopping the content server in a finally block.
 */
package com.mivorio.dev137436.app270580;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev137436.app270580.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the content stand-in, boots the launcher Activity000 under
 * Robolectric, prints the screen's visible text and writes target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp (surefire leaves it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer.start();
        try {
            Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().get();
            // Runs work posted to the main looper during setup, so the first screen is complete
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The decor view may come back unsized under Robolectric; it is measured to the
            // display metrics because Bitmap.createBitmap throws IllegalArgumentException for a
            // zero width or height.
            if (root.getWidth() == 0 || root.getHeight() == 0) {
                int w = activity.getResources().getDisplayMetrics().widthPixels;
                int h = activity.getResources().getDisplayMetrics().heightPixels;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("Visible text of " + activity.getClass().getSimpleName() + ":");
            System.out.print(text);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // Creates target if it is missing, so FileOutputStream does not fail.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
            // Fails when no visible view has any text.
            assertTrue(text.length() > 0);
        } finally {
            ContentServer.stop();
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Null and empty texts add nothing; each other text adds one line.
            if (t != null && t.length() > 0) text.append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, so text appears in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }
}
