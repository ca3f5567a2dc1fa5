/*
 * Draws the image as an ImageView would and then draws the shared frame from BorderRelativeLayout
 * on top of it.
 */
package com.torrobex.sdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * An ImageView with a thin frame drawn over its content, images included (they come as
 * backgrounds).
 */
public class BorderImageView extends ImageView {

    public BorderImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after super.onDraw so the frame is painted last and is never covered by the image.
        BorderRelativeLayout.drawBorder(this, canvas);
    }
}
