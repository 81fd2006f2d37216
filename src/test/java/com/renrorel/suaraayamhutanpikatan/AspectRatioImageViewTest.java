/*
 * Checks how AspectRatioImageView measures a 400x200 image under a 300x300 at-most limit in three
 * setups: inflated from the app layout, built from attributes in code, and placed beneath the
 * ancestor that its referenceView attribute names.
 */
package com.renrorel.suaraayamhutanpikatan;

import static com.renrorel.suaraayamhutanpikatan.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Shows a 400x200 image and measures the view in at most 300x300. */
    private static String measure(AspectRatioImageView view) {
        // A ShapeDrawable with set intrinsic sizes gives the 2:1 image without a bitmap.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(200);
        view.setImageDrawable(image);
        // The width reaches the 300 limit, and keeping 2:1 gives a height of 300 / 2 = 150.
        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static AspectRatioImageView withAttributes(String adjust, String widthRatio) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@id/tracks")
                .build();
        return new AspectRatioImageView(app(), attributes);
    }

    @Test
    public void theHeaderKeepsTheImagesAspectRatio() {
        View screen = LayoutInflater.from(app()).inflate(R.layout.audio273992, null);
        assertEquals("300x150", measure((AspectRatioImageView) screen.findViewById(R.id.header)));
    }

    @Test
    public void withTheWidthFlagAloneTheHeightFollowsTheWidth() {
        // With adjust set to width alone, the width takes the 300 limit and the height follows at
        // 150.
        assertEquals("300x150", measure(withAttributes("width", "1.0")));
    }

    @Test
    public void theReferenceAncestorLimitsTheSizeByItsRatio() {
        AspectRatioImageView view = withAttributes("width|height", "0.5");
        FrameLayout reference = new FrameLayout(app());
        reference.setId(R.id.tracks);
        // Only these layout params give the reference its 200x400 size, because nothing but the
        // image view is measured.
        reference.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        FrameLayout parent = new FrameLayout(app());
        reference.addView(parent);
        parent.addView(view);
        // The expected width is half of the reference's 200 by the 0.5 ratio, and the height of 50
        // keeps the image's 2:1.
        assertEquals("100x50", measure(view));
    }
}
