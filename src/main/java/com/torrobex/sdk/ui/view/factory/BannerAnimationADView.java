/*
 * Variant of the crossfading slideshow ad sized for a banner. Frames, timing and start/stop are
 * inherited, and only the body width and height change. The nested ViewFactory builds it through
 * IADViewFactory.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;

public class BannerAnimationADView extends AnimationADView {

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new BannerAnimationADView(activity, type, profile, listener);
        }
    } // end class

    public BannerAnimationADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    /**
     * The banner size ignores placement type and replaces the per-type choice in the base class,
     * so build sizes every frame to the banner metrics.
     */
    @Override
    protected int getBodyWidth() {
        return mLayoutMgr.getMetric(LayoutManager.LayoutID.BANNER_WIDTH);
    }

    @Override
    protected int getBodyHeight() {
        return mLayoutMgr.getMetric(LayoutManager.LayoutID.BANNER_HEIGHT);
    }
} // end class
