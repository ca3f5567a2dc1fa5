/*
 * Paints a thin frame along the inner edge of a view after its normal drawing. The static
 * drawBorder serves both this layout and BorderImageView, and it reads the width from the layout
 * metrics on every draw.
 */
package com.torrobex.sdk.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LayoutManager;

/**
 * A RelativeLayout with a thin frame drawn over its children, STREAM_CONTENT_BORDER_WIDTH wide.
 */
public class BorderRelativeLayout extends RelativeLayout {
    /**
     * One Paint is shared by every framed view, so drawBorder sets its stroke width again before
     * each rectangle.
     */
    private static final Paint BORDER_PAINT = new Paint();

    static {
        BORDER_PAINT.setColor(Color.parseColor("#CCCCCC"));
        BORDER_PAINT.setStyle(Paint.Style.STROKE);
    }

    public BorderRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawBorder(this, canvas);
    }

    static void drawBorder(View view, Canvas canvas) {
        // The view's context must be an Activity. A metric of 0 or below still gives a one-pixel
        // line.
        int width = Math.max(1, LayoutManager.getInstance((android.app.Activity) view.getContext())
                .getMetric(LayoutManager.LayoutID.STREAM_CONTENT_BORDER_WIDTH));
        BORDER_PAINT.setStrokeWidth(width);
        // A stroke is centred on its path, so the rectangle is inset by half the width to keep the
        // whole line inside the view. A width of 3 puts the edges at 1.5, covering pixels 0 to 3.
        float half = width / 2f;
        canvas.drawRect(half, half, view.getWidth() - half, view.getHeight() - half, BORDER_PAINT);
    }
}
