/*
 * Shows a brand ad: IMAGE1 at the body width on top and, below it, a white card holding the brand
 * icon and a short info text. buildContent builds the image, places the card under it through the
 * image's VIEW_ID_CONTENT id, fills the card, and adds both to contentLayout. getContentHeight
 * reports the scaled image height plus the card height and the margins.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderImageView;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;

public class StreamImageBrandCardADView extends StreamADView {
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile ad,
                ADViewListener listener) {
            return new StreamImageBrandCardADView(activity, type, ad, listener);
        }
    }

    public StreamImageBrandCardADView(Activity activity, PlacementType type, ADProfile ad,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
    }

    /**
     * The base buildContent is not called, so contentLayout gets only the image and the card from
     * here.
     */
    @Override
    protected void buildContent(RelativeLayout contentLayout) {
        RelativeLayout.LayoutParams imageViewParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                        this.getAssetHeight(ADProfile.AssetKey.IMAGE1));
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageViewParams.topMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        mImage = new BorderImageView(mActivity);
        // VIEW_ID_CONTENT is the anchor for the card's BELOW rule, so both must change together.
        mImage.setId(VIEW_ID_CONTENT);
        mImage.setBackgroundColor(Color.WHITE);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setLayoutParams(imageViewParams);
        mImage.setOnClickListener(mListener);

        this.loadImage(ADProfile.AssetKey.IMAGE1, mImage);

        // retrieve card layout
        RelativeLayout.LayoutParams cardLayoutParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT));
        cardLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        cardLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardLayoutParams);
        // Clicks on the image, the card, the icon and the text all go to the same mListener.
        mCardLayout.setOnClickListener(mListener);
        mCardLayout.setBackgroundColor(Color.WHITE);

        // retrieve brand icon
        RelativeLayout.LayoutParams iconLayoutParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_SIZE),
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_SIZE));
        // The icon and the text are both centred vertically and placed only by their left margins,
        // with no rule tying them together. The text's left margin therefore has to clear the
        // icon's margin plus its size, or the two overlap.
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayoutParams.leftMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_LEFT_MARGIN);

        mBrandIcon = new ImageView(mActivity);
        mBrandIcon.setLayoutParams(iconLayoutParams);
        mBrandIcon.setOnClickListener(mListener);

        this.loadImage(ADProfile.AssetKey.ICON, mBrandIcon);
        mCardLayout.addView(mBrandIcon);

        // retrieve brand info text
        RelativeLayout.LayoutParams infoParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_WIDTH),
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        infoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        infoParams.leftMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_LEFT_MARGIN);

        mBrandInfo = new TextView(mActivity);
        // The info text wraps to at most two lines and is cut with an ellipsis at the end.
        mBrandInfo.setMaxLines(2);
        mBrandInfo.setEllipsize(TextUtils.TruncateAt.END);
        mBrandInfo.setTextColor(Color.BLACK);
        mBrandInfo.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_SIZE));
        mBrandInfo.setLayoutParams(infoParams);
        mBrandInfo.setOnClickListener(mListener);

        // The cast expects INFO to be a text asset; any other asset type there throws
        // ClassCastException.
        ADProfile.TextAsset infoAsset =
                (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.INFO);
        mBrandInfo.setText(infoAsset.getText());
        mCardLayout.addView(mBrandInfo);

        contentLayout.addView(mImage);
        contentLayout.addView(mCardLayout);
    }

    /**
     * Uses the same sum as the app card, but with the brand card height: a body width of 720, a
     * 360 x 180 asset, a card height of 100 and a margin of 20 give 360 + 100 + 40 = 500. The int
     * cast drops any fraction of the scaled height, and 0 is returned when both asset sides are 0.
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
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT) +
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }

        return result;
    }
}
