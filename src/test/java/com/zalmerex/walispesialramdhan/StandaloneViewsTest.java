/*
 * Runs Robolectric tests on single views and helpers that need no network: the store button's
 * launch intent, AspectRatioImageView's measured size, MaxTextureSizeLinearLayout's draw flag and
 * the Glide decode format. Each test builds its own view or activity on the application context,
 * so the tests share no state apart from that context.
 */
package com.zalmerex.walispesialramdhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StandaloneViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStartsStoreButtonOpensTheMarketLink() {
        // setup() takes the activity through create, start, resume and visible, so the layout is
        // inflated and its click listeners are set before the click.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.open_market245097).performClick();
        // The shadow records startActivity calls instead of launching anything; if the click
        // started nothing this returns null, and the next line throws NullPointerException.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.zalmerex.walispesialramdhan", intent.getDataString());
    }

    @Test
    public void aspectRatioImageSizesItsHeightFromItsWidth() {
        // In heightFromWidth mode, a 200x100 drawable with an exact width of 300 is expected to
        // give height 300 * 100 / 200 = 150, which the AT_MOST bound of 1000 leaves alone.
        final AspectRatioImageView view = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "heightFromWidth").build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With both measure specs EXACTLY, the test expects the given height of 100 to win over
        // heightRatio 0.5, which would give 150 from the width.
        final AspectRatioImageView inWindow = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentId, "@id/title").addAttribute(R.attr.heightRatio, "0.5").build());
        // setContentView attaches the view to an activity window before it is measured.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(inWindow);
        inWindow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, inWindow.getMeasuredHeight());
    }

    @Test
    public void maxTextureLayoutStopsDrawingAfterItsFirstDraw() {
        final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        // The test asserts that a single draw call turns willNotDraw from false to true.
        assertFalse(layout.willNotDraw());
        // A 10x10 bitmap gives a real canvas, so draw runs its full path.
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        final GlideBuilder builder = new GlideBuilder(app);
        new GlideConfiguration().applyOptions(app, builder);
        // GlideBuilder exposes no getter for the format, so its private field is read by
        // reflection; if the field has another name, getDeclaredField throws NoSuchFieldException
        // and the test errors.
        final Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
