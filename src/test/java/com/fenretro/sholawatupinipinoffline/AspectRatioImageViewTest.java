/*
 * Checks that AspectRatioImageView sizes itself from ratios of a reference ancestor that it finds
 * by id. The view gets its ratios, fit mode and reference id from a built AttributeSet, shows a
 * 400x300 drawable, and is measured inside a FrameLayout that carries that id.
 */
package com.fenretro.sholawatupinipinoffline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fitsDrawableIntoTheRatiosOfTheReferenceAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        // With both width and height in fit, the drawable keeps its 4:3 shape inside both bounds;
        // of the 100x50 room, height is the tighter, since 50/300 is smaller than 100/400.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.heightRatio, "0.125")
                .addAttribute(R.attr.referenceView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        GradientDrawable drawable = new GradientDrawable();
        // setSize gives the GradientDrawable its intrinsic size, which is what the view scales.
        drawable.setSize(400, 300);
        view.setImageDrawable(drawable);

        FrameLayout reference = new FrameLayout(context);
        // This id matches the referenceView attribute, so this layout is the ancestor whose size
        // the ratios apply to.
        reference.setId(android.R.id.content);
        // The reference is never measured or laid out; its size reaches the test only through
        // these layout params.
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        reference.addView(view);

        // The AT_MOST bound of 1000 is far above the expected result, so the size asserted below
        // comes from the reference ratios, not from the spec.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);

        // Room is 200 * 0.5 = 100 wide and 400 * 0.125 = 50 high: 400x300 scales by 1/6.
        assertEquals(67, view.getMeasuredWidth());
        // The height meets the 50-pixel room exactly, and the width follows from the drawable's
        // shape.
        assertEquals(50, view.getMeasuredHeight());
    }
}
