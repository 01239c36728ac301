/*
 * Sizes an ImageView so its drawable keeps its aspect ratio inside the space offered by the
 * parent. Construction reads fixed settings from styled attributes: which dimensions to fit, an
 * optional ancestor id, and two ratios. onMeasure first removes padding from the offered size. It
 * then may shrink that size to a fraction of the matching ancestor's size. Finally it derives one
 * or both dimensions from the drawable's intrinsic proportions and hands exact specs to
 * ImageView.onMeasure.
 */
package com.talranix.gigi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * fitWidth and fitHeight come from bits 0x1 and 0x2 of one flags attribute at index 0; with
     * both set the drawable is scaled to fit inside both limits.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * -1 means no reference ancestor; both ratios default to 1.0, and while both stay 1.0 the
     * ancestor is ignored even when an id is given.
     */
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Indexes read below are 0 flags, 1 height ratio, 2 reference id and 3 width ratio, so
        // they must match the order of this styleable array.
        TypedArray extras = context.obtainStyledAttributes(attrs, ViewResources.Styleable.AspectRatioImageView, defStyle, 0);
        fitWidth  = (extras.getInt(0, 0x0) & 0x1) == 0x1;
        fitHeight = (extras.getInt(0, 0x0) & 0x2) == 0x2;
        referenceViewId = extras.getResourceId(2, -1);
        widthRatio = extras.getFloat(3, 1f);
        heightRatio = extras.getFloat(1, 1f);
        extras.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding; it can go negative when padding exceeds
        // the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // an ancestor with the referenced id may limit the available size
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = this.getParent();
            View view;
            while (parent instanceof View) {
                view = (View)parent;
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is a fixed dimension, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured size is used for them; e.g. a
                        // fixed 600 px tall ancestor with heightRatio 0.5 and 20 px vertical
                        // padding gives limitHeight 280.
                        int height = lp.height > 0 ? lp.height : view.getMeasuredHeight();
                        int width = lp.width > 0 ? lp.width: view.getMeasuredWidth();
                        double limitWidth = width * widthRatio - horizontalPadding;
                        double limitHeight = height * heightRatio - verticalPadding;
                        // Limits only ever shrink the available size, and a non-positive limit is
                        // ignored.
                        if (limitWidth > 0 && maxWidth > limitWidth) {
                            maxWidth  = limitWidth;
                        }
                        if (limitHeight > 0 && maxHeight > limitHeight) {
                            maxHeight  = limitHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Scale to fit both dimensions
            if (fitWidth && fitHeight) {
                double originalWidth  = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (originalWidth > 0 && originalHeight > 0) {
                    double widthRatio  = Math.abs(maxWidth / originalWidth);
                    double heightRatio = Math.abs(maxHeight / originalHeight);

                    // The smaller scale fits both limits; e.g. a 200x100 drawable in 300x300 gives
                    // 1.5 and 3.0, so 1.5 yields 300x150 plus padding.
                    double ratio = Math.min(widthRatio, heightRatio);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    final int width  = (int)(originalWidth * ratio  + 0.5) + horizontalPadding;
                    final int height = (int)(originalHeight * ratio + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Height follows the available width
            else if (fitWidth) {
                double originalWidth  = drawable.getIntrinsicWidth();

                if (originalWidth > 0) {
                    // The width spec passes through unchanged and only the height becomes exact;
                    // e.g. maxWidth 400 with a 200x100 drawable gives height 200 plus vertical
                    // padding.
                    int width  = widthMeasureSpec;
                    int height = (int)(maxWidth * drawable.getIntrinsicHeight() / originalWidth + 0.5) + verticalPadding;

                    super.onMeasure(width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // Width follows the available height
            else if (fitHeight) {
                double originalHeight  = drawable.getIntrinsicHeight();

                if (originalHeight > 0) {
                    // Mirror of the fitWidth case: a 100x200 drawable with maxHeight 400 gets
                    // width 200 plus horizontal padding, and the height spec is kept.
                    int width = (int)(maxHeight * drawable.getIntrinsicWidth() / originalHeight + 0.5) + horizontalPadding;
                    int height = heightMeasureSpec;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            // No rescale
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
