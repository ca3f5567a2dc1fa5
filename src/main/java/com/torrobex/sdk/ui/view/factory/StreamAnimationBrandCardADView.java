/*
 * Extends the animated stream ad with a white brand card under the frames: the ICON image sits on
 * the left, with up to two lines of INFO text beside it. build runs the superclass build first,
 * because the card is anchored below the frame wrapper that build adds to root. The icon, the text
 * and the card itself all forward clicks to the same listener. getContentHeight includes the card
 * height.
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

public class StreamAnimationBrandCardADView extends StreamAnimationADView {

    public StreamAnimationBrandCardADView(Activity activity, PlacementType placementType,
                ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, placementType, profile, listener);
    }

    @Override
    public void build(RelativeLayout root) {
        super.build(root);

        RelativeLayout.LayoutParams cardLayout =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT));
        // VIEW_ID_CONTENT is the frame wrapper's id from super.build, so the card sits under the
        // frames with a 1 px gap.
        cardLayout.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        cardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLayout.topMargin = 1;

        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardLayout);
        mCardLayout.setOnClickListener(mListener);
        mCardLayout.setBackgroundColor(Color.WHITE);

        // icon
        int iconSize = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_SIZE);
        RelativeLayout.LayoutParams iconLayout =
                new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        iconLayout.leftMargin = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_BRANDCARD_ICON_LEFT_MARGIN);

        mBrandIcon = new ImageView(mActivity);
        mBrandIcon.setLayoutParams(iconLayout);
        mBrandIcon.setOnClickListener(mListener);
        loadImage(ADProfile.AssetKey.ICON, mBrandIcon);

        // text info
        RelativeLayout.LayoutParams infoLayout =
                new RelativeLayout.LayoutParams(
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_WIDTH),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text box has a fixed width and is vertically centred; its horizontal place comes
        // only from its left margin, not from any rule tying it to the icon.
        infoLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        infoLayout.leftMargin = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_LEFT_MARGIN);

        mBrandInfo = new TextView(mActivity);
        mBrandInfo.setMaxLines(2);
        mBrandInfo.setEllipsize(TextUtils.TruncateAt.END);
        mBrandInfo.setTextColor(Color.BLACK);
        mBrandInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BRANDCARD_TEXT_SIZE));
        mBrandInfo.setLayoutParams(infoLayout);
        mBrandInfo.setOnClickListener(mListener);

        // Requires an INFO text asset in the profile.
        ADProfile.TextAsset info = (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.INFO);
        mBrandInfo.setText(info.getText());

        // assemble the ad card
        mCardLayout.addView(mBrandIcon);
        mCardLayout.addView(mBrandInfo);
        root.addView(mCardLayout);
    }

    /**
     * Scaled IMAGE1 height plus the brand card height plus both vertical margins. For example,
     * body 600, a 300 x 200 image, card 100 and margin 10 give 400 + 100 + 20 = 520. A 0 x 0 image
     * yields 0.
     */
    @Override
    protected int getContentHeight() {
        ADProfile.ImageAsset asset = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);

        int width = asset.getWidth();
        int height = asset.getHeight();

        if (width == 0 && height == 0) {
            return 0;
        } else {
            int bodyWidth = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
            float scaleRatio =
                (float)bodyWidth / (float)width;
            int cardHeight = mLayoutMgr.getMetric(
                LayoutManager.LayoutID.STREAM_BRANDCARD_CARD_HEIGHT);
            return (int) (scaleRatio * (float)height) + cardHeight +
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }
    }

    /**
     * Factory through which the brand-card variant is created from a profile.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity activity, PlacementType placementType,
                ADProfile profile, ADViewListener listener) {
            return new StreamAnimationBrandCardADView(activity, placementType,
                    profile, listener);
        }

    }

}
