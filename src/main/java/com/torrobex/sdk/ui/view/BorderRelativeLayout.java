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
    private static final int BORDER_COLOR = Color.parseColor("#CCCCCC");

    public BorderRelativeLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawBorder(this, canvas);
    }

    static void drawBorder(View view, Canvas canvas) {
        int width = LayoutManager.getInstance((android.app.Activity) view.getContext())
                .getMetric(LayoutManager.LayoutID.STREAM_CONTENT_BORDER_WIDTH);
        Paint paint = new Paint();
        paint.setColor(BORDER_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, width));
        float half = Math.max(1, width) / 2f;
        canvas.drawRect(half, half, view.getWidth() - half, view.getHeight() - half, paint);
    }
}
