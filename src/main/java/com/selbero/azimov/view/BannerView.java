/*
 * Measures an image view at the width its parent offers and at a height that keeps the drawable's
 * aspect ratio, and stretches the image to fill that box.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Banner image resized to the full width it is given, with the height following the image's
 * aspect ratio.
 */
public class BannerView extends ImageView {

    public BannerView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without an image or a known width the plain ImageView measuring applies.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Integer arithmetic scales the height to the width: width 1080 with a 600x200 image gives
        // 1080*200/600 = 360. The height spec is not consulted on this path.
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
