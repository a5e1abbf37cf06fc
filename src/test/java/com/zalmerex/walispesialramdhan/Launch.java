/*
 * Boots MainActivity through Robolectric and prints the action bar title, then the text of every
 * visible TextView found by walking the view tree depth first. Finally it draws the whole decor
 * view into a PNG file.
 */
package com.zalmerex.walispesialramdhan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start here: boots MainActivity in Robolectric, prints what the screen shows and saves
 * it as target/screens/main.png. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws IOException {
        // setup() takes the activity through its lifecycle to resumed and visible before the
        // screen is read.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        print(screen);
        // The bitmap takes the decor view's size; createBitmap throws if either side is zero.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File file = new File("target/screens/main.png");
        // Creates target/screens on the first run; the path is relative to the working directory.
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + file.getPath());
    }

    private static void print(final View view) {
        // Hidden TextViews are skipped; a TextView is never a ViewGroup, so the recursion stops
        // there.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
