/*
 * Fills the body area of the placement with the IMAGE1 asset. The image view is centred in the
 * layout, and a click on it goes to the shared listener.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;

/**
 * Shows one image, IMAGE1, at the body size of the placement type.
 */
public class ImageADView extends ADView {

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new ImageADView(activity, type, profile, listener);
        }
    } // end class

    public ImageADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    @Override
    public void build(RelativeLayout layout) {
        // The base layout is built first, and the image is then added on top of whatever it
        // contains.
        super.build(layout);

        int bodyWidth = getBodyWidth();
        int bodyHeight = getBodyHeight();
        RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(bodyWidth,
                bodyHeight);
        ivParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        AdImageView iv = new AdImageView(mActivity, bodyWidth, bodyHeight);
        // FIT_START keeps the aspect ratio and pins the image to the top left, so a picture of a
        // different ratio leaves empty space at the right or bottom instead of being cropped.
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        iv.setLayoutParams(ivParams);
        iv.setOnClickListener(mListener);
        loadImage(ADProfile.AssetKey.IMAGE1, iv);
        layout.addView(iv);
    }

} // end class
