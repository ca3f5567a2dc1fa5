/*
 * Shows a stream video ad with an end card image pinned to the bottom of the root that stays
 * hidden until the viewer engages. Before engagement the content height covers only the video and
 * its margins. On the first video click the card is shown and a one-second animation grows the
 * root by the card's height. The engaged flag lives in mProps, so a view built while already
 * engaged shows the card at once and counts its height. buildContent stores mRoot and
 * mContentHeight for the animation, so it must run before onVideoClick.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;

public class StreamVideoPullDownADView extends StreamVideoADView {

    private StreamVideoPullDownADView(Activity context, PlacementType type,
        ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(context, type, profile, listener);
    }

    /**
     * Bottom-aligned end card that the pull-down reveals.
     */
    private ImageView mPullDownCard = null;
    /**
     * Root height at build time, used as the base the animation grows from.
     */
    private int mContentHeight = 0;
    /**
     * Root passed to buildContent; its layout height is what the animation changes.
     */
    private RelativeLayout mRoot = null;

    @Override
    protected void buildContent(RelativeLayout root) {
        super.buildContent(root);
        mRoot = root;

        RelativeLayout tvWrapper = createTextureView(mTextureView);
        mCover = createCover();
        mAudioControl = createAudioControl();
        mCountdownInfo = createCountdownInfo();
        // Read here, before any click changes the engaged flag; if already engaged, it already
        // includes the end card.
        mContentHeight = getContentHeight();

        // The card takes its height from the ENDCARD1 asset via getAssetHeight, the same value the
        // animation adds.
        int height = getAssetHeight(ADProfile.AssetKey.ENDCARD1);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH), height);
        // Pinned to the root's bottom edge above the vertical margin, so it follows that edge as
        // the root grows.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        mPullDownCard = new ImageView(mActivity);
        mPullDownCard.setLayoutParams(params);
        mPullDownCard.setOnClickListener(mListener);

        // Visibility mirrors the engaged flag, matching whether getContentHeight counted the card.
        if (mProps.isEngaged()) {
            mPullDownCard.setVisibility(View.VISIBLE);
        } else {
            mPullDownCard.setVisibility(View.GONE);
        }

        loadImage(ADProfile.AssetKey.ENDCARD1, mPullDownCard);

        // Added first, so the video, controls and cover all draw above it.
        root.addView(mPullDownCard);
        root.addView(tvWrapper);
        root.addView(mAudioControl);
        root.addView(mCountdownInfo);
        root.addView(mCover);
    }

    @Override
    protected int getContentHeight() {
        int contentHeight = 0;
        ADProfile.ImageAsset cover = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.COVER);
        int coverRawWidth = cover.getWidth();
        int coverRawHeight = cover.getHeight();

        // A cover with both sides 0 leaves the content height at 0.
        if (coverRawWidth != 0 || coverRawHeight != 0) {
            float scaleRatio = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH)
                    / (float) coverRawWidth;

            contentHeight = (int) (coverRawHeight * scaleRatio);
            // The end card's height counts only once the viewer has engaged.
            contentHeight += (mProps.isEngaged())?getAssetHeight(ADProfile.AssetKey.ENDCARD1):0;
            contentHeight += mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN)
                    * 2;
        }

        return contentHeight;
    }

    @Override
    protected void onVideoClick() {
        // Only the first click does anything; setting the flag afterwards makes later clicks
        // no-ops.
        if (!mProps.isEngaged()) {
            mPullDownCard.setVisibility(View.VISIBLE);

            // Animates the whole root over 1000 ms, not the card itself.
            PullDownAnimation animation = new PullDownAnimation(mRoot, 1000);
            mRoot.startAnimation(animation);

            mProps.setEngaged(true);
        }
    }

    /**
     * Each frame sets the root height to mContentHeight plus the elapsed fraction of the card
     * height; e.g. content 500 and card 300 give 650 at t=0.5 and 800 at t=1.
     */
    public class PullDownAnimation extends Animation {
        private RelativeLayout mAnimatedView;

        public PullDownAnimation(RelativeLayout view, int duration) {
            setDuration(duration);
            mAnimatedView = view;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Keeps the added height at most the full card height.
            if (interpolatedTime <= 1.0f) {

                int add = (int) (getAssetHeight(ADProfile.AssetKey.ENDCARD1) * interpolatedTime);
                mAnimatedView.getLayoutParams().height = mContentHeight + add;

                // A changed LayoutParams height takes effect only after a new layout pass, so
                // requestLayout is needed.
                mAnimatedView.requestLayout();
                mAnimatedView.invalidate();
            }
        }
    }

    /**
     * Creates views of this type for callers that work only with IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity context, PlacementType type, ADProfile profile,
                IADViewFactory.ADViewListener listener) {
            return new StreamVideoPullDownADView(context, type, profile, listener);
        }
    }
}
