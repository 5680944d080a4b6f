/*
 * Measures AspectRatioImageView under Robolectric with a drawable of a set intrinsic size and
 * checks the measured width and height. view() builds each view from its aspectRatioFlags value
 * plus extra attribute pairs, and exactly() turns sizes into EXACTLY specs. Flag 3 fits the
 * drawable inside both spec sizes, flags 1 and 2 derive one side from the other, and a
 * limitingAncestor id with ratios caps the space by that ancestor's size.
 */
package com.fenraRex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Extra attributes come in pairs: an attribute id as a decimal string, then its value; the
     * ShapeDrawable gives the view nothing but an intrinsic size to keep.
     */
    private AspectRatioImageView view(String flags, int width, int height, String... more) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        for (int i = 0; i < more.length; i += 2) {
            builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheSpaceAndAddPadding() {
        // Padding of 5 per side leaves 300 by 200 for content, the square drawable fits as 200 by
        // 200, and padding added back gives 210 by 210.
        AspectRatioImageView view = view("3", 100, 100);
        view.setPadding(5, 5, 5, 5);
        view.measure(exactly(310), exactly(210));
        assertEquals(210, view.getMeasuredWidth());
        assertEquals(210, view.getMeasuredHeight());
    }

    @Test
    public void oneFlagSizesTheOtherSideFromTheDrawable() {
        // Flag 1 keeps the width of 300 and takes the height from the 2:1 drawable, 150, ignoring
        // the 1000 height spec.
        AspectRatioImageView heightFromWidth = view("1", 400, 200);
        heightFromWidth.measure(exactly(300), exactly(1000));
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // Flag 2 is the mirror case: the height of 300 stays and the 1:2 drawable gives a width of
        // 150.
        AspectRatioImageView widthFromHeight = view("2", 200, 400);
        widthFromHeight.measure(exactly(1000), exactly(300));
        assertEquals(150, widthFromHeight.getMeasuredWidth());
        assertEquals(300, widthFromHeight.getMeasuredHeight());
    }

    @Test
    public void aNamedAncestorCapsTheSpaceByItsRatios() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // With the ancestor at 400 by 400 through its layout params, ratios of 0.5 cap the space
        // at 200 by 200, below the 300 specs, so the square measures 200.
        AspectRatioImageView view = view("3", 100, 100,
                String.valueOf(R.attr.limitingAncestor), "@android:id/list",
                String.valueOf(R.attr.widthRatio), "0.5",
                String.valueOf(R.attr.heightRatio), "0.5");
        ancestor.addView(view);
        view.measure(exactly(300), exactly(300));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatMatchesNoAncestorLeavesTheSpecSizes() {
        FrameLayout root = new FrameLayout(activity);
        // No ancestor carries the list id here, so the 300 by 200 specs stand and the square fits
        // at 200 by 200.
        AspectRatioImageView view = view("3", 100, 100,
                String.valueOf(R.attr.limitingAncestor), "@android:id/list",
                String.valueOf(R.attr.widthRatio), "0.5");
        root.addView(view);
        activity.setContentView(root);
        view.measure(exactly(300), exactly(200));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
