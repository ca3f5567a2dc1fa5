/*
 * An ImageView whose size is fixed by the caller: measuring always reports the stored width and
 * height and ignores the parent's constraints.
 */
package com.torrobex.sdk.ui.view;

import android.content.Context;
import android.widget.ImageView;

public class AdImageView extends ImageView {
    private int mWidth = 0;
    private int mHeight = 0;

    public AdImageView(Context ctx, int width, int height) {
        super(ctx);

        mWidth = width;
        mHeight = height;
    }

    /**
     * No relayout is requested here, so the new height applies at the next measure pass.
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }
}
