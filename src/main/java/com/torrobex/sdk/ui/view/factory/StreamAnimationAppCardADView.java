/*
 * Extends the animated stream ad with an app card under the frames, showing the app name and a
 * two-line description; the card's background swaps to a pressed image while touched. build lets
 * the superclass add the frame wrapper to root first, then anchors the card below it, so the
 * superclass build must run before the card is laid out. getContentHeight adds the card height to
 * the scaled image height, so the reserved space covers both.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;

public class StreamAnimationAppCardADView extends StreamAnimationADView {

    public StreamAnimationAppCardADView(Activity activity, PlacementType placementType, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, placementType, profile, listener);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void build(RelativeLayout root) {
        super.build(root);

        RelativeLayout.LayoutParams cardLayout =
            new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT));
        // VIEW_ID_CONTENT is the frame wrapper's id from super.build, which has already added it
        // to root, so the card sits under the frames with a 1 px gap.
        cardLayout.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        cardLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardLayout.topMargin = 1;

        // mCardLayout, mAppInfoLayout, mAppName and mAppDesc are inherited fields, replaced on
        // each build.
        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardLayout);
        mCardLayout.setBackgroundDrawable(
            mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
        // The touch listener below returns true and so consumes every event; the view's own click
        // handling then does not run, and the click is delivered from the ACTION_UP branch
        // instead.
        mCardLayout.setOnClickListener(mListener);
        mCardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressed image on ACTION_DOWN, and the normal image restored on ACTION_UP or
                // ACTION_CANCEL; only ACTION_UP reports a click, so a cancelled gesture does not
                // count as one.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundDrawable(
                        mAssetsMgr.getThemeDrawable("btn_download_at.jpg"));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundDrawable(
                        mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundDrawable(
                        mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
                    mListener.onClick(v);
                    break;
                default:
                    break;
                }
                return true;
            }
        });

        // The info column is vertically centred in the card and indented by the app-name left
        // margin.
        RelativeLayout.LayoutParams appInfoLayout =
            new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        appInfoLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        appInfoLayout.leftMargin = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppInfoLayout = new LinearLayout(mActivity);
        mAppInfoLayout.setOrientation(LinearLayout.VERTICAL);
        mAppInfoLayout.setLayoutParams(appInfoLayout);

        RelativeLayout.LayoutParams appNameLayout =
                new RelativeLayout.LayoutParams(
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_TEXT_AREA_WIDTH),
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        appNameLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameLayout.leftMargin = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppName = new TextView(mActivity);
        mAppName.setId(101);
        // A single line ellipsized at the end, so a long name is cut to fit its text width.
        mAppName.setSingleLine(true);
        mAppName.setEllipsize(TextUtils.TruncateAt.END);
        mAppName.setTextColor(Color.BLACK);
        mAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_TEXT_SIZE));
        mAppName.setLayoutParams(appNameLayout);

        // Requires APP_NAME and APP_DESCRIPTION to be text assets in the profile.
        ADProfile.TextAsset name = (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.APP_NAME);
        mAppName.setText(name.getText());

        // app description
        mAppDesc = new TextView(mActivity);
        // The description is capped at two lines and ends in an ellipsis when longer.
        mAppDesc.setMaxLines(2);
        mAppDesc.setEllipsize(TextUtils.TruncateAt.END);
        mAppDesc.setTextColor(APP_DESCRIPTION_COLOR);
        mAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPDESC_TEXT_SIZE));

        ADProfile.TextAsset desc = (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.APP_DESCRIPTION);
        mAppDesc.setText(desc.getText());

        // assemble the ad card
        mAppInfoLayout.addView(mAppName);
        mAppInfoLayout.addView(mAppDesc);
        mCardLayout.addView(mAppInfoLayout);
        root.addView(mCardLayout);
    }

    /**
     * Scaled IMAGE1 height plus the card height plus the top and bottom margins. For example, body
     * 600, a 300 x 200 image, card 120 and margin 10 give 400 + 120 + 20 = 540. A 0 x 0 image
     * yields 0, leaving out the card as well.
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
                LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT);
            return (int) (scaleRatio * (float)height) + cardHeight +
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }
    }

    /**
     * Factory through which the app-card variant is created from a profile.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity activity, PlacementType placementType,
                ADProfile profile, ADViewListener listener) {
            return new StreamAnimationAppCardADView(activity, placementType,
                    profile, listener);
        }

    }

}
