/*
 * A self-sizing ImageView that picks its measured size from the aspect ratio of its current
 * drawable. The constructor reads sizing flags, an optional reference view id and two ratio
 * factors from styled attributes once, into final fields. onMeasure first caps the space available
 * for content, using the parent spec sizes minus padding and, when a reference ancestor is set,
 * that ancestor's size scaled by the ratios. It then derives one or both dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView.onMeasure.
 */
package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/** An ImageView that resizes itself to match an aspect ratio */
public class AspectRatioImageView extends ImageView
{
    /**
     * Bit 0 of the flags attribute; when set without the height flag, height is computed from the
     * available width.
     */
    private final boolean widthFromAspect;
    private final boolean heightFromAspect;
    /**
     * Id of an ancestor whose size caps this view; -1 means no reference and skips the ancestor
     * search.
     */
    private final int referenceViewId;
    /**
     * Factors applied to the reference view's width and height; the cap is used only when the
     * reference id is set and either factor differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * @see android.widget.ImageView#ImageView(Context, AttributeSet)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * @see android.widget.ImageView#ImageView(Context, AttributeSet, int)
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray values =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // One integer attribute holds both flags as bits, so a value of 3 sets both and the view
        // fits the whole drawable into the available box.
        widthFromAspect =        (values.getInt(0, 0) & 1) == 1;
        heightFromAspect =       (values.getInt(0, 0) & 2) == 2;
        referenceViewId =         values.getResourceId(2, -1);
        widthRatio =              values.getFloat(3, 1.0f);
        heightRatio =             values.getFloat(1, 1.0f);
        values.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingW = getPaddingLeft() + getPaddingRight();
        final int paddingH = getPaddingTop() + getPaddingBottom();
        // Content space, excluding padding; the spec size is used whatever the measure mode.
        double maxW = widthSize - paddingW;
        double maxH = heightSize - paddingH;

        // Limit maximum size when using non-default ratio
        if (referenceViewId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d))
        {
            // Walks up the parent chain until it reaches an ancestor with the reference id, or a
            // parent that is not a View.
            View reference = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (reference != null)
            {
                if (reference.getId() == referenceViewId)
                {
                    ViewGroup.LayoutParams layoutParams = reference.getLayoutParams();
                    if (layoutParams != null)
                    {
                        final double refMaxW;
                        // An explicit positive size in the layout params is preferred;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the measured size is used
                        // instead.
                        if (layoutParams.width > 0)
                            refMaxW = layoutParams.width * widthRatio - paddingW;
                        else
                            refMaxW = reference.getMeasuredWidth() * widthRatio - paddingW;

                        final double refMaxH;
                        if (layoutParams.height > 0)
                            refMaxH = layoutParams.height * heightRatio - paddingH;
                        else
                            refMaxH = reference.getMeasuredHeight() * heightRatio - paddingH;

                        // A cap of zero or less is ignored, and the cap can only shrink the limit,
                        // never enlarge it.
                        if (refMaxW > 0 && maxW > refMaxW)
                            maxW = refMaxW;
                        if (refMaxH > 0 && maxH > refMaxH)
                            maxH = refMaxH;
                    }
                    // Found our reference view; break out of this loop
                    break;
                }
                reference = reference.getParent() instanceof View ? (View) reference.getParent() : null;
            }
        }

        // Limit dimensions to image size if possible
        final Drawable d = getDrawable();
        if (d != null)
        {
            if (widthFromAspect && heightFromAspect)
            {
                // Resize view to match aspect ratio of drawable
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0)
                {
                    // Uniform scale that fits both limits: for a 300x400 box and a 200x100
                    // drawable, scaleW is 1.5 and scaleH is 4, so the scale is 1.5 and the content
                    // becomes 300x150 before padding is added back.
                    final double scaleW = maxW / w;
                    final double scaleH = maxH / h;
                    final double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; widthSize and
                    // heightSize now hold measure specs rather than sizes.
                    final int calculatedW = (int)(w * scale + 0.5d) + paddingW;
                    final int calculatedH = (int)(h * scale + 0.5d) + paddingH;
                    widthSize = MeasureSpec.makeMeasureSpec(calculatedW, MeasureSpec.EXACTLY);
                    heightSize = MeasureSpec.makeMeasureSpec(calculatedH, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSize, heightSize);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthFromAspect)
            {
                // Resize height to match width
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (w > 0)
                {
                    // Height follows width: with maxW 300 and a 200x100 drawable this gives 150
                    // plus vertical padding, while the width spec passes through unchanged.
                    final int calculatedH = (int)(maxW * h / w + 0.5d) + paddingH;
                    heightSize = MeasureSpec.makeMeasureSpec(calculatedH, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightSize);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightFromAspect)
            {
                // Resize width to match height
                final double w = d.getIntrinsicWidth();
                final double h = d.getIntrinsicHeight();
                if (h > 0)
                {
                    // Width follows height: with maxH 150 and a 200x100 drawable this gives 300
                    // plus horizontal padding, while the height spec passes through unchanged.
                    final int calculatedW = (int)(maxH * w / h + 0.5d) + paddingW;
                    widthSize = MeasureSpec.makeMeasureSpec(calculatedW, MeasureSpec.EXACTLY);
                    super.onMeasure(widthSize, heightMeasureSpec);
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
            // With no drawable there is no ratio to follow, so the plain ImageView measurement is
            // used.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
