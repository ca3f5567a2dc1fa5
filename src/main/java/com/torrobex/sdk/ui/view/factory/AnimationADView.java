/*
 * Slideshow ad that crossfades through up to three profile images. build stacks one image view per
 * present asset in the centre of the layout, all hidden except the first. start posts a Runnable
 * to the handler every 250 ms, and each tick adds wall-clock time to a running total. Once the
 * total passes the display time, the current frame fades out while the next fades in, wrapping to
 * the first after the last. stop removes the pending Runnable, which ends the cycle.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class AnimationADView extends ADView {

    /**
     * Asset keys are tried in this order. A key the profile lacks is skipped, so the frame list
     * holds zero to three views.
     */
    private static final ADProfile.AssetKey[] FRAMES = {
        ADProfile.AssetKey.IMAGE1,
        ADProfile.AssetKey.IMAGE2,
        ADProfile.AssetKey.IMAGE3,
    };
    private static final long DEFAULT_TRANSITION_TIME = 500;
    private static final long DEFAULT_DISPLAY_TIME = 3000;
    private static final long ANIMATION_INTERVAL = 250;

    private long mDisplayTime = DEFAULT_DISPLAY_TIME;
    private long mTransitionTime = DEFAULT_TRANSITION_TIME;
    private List<View> mFrames = null;
    /**
     * Stays -1 until build finds at least one frame.
     */
    private int mFrameIndex = -1;
    /**
     * -1 means the next tick only records a start time.
     */
    private long mLastTick = -1;
    private long mElapsedTime = 0;

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new AnimationADView(activity, type, profile, listener);
        }
    } // end class

    public AnimationADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);

        // Transition time is read first because the display time below adds it.
        if (mProfile.hasEffect(ADProfile.EffectKey.TRANSITION_TIME)) {
            mTransitionTime = (long) mProfile.getEffect(ADProfile.EffectKey.TRANSITION_TIME);
        }

        if (mProfile.hasEffect(ADProfile.EffectKey.DISPLAY_TIME)) {
            // Each frame's slot covers its display plus the fade, so DISPLAY_TIME 2000 with a 500
            // ms transition gives 2500. With no DISPLAY_TIME effect, the 3000 ms default is used
            // and the transition is not added.
            mDisplayTime = (long) mProfile.getEffect(ADProfile.EffectKey.DISPLAY_TIME) +
                    mTransitionTime;
        }
    }

    @Override
    public void build(RelativeLayout layout) {
        super.build(layout);

        mFrames = new ArrayList<View>();

        int bodyWidth = getBodyWidth();
        int bodyHeight = getBodyHeight();
        // One params object is shared by all frames, so each sits centred at the same body size
        // and they overlap.
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(bodyWidth,
                bodyHeight);
        ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        for (ADProfile.AssetKey assetKey : FRAMES) {
            if (mProfile.hasAsset(assetKey)) {
                AdImageView iv = new AdImageView(mActivity, bodyWidth, bodyHeight);
                iv.setScaleType(ImageView.ScaleType.FIT_START);
                iv.setLayoutParams(ivParams);
                iv.setOnClickListener(mListener);
                // Frames start transparent and GONE so that only the one faded in shows.
                ViewHelper.setAlpha(iv, 0.0f);
                iv.setVisibility(View.GONE);
                loadImage(assetKey, iv);
                mFrames.add(iv);
                layout.addView(iv);
            }
        }
        // Clears any recorded tick so the first tick after build starts a fresh interval.
        mLastTick = -1;

        if (mFrames.size() > 0) {
            mFrameIndex = 0;

            View currentFrame = mFrames.get(mFrameIndex);
            currentFrame.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(currentFrame, 1.0f);
        }
    }

    /**
     * Both fades run at once over the transition time. The outgoing frame turns GONE only when its
     * fade ends, and the incoming one turns VISIBLE as its fade starts, so it never shows at full
     * alpha before fading in.
     */
    private void frameTransition(int currentFrameIndex, int nextFrameIndex) {
        final View currentFrame = mFrames.get(currentFrameIndex);
        final View nextFrame = mFrames.get(nextFrameIndex);

        ViewPropertyAnimator.animate(currentFrame)
            .alpha(0.0f)
            .setDuration(mTransitionTime)
            .setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Do nothing...
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Do nothing...
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    currentFrame.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Do nothing...
                }
            })
            .start();

        ViewPropertyAnimator.animate(nextFrame)
            .alpha(1.0f)
            .setDuration(mTransitionTime)
            .setListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    nextFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Do nothing...
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Do nothing...
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Do nothing...
                }
            })
            .start();
    }

    /**
     * Always returns true, so the timer keeps re-posting until stop removes it.
     */
    private boolean onAnimationTick(long tickTime) {
        boolean tick = true;

        if (mLastTick == -1) {
            mLastTick = tickTime;
        } else {
            mElapsedTime += (tickTime - mLastTick);
            mLastTick = tickTime;

            // With a 250 ms tick and a 2500 ms display time, the fade starts on the 11th tick
            // (2750 ms). The overshoot is dropped when elapsed time resets to 0. With no frames
            // there is nothing to move to.
            if (mElapsedTime > mDisplayTime && mFrames.size() > 0) {
                int lastFrameIndex = mFrameIndex;
                // Wraps after the last frame: with three frames, index 2 goes to 0.
                mFrameIndex = ((mFrameIndex + 1) % mFrames.size());

                frameTransition(lastFrameIndex, mFrameIndex);
                mElapsedTime = 0;
            }
        }

        return tick;
    }

    /**
     * Re-posts itself after each tick, giving one chain of callbacks on the handler's thread.
     */
    private Runnable mAnimationTimer = new Runnable() {

        @Override
        public void run() {
            if (onAnimationTick(System.currentTimeMillis()) && mHandler != null) {
                mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
            }
        }
    };

    @Override
    public boolean start() {
        boolean success = super.start();

        if (!success) {
            return false;
        }

        // Before build there are no frames, and start does nothing, as in the base class.
        if (mFrames == null) {
            return true;
        }

        // Time spent stopped is not counted, since this tick only records a start. mElapsedTime is
        // kept, so a frame stopped 1000 ms in resumes with 1000 ms already counted.
        mLastTick = -1;
        if (onAnimationTick(System.currentTimeMillis()) && mHandler != null) {
            // Removing first keeps at most one timer chain pending when start is called again.
            mHandler.removeCallbacks(mAnimationTimer);
            mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
        }

        return true;
    }

    @Override
    public boolean stop() {
        boolean success = super.stop();

        if (!success) {
            return false;
        }

        // Only the pending tick is removed; a fade already running is left to finish.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimationTimer);
        }

        return true;
    }
} // end class
