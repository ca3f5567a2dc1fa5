/*
 * A LinearLayout that shows one ad, or a placeholder cover, inside a fixed-size box taken from
 * LayoutManager metrics. updateView fills the view only on its first call. With a profile, it asks
 * the factory chosen by the profile's format to build an ADView into a RelativeLayout, then lays a
 * corner mask over it. The ad view's callbacks become tracking events, sent through I2WAPIImpl
 * with the ad id, placement and a per-update time key. onStart and onStop pass the host's
 * lifecycle on to the built ad view.
 */
package com.torrobex.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.ui.view.factory.ADView;
import com.torrobex.sdk.ui.view.factory.IADViewFactory;
import com.torrobex.sdk.ui.view.factory.ViewFactory;
import com.torrobex.sdk.utility.StorageUtility;

public class FlipADView extends LinearLayout {
    public interface FlipAdListener {
        public void onADReady();
    }

    protected Activity mActivity = null;
    protected ADProfile mProfile = null;
    /**
     * Millisecond timestamp taken when updateView receives a profile; every event emitted for that
     * ad carries it.
     */
    protected String mKey = null;
    protected String mPlacement = null;
    protected Handler mHandler = null;
    protected AssetsManager mAssetsMgr = null;
    protected LayoutManager mLayoutMgr = null;
    protected String mBaseContentFolder = null;
    /**
     * This is only the initial value, because init replaces it with the layout manager's ratio.
     */
    protected LayoutManager.LayoutRatio mRatio = LayoutManager.LayoutRatio.RATIO_178;
    protected ADView mADView = null;

    /**
     * Set by the first updateView call, so the content is built at most once per instance.
     */
    private boolean mUpdated = false;

    public FlipADView(Context context) {
        super(context);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        mActivity = (Activity)context;
        init();
    }

    protected void init() {
        mHandler = new Handler();
        mLayoutMgr = LayoutManager.getInstance(mActivity);
        mAssetsMgr = AssetsManager.getInstance(mActivity);
        mBaseContentFolder = StorageUtility.getCreativeFolder();
        mRatio = mLayoutMgr.getRatio();

        this.setBackgroundColor(Color.BLACK);
    }

    /**
     * Stretches a nine-patch mask (FIT_XY) across the whole parent. Callers add it after the
     * content, so it draws on top.
     */
    private void addCorner(RelativeLayout root) {
        RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        cParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView corner = new ImageView(mActivity);
        corner.setImageDrawable(mAssetsMgr.getThemeDrawable("bg_mask.9.png"));
        corner.setScaleType(ImageView.ScaleType.FIT_XY);
        corner.setLayoutParams(cParams);
        root.addView(corner);
    }

    /**
     * If no factory matches the format, mADView stays null: root gets only the corner mask, and
     * onStart and onStop do nothing.
     */
    private void createView(RelativeLayout root) {
        IADViewFactory factory = ViewFactory.getFactory(mProfile.getFormat());
        if (null != factory) {
            // Maps ad view callbacks to tracking message types; onStop sends no event.
            mADView = factory.make(mActivity, PlacementType.VIEW, mProfile, new IADViewFactory.ADViewListener() {

                @Override
                public void onStart() {
                    emitEvent(MessageType.IMPRESSION);
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onClick() {
                    emitEvent(MessageType.CLICK);
                }

                @Override
                public void onMute() {
                    emitEvent(MessageType.MUTE);
                }

                @Override
                public void onUnmute() {
                    emitEvent(MessageType.UNMUTE);
                }

                @Override
                public void onReplay() {
                    emitEvent(MessageType.REPLAY);
                }
            });

            mADView.build(root);
        }
    }

    /**
     * Synchronized on the same lock as updateView, so it sees the flag that updateView sets.
     */
    public synchronized boolean isUpdated() {
        return mUpdated;
    }

    /**
     * Returns true only for the first call; every later call, even one with a different profile,
     * returns false and changes nothing.
     */
    public synchronized boolean updateView(ADProfile profile, String placement) {
        if (mUpdated) {
            return false;
        }

        mUpdated = true;

        // No profile: a cover image is shown instead, and mProfile stays null, so emitEvent,
        // onStart and onStop all skip.
        if (null == profile) {
            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_WIDTH),
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_HEIGHT));
            // Both branches use the same size and margin metrics, so the placeholder and the ad
            // take up an identical box.
            rParams.topMargin = rParams.bottomMargin
                    = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_VERTICAL_MARGIN);
            rParams.leftMargin = rParams.rightMargin
                    = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_SIDE_MARGIN);

            RelativeLayout placeholder = new RelativeLayout(mActivity);
            placeholder.setLayoutParams(rParams);

            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            ImageView image = new ImageView(mActivity);
            image.setLayoutParams(imageParams);
            image.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("apple_daily_cover.jpg"));

            placeholder.addView(image);
            addCorner(placeholder);

            this.addView(placeholder);
        } else {
            mProfile = profile;
            mPlacement = placement;
            mKey = String.valueOf(System.currentTimeMillis());

            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_WIDTH),
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_HEIGHT));
            rParams.topMargin = rParams.bottomMargin
                    = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_VERTICAL_MARGIN);
            rParams.leftMargin = rParams.rightMargin
                    = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_SIDE_MARGIN);

            RelativeLayout root = new RelativeLayout(mActivity);
            root.setLayoutParams(rParams);

            // The ad is built before the mask is added, so the mask stays above the ad content.
            createView(root);
            addCorner(root);

            this.addView(root);
        }

        this.invalidate();
        return true;
    }

    /**
     * The fourth argument is always the fixed string "*". Without a profile there is no ad id, so
     * nothing is sent.
     */
    private void emitEvent(MessageType  type) {
        if (null != mProfile) {
            I2WAPIImpl api = I2WAPIImpl.getInstance(mActivity);
            api.emitEvent(mProfile.getADID(), mPlacement, mKey, "*", type);
        }
    }

    /**
     * Forwards only after updateView has built an ad view from a real profile.
     */
    public void onStart() {
        if (null != mActivity && null != mProfile
                && null != mADView) {
            mADView.start();
        }
    }

    public void onStop() {
        if (null != mActivity && null != mProfile
                && null != mADView) {
            mADView.stop();
        }
    }
}
