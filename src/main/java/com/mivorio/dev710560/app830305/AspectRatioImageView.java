/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio. The constructor reads styled
 * attributes once to choose whether width, height or both set the size, and can name an ancestor
 * whose size, scaled by a ratio, caps the available space. onMeasure takes the content box from
 * the incoming specs minus padding, applies that cap, then passes exact specs built from the
 * drawable's intrinsic proportions to ImageView's own measuring.
 */
package com.mivorio.dev710560.app830305;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean widthBased;
    private final boolean heightBased;

    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute index 0 is a bit mask: 0x01 lets the width set the height, 0x02 lets the
        // height set the width, and both together fit the drawable inside both. If the attribute
        // is missing it reads as 0, no flag is set, and measuring falls through to ImageView.
        widthBased = (array.getInt(0, 0) & 0x01) == 0x01;
        heightBased = (array.getInt(0, 0) & 0x02) == 0x02;

        parentId = array.getResourceId(2, ViewGroup.NO_ID);

        // Both ratios default to 1, and the ancestor cap below is applied only when at least one
        // of them differs from 1.
        widthRatio = array.getFloat(3, 1f);
        heightRatio = array.getFloat(1, 1f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int originalWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int originalHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int extraWidth = getPaddingLeft() + getPaddingRight();
        final int extraHeight = getPaddingTop() + getPaddingBottom();

        // This is the content space, meaning spec size less padding. It works as an upper bound
        // that the ancestor cap can only lower.
        double minWidth = MeasureSpec.getSize(widthMeasureSpec) - extraWidth;
        double minHeight = MeasureSpec.getSize(heightMeasureSpec) - extraHeight;

        if (this.parentId != ViewGroup.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            ViewParent container = getParent();
            View parent = null;
            while (container instanceof View)
            {
                // Find required parent view.
                View view = (View) container;
                if (view.getId() == this.parentId)
                {
                    parent = view;
                    break;
                }

                container = view.getParent();
            }

            if (parent != null)
            {
                ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                if (layoutParams != null)
                {
                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's measured width is used instead. An
                    // unmeasured ancestor reports 0, which gives a cap of 0 or less, and the check
                    // below then ignores it. Example: measured width 1000, ratio 0.5 and padding
                    // 20 give a cap of 480.
                    double maxWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                    maxWidth *= widthRatio;
                    maxWidth -= extraWidth;

                    double maxHeight = layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight();
                    maxHeight *= heightRatio;
                    maxHeight -= extraHeight;

                    if (maxWidth > 0 && minWidth > maxWidth)
                        minWidth = maxWidth;

                    if (maxHeight > 0 && minHeight > maxHeight)
                        minHeight = maxHeight;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            if (widthBased && heightBased)
            {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0)
                {
                    // One scale fits the drawable inside both bounds. Example: a 200x100 drawable
                    // in a 300x300 box gives min(1.5, 3) = 1.5, so the content is 300x150 and
                    // padding is added back. Adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    double scale = Math.min(Math.abs(minWidth / width), Math.abs(minHeight / height));

                    width *= scale;
                    height *= scale;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + extraWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + extraHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    // A drawable with no intrinsic size reports -1, so the incoming specs are used
                    // unchanged.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthBased)
            {
                double width = drawable.getIntrinsicWidth();
                if (width > 0)
                {
                    double height = drawable.getIntrinsicHeight();
                    // The width spec is kept and the height follows the drawable's proportion.
                    // Example: a 400 px content width and a 200x100 drawable give 400 * 100 / 200
                    // = 200 px.
                    height = minWidth * height / width;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + extraHeight, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightBased)
            {
                double height = drawable.getIntrinsicHeight();
                if (height > 0)
                {
                    double width = drawable.getIntrinsicWidth();
                    width = minHeight * width / height;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + extraWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
