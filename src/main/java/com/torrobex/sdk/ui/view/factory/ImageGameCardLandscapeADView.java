/*
 * Reuses the whole portrait game-card build and only swaps its two data sources. getMetrics
 * returns landscape sizes and getThemeFiles returns landscape drawables. The base class reads both
 * through fixed indexes, so each array must keep the portrait order. getBodyWidth and
 * getBodyHeight then follow the landscape content size too, because they read getMetrics.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;

import com.torrobex.sdk.manager.LandscapeLayoutManager.LandscapeLayoutID;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;

/**
 * The image game card in landscape, sized by the landscape layout metrics.
 */
public class ImageGameCardLandscapeADView extends ImageGameCardPortraitADView {

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new ImageGameCardLandscapeADView(activity, type, profile, listener);
        }
    } // end class

    public ImageGameCardLandscapeADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    @Override
    protected int[] getMetrics() {
        // The content height is used for both the body height and the image height. The image
        // therefore fills the card, and the mask's top margin becomes the content height minus the
        // mask height.
        int height = mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT);
        // Unlike the portrait version, the install button has its own width metric here instead of
        // the body width, and the close button has separate width and height.
        return new int[] {
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH), height, height,
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT) };
    }

    @Override
    protected String[] getThemeFiles() {
        // Order matters: mask, install normal, install pressed, close normal, close pressed,
        // matching theme[0] to theme[4] in build.
        return new String[] { "image_landscape_gamecard_mask.9.png",
                "btn_landscape_image_gamecard_install_android_nm.png", "btn_landscape_image_gamecard_install_android_at.png",
                "btn_landscape_close_nm.png", "btn_landscape_close_at.png" };
    }

} // end class
