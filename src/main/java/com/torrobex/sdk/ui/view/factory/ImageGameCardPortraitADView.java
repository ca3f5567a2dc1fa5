/*
 * Builds a game card from two tables. getMetrics gives sizes read through the index constants, and
 * getThemeFiles gives drawables read by position. Subclasses swap the layout by overriding those
 * two methods only. build stacks the views in order: the main image at the top, then a mask over
 * the image's foot with the icon and two text lines, then an install button at the bottom centre
 * and a close button at the top right. Views added later draw on top of earlier ones. Clicks on
 * the image and the install button go to mListener. The close button backs out of the activity.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.PortraitGameLayoutManager.PortraitGameLayoutID;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.torrobex.sdk.utility.UIToolkit;

/**
 * Portrait image game card: the main image with a mask at its foot holding the app icon, name and
 * description, an install button that reports the click, and a close button.
 */
public class ImageGameCardPortraitADView extends ADView {

    /**
     * Positions in the array from getMetrics. An override must fill every position, as build reads
     * up to CLOSE_HEIGHT.
     */
    protected static final int BODY_WIDTH = 0, BODY_HEIGHT = 1, IMAGE_HEIGHT = 2, MASK_HEIGHT = 3,
            ICON_WIDTH = 4, ICON_HEIGHT = 5, MARGIN = 6, TEXT_WIDTH = 7, NAME_SIZE = 8, DESC_SIZE = 9,
            INSTALL_WIDTH = 10, INSTALL_HEIGHT = 11, CLOSE_WIDTH = 12, CLOSE_HEIGHT = 13;

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new ImageGameCardPortraitADView(activity, type, profile, listener);
        }
    } // end class

    public ImageGameCardPortraitADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    /**
     * The sizes, in the order of the index constants.
     */
    protected int[] getMetrics() {
        // The install button takes the body width, and the single close size is used for both its
        // width and its height.
        int install = mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT);
        int close = mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_CLOSE_SIZE);
        return new int[] {
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_BODY_WIDTH),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_BODY_HEIGHT),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_MASK_HEIGHT),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE),
                mPortraitGameLayoutManager.getMetric(PortraitGameLayoutID.SPLASH_IMAGE_BODY_WIDTH),
                install, close, close };
    }

    /**
     * Theme files: the mask, the install button normal and pressed, the close button normal and
     * pressed.
     */
    protected String[] getThemeFiles() {
        return new String[] { "image_gamecard_mask.9.png",
                "btn_protrait_image_gamecard_android_nm.png", "btn_protrait_image_gamecard_android_at.png",
                "btn_protrait_image_gamecard_close_nm.png", "btn_protrait_image_gamecard_close_at.png" };
    }

    @Override
    protected int getBodyWidth() {
        // Calls getMetrics on every call, so the size always follows an override.
        return getMetrics()[BODY_WIDTH];
    }

    @Override
    protected int getBodyHeight() {
        return getMetrics()[BODY_HEIGHT];
    }

    @Override
    public void build(RelativeLayout layout) {
        super.build(layout);

        // Both tables are read once here, and all views below share these values.
        int[] m = getMetrics();
        String[] theme = getThemeFiles();

        AdImageView image = new AdImageView(mActivity, m[BODY_WIDTH], m[IMAGE_HEIGHT]);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(m[BODY_WIDTH], m[IMAGE_HEIGHT]);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(imageParams);
        image.setOnClickListener(mListener);
        loadImage(AssetKey.IMAGE1, image);
        layout.addView(image);

        // the mask sits on the foot of the image and holds the app information
        LinearLayout mask = new LinearLayout(mActivity);
        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(m[BODY_WIDTH], m[MASK_HEIGHT]);
        // Places the mask so its bottom lines up with the bottom of the image: an image of 400 and
        // a mask of 80 give a top margin of 320.
        maskParams.topMargin = m[IMAGE_HEIGHT] - m[MASK_HEIGHT];
        maskParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mask.setLayoutParams(maskParams);
        // Centres the icon and the text block vertically inside the mask height.
        mask.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Index 0 of the theme files is the mask drawable.
        mask.setBackgroundDrawable(mAssetsMgr.getThemeDrawable(theme[0]));

        AdImageView icon = new AdImageView(mActivity, m[ICON_WIDTH], m[ICON_HEIGHT]);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(m[ICON_WIDTH], m[ICON_HEIGHT]);
        iconParams.leftMargin = m[MARGIN];
        iconParams.rightMargin = m[MARGIN];
        icon.setLayoutParams(iconParams);
        loadImage(AssetKey.APP_ICON, icon);
        mask.addView(icon);

        LinearLayout info = new LinearLayout(mActivity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(m[TEXT_WIDTH], LinearLayout.LayoutParams.WRAP_CONTENT));
        // Name above description, in the vertical info column. Its width is fixed, so long text is
        // cut off on its single line.
        info.addView(createText(AssetKey.APP_NAME, m[NAME_SIZE]));
        info.addView(createText(AssetKey.APP_DESCRIPTION, m[DESC_SIZE]));
        mask.addView(info);
        // Added after the image, so it draws over the image's lower part.
        layout.addView(mask);

        ImageButton install = createButton(m[INSTALL_WIDTH], m[INSTALL_HEIGHT], theme[1], theme[2],
                RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL);
        // Shares the same listener as the image, so both count as an ad click.
        install.setOnClickListener(mListener);
        layout.addView(install);

        ImageButton close = createButton(m[CLOSE_WIDTH], m[CLOSE_HEIGHT], theme[3], theme[4],
                RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backs out of the activity the view lives in.
                mActivity.onBackPressed();
            }
        });
        layout.addView(close);
    }

    /**
     * A themed button placed by two layout rules, showing the pressed file while touched.
     */
    private ImageButton createButton(int width, int height, String normal, String pressed, int rule1, int rule2) {
        ImageButton button = new ImageButton(mActivity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // Both rules are verbs without an anchor, such as ALIGN_PARENT_TOP or CENTER_HORIZONTAL.
        params.addRule(rule1);
        params.addRule(rule2);
        button.setLayoutParams(params);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        // The normal file is set as the background, and the touch listener gets the pressed and
        // normal drawables to switch between.
        button.setBackgroundDrawable(mAssetsMgr.getThemeDrawable(normal));
        button.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(mAssetsMgr.getThemeDrawable(pressed),
                mAssetsMgr.getThemeDrawable(normal)));
        return button;
    }

    private TextView createText(AssetKey key, int size) {
        TextView text = new TextView(mActivity);
        text.setTextColor(Color.WHITE);
        // The size is taken in raw pixels, as the metrics are already pixel values.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.setSingleLine(true);
        // Without the asset the TextView stays empty but still takes its place in the column.
        if (mProfile.hasAsset(key)) {
            text.setText(((ADProfile.TextAsset) mProfile.getAssets(key)).getText());
        }
        return text;
    }

} // end class
