/*
 * Plays a portrait video ad that loops, with an optional cover image over the video and a
 * full-width action button along the bottom. build creates and stacks the views. The playback
 * callbacks then hide the cover while the video runs, show it again when it stops, and refresh an
 * optional seconds-left countdown on each tick. build must run before those callbacks because they
 * use the views it creates.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;

public class VideoStickerADView extends VideoPortraitADView {

    /**
     * Bottom banner created in build; its clicks go to mListener.
     */
    private AdImageView mActionButton = null;

    public VideoStickerADView(
            Activity activity,
            PlacementType type,
            ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    private AdImageView createActionButton() {
        ADProfile.ImageAsset as = (ADProfile.ImageAsset)
                mProfile.getAssets(ADProfile.AssetKey.ACTION_BUTTON);

        // The button spans the body width and keeps the image's aspect ratio, truncated to whole
        // pixels: a 600x200 asset on a 900-pixel body gives 200 * 1.5 = 300.
        int h = (int) (as.getHeight() * (((float) getBodyWidth()) / as.getWidth()));

        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        l.leftMargin = l.rightMargin = getSideMargin();

        AdImageView button = new AdImageView(mActivity, getBodyWidth(), h);
        button.setScaleType(ImageView.ScaleType.FIT_START);
        button.setLayoutParams(l);

        loadImage(ADProfile.AssetKey.ACTION_BUTTON, button);

        return button;
    }

    private AdImageView createBodyImageView() {
        AdImageView coverView = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        coverView.setScaleType(ImageView.ScaleType.FIT_START);
        coverView.setLayoutParams(createBodyLayout());

        return coverView;
    }

    private LayoutParams createBodyLayout() {
        LayoutParams l = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        l.leftMargin = l.rightMargin = getSideMargin();

        return l;
    }

    /**
     * Later-added children draw on top, so the cover covers the video and the action button,
     * volume control and countdown sit above both. The cover is made only when the profile has a
     * COVER asset.
     */
    @Override
    public void build(RelativeLayout root) {
        super.build(root);

        mTextureView = createTextureView(getBodyWidth(), getBodyHeight());
        mTextureView.setLayoutParams(createBodyLayout());

        if (mProfile.hasAsset(ADProfile.AssetKey.COVER)) {
            mCoverView = createBodyImageView();
            loadImage(ADProfile.AssetKey.COVER, mCoverView);
        }

        mActionButton = createActionButton();
        mActionButton.setOnClickListener(mListener);

        mAudioControlButton = createVolumeControl();

        root.addView(mTextureView);

        if (mCoverView != null) {
            root.addView(mCoverView);
        }

        root.addView(mActionButton);
        root.addView(mAudioControlButton);

        if (mShowCountdown) {
            mCountdownInfo = createCountdownInfo();
            int dur = ((ADProfile.VideoAsset)
                    mProfile.getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
            // The duration is in milliseconds and the integer division already drops the fraction,
            // so 15500 shows as 15 sec.
            mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(dur / 1000)));
            root.addView(mCountdownInfo);
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        hideCover();
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        showCover();
    }

    /**
     * Fixed at true whatever the profile holds.
     */
    protected boolean isLooping() {
        return true;
    }

    /**
     * Called only when mShowCountdown is set, which is when build made mCountdownInfo. At position
     * 4200 of a 15000 ms video it shows 10800 / 1000 = 10 sec.
     */
    private void updateCountdown(int pos) {
        int dur = ((ADProfile.VideoAsset)
                mProfile.getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
        int remain = dur - pos;
        mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(remain / 1000)));
    }

    /**
     * Returns false with no player or one that is not playing, leaving the countdown as it was;
     * otherwise refreshes it and returns true.
     */
    @Override
    protected boolean onAnimationTick(int pos) {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying(mPlayerToken)) {
            return false;
        }

        if (mShowCountdown) {
            updateCountdown(pos);
        }

        return true;
    }

    /**
     * Creates this view for the factory interface, passing its arguments through unchanged.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(
                Activity activity,
                PlacementType type,
                ADProfile profile,
                ADViewListener listener) {
            return new VideoStickerADView(activity, type, profile, listener);
        }
    }
}
