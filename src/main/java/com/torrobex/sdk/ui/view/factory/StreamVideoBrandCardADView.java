/*
 * Builds a stream video ad whose video area sits above a white brand card that shows an icon and
 * up to two lines of info text. buildContent lets the superclass prepare the root first. It then
 * creates the video wrapper and its overlays, builds the card, and adds everything in one fixed
 * order, so the card draws on top. getContentHeight reports the scaled cover height plus the card
 * and two vertical margins. Instances come only from the nested ViewFactory, because the
 * constructor is private.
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
import com.torrobex.sdk.ui.view.BorderRelativeLayout;

public class StreamVideoBrandCardADView extends StreamVideoADView {

    /**
     * Private, so StreamVideoBrandCardADView.ViewFactory.make is the only way to create one.
     */
    private StreamVideoBrandCardADView(Activity context, PlacementType type,
        ADProfile profile,  IADViewFactory.ADViewListener listener) {
        super(context, type, profile, listener);
    }

    @Override
    protected void buildContent(RelativeLayout root) {
        super.buildContent(root);

        // The video wrapper and the three overlays are created here but added to root only at the
        // end, so the whole stacking order is set in one place.
        RelativeLayout tvWrapper = createTextureView(mTextureView);
        mCover = createCover();
        mAudioControl = createAudioControl();
        mCountdownInfo = createCountdownInfo();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT));
        // Anchors the card under the sibling in root whose id is VIEW_ID_CONTENT, with a 1 px gap
        // from the topMargin below.
        params.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = 1;

        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(params);
        // The card, icon and text all get mListener, so a tap anywhere on the card is handled the
        // same way.
        mCardLayout.setOnClickListener(mListener);
        mCardLayout.setBackgroundColor(Color.WHITE);

        int iconSize = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_SIZE);
        // The icon is square, one metric for both sides, and is centred vertically inside the
        // card.
        params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = mLayoutMgr.getMetric(
                LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_LEFT_MARGIN);
        mBrandIcon = new ImageView(mActivity);
        mBrandIcon.setLayoutParams(params);
        mBrandIcon.setOnClickListener(mListener);

        loadImage(ADProfile.AssetKey.ICON, mBrandIcon);
        mCardLayout.addView(mBrandIcon);

        params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_WIDTH),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = mLayoutMgr.getMetric(
                LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_LEFT_MARGIN);
        mBrandInfo = new TextView(mActivity);
        // Info text is capped at two lines; anything longer ends in an ellipsis.
        mBrandInfo.setMaxLines(2);
        mBrandInfo.setEllipsize(TextUtils.TruncateAt.END);
        mBrandInfo.setTextColor(Color.BLACK);
        // The metric is applied as a raw pixel size, not scaled as sp.
        mBrandInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_SIZE));
        mBrandInfo.setLayoutParams(params);
        mBrandInfo.setOnClickListener(mListener);

        // The INFO asset must be a TextAsset, or this cast throws ClassCastException.
        ADProfile.TextAsset info = (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.INFO);
        mBrandInfo.setText(info.getText());
        mCardLayout.addView(mBrandInfo);

        // Later children of a RelativeLayout draw above earlier ones, so the cover covers the
        // controls and the card is topmost.
        root.addView(tvWrapper);
        root.addView(mAudioControl);
        root.addView(mCountdownInfo);
        root.addView(mCover);
        root.addView(mCardLayout);
    }

    @Override
    protected int getContentHeight() {
        // Starts at 0 so an unknown cover size, with both sides 0, reports no content height.
        int contentHeight = 0;
        ADProfile.ImageAsset cover = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.COVER);
        int coverRawWidth = cover.getWidth();
        int coverRawHeight = cover.getHeight();

        if (coverRawWidth == 0 && coverRawHeight == 0) {
            contentHeight = 0;
        } else {
            // Scales the cover to the body width; e.g. width 720 with a 1280x720 cover gives a
            // ratio of 0.5625 and a video height of 405, before the card height and two margins
            // are added.
            float scaleRatio = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH)
                    / (float) coverRawWidth;

            contentHeight = (int) (coverRawHeight * scaleRatio);
            contentHeight += mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT);
            contentHeight += mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN)
                    * 2;
        }

        return contentHeight;
    }

    /**
     * Creates views of this type for callers that work only with IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity context, PlacementType type, ADProfile profile,
                IADViewFactory.ADViewListener listener) {
            return new StreamVideoBrandCardADView(context, type, profile, listener);
        }
    }
}
