/*
 * Shows a stream ad whose image area cycles through up to three image assets with cross-fades. The
 * constructor sets the display and transition times from the profile's effects. build then lays
 * out a wrapper holding one ImageView for each IMAGE1 to IMAGE3 asset present, and reveals the
 * first. After build, start resets the tick clock and posts a runnable on the inherited handler
 * every 250 ms; each run passes the wall clock to onAnimationTick, which moves to the next frame
 * once the display time has passed. stop removes the pending runnable, so nothing advances until
 * the next start.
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

public class StreamAnimationADView extends StreamADView {

    /**
     * Polling period of the animation timer; a frame change is only checked this often, so a
     * switch comes up to one interval after the display time runs out.
     */
    private static final long ANIMATION_INTERVAL = 250;
    private static final long DEFAULT_DISPLAY_TIME = 3000;
    private static final long DEFAULT_TRANSITION_TIME = 500;
    /**
     * Asset keys tried in this order when building frames; absent keys are skipped, so frame
     * indices follow this order among the assets that are present.
     */
    private static final ADProfile.AssetKey FRAMES[] = {
        ADProfile.AssetKey.IMAGE1,
        ADProfile.AssetKey.IMAGE2,
        ADProfile.AssetKey.IMAGE3 };

    /**
     * Index into mFrames of the frame now shown; it stays -1 until build finds at least one frame.
     */
    protected int mFrameIndex = -1;
    /**
     * Wall-clock time of the previous tick in ms; -1 means the next tick only records the time, so
     * the gap before it, such as time spent stopped, is not counted.
     */
    protected long mLastTick = -1;
    /**
     * Milliseconds accumulated since the last frame change; it is kept across stop and start, so a
     * resumed animation continues the current frame's countdown.
     */
    protected long mElapsedTime = 0;
    protected long mDisplayTime = DEFAULT_DISPLAY_TIME;
    protected long mTransitionTime = DEFAULT_TRANSITION_TIME;

    public StreamAnimationADView(Activity activity, PlacementType placementType, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, placementType, profile, listener);

        // The transition time is read before the display time so that it can be added to it below.
        if (mProfile.hasEffect(ADProfile.EffectKey.TRANSITION_TIME)) {
            mTransitionTime = (long) mProfile.getEffect(ADProfile.EffectKey.TRANSITION_TIME);
        }
        if (mProfile.hasEffect(ADProfile.EffectKey.DISPLAY_TIME)) {
            // Adding the transition means that, after its fade-in, a frame stays fully shown for
            // the configured time: a display effect of 2000 with a 500 transition gives 2500. With
            // no display effect the default of 3000 is used as is, without the transition added.
            mDisplayTime =
                (long) mProfile.getEffect(ADProfile.EffectKey.DISPLAY_TIME)
                        + mTransitionTime;
        }
    }

    @Override
    public void build(RelativeLayout root) {
        super.build(root);

        // The wrapper is the body width wide and as tall as getAssetHeight reports for IMAGE1, so
        // every frame shares the first image's height.
        int bodyWidth = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_BODY_WIDTH);
        int bodyHeight = getAssetHeight(ADProfile.AssetKey.IMAGE1);

        // create frame wrapper
        RelativeLayout.LayoutParams wrapperLayout =
            new RelativeLayout.LayoutParams(bodyWidth, bodyHeight);
        wrapperLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wrapperLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        wrapperLayout.topMargin = mLayoutMgr.getMetric(
            LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        BorderRelativeLayout frameWrapper = new BorderRelativeLayout(mActivity);
        frameWrapper.setLayoutParams(wrapperLayout);
        frameWrapper.setPadding(0, 0, 1, 1);
        // Card subclasses place their card BELOW VIEW_ID_CONTENT, so this wrapper is the anchor
        // under the frames.
        frameWrapper.setId(VIEW_ID_CONTENT);
        root.addView(frameWrapper);

        // build frames
        RelativeLayout.LayoutParams frameLayout =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Frames are rebuilt on each build, one ImageView per present asset; all share the same
        // MATCH_PARENT params, so they stack on top of one another inside the wrapper.
        mFrames = new ArrayList<View>();
        for (ADProfile.AssetKey key : FRAMES) {
            if (mProfile.hasAsset(key)) {
                ImageView image = new ImageView(mActivity);
                // FIT_START scales the image, keeping its aspect ratio, and aligns it to the
                // top-left of the frame.
                image.setScaleType(ImageView.ScaleType.FIT_START);
                image.setLayoutParams(frameLayout);
                image.setOnClickListener(mListener);

                // hide first
                ViewHelper.setAlpha(image, 0);
                image.setVisibility(View.INVISIBLE);

                loadImage(key, image);
                mFrames.add(image);
                frameWrapper.addView(image);
            }
        }

        // assign id
        if (mFrames.size() > 0) {
            // The first frame also takes VIEW_ID_CONTENT; RelativeLayout rules in root resolve
            // against root's direct children, where the wrapper is the one holding this id.
            mFrames.get(0).setId(VIEW_ID_CONTENT);
        }

        // show first frame
        mLastTick = -1;
        // With no image assets mFrames is empty, nothing is shown and mFrameIndex stays -1.
        if (mFrames.size() > 0) {
            mFrameIndex = 0;
            View v = mFrames.get(mFrameIndex);
            v.setVisibility(View.VISIBLE);
            ViewHelper.setAlpha(v, 1);
        }
    }

    /**
     * Height of IMAGE1 scaled to the body width, plus the vertical margin above and below. For
     * example, body width 600 and a 300 x 200 image give a ratio of 2.0, so 400 px plus twice the
     * margin. A 0 x 0 asset yields 0.
     */
    @Override
    protected int getContentHeight() {
        // Requires IMAGE1 to be an ImageAsset in the profile.
        ADProfile.ImageAsset asset = (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);

        int width = asset.getWidth();
        int height = asset.getHeight();

        if (width == 0 && height == 0) {
            return 0;
        } else {
            int bodyWidth = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
            float scaleRatio = (float)bodyWidth / (float)width;
            return (int) (scaleRatio * (float)height) +
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }
    }

    /**
     * Cross-fades from frame prev to frame next: both animations run at once for mTransitionTime,
     * the old frame ending INVISIBLE and the new one made VISIBLE as its fade-in starts.
     */
    private void frameTransition(int prev, int next) {
        final View prevView = mFrames.get(prev);
        final View nextView = mFrames.get(next);

        // fade out previous frame
        ViewPropertyAnimator.animate(prevView)
            .alpha(0)
            .setDuration(mTransitionTime)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hiding the faded frame leaves only the shown frame VISIBLE, the same state
                    // build sets up.
                    prevView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            })
            .start();

        // fade in next frame
        ViewPropertyAnimator.animate(nextView)
            .alpha(1)
            .setDuration(mTransitionTime)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The frame becomes VISIBLE only as its fade begins; until then it stays
                    // hidden as build left it.
                    nextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) { }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            })
            .start();
    }

    /**
     * Adds now minus the last tick to the elapsed time. Once more than mDisplayTime has built up,
     * it moves to the next frame and wraps round: with three frames, index 2 goes to 0. It always
     * returns true, which keeps the timer rescheduling.
     */
    protected boolean onAnimationTick(long now) {
        if (mLastTick == -1) {
            mLastTick = now;
        } else {
            mElapsedTime = mElapsedTime + (now - mLastTick);
            mLastTick = now;
            // With no frames nothing is shown, so there is nothing to move to.
            if (mElapsedTime > mDisplayTime && mFrames.size() > 0) {
                // transition effects
                int prevFrameIndex = mFrameIndex;
                mFrameIndex = (mFrameIndex + 1) % mFrames.size();
                frameTransition(prevFrameIndex , mFrameIndex);
                // Elapsed time restarts at zero, dropping any overshoot past mDisplayTime.
                mElapsedTime = 0;
            }
        }
        return true;
    }

    /**
     * Resets the tick clock so time spent stopped is not counted, runs one tick and queues the
     * timer.
     */
    @Override
    public boolean start() {
        if (!super.start()) {
            // When the base class refuses to start, nothing is scheduled.
            return false;
        } else if (mFrames == null) {
            // Before build there are no frames, and start does nothing, as in the base class.
            return true;
        } else {
            mLastTick = -1;
            // This tick only records the start time, because mLastTick was just reset.
            if (onAnimationTick(System.currentTimeMillis())
                    && mHandler != null) {
                // Removing queued callbacks first keeps repeated starts from running two timer
                // chains at once.
                mHandler.removeCallbacks(mAnimationTimer);
                mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
            }
            return true;
        }
    }

    /**
     * Stops by removing the pending timer; mElapsedTime and the shown frame are left as they are.
     */
    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        } else {
            if (mHandler != null) {
                mHandler.removeCallbacks(mAnimationTimer);
            }
            return true;
        }
    }
    
    /**
     * Reposts itself every ANIMATION_INTERVAL while ticks return true and the handler exists; stop
     * ends the chain by removing the pending post.
     */
    private Runnable mAnimationTimer = new Runnable() {
        @Override
        public void run() {
            if (onAnimationTick(System.currentTimeMillis()) 
                    && mHandler != null) {
                mHandler.postDelayed(mAnimationTimer, ANIMATION_INTERVAL);
            }
        }
    };

    /**
     * Factory through which this view type is created from a profile.
     */
    public static class ViewFactory implements IADViewFactory {

        @Override
        public ADView make(Activity activity, PlacementType placementType,
                ADProfile profile, ADViewListener listener) {
            return new StreamAnimationADView(activity, placementType, profile,
                    listener);
        }

    }
}
