/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads the
 * adjust flags, a target ancestor id and two ratios from XML attributes. onMeasure takes the space
 * from the measure specs minus padding, and it can cap that space at a fraction of a named
 * ancestor's size. It then fixes the width, the height or both from the drawable's intrinsic size
 * and passes exact specs to ImageView's own measurement.
 */
package com.renverix.india.romantic.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("ConstantConditions")
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Delegates to the three-argument constructor with a default style of 0.
     */
    @SuppressWarnings("UnusedDeclaration")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int styleResourceId) {
        super(context, attrs, styleResourceId);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, styleResourceId, 0);
        // The adjust attribute is a bit flag: bit 1 adjusts width, bit 2 height; value 3 sets both.
        adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;

        // NO_ID means no target ancestor; both ratios default to 1.0.
        targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value has been copied into a final field by now, so the TypedArray can be
        // recycled.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // pw and ph are the total horizontal and vertical padding. They are taken off to get the
        // content space and added back to the final sizes.
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();

        // The spec mode is not consulted, so the spec size is used as the available space whatever
        // the mode.
        double w = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double h = MeasureSpec.getSize(heightMeasureSpec) - ph;

        // Limit the available size by a fraction of the size of the ancestor with the target id
        if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain until a parent is not a View, and stops at the first
            // ancestor whose id matches.
            for (View parent = (View) this.getParent(); parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null) {
                if (parent.getId() == targetViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        double aw = 0;
                        double ah = 0;

                        // A positive layout width is an explicit pixel size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's measured
                        // width is used instead. For example, width 400, ratio 0.5 and pw 20 give
                        // aw = 180.
                        if (params.width > 0)
                            aw = params.width * widthRatio - pw;
                        else
                            aw = parent.getMeasuredWidth() * widthRatio - pw;

                        if (params.height > 0)
                            ah = params.height * heightRatio - ph;
                        else
                            ah = parent.getMeasuredHeight() * heightRatio - ph;
                        // The cap can only shrink the space, and a cap that is not positive is
                        // ignored.
                        if (aw > 0)
                            if (w > aw)
                                w = aw;

                        if (ah > 0)
                            if (h > ah)
                                h = ah;
                    }

                    // Stops at the first match even when that ancestor has no layout params.
                    break;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            // With both flags set, the image is scaled uniformly by the smaller ratio so it fits
            // both ways. For example, w 300, h 200 and a 100x50 drawable give rw 3 and rh 4, so
            // ratio 3 gives 300x150 plus padding.
            if (adjustWidth && adjustHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to plain ImageView
                // measuring.
                if (iw > 0.0 && ih > 0.0) {
                    double rw = Math.abs(w / iw);
                    double rh = Math.abs(h / ih);
                    double ratio = Math.min(rw, rh);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel, and Math.abs keeps the ratios non-negative.
                    int width = (int) (0.5 + ratio * iw) + pw;
                    int height = (int) (0.5 + ratio * ih) + ph;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                // The width spec is kept and only the height is derived. For example, w 300 and a
                // 100x50 drawable give height 150 + ph.
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                if (iw > 0.0) {
                    double ratio = w / iw;
                    int height = (int) (0.5 + ratio * ih) + ph;

                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                // The mirror case: the height spec is kept and the width is scaled from h over the
                // intrinsic height.
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                if (ih > 0.0) {
                    double ratio = h / ih;
                    int width = (int) (0.5 + ratio * iw) + pw;

                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
