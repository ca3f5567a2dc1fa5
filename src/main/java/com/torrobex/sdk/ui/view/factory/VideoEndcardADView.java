/*
 * Builds a portrait video ad that slides an end-card image up over the bottom of the video at a
 * set playback position. The constructor fixes that position, taking it from the
 * PRESENTATION_TIME1 effect or, failing that, setting it three seconds before the video ends.
 * build stacks the video surface, cover, dimming mask, hidden end card, volume and replay buttons
 * and an optional countdown. On each animation tick while playing, the countdown is updated, and
 * once the position passes the threshold the slide-in starts a single time. mIsCardDisplayed stops
 * it from repeating until onVideoStart clears the flag, and onVideoStop shows the card without
 * animation after a completed play.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.ADProfile.EffectKey;
import com.torrobex.sdk.model.ADProfile.ImageAsset;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.torrobex.sdk.utility.L;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

public class VideoEndcardADView extends VideoPortraitADView {

    /**
     * Milliseconds before the video end at which the end card appears when the profile sets no
     * presentation time.
     */
    private static final int DEFAULT_PRESENTATION_TIME = 3000;
    /**
     * Length of the slide-in animation in milliseconds.
     */
    private static final long ENDCARD_FADEIN_TRANSITION_TIME = 1000;

    protected AdImageView mEndCard = null;

    private int mEndCardPresentationTime = 0;
    /**
     * Set when the slide-in starts for the current playback and cleared by onVideoStart, so the
     * animation runs once per play.
     */
    private boolean mIsCardDisplayed = false;

    public VideoEndcardADView(Activity activity, PlacementType type,
            ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);

        // without an explicit presentation time the end card shows shortly before the video ends
        if (false == mProfile.hasEffect(EffectKey.PRESENTATION_TIME1)) {
            VideoAsset video = (VideoAsset)mProfile.getAssets(AssetKey.VIDEO);
            // For example, a 15000 ms video gives 12000 ms; a video shorter than 3000 ms gives a
            // negative value, which the first playing tick already passes.
            mEndCardPresentationTime = video.getDuration() - DEFAULT_PRESENTATION_TIME;
        } else {
            double presentationTime = mProfile.getEffect(EffectKey.PRESENTATION_TIME1);
            // For example, an effect value of 4500.7 yields 4500 ms.
            mEndCardPresentationTime = (int)Math.floor(presentationTime);
        }
    }

    // end card height scaled to the body width, keeping the image aspect ratio
    private int cardHeight() {
        ImageAsset image = (ImageAsset)mProfile.getAssets(AssetKey.ENDCARD1);
        // For example, a 600x300 image and a 720 px body width give 300 * (720 / 600) = 360 px;
        // the float division keeps the ratio from truncating to 1.
        return (int)(image.getHeight() * ((float)getBodyWidth() / image.getWidth()));
    }

    private AdImageView createEndcard() {
        int w = getBodyWidth();
        int h = cardHeight();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, h);
        // Bottom-aligned with the side margins; this resting spot is where the slide-in animation
        // ends.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = params.rightMargin = getSideMargin();
        AdImageView endcard = new AdImageView(mActivity, w, h);
        endcard.setScaleType(ImageView.ScaleType.FIT_START);
        endcard.setLayoutParams(params);
        loadImage(AssetKey.ENDCARD1, endcard);

        return endcard;
    }

    private AdImageView createBodyImageView() {
        AdImageView image = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(createBodyLayout());

        return image;
    }

    /**
     * Unlike the end card, body views get an explicit body width and height instead of matching
     * the parent.
     */
    private RelativeLayout.LayoutParams createBodyLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getBodyWidth(), getBodyHeight());
        params.leftMargin = params.rightMargin = getSideMargin();

        return params;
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

        // semi-transparent black mask over the video; tapping it controls replay
        mVideoMaskView = createBodyImageView();
        mVideoMaskView.setBackgroundColor(Color.BLACK);
        mVideoMaskView.getBackground().setAlpha(50);
        mVideoMaskView.setOnClickListener(createReplayControlListener());

        mEndCard = createEndcard();
        mEndCard.setOnClickListener(mListener);
        // Starts hidden; onAnimationTick or onVideoStop makes it visible.
        mEndCard.setVisibility(View.GONE);

        mAudioControlButton = createVolumeControl();
        mVideoReplayButton = createReplayButton();

        // Later views draw on top, so the end card sits above the mask and receives taps, with the
        // buttons above it.
        container.addView(mTextureView);
        container.addView(mCoverView);
        container.addView(mVideoMaskView);
        container.addView(mEndCard);
        container.addView(mAudioControlButton);
        container.addView(mVideoReplayButton);
        if (mShowCountdown) {
            mCountdownInfo = createCountdownInfo();
            int remainTime = ((VideoAsset)mProfile.getAssets(AssetKey.VIDEO)).getDuration();
            mCountdownInfo.setText(String.format("%d sec", (int)Math.floor(remainTime / 1000)));
            container.addView(mCountdownInfo);
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        hideCover();
        hideReplay();
        // Hides the card and clears the flag so the slide-in can run again during the new
        // playback.
        mEndCard.setVisibility(View.GONE);
        mIsCardDisplayed = false;
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        showCover();
        L.d("onVideoStop");
        if (true == mHasPlayed) {
            showReplay();
            // After a completed play the end card is shown in place, with no animation.
            mEndCard.setVisibility(View.VISIBLE);
        } else {
            hideReplay();
            mEndCard.setVisibility(View.GONE);
            mute();
        }
    }

    private void updateCountdown(int pos) {
        int remainTime = ((VideoAsset)mProfile.getAssets(AssetKey.VIDEO)).getDuration() - pos;
        mCountdownInfo.setText(String.format("%d sec", (int)Math.floor(remainTime / 1000)));
    }

    @Override
    protected boolean onAnimationTick(int currentPosition) {
        boolean active = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            active = true;

            if (mShowCountdown) {
                updateCountdown(currentPosition);
            }

            // once the presentation time is reached, slide the end card up from below
            if (currentPosition >= mEndCardPresentationTime && mIsCardDisplayed == false) {
                // Hiding the card, shifting it down by its own height and then showing it means it
                // appears below its resting spot instead of flashing in place.
                final int h = cardHeight();

                mEndCard.setVisibility(View.GONE);
                ViewHelper.setTranslationY(mEndCard, h);
                mEndCard.setVisibility(View.VISIBLE);
                // Moving by -h over 1000 ms brings the translation back to 0, the card's laid-out
                // position.
                ViewPropertyAnimator.animate(mEndCard)
                        .translationYBy(-h)
                        .setDuration(ENDCARD_FADEIN_TRANSITION_TIME)
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // A cancelled animation snaps the card to its resting position so
                                // it is not left partly offscreen.
                                ViewHelper.setTranslationY(mEndCard, 0);
                            }
                        });

                // Set right after starting, so later ticks past the threshold do not restart the
                // animation.
                mIsCardDisplayed = true;
            }
        }

        return active;
    }

    /**
     * Creates VideoEndcardADView instances for callers that work through IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile profile,
                ADViewListener listener) {
            return new VideoEndcardADView(activity, type, profile, listener);
        }
    }
}
