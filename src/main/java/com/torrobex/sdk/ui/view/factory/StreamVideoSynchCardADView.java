/*
 * Shows a stream video ad with a strip of up to three end cards below the video that switch in
 * step with playback. The constructor records one presentation time for each ENDCARD asset
 * present. buildContent creates one stacked ImageView per present card in the same key order, so
 * mPresentationTimes and mEndCards share indices. onAnimationTick advances mActiveCardIndex once
 * the position passes the next card's time. When there are several cards, the last one flips in
 * through two 800 ms rotations; every other card fades in over 1500 ms. Start and stop cancel
 * whatever mAnimator holds and reset to the first card only when its time is 0.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class StreamVideoSynchCardADView extends StreamVideoADView {

    /**
     * Presentation time per card, in the same order as mEndCards and compared directly against
     * tick positions.
     */
    private ArrayList<Integer> mPresentationTimes = null;
    private ArrayList<ImageView> mEndCards = null;
    private ViewPropertyAnimator mAnimator = null;
    /**
     * Index into mEndCards of the card shown now, or -1 when none is shown.
     */
    private int mActiveCardIndex = -1;
    /**
     * Position from the previous tick; -1 after a start, so the first tick is never read as going
     * backwards.
     */
    private int mLastPosition = -1;

    private StreamVideoSynchCardADView(Activity context, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(context, type, profile, listener);

        mPresentationTimes = new ArrayList<>();
        if (mProfile.hasAsset(ADProfile.AssetKey.ENDCARD1)) {
            mPresentationTimes.add(
                    (int) Math.floor(mProfile.getEffect(ADProfile.EffectKey.PRESENTATION_TIME1)));
        }

        if (mProfile.hasAsset(ADProfile.AssetKey.ENDCARD2)) {
            mPresentationTimes.add(
                    (int) Math.floor(mProfile.getEffect(ADProfile.EffectKey.PRESENTATION_TIME2)));
        }

        if (mProfile.hasAsset(ADProfile.AssetKey.ENDCARD3)) {
            mPresentationTimes.add(
                    (int) Math.floor(mProfile.getEffect(ADProfile.EffectKey.PRESENTATION_TIME3)));
        }

        if (mPresentationTimes.size() > 0) {
            // Lets updateCardStatus show the first card as soon as buildContent creates the cards.
            mActiveCardIndex = 0;

            // unset presentation times (after the first) are spread evenly over the video
            int videoDuration = getVideoDuration();
            for (int i = 0; i < mPresentationTimes.size(); i++) {
                if (i > 0 && mPresentationTimes.get(i) == 0) {
                    // E.g. three cards, a 30000 duration and times 0,0,0 become 0,10000,20000; the
                    // first card keeps its time.
                    float delta = ((float) i / mPresentationTimes.size()) * videoDuration;
                    mPresentationTimes.set(i, (int) Math.floor(delta));
                }
            }
        } else {
            mActiveCardIndex = -1;
        }
    }

    private int getVideoDuration() {
        // The VIDEO asset must be a VideoAsset, or this cast throws ClassCastException.
        ADProfile.VideoAsset videoAsset = (ADProfile.VideoAsset) mProfile.getAssets(ADProfile.AssetKey.VIDEO);
        return videoAsset.getDuration();
    }

    @Override
    protected void buildContent(RelativeLayout root) {
        super.buildContent(root);

        RelativeLayout tvWrapper = createTextureView(mTextureView);
        mCover = createCover();
        mAudioControl = createAudioControl();
        mCountdownInfo = createCountdownInfo();

        // Same key order as the constructor, so each card's index matches its presentation time.
        ADProfile.AssetKey[] ENDCARDS = { ADProfile.AssetKey.ENDCARD1, ADProfile.AssetKey.ENDCARD2,
                ADProfile.AssetKey.ENDCARD3 };

        int width = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
        int height = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_VIDEO_SYNCHCARD_HEIGHT);

        mEndCards = new ArrayList<ImageView>();
        for (ADProfile.AssetKey key : ENDCARDS) {
            if (mProfile.hasAsset(key)) {

                // Every card fills the wrapper and the cards overlap, so visibility alone chooses
                // which one shows.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                ImageView card = new ImageView(mActivity);
                // Scales each image to fit, keeping its aspect ratio, aligned to the top-left.
                card.setScaleType(ImageView.ScaleType.FIT_START);
                card.setLayoutParams(params);
                card.setOnClickListener(mListener);

                loadImage(key, card);

                mEndCards.add(card);
            }
        }

        // Shows only the active card among the new views and hides the rest.
        updateCardStatus();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        BorderRelativeLayout cardWrapper = new BorderRelativeLayout(mActivity);
        cardWrapper.setLayoutParams(params);
        cardWrapper.setPadding(0, 0, 1, 1);

        // Cards go into cardWrapper, which is added last so it draws above the video views.
        root.addView(tvWrapper);
        root.addView(mAudioControl);
        root.addView(mCountdownInfo);
        root.addView(mCover);

        for (ImageView bottomCard : mEndCards) {
            cardWrapper.addView(bottomCard);
        }

        root.addView(cardWrapper);
    }

    private void updateCardStatus() {
        // mEndCards stays null until buildContent runs; calls before that do nothing.
        if (mEndCards == null) {
            return;
        }

        for (int i = 0; i < mEndCards.size(); i++) {
            if (i == mActiveCardIndex) {
                mEndCards.get(i).setVisibility(View.VISIBLE);
            } else {
                mEndCards.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            synchronized (mAnimator) {
                mAnimator.cancel();
            }
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        // Stops a flip or fade left over from the previous run before the cards are reset.
        cancelAnimation();
        hideCover();

        // Resets the tick history so a restart is not taken for a backwards jump.
        mLastPosition = -1;
        // The first card is visible at once only when its time is 0. Otherwise it waits for the
        // tick that reaches it. With no cards none is shown.
        if (mPresentationTimes.size() > 0 && 0 == mPresentationTimes.get(0)) {
            mActiveCardIndex = 0;
        } else {
            mActiveCardIndex = -1;
        }

        updateCardStatus();
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        // Any running card animation is stopped before the cover comes back.
        cancelAnimation();
        showCover();

        // Same rule as on start: only a first card timed at 0 stays visible after the video stops.
        if (mPresentationTimes.size() > 0 && 0 == mPresentationTimes.get(0)) {
            mActiveCardIndex = 0;
        } else {
            mActiveCardIndex = -1;
        }

        updateCardStatus();

        // The ad is muted whenever playback stops.
        mute();
    }

    @Override
    protected int getContentHeight() {
        int contentHeight = 0;
        ADProfile.ImageAsset cover = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.COVER);
        int coverRawWidth = cover.getWidth();
        int coverRawHeight = cover.getHeight();

        // Both cover sides 0 means the size is unknown, so the height is 0.
        if (coverRawWidth == 0 && coverRawHeight == 0) {
            contentHeight = 0;
        } else {
            float scaleRatio = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH)
                    / (float) coverRawWidth;

            contentHeight = (int) (coverRawHeight * scaleRatio);
            // Adds the fixed card-strip height and two vertical margins to the scaled cover
            // height.
            contentHeight += mLayoutMgr
                    .getMetric(LayoutManager.LayoutID.STREAM_VIDEO_SYNCHCARD_HEIGHT);
            contentHeight += mLayoutMgr
                    .getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }

        return contentHeight;
    }

    @Override
    protected boolean onAnimationTick(int position) {
        // When the superclass rejects the tick, it returns false without touching the cards.
        if (!super.onAnimationTick(position)) {
            return false;
        }

        // Position went backwards, for a loop or seek, so the cycle restarts at the first card, if
        // there is one.
        if (mLastPosition > position && mEndCards.size() > 0) {
            // Before the first card's time no card is active yet.
            if (mActiveCardIndex >= 0) {
                mEndCards.get(mActiveCardIndex).setVisibility(View.GONE);
            }
            // With the list non-empty, index 0 always exists here.
            mEndCards.get(0).setVisibility(View.VISIBLE);
            mActiveCardIndex = 0;
            mLastPosition = position;
        } else {
            mLastPosition = position;
            // Already on the last card, nothing more can advance; with no cards -1 >= -1 also
            // holds, so the lookups below never run on an empty list.
            if (mActiveCardIndex >= mEndCards.size() - 1) {
                return true;
            }

            // E.g. times 0,10000,20000 with card 0 active: position 10050 moves to card 1; at most
            // one card advances per tick.
            if (position >= mPresentationTimes.get(mActiveCardIndex + 1)) {
                mActiveCardIndex += 1;

                // Only the last card of a multi-card set flips; earlier cards, and a single card,
                // fade in.
                if (mActiveCardIndex == mEndCards.size() - 1 && mEndCards.size() != 1) {
                    final View preCard = mEndCards.get(mActiveCardIndex - 1);
                    final View nextCard = mEndCards.get(mActiveCardIndex);

                    // The old card turns edge-on by rotating -90; the end callback then swaps in
                    // the new card, which starts at 90 and rotates -90 back to flat, for 1600 ms
                    // in all.
                    mAnimator = ViewPropertyAnimator.animate(preCard).rotationXBy(-90)
                        .setDuration(800).setListener(new Animator.AnimatorListener() {
                        // A cancel is followed by an end callback, which must not flip the new
                        // card in.
                        private boolean mCancelled = false;

                        @Override
                        public void onAnimationStart(Animator animator) {
                            nextCard.setVisibility(View.GONE);
                            // Hidden and pre-tilted to 90, the new card starts the second half
                            // edge-on.
                            ViewHelper.setRotationX(nextCard, 90);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (mCancelled) {
                                return;
                            }
                            preCard.setVisibility(View.GONE);
                            // Lays the old card flat again so it shows correctly if a restart
                            // makes it visible.
                            ViewHelper.setRotationX(preCard, 0);
                            nextCard.setVisibility(View.VISIBLE);

                            // Stored in mAnimator so cancelAnimation can also stop the second
                            // half.
                            mAnimator = ViewPropertyAnimator.animate(nextCard).rotationXBy(-90)
                                    .setDuration(800).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled flip lays both cards flat and hides the new card, so it
                            // shows the right way round if it is shown later.
                            mCancelled = true;
                            ViewHelper.setRotationX(preCard, 0);
                            nextCard.setVisibility(View.GONE);
                            ViewHelper.setRotationX(nextCard, 0);
                        }
                    });
                } else {
                    final View card = mEndCards.get(mActiveCardIndex);
                    // Alpha is 0 before the card becomes visible, so it never flashes at full
                    // opacity.
                    ViewHelper.setAlpha(card, 0f);
                    card.setVisibility(View.VISIBLE);

                    mAnimator = ViewPropertyAnimator.animate(card).alpha(1f).setDuration(1500)
                        .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Reads mActiveCardIndex when the fade ends; the previous card stays
                            // visible under the new one until it is fully opaque.
                            if (mActiveCardIndex > 0) {
                                mEndCards.get(mActiveCardIndex - 1).setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                    });
                }
            }

            return true;
        }

        return true;
    }

    /**
     * Creates views of this type for callers that work only with IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity context, PlacementType type, ADProfile profile,
                IADViewFactory.ADViewListener listener) {
            return new StreamVideoSynchCardADView(context, type, profile, listener);
        }
    }
}
