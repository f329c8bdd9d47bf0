/*
 * Checks AspectRatioImageView measuring with its adjust flags and a width ratio capped by a
 * reference ancestor, using attribute sets built in code and a 100x50 drawable under exact measure
 * specs. It also checks that DetachingRecyclerView lets go of its adapter once the activity is
 * destroyed, and that Glide picks up the decode format set by the module from the manifest.
 */
package com.zalsavex.maiara.maraisa.Sem.internet.Nolitokrasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** AspectRatioImageView sizing, the track list dropping its adapter, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A plain activity, set up once per test instance, gives the views their context and a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given adjust flags and a 100x50 drawable, measured in exact width x height. */
    private int[] measure(String adjust, boolean drawable, int width, int height) {
        // No width ratio, so no ancestor can cap the size.
        AspectRatioImageView view = view(adjust, null);
        if (drawable) {
            view.setImageDrawable(box());
        }
        view.measure(exactly(width), exactly(height));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private AspectRatioImageView view(String adjust, String widthRatio) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (adjust != null) {
            // The flags are given as attribute strings such as "width|height".
            builder.addAttribute(R.attr.adjust, adjust);
        }
        if (widthRatio != null) {
            // A width ratio is always added with the reference id it is measured against.
            builder.addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.referenceView, "@id/recycler");
        }
        AttributeSet attrs = builder.build();
        return new AspectRatioImageView(activity, attrs);
    }

    private static GradientDrawable box() {
        GradientDrawable drawable = new GradientDrawable();
        // Gives the drawable a 2:1 intrinsic size, which is the ratio every expected size below
        // follows.
        drawable.setSize(100, 50);
        return drawable;
    }

    private static int exactly(int size) {
        // EXACTLY specs make plain measuring return the given size unchanged.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void sizesFromTheDrawableRatio() {
        // Both flags: the drawable fits the 300x200 box, scaled by min(3, 4).
        assertEquals("300x150", str(measure("width|height", true, 300, 200)));
        // Width alone: the width stays, the height follows it.
        assertEquals("200x100", str(measure("width", true, 200, 300)));
        // Height alone: the height stays, the width follows it.
        assertEquals("200x100", str(measure("height", true, 300, 100)));
        // No flags, or no drawable: plain ImageView measuring.
        assertEquals("300x200", str(measure(null, true, 300, 200)));
        assertEquals("300x200", str(measure("width|height", false, 300, 200)));
    }

    @Test
    public void referenceAncestorCapsTheSize() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(activity);
        reference.addView(inner, new FrameLayout.LayoutParams(400, 400));
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = view("width|height", "0.5");
        // Padding of 10 on each side adds 20 to both width and height; the height is 50 * 1.8 =
        // 90, plus 20, giving 110.
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(box());
        inner.addView(view);
        view.measure(exactly(1000), exactly(1000));
        // Width limit 400 * 0.5 - 20 = 180, so the drawable scales by 1.8, plus padding.
        assertEquals("200x110", str(new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()}));

        // No ancestor has the id: the search ends at the window's root and the size is not capped.
        AspectRatioImageView alone = view("width|height", "0.5");
        alone.setImageDrawable(box());
        // Attaching to the window gives the upward search a root to stop at.
        activity.setContentView(alone);
        alone.measure(exactly(300), exactly(200));
        // The 300x200 box scales the drawable by min(3, 4) = 3, giving 300x150.
        assertEquals("300x150", str(new int[]{alone.getMeasuredWidth(), alone.getMeasuredHeight()}));
    }

    private static String str(int[] size) {
        return size[0] + "x" + size[1];
    }

    @Test
    public void trackListDropsItsAdapterWhenTheScreenCloses() {
        AppHost host = new AppHost();
        Audio476969 app = host.launch();
        DetachingRecyclerView list = app.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null, 20000);
        // Drives the screen through pause, stop and destroy, and pumps pending main-thread work
        // before checking the adapter.
        host.controller.pause().stop().destroy();
        host.pump();
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() {
        Glide glide = Glide.get(activity);
        assertNotNull(glide);
        // Reads Glide's private decodeFormat field, since the configured format is checked on the
        // built instance.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
