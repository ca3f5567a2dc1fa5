/*
 * Builds an app-card variant of the video stream ad. A video wrapper, audio button, countdown and
 * cover sit at the top, with a pressable card below showing the app name and description. Callers
 * get instances only through the nested ViewFactory, because the constructor is private.
 * getContentHeight estimates the total height from the cover asset scaled to body width, plus the
 * card height and two margins.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;

public class StreamVideoAppCardADView extends StreamVideoADView {
    /**
     * Factory through which callers create this view; each make call returns a new instance.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile profile, IADViewFactory.ADViewListener listener) {
            return new StreamVideoAppCardADView(activity, type, profile, listener);
        }
    }

    private StreamVideoAppCardADView(Activity activity, PlacementType type, ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    @Override
    protected void buildContent(RelativeLayout layout) {
        super.buildContent(layout);

        // The wrapper id is VIEW_ID_CONTENT, which the card's BELOW rule depends on.
        RelativeLayout tv = createTextureView(mTextureView);
        // Stored in the base fields so onVideoStart, onVideoStop, mute and unmute can toggle them.
        mCover = createCover();
        mAudioControl = createAudioControl();
        mCountdownInfo = createCountdownInfo();

        /* AppCard Layout */
        RelativeLayout.LayoutParams cardParam = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT));
        cardParam.addRule(RelativeLayout.BELOW, tv.getId());
        cardParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardParam);
        // Normal-state background; the touch listener below swaps in the pressed image on
        // ACTION_DOWN and restores this one on UP or CANCEL.
        mCardLayout.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
        mCardLayout.setOnClickListener(mListener);
        // Returning true for every event consumes the whole gesture, so the click listener set
        // above is not triggered by touch. The click is instead delivered on ACTION_UP, even if
        // the finger has moved off the card.
        mCardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

        // App information layout
        RelativeLayout.LayoutParams infoLayoutParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        infoLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
        infoLayoutParam.leftMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppInfoLayout = new LinearLayout(mActivity);
        mAppInfoLayout.setOrientation(LinearLayout.VERTICAL);
        mAppInfoLayout.setLayoutParams(infoLayoutParam);

        // App name
        RelativeLayout.LayoutParams appNameParam = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_TEXT_AREA_WIDTH),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        appNameParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameParam.leftMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppName = new TextView(mActivity);
        // Id 101 is fixed here alongside VIEW_ID_CONTENT on the video wrapper, so the two ids must
        // stay distinct.
        mAppName.setId(101);
        mAppName.setSingleLine(true);
        mAppName.setEllipsize(TextUtils.TruncateAt.END);
        mAppName.setTextColor(Color.BLACK);
        mAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                             mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_TEXT_SIZE));
        mAppName.setLayoutParams(appNameParam);

        // Both casts require APP_NAME and APP_DESCRIPTION to be TextAssets; getText supplies the
        // shown strings.
        ADProfile.TextAsset name = (ADProfile.TextAsset)mProfile.getAssets(ADProfile.AssetKey.APP_NAME);
        mAppName.setText(name.getText());

        // App description
        mAppDesc = new TextView(mActivity);
        mAppDesc.setMaxLines(2);
        mAppDesc.setEllipsize(TextUtils.TruncateAt.END);
        mAppDesc.setTextColor(APP_DESCRIPTION_COLOR);
        mAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                             mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPDESC_TEXT_SIZE));

        ADProfile.TextAsset desc = (ADProfile.TextAsset)mProfile.getAssets(ADProfile.AssetKey.APP_DESCRIPTION);
        mAppDesc.setText(desc.getText());

        mAppInfoLayout.addView(mAppName);
        mAppInfoLayout.addView(mAppDesc);
        mCardLayout.addView(mAppInfoLayout);

        // Add order sets drawing order: the cover is added after the texture, so it draws over the
        // video until onVideoStart sets it GONE.
        layout.addView(tv);
        layout.addView(mAudioControl);
        layout.addView(mCountdownInfo);
        layout.addView(mCover);
        layout.addView(mCardLayout);
    }

    /**
     * Returns 0 when both cover dimensions are 0. Otherwise the cover height is scaled by body
     * width over cover width, then card height and two vertical margins are added.
     */
    @Override
    protected int getContentHeight() {
        int height;

        ADProfile.ImageAsset cover = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.COVER);
        int coverWidth = cover.getWidth();
        int coverHeight = cover.getHeight();

        if (coverWidth == 0 && coverHeight == 0) {
            // cover size is unknown
            height = 0;

        } else {
            int deviceWidth = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);

            // For example, a 640x360 cover at body width 1080 gives a ratio of 1.6875 and a height
            // of 607; with a card of 200 and a margin of 20, the result is 607 + 200 + 40 = 847.
            float scaleRatio = (float) deviceWidth / coverWidth;
            coverHeight = (int) (coverHeight * scaleRatio);

            // add app card block height
            int cardHeight = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT);
            height = coverHeight + cardHeight + mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN)*2;
        }

        return height;
    }
}
