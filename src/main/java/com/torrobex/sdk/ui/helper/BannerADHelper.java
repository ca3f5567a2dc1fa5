/*
 * Builds banner ad views for one placement. Each request returns a new BannerAD at once and asks
 * the shared dispatcher for a profile, which is applied to that view on the UI thread when it
 * arrives. Tablets get no banners.
 */
package com.torrobex.sdk.ui.helper;

import android.app.Activity;

import com.torrobex.sdk.BannerAD;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.Dispatcher;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;

public class BannerADHelper {

    private Activity mActivity = null;
    private String mPlacement = null;
    private Dispatcher mDispatcher = null;
    private boolean mServingAd = true;
    private MediaController mMediaControl = null;

    public BannerADHelper(Activity context, String placement) {
        mActivity = context;
        mPlacement = placement;
        mDispatcher = I2WAPIImpl.getInstance(mActivity).getDispatcher();
        mMediaControl = new MediaController(context);
        // On tablets serving stays off for the helper's lifetime, so requestAD always returns null
        // there.
        mServingAd = DeviceCapability.isTablet() ? false : true;
    }

    public BannerAD requestAD() {
        BannerAD v = null;

        if (!mServingAd) {
            return v;
        }

        try {
            v = new BannerAD(mActivity, mMediaControl);
            final BannerAD fv = v;
            // The returned view is still empty. It is filled only if onReady runs; on failure it
            // stays empty and only a debug warning is logged.
            mDispatcher.requestADProfile(
                mPlacement,
                1,
                new Dispatcher.ADRequestListener() {
                    @Override
                    public void onReady(final ADProfile profile) {
                        if (mActivity != null) {
                            // The update goes through runOnUiThread because views may only be
                            // changed on the UI thread, whatever thread delivers the profile.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fv != null) {
                                        fv.updateView(profile, mPlacement);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (Config.IDBG) {
                            L.w(String.format("Failed to request banner ad for placement : %s", mPlacement));
                        }
                    }
                });
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            v = null;
        }

        return v;
    }
}
