/*
 * Shows a brand card whose left side cycles through up to three images with cross-fades, while a
 * fixed main image sits on the right. build puts the frame images and the main image into one
 * wrapper, hides every frame except the first, and resets the tick clock. start runs
 * onAnimationTick at once and then posts mAnimationTimer, which calls it again every 250 ms
 * through mHandler. Each tick adds the time since the last one to mElapsedTime, and once that
 * passes mDisplayTime the card cross-fades to the next frame. stop removes the pending timer.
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

public class StreamAnimationVBrandCardADView extends StreamADView {

    /**
     * Asset keys are tried in this order, and only the keys the profile has become frames, so
     * there may be zero to three frames.
     */
    private static final ADProfile.AssetKey[] FRAMES =
    {
        ADProfile.AssetKey.IMAGE1, ADProfile.AssetKey.IMAGE2, ADProfile.AssetKey.IMAGE3
    };
    /**
     * Milliseconds between ticks. A frame switch happens on the first tick after mDisplayTime has
     * passed, so it can come up to about one interval late: with 3000 and steady 250 ms ticks,
     * elapsed reaches exactly 3000 on the twelfth tick, which is not greater, so the switch comes
     * on the thirteenth.
     */
    private static final long ANIMATION_INTERVAL = 250;
    private static final long DEFAULT_DISPLAY_TIME = 3000; // 3.0 seconds
    private static final long DEFAULT_TRANSITION_TIME = 500; // 0.5 seconds

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile ad,
                ADViewListener listener) {
            return new StreamAnimationVBrandCardADView(activity, type, ad, listener);
        }
    }

    /**
     * Index into mFrames of the frame now shown; it stays -1 when build finds no frame assets.
     */
    protected int mFrameIndex = -1;
    /**
     * A value of -1 means the next tick only records its timestamp and adds no elapsed time.
     */
    protected long mLastTick = -1;
    /**
     * Milliseconds the current frame has been shown; it is set back to 0 after each transition.
     */
    protected long mElapsedTime = 0;
    protected long mDisplayTime = DEFAULT_DISPLAY_TIME;
    protected long mTransitionTime = DEFAULT_TRANSITION_TIME;

    private ImageView mMainImage = null;
    /**
     * Self-rescheduling timer: it posts itself again only while onAnimationTick returns true and
     * mHandler is non-null, and stop removes any pending post.
     */
    private Runnable mAnimationTimer = new Runnable() {
        @Override
        public void run() {
            if (onAnimationTick(System.currentTimeMillis()) && null != mHandler) {
                mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
            }
        }
    };

    public StreamAnimationVBrandCardADView(
            Activity activity, PlacementType type, ADProfile ad, IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
        // TRANSITION_TIME is read first because a configured display time has the transition time
        // added, so the fade fits inside the frame's slot: display 2000 and transition 400 give
        // mDisplayTime 2400. The default 3000 gets nothing added.
        if (mProfile.hasEffect(ADProfile.EffectKey.TRANSITION_TIME)) {
            mTransitionTime = (long) mProfile.getEffect(ADProfile.EffectKey.TRANSITION_TIME);
        }
        if (mProfile.hasEffect(ADProfile.EffectKey.DISPLAY_TIME)) {
            mDisplayTime = (long) mProfile.getEffect(ADProfile.EffectKey.DISPLAY_TIME) + mTransitionTime;
        }
    }

    /**
     * Scales IMAGE1's height to the card width and keeps its aspect ratio: a metric of 300 and a
     * 600 x 400 asset give a ratio of 0.5 and a height of 200.
     */
    private int getImageHeight() {
        int result = 0;
        ADProfile.ImageAsset imageAsset =
                (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);
        float ratio = (float) mLayoutMgr.getMetric(
                LayoutManager.LayoutID.STREAM_VBRANDCARD_WIDTH) / imageAsset.getWidth();
        result = (int) Math.floor(imageAsset.getHeight() * ratio);

        return result;
    }

    @Override
    public void build(RelativeLayout contentLayout) {
        super.build(contentLayout);

        RelativeLayout.LayoutParams params = null;
        // Frame Wrapper
        int width = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
        // The wrapper is the full body width but only as tall as the scaled IMAGE1. The frames and
        // the main image each take the narrower card width inside it.
        int height = this.getImageHeight();
        params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        BorderRelativeLayout frameWrapper = new BorderRelativeLayout(mActivity);
        frameWrapper.setLayoutParams(params);
        // Keeps one pixel free at the right and bottom edges inside the wrapper.
        frameWrapper.setPadding(0, 0, 1, 1);
        // Takes VIEW_ID_CONTENT, the same id the other stream views give to their main content
        // view.
        frameWrapper.setId(VIEW_ID_CONTENT);
        contentLayout.addView(frameWrapper);

        // Frames
        params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_VBRANDCARD_WIDTH),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // All frames share this one params object, so they stack at the left edge, and only alpha
        // and visibility decide which one shows.
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mFrames = new ArrayList<View>();
        for (ADProfile.AssetKey k : StreamAnimationVBrandCardADView.FRAMES) {
            if (mProfile.hasAsset(k)) {
                ImageView image = new ImageView(mActivity);
                image.setScaleType(ImageView.ScaleType.FIT_START);
                image.setLayoutParams(params);
                image.setOnClickListener(mListener);
                // Each frame starts transparent and invisible. Only the first is revealed at the
                // end of build, and frameTransition reveals the others in turn.
                ViewHelper.setAlpha(image, 0);
                image.setVisibility(View.INVISIBLE);

                this.loadImage(k, image);
                mFrames.add(image);
                frameWrapper.addView(image);
            }
        }

        // Main Image
        params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_VBRANDCARD_WIDTH),
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The main image is placed at the right edge and never takes part in the animation.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        mMainImage = new ImageView(mActivity);
        mMainImage.setScaleType(ImageView.ScaleType.FIT_START);
        mMainImage.setLayoutParams(params);
        mMainImage.setOnClickListener(mListener);

        this.loadImage(ADProfile.AssetKey.MAIN_IMAGE, mMainImage);
        frameWrapper.addView(mMainImage);

        // ready to run animation
        mLastTick = -1;
        // With no frame assets, mFrameIndex stays -1 and nothing is shown on the left side.
        if (mFrames.size() > 0) {
            mFrameIndex = 0;
            View v = mFrames.get(mFrameIndex);
            v.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(v, 1);
        }
    }

    /**
     * Returns the scaled IMAGE1 height plus a vertical margin above and below: the 300 x 200
     * example with a margin of 10 gives 220. Returns 0 when the asset reports both its width and
     * its height as 0.
     */
    @Override
    protected int getContentHeight() {
        int result = 0;

        ADProfile.ImageAsset imageAsset =
                (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);
        int msrcWidth = imageAsset.getWidth();
        int msrcHeight = imageAsset.getHeight();

        if (msrcWidth != 0 || msrcHeight != 0) {
            float ratio = (float) mLayoutMgr.getMetric(
                    LayoutManager.LayoutID.STREAM_VBRANDCARD_WIDTH) / msrcWidth;
            result = (int) Math.floor(msrcHeight * ratio) +
                    mLayoutMgr.getMetric(
                            LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }

        return result;
    }

    /**
     * Cross-fades two frames over mTransitionTime. prev fades to 0 and is hidden when its fade
     * ends; next is made visible when its fade starts and rises to 1. Both fades start together,
     * so for that time both frames are partly drawn over each other.
     */
    private void frameTransition(int prev, int next) {
        final View prevView = mFrames.get(prev);
        final View nextView = mFrames.get(next);

        ViewPropertyAnimator.animate(prevView)
                .alpha(0)
                .setDuration(mTransitionTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        prevView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                }).start();

        ViewPropertyAnimator.animate(nextView)
                .alpha(1)
                .setDuration(mTransitionTime)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        nextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                }).start();

    }

    /**
     * Returns true on every path here, so the timer keeps running until stop removes it. Example
     * with three frames at index 2: once mElapsedTime exceeds mDisplayTime, the next index is (2 +
     * 1) % 3 = 0, so the cycle wraps back to the first frame.
     */
    protected boolean onAnimationTick(long now) {
        boolean continueAnimation = true;

        if (mLastTick == -1) {
            mLastTick = now;
        } else {
            mElapsedTime += now - mLastTick;
            mLastTick = now;
            // With no frames nothing is shown, so there is nothing to move to.
            if (mElapsedTime > mDisplayTime && mFrames.size() > 0) {
                // transition to next frame
                int prevFrameIndex = mFrameIndex;
                int nextFrameIndex = (mFrameIndex + 1) % mFrames.size();
                frameTransition(prevFrameIndex, nextFrameIndex);

                // setup next transition
                mElapsedTime = 0;
                mFrameIndex = nextFrameIndex;
            }
        }

        return continueAnimation;
    }

    @Override
    public boolean start() {
        boolean result = true;

        if (!super.start()) {
            result = false;
        } else if (mFrames != null) {
            // Before build there are no frames, so start does nothing more, as in the base class.
            // Time spent stopped is not counted, because the first tick only stores the timestamp.
            // mElapsedTime is kept, so the progress within the current frame carries over.
            mLastTick = -1;

            // Removing the callback first keeps a repeated start from leaving two timer chains
            // posted at once.
            if (this.onAnimationTick(System.currentTimeMillis()) && null != mHandler) {
                mHandler.removeCallbacks(mAnimationTimer);
                mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
            }
        }

        return result;
    }

    @Override
    public boolean stop() {
        boolean result = true;

        // The timer is removed only when the base stop succeeds; if the base stop fails, the timer
        // keeps running.
        if (!super.stop()) {
            result = false;
        } else {
            if (null != mHandler) {
                mHandler.removeCallbacks(mAnimationTimer);
            }
        }

        return result;
    }

}
