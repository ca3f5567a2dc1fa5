/*
 * Base for ad views. The constructor picks the layout manager that fits the profile's format,
 * takes shared singletons and a handler, and wraps the ad listener in a click listener for
 * subclasses to attach to their views. Subclasses add their views in build, which must call up to
 * this build, and are then driven by start and stop, which report each change to the listener
 * once. Until build has run, start and stop return true and do nothing.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LandscapeLayoutManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.manager.PortraitGameLayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.utility.StorageUtility;
import com.torrobex.sdk.utility.UIToolkit;

public abstract class ADView {

    protected Activity mActivity = null;
    protected PlacementType mType = PlacementType.UNKNOWN;
    protected ADProfile mProfile = null;
    /**
     * Receives onClick, onStart and onStop. It may be null, and each use checks for that.
     */
    protected IADViewFactory.ADViewListener mAdListener = null;
    protected View.OnClickListener mListener = null;
    protected LayoutManager mLayoutMgr = null;
    protected LandscapeLayoutManager mLandscapeLayoutMgr = null;
    protected PortraitGameLayoutManager mPortraitGameLayoutManager = null;
    protected AssetsManager mAssetsMgr = null;
    protected Handler mHandler = null;
    protected boolean mStarted = false;
    protected MediaController mMediaPlayer = null;
    protected String mPlayerToken = null;
    /**
     * Set only by build; it gates start and stop.
     */
    private boolean mBuilt = false;

    public ADView(final Activity activity, final PlacementType type, final ADProfile profile,
            final IADViewFactory.ADViewListener listener) {
        mActivity = activity;
        mType = type;
        mProfile = profile;
        mAdListener = listener;
        // One shared click listener, so every view a subclass wires to it reports the same
        // onClick.
        mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdListener != null) {
                    mAdListener.onClick();
                }
            }
        };

        // Exactly one of the three layout-manager fields is set, chosen by format; the other two
        // stay null.
        if (ADProfile.Format.SPLASH_IMAGE_GAMECARD_PORTRAIT == mProfile.getFormat()) {
            mPortraitGameLayoutManager = PortraitGameLayoutManager.getInstance(mActivity);
        } else if (ADProfile.Format.isLandScapeFormat(mProfile.getFormat())) {
            mLandscapeLayoutMgr = LandscapeLayoutManager.getInstance(activity);
        } else {
            mLayoutMgr = LayoutManager.getInstance(activity);
        }

        mAssetsMgr = AssetsManager.getInstance(activity);
        // The no-argument Handler binds to the calling thread's Looper, so construction needs a
        // thread that has one. Timers posted later run on that thread.
        mHandler = new Handler();
        mMediaPlayer = I2WAPIImpl.getInstance(mActivity).getMediaPlayer();
        // The token joins placement type, ad ID and creation time. For example, VIEW, 42 and 1000
        // give "VIEW_42_1000" when the type prints as its name.
        mPlayerToken = String.format("%s_%d_%d",
                type,
                profile.getADID(),
                System.currentTimeMillis());
    }

    public void setMediaPlayer(MediaController mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /**
     * Picks the body size by placement: MULTIOFFER and VIEW have their own metrics, and every
     * other type falls back to the SO metrics. The banner subclasses override both getters.
     */
    protected int getBodyWidth() {
        int width = 0;
        switch (mType) {
            case MULTIOFFER:
                width = mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_BODY_WIDTH);
                break;
            case VIEW:
                width = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_WIDTH);
                break;
            default:
                width = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_BODY_WIDTH);
        }

        return width;
    }

    protected int getBodyHeight() {
        int height = 0;
        switch (mType) {
            case MULTIOFFER:
                height = mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_BODY_HEIGHT);
                break;
            case VIEW:
                height = mLayoutMgr.getMetric(LayoutManager.LayoutID.FLIP_BODY_HEIGHT);
                break;
            default:
            height = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_BODY_HEIGHT);
        }

        return height;
    }

    /**
     * Builds two cache keys from the asset's file name. The memory key is prefixed by the ad ID,
     * so ad 42 and "a.png" give "42_a.png"; the disk key is a path under the creative folder. The
     * asset stored under the key must be an ImageAsset or the cast fails.
     */
    protected void loadImage(ADProfile.AssetKey key, ImageView view) {
        ADProfile.ImageAsset imageAsset = (ADProfile.ImageAsset) mProfile.getAssets(key);
        String fileName = imageAsset.getFileName();
        String memCacheKey = mProfile.getADID() + "_" + fileName;
        String diskCacheKey = StorageUtility.getCreativeFolder() + fileName;
        UIToolkit.loadImage(mActivity, diskCacheKey, view, memCacheKey,
                true);
    }

    public void build(RelativeLayout layout) {
        mBuilt = true;
    }

    public boolean isLockOnBackpress() {
        return false;
    }

    /**
     * Returns false only when already started. The first start after build sets the flag and fires
     * onStart.
     */
    public boolean start() {
        boolean result = true;

        if (!mBuilt) {
            return result;
        }

        if (mStarted) {
            result = false;
        } else {
            mStarted = true;
            if (mAdListener != null) {
                mAdListener.onStart();
            }
        }

        return result;
    }

    /**
     * Mirrors start: returns false only when not started, and otherwise clears the flag and fires
     * onStop.
     */
    public boolean stop() {
        boolean result = true;

        if (!mBuilt) {
            return result;
        }

        if (!mStarted) {
            result = false;
        } else {
            mStarted = false;
            if (mAdListener != null) {
                mAdListener.onStop();
            }
        }

        return result;
    }
} // end class
