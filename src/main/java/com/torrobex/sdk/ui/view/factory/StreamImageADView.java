/*
 * Shows a stream ad made of a single image, IMAGE1, at the full body width on a white background,
 * and reports the height the view needs for it. buildContent places and loads the image, and
 * getContentHeight gives the scaled image height plus a vertical margin above and below.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderImageView;

public class StreamImageADView extends StreamADView {
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile ad,
                ADViewListener listener) {
            return new StreamImageADView(activity, type, ad, listener);
        }
    }

    public StreamImageADView(Activity activity, PlacementType type, ADProfile ad,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
    }

    @Override
    protected void buildContent(RelativeLayout contentLayout) {
        // The box height comes from getAssetHeight, and FIT_XY stretches the bitmap to fill
        // exactly that box.
        int width = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
        int height = this.getAssetHeight(ADProfile.AssetKey.IMAGE1);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        mImage = new BorderImageView(mActivity);
        mImage.setBackgroundColor(Color.WHITE);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setLayoutParams(params);
        mImage.setOnClickListener(mListener);

        this.loadImage(ADProfile.AssetKey.IMAGE1, mImage);
        contentLayout.addView(mImage);
    }

    /**
     * Scales IMAGE1 to the body width: a body width of 720 and a 360 x 180 asset give a ratio of
     * 2.0 and a height of 360, plus twice the margin, so 400 with a margin of 20. The int cast
     * drops any fraction. Returns 0 when the asset reports both sides as 0.
     */
    @Override
    protected int getContentHeight() {
        int result = 0;

        ADProfile.ImageAsset imageAsset =
                (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);
        int msrcWidth = imageAsset.getWidth();
        int msrcHeight = imageAsset.getHeight();

        if (msrcWidth != 0 || msrcHeight != 0) {
            float ratio = (float) mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH) / msrcWidth;
            result = (int) (msrcHeight * ratio) +
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }

        return result;
    }
}
