/*
 * Plays a portrait ad video with up to three end cards along the bottom, each brought in at its
 * own presentation time as playback goes on. The constructor turns the profile's effect values
 * into one time per present card. build creates and stacks the views, and onAnimationTick advances
 * mActiveCardIndex one card at a time, fading middle cards in and flipping the last one in over a
 * white backing view. onVideoStart and onVideoStop reset the card index, cover and replay button,
 * and cancel any running card animation through the shared mAnimator.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class VideoSynchcardADView extends VideoPortraitADView {

    /**
     * One entry per end-card asset present, in ENDCARD1..3 order, so index i here matches index i
     * of mEndCards; each entry is compared with the playback position.
     */
    private ArrayList<Integer> mPresentationTimes = null;
    private ArrayList<AdImageView> mEndCards = null;
    private View mWhiteCard = null;

    /**
     * The running card animation, replaced when a flip's second half starts so cancelAnimation
     * stops whichever half is live.
     */
    private ViewPropertyAnimator mAnimator = null;

    /**
     * Set once the last card is active so later ticks do not read a time past the last card;
     * cleared by onVideoStart.
     */
    private boolean mAnimationEnded = false;
    /**
     * Index of the card now shown, or -1 for none.
     */
    private int mActiveCardIndex = -1;

    public VideoSynchcardADView(
            Activity activity,
            PlacementType type,
            ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);

        init();
    }

    private int getVideoDuration() {
        ADProfile.VideoAsset va = (ADProfile.VideoAsset)
                mProfile.getAssets(ADProfile.AssetKey.VIDEO);
        return va.getDuration();
    }

    /**
     * Effect values are floored to whole numbers, and a missing card adds no entry, so later cards
     * move down an index.
     */
    private void init() {
        mPresentationTimes = new ArrayList<Integer>();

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
            // The first card starts active here, so build shows it until onVideoStart picks by its
            // time.
            mActiveCardIndex = 0;
            int dur = getVideoDuration();

            // With three cards and a 30000 ms video, a zero time on card 1 becomes 1 / 3 * 30000 =
            // 10000 and on card 2 becomes 20000. Card 0 keeps 0, which onVideoStart treats as
            // shown at once.
            for (int i = 0; i < mPresentationTimes.size(); i++) {
                if (i > 0 && mPresentationTimes.get(i) == 0) {
                    // 0 means spread the cards evenly over the video duration
                    mPresentationTimes.set(i, (int) Math.floor(
                            (float) i / mPresentationTimes.size() * dur));
                }
            }
        } else {
            mActiveCardIndex = -1;
        }
    }

    /**
     * Placement types other than these three fall through and give a height of 0.
     */
    @Override
    protected int getBodyHeight() {
        int height = 0;

        switch (mType) {
        case MULTIOFFER:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT);
            break;

        case SPLASH:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT);
            break;

        case VIEW:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT);
            break;
        }

        return height;
    }

    /**
     * Same per-placement lookup as getBodyHeight, for the bottom card strip; other types give 0.
     */
    private int getEndCardHeight() {
        int height = 0;

        switch (mType) {
        case MULTIOFFER:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
            break;

        case SPLASH:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
            break;

        case VIEW:
            height = mLayoutMgr.getMetric(
                    LayoutManager.LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT);
            break;
        }

        return height;
    }

    /**
     * Sized to the body; callers set the layout params themselves.
     */
    private AdImageView createCardImageView() {
        AdImageView coverView = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        coverView.setScaleType(ImageView.ScaleType.FIT_START);

        return coverView;
    }

    private LayoutParams createBodyLayout() {
        LayoutParams l = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        l.leftMargin = l.rightMargin = getSideMargin();

        return l;
    }

    /**
     * Cards are built in the same order and with the same presence checks as init, which keeps
     * them in step with mPresentationTimes. Each is bottom-aligned, body-wide at the end-card
     * height, and sends clicks to mListener.
     */
    private ArrayList<AdImageView> createEndCards() {
        final ADProfile.AssetKey[] ENDCARDS = {
                ADProfile.AssetKey.ENDCARD1,
                ADProfile.AssetKey.ENDCARD2,
                ADProfile.AssetKey.ENDCARD3
        };

        int w = getBodyWidth();
        int h = getEndCardHeight();

        ArrayList<AdImageView> arr = new ArrayList<AdImageView>();

        for (ADProfile.AssetKey k : ENDCARDS) {
            if (mProfile.hasAsset(k)) {
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, h);
                l.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                l.leftMargin = l.rightMargin = getSideMargin();

                AdImageView endcard = new AdImageView(mActivity, w, h);
                endcard.setScaleType(ImageView.ScaleType.FIT_START);
                endcard.setLayoutParams(l);
                endcard.setOnClickListener(mListener);

                loadImage(k, endcard);

                arr.add(endcard);
            }
        }

        return arr;
    }

    /**
     * Later-added children draw on top: video, cover, mask, white card, then the end cards in
     * order so each card covers the one before, then the volume, replay and countdown controls.
     * The white card sits beneath the cards so it shows behind a flip.
     */
    @Override
    public void build(RelativeLayout root) {
        super.build(root);

        mTextureView = createTextureView(getBodyWidth(), getBodyHeight());
        mTextureView.setLayoutParams(createBodyLayout());

        // always create coverView
        mCoverView = createCardImageView();
        mCoverView.setLayoutParams(createBodyLayout());
        loadImage(ADProfile.AssetKey.COVER, mCoverView);

        mVideoMaskView = createCardImageView();
        mVideoMaskView.setLayoutParams(createBodyLayout());
        mVideoMaskView.setBackgroundColor(Color.BLACK);
        // Alpha 50 out of 255 lets the video show through the black mask; tapping the mask goes to
        // the replay listener.
        mVideoMaskView.getBackground().setAlpha(50);
        mVideoMaskView.setOnClickListener(createReplayControlListener());

        LayoutParams wl = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getEndCardHeight());
        wl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wl.leftMargin = wl.rightMargin = getSideMargin();

        mWhiteCard = new View(mActivity);
        mWhiteCard.setBackgroundColor(Color.WHITE);
        mWhiteCard.setVisibility(View.INVISIBLE);
        mWhiteCard.setLayoutParams(wl);

        // updateCardStatus uses mWhiteCard, so the white card must be created before this call.
        mEndCards = createEndCards();
        updateCardStatus();

        mAudioControlButton = createVolumeControl();
        mVideoReplayButton = createReplayButton();

        root.addView(mTextureView);
        root.addView(mCoverView);
        root.addView(mVideoMaskView);
        root.addView(mWhiteCard);

        for (AdImageView bottomCard : mEndCards) {
            root.addView(bottomCard);
        }

        root.addView(mAudioControlButton);
        root.addView(mVideoReplayButton);

        if (mShowCountdown) {
            mCountdownInfo = createCountdownInfo();
            int dur = ((ADProfile.VideoAsset)
                    mProfile.getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
            mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(dur / 1000)));
            root.addView(mCountdownInfo);
        }
    }

    private void updateCardStatus() {
        // Only the card at mActiveCardIndex is visible and the rest are GONE, so -1 hides them
        // all. The white card backs only a running flip, which no caller leaves running.
        if (mEndCards != null) {
            mWhiteCard.setVisibility(View.INVISIBLE);
            for (int i = 0; i < mEndCards.size(); i++) {
                if (i == mActiveCardIndex) {
                    mEndCards.get(i).setVisibility(View.VISIBLE);
                } else {
                    mEndCards.get(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Cancelling a flip runs its cancel handler, which stops the end handler from starting the
     * second half.
     */
    private void cancelAnimation() {
        if (mAnimator != null) {
            synchronized(mAnimator) {
                mAnimator.cancel();
            }
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        cancelAnimation();

        hideCover();
        hideReplay();
        mAnimationEnded = false;

        // Card 0 is shown at start only when its time is 0. Otherwise it appears on the first tick
        // at or past that time. With no cards none is shown.
        if (mPresentationTimes.size() > 0 && mPresentationTimes.get(0) == 0) {
            mActiveCardIndex = 0;
        } else {
            mActiveCardIndex = -1;
        }

        updateCardStatus();
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        cancelAnimation();

        showCover();

        // After a finished play the last card stays shown with the replay button; with no cards
        // the index becomes -1 and all stay hidden. Otherwise the card state is reset as in
        // onVideoStart and the player is muted.
        if (mHasPlayed) {
            showReplay();

            // last card is active now
            mActiveCardIndex = mEndCards.size() - 1;
            updateCardStatus();
        } else {
            // reset status
            hideReplay();

            if (mPresentationTimes.size() > 0 && mPresentationTimes.get(0) == 0) {
                mActiveCardIndex = 0;
            } else {
                mActiveCardIndex = -1;
            }

            updateCardStatus();
            mute();
        }
    }

    /**
     * Remaining seconds are truncated: a 30000 ms video at position 12500 shows 17500 / 1000 = 17
     * sec.
     */
    private void updateCountdown(int pos) {
        int dur = ((ADProfile.VideoAsset)
                mProfile.getAssets(ADProfile.AssetKey.VIDEO)).getDuration();
        int remain = dur - pos;
        mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(remain / 1000)));
    }

    @Override
    protected boolean onAnimationTick(final int pos) {
        if (mMediaPlayer == null || !mMediaPlayer.isPlaying(mPlayerToken)) {
            return false;
        }

        if (mShowCountdown) {
            updateCountdown(pos);
        }

        // With no cards both the index and size - 1 are -1, so this sets the flag and the
        // short-circuit below never calls get on the empty list.
        if (mActiveCardIndex == mEndCards.size() - 1) {
            mAnimationEnded = true;
        }

        // Only one card advances per tick, so a position past several times catches up over
        // several ticks. With times 5000, 10000 and 20000, index -1 becomes 0 at 5000, 1 at 10000,
        // and 2 (the last) at 20000, which takes the flip path.
        if (!mAnimationEnded && pos >= mPresentationTimes.get(mActiveCardIndex + 1)) {
            mActiveCardIndex++;

            // the last card flips in over a white backing card
            if (mActiveCardIndex == mEndCards.size() - 1 && mEndCards.size() != 1) {
                mWhiteCard.setVisibility(View.VISIBLE);

                // The index is at least 1 here, so the previous card exists.
                final View preCard = mEndCards.get(mActiveCardIndex - 1);
                final View nextCard = mEndCards.get(mActiveCardIndex);

                // The outgoing card turns by -90 degrees over 800 ms. On a clean end it is hidden
                // and reset to 0, and the incoming card, preset to 90 in onAnimationStart, turns
                // by -90 to 0 over another 800 ms.
                mAnimator = ViewPropertyAnimator.animate(preCard).rotationXBy(-90).setDuration(800)
                        .setListener(new Animator.AnimatorListener() {
                            // A cancel is followed by an end callback, which must not flip the
                            // incoming card in.
                            private boolean mCancelled = false;

                            @Override
                            public void onAnimationStart(Animator animator) {
                                nextCard.setVisibility(View.GONE);
                                ViewHelper.setRotationX(nextCard, 90);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                if (mCancelled) {
                                    return;
                                }
                                preCard.setVisibility(View.GONE);
                                ViewHelper.setRotationX(preCard, 0);
                                nextCard.setVisibility(View.VISIBLE);

                                mAnimator = ViewPropertyAnimator.animate(nextCard).rotationXBy(-90)
                                        .setDuration(800)
                                        .setListener(new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator animator) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animator) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animator) {
                                            }
                                        });
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                // On cancel, both cards are laid flat and the incoming card is
                                // hidden, so it shows the right way round if it is shown later.
                                mCancelled = true;
                                ViewHelper.setRotationX(preCard, 0);
                                nextCard.setVisibility(View.GONE);
                                ViewHelper.setRotationX(nextCard, 0);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            } else {
                // The new card is made transparent before it becomes visible, then fades to opaque
                // over 1500 ms on top of the previous card, which is hidden only once the fade
                // ends.
                final View card = mEndCards.get(mActiveCardIndex);
                ViewHelper.setAlpha(card, 0.0f);
                card.setVisibility(View.VISIBLE);

                mAnimator = ViewPropertyAnimator.animate(card).alpha(1.0f).setDuration(1500)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Reads the index when the fade ends; card 0 has no previous card
                                // to hide.
                                if (mActiveCardIndex > 0) {
                                    mEndCards.get(mActiveCardIndex - 1).setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
            }
        }

        return true;
    }

    /**
     * Creates this view for the factory interface, passing its arguments through unchanged.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile profile,
                ADViewListener listener) {
            return new VideoSynchcardADView(activity, type, profile, listener);
        }
    }
}
