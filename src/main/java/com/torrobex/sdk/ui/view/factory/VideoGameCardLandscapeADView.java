/*
 * Builds a landscape video ad with a looping video, a cover image, an install action button, a
 * volume control, and a skip countdown that gives way to a close button. The constructor reads two
 * optional effects. SKIPIN_TIME sets the position in milliseconds before which the countdown runs
 * and switches the countdown on, and ACTION_BUTTON_POSITION picks the button's side. On each
 * animation tick while playing, the countdown label is updated until the position reaches the skip
 * time. After that the countdown is hidden, the close button is shown and the flag is cleared, and
 * while the flag is still set isLockOnBackpress reports true.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LandscapeLayoutManager.LandscapeLayoutID;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.ADProfile.EffectKey;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.torrobex.sdk.utility.UIToolkit;

public class VideoGameCardLandscapeADView extends VideoLandscapeADView {

    private static final int DEFAULT_SKIPIN_TIME = 0;
    protected boolean mIsActionButtonSettingLeft = false;

    /**
     * Skip time in milliseconds; stays 0 without the SKIPIN_TIME effect.
     */
    private int mSkipInTime = 0;

    public VideoGameCardLandscapeADView(Activity activity, PlacementType type,
            ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);

        if (mProfile.hasEffect(EffectKey.SKIPIN_TIME)) {
            double skipInTime = mProfile.getEffect(EffectKey.SKIPIN_TIME);
            // For example, an effect value of 5000.9 becomes 5000 ms.
            mSkipInTime = (int)Math.floor(skipInTime);
            mIsShowSkipIning = true;
        }

        // an effect value of 1 places the action button on the left
        if (mProfile.hasEffect(EffectKey.ACTION_BUTTON_POSITION)) {
            mIsActionButtonSettingLeft =
                    mProfile.getEffect(EffectKey.ACTION_BUTTON_POSITION) == 1;
        }
    }

    private AdImageView createBodyImageView() {
        AdImageView image = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(createBodyLayout());

        return image;
    }

    /**
     * Body views take the exact body size with no side margins, unlike the portrait layouts.
     */
    private RelativeLayout.LayoutParams createBodyLayout() {
        return new RelativeLayout.LayoutParams(
                getBodyWidth(), getBodyHeight());
    }

    @Override
    public boolean isLockOnBackpress() {
        // True while the skip countdown is still running; onAnimationTick clears the flag once the
        // skip time is reached.
        return mIsShowSkipIning;
    }

    @Override
    protected boolean isLooping() {
        // Overrides the base answer with true for every instance of this view.
        return true;
    }

    @Override
    public void build(RelativeLayout container) {
        super.build(container);

        int w = getBodyWidth();
        int h = getBodyHeight();

        mTextureView = createTextureView(w, h);
        mTextureView.setLayoutParams(createBodyLayout());
        mCoverView = createBodyImageView();
        loadImage(AssetKey.COVER, mCoverView);

        mActionButton = createActionButton();
        mAudioControlButton = createVolumeControl();
        mSkipIn = createSkipIn();
        // The skip countdown and the close button both start hidden; onVideoStart shows one of
        // them, depending on whether the countdown is enabled.
        mSkipIn.setVisibility(View.GONE);
        mCloseButton = createCloseButton();
        mCloseButton.setVisibility(View.GONE);

        // Later views draw on top, so the action button, volume control, countdown and close
        // button all sit above the video and cover.
        container.addView(mTextureView);
        container.addView(mCoverView);
        container.addView(mActionButton);
        container.addView(mAudioControlButton);
        container.addView(mSkipIn);
        container.addView(mCloseButton);
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        hideCover();

        // With the countdown enabled, the close button stays hidden until the skip time passes;
        // without it, closing is offered from the start.
        if (mIsShowSkipIning) {
            hideCloseButton();
            showSkipIn();
        } else {
            hideSkipIn();
            showCloseButton();
        }
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        // Stopping hides the countdown and brings the cover back, but leaves the close button as
        // it was.
        hideSkipIn();
        showCover();
    }

    private void updateSkipIn(int pos) {
        // For example, a skip time of 5000 and a position of 2300 leave 2700 ms, shown as "2".
        int remainTime = mSkipInTime - pos;
        mSkipInfo.setText(String.format("%d", (int)Math.floor(remainTime / 1000)));
    }

    @Override
    protected boolean onAnimationTick(int currentPosition) {
        boolean active = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            // count down until skipping is allowed, then offer the close button
            if (mIsShowSkipIning && currentPosition < mSkipInTime) {
                showSkipIn();
                updateSkipIn(currentPosition);
            } else {
                // Clearing the flag makes this branch permanent, since no code in this class sets
                // it to true again after the constructor.
                mIsShowSkipIning = false;
                hideSkipIn();
                showCloseButton();
            }
            // True only while playing and still counting down; once skipping is allowed, ticks
            // report false even though the video keeps playing.
            active = mIsShowSkipIning;
        }

        return active;
    }

    protected ImageButton createActionButton() {
        ImageButton button = new ImageButton(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr
                        .getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH),
                mLandscapeLayoutMgr
                        .getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT));
        // Bottom-aligned, using the same install margin from the bottom and from whichever side is
        // chosen below; an ACTION_BUTTON_POSITION other than 1, or none at all, puts the button on
        // the right.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.bottomMargin = mLandscapeLayoutMgr
                .getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN);

        if (mIsActionButtonSettingLeft) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = mLandscapeLayoutMgr
                    .getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = mLandscapeLayoutMgr
                    .getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN);
        }
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        button.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_landscape_video_install_android_nm.png"));
        // Touch feedback swaps between the pressed and normal drawables, while the click itself
        // goes to the shared mListener.
        button.setOnTouchListener(UIToolkit
                .buildButtonTouchFeedback(mAssetsMgr.getThemeDrawable("btn_landscape_video_install_android_at.png"),
                        mAssetsMgr.getThemeDrawable("btn_landscape_video_install_android_nm.png")));
        button.setOnClickListener(mListener);

        return button;
    }

    /**
     * Creates VideoGameCardLandscapeADView instances for callers that work through IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile profile,
                ADViewListener listener) {
            return new VideoGameCardLandscapeADView(activity, type, profile, listener);
        }
    }
}
