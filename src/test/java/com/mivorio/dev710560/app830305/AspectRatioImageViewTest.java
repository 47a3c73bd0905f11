/*
 * Checks how AspectRatioImageView measures a 200x100 image. measure builds the view from an
 * attribute set, adds 10 px of padding on each side, hangs it under a 400x400 FrameLayout with the
 * id android.R.id.content, and returns the measured size as text. basedOn sets which measure specs
 * the size follows. parentId with widthRatio names an ancestor whose width caps the image. The
 * last test uses a real activity window instead, where no ancestor has the named id.
 */
package com.mivorio.dev710560.app830305;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view holding a 200x100 image; returns "width x height". */
    private static String measure(AttributeSet attrs, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(view.getContext());
        // This is the id that parentId "@android:id/content" resolves to in the cap test, so this
        // frame is the ancestor the view finds.
        ancestor.setId(android.R.id.content);
        // These params give the ancestor the 400 that the cap test multiplies by widthRatio.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static Robolectric.AttributeSetBuilder basedOn(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.basedOn, flags);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void sizesFromTheWidthTheHeightOrBoth() {
        // A width of 320 less 20 of padding leaves 300, so the 2:1 image is 150 high. In the next
        // case a height of 300 makes the image 600 wide, plus 20 of padding, giving 620.
        assertEquals("320x150", measure(basedOn("width").build(), exactly(320), atMost(1000)));
        assertEquals("620x300", measure(basedOn("height").build(), atMost(1000), exactly(300)));
        // With both flags each bound is kept. Under 320 wide the image is 300x150, which fits in
        // 300 of height. Under 1000 wide it would be 980 wide and need 490 of height, more than
        // 300, so the height decides and gives 620x300.
        assertEquals("320x150", measure(basedOn("width|height").build(), atMost(320), atMost(300)));
        assertEquals("620x300", measure(basedOn("width|height").build(), atMost(1000), atMost(300)));
    }

    @Test
    public void anAncestorCapsTheSizeByItsRatio() {
        AttributeSet attrs = basedOn("width|height")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        // 400 * 0.5 less 20 of padding leaves 180 for the image: 180x90 plus the padding.
        assertEquals("200x90", measure(attrs, atMost(1000), atMost(1000)));
    }

    @Test
    public void onAScreenWithNoAncestorOfTheGivenIdNoCapIsApplied() {
        // setup takes the activity through create, start and resume, so the view gets a real
        // window with the activity's content frame as its parent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = basedOn("width")
                .addAttribute(R.attr.parentId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(view.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The content frame has android.R.id.content, but parentId names android.R.id.text1, which
        // no ancestor has. With no padding in this test the height is simply 320 / 2 = 160.
        activity.setContentView(view);
        view.measure(exactly(320), atMost(1000));
        assertEquals(160, view.getMeasuredHeight());
    }
}
