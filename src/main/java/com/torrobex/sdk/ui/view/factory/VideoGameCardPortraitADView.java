/*
 * Builds a portrait video ad card: a looping video fills the body area, an optional cover image
 * sits over it, and an action button image is pinned to the bottom edge. The constructor only
 * forwards to the parent. All views are created in build and added in a fixed order, so later
 * children draw above earlier ones. onVideoStart and onVideoStop hide and show the cover.
 * onAnimationTick refreshes the remaining-seconds text while the player reports playing.
 * ViewFactory lets the factory layer create this type through IADViewFactory.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;

public class VideoGameCardPortraitADView extends VideoPortraitADView {
    /**
     * Created in build and wired to mListener for clicks; stays null until build runs.
     */
    private AdImageView mActionButton = null;

    public VideoGameCardPortraitADView(Activity activity, PlacementType type, ADProfile ad,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
    }

    private AdImageView createActionButton() {
        ADProfile.ImageAsset action = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.ACTION_BUTTON);
        // Height follows the asset's own proportions at full body width. A 360x80 asset in a 720
        // body gives an aspect of 2.0 and a height of 160. The float cast keeps the fraction, and
        // the int cast then truncates.
        float aspect = (float) getBodyWidth() / action.getWidth();
        int height = (int) (action.getHeight() * aspect);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        // Pinned to the bottom, so it lies over the lower part of the full-size body views added
        // before it.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = params.rightMargin = getSideMargin();

        AdImageView button = new AdImageView(mActivity, getBodyWidth(), height);
        button.setScaleType(ImageView.ScaleType.FIT_START);
        button.setLayoutParams(params);
        loadImage(ADProfile.AssetKey.ACTION_BUTTON, button);
        return button;
    }

    private AdImageView createBodyImageView() {
        // Uses the same body size as the texture view, so the cover hides the video area exactly
        // until playback starts.
        AdImageView body = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        body.setScaleType(ImageView.ScaleType.FIT_START);
        body.setLayoutParams(createBodyLayout());
        return body;
    }

    private RelativeLayout.LayoutParams createBodyLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = params.rightMargin = getSideMargin();
        return params;
    }

    @Override
    public void build(RelativeLayout container) {
        super.build(container);

        mTextureView = createTextureView(getBodyWidth(), getBodyHeight());
        mTextureView.setLayoutParams(createBodyLayout());
        // The cover is optional; without one, mCoverView stays null and the null check below skips
        // adding it.
        if (mProfile.hasAsset(ADProfile.AssetKey.COVER)) {
            mCoverView = createBodyImageView();
            loadImage(ADProfile.AssetKey.COVER, mCoverView);
        }

        mActionButton = createActionButton();
        mActionButton.setOnClickListener(mListener);

        mAudioControlButton = createVolumeControl();

        // Add order sets drawing order: the texture at the bottom, then the cover, the action
        // button and the volume control, with the countdown text last and topmost.
        container.addView(mTextureView);
        if (mCoverView != null) {
            container.addView(mCoverView);
        }
        container.addView(mActionButton);
        container.addView(mAudioControlButton);

        if (mShowCountdown) {
            mCountdownInfo = createCountdownInfo();
            int duration = ((ADProfile.VideoAsset) mProfile
                    .getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
            // Shows the full length before playback. duration / 1000 is integer division, so 15500
            // ms becomes 15 before Math.floor sees it.
            mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(duration / 1000)));
            container.addView(mCountdownInfo);
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();
        // The cover goes away once playback starts, and onVideoStop brings it back, so the still
        // image returns when the video stops.
        hideCover();
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();
        showCover();
    }

    @Override
    protected boolean isLooping() {
        return true;
    }

    private void updateCountdown(int pos) {
        int duration = ((ADProfile.VideoAsset) mProfile
                .getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
        // Whole seconds left, truncated: a duration of 30000 with pos 12400 gives 17.
        int timeleft = (duration - pos) / 1000;
        mCountdownInfo.setText(String.format("%d sec", timeleft));
    }

    @Override
    protected boolean onAnimationTick(int pos) {
        boolean result = false;
        // The text update and a true result happen only while a player exists and reports playing
        // for this view's token; otherwise the label is left as it is and false is returned.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            if (mShowCountdown) {
                updateCountdown(pos);
            }
            result = true;
        }

        return result;
    }

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType placementType, ADProfile ad,
                IADViewFactory.ADViewListener listener) {
            // Each call builds a new view instance.
            return new VideoGameCardPortraitADView(activity, placementType, ad, listener);
        }
    }
}
