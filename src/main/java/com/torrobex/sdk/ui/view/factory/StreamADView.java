/*
 * Builds the layout for a stream-style ad inside a container supplied by ADView. build() styles
 * the container, adds one fixed-height background panel and then calls buildContent() on that
 * panel, an empty hook that subclasses can override to add the actual ad views. The protected
 * fields for image cards, video, brand and app info are not filled in here. getAssetHeight() gives
 * subclasses an asset height scaled to the stream body width.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.helper.StreamHelper;

import java.util.ArrayList;

public class StreamADView extends ADView {

    protected static final int VIEW_ID_CONTENT = 100;

    private static final String BACKGROUND_COLOR = "#E7E7E7";
    /**
     * Panel height returned by getContentHeight() unless a subclass overrides it.
     */
    private static final int DEFAULT_CONTENT_HEIGHT = 300;

    protected static final int APP_DESCRIPTION_COLOR = Color.parseColor("#999999");

    protected MediaController mMediaPlayer = null;

    protected RelativeLayout mBackground = null;
    protected ImageView mImage = null;

    // Image card
    protected ArrayList<View> mFrames = null;
    protected RelativeLayout mCardLayout = null;

    // Video
    protected TextureView mTextureView = null;
    protected Surface mSurface = null;
    protected ImageView mCover = null;
    protected ImageButton mAudioControl = null;
    protected TextView mCountdownInfo = null;

    // Brand info
    protected ImageView mBrandIcon = null;
    protected TextView mBrandInfo = null;

    // Application information
    protected LinearLayout mAppInfoLayout = null;
    protected TextView mAppName = null;
    protected TextView mAppDesc = null;

    protected StreamHelper.TransientProperties mProps = null;

    public StreamADView(Activity context, PlacementType type, ADProfile profile, IADViewFactory.ADViewListener l) {
        super(context, type, profile, l);
        // The media controller is fetched once per view through I2WAPIImpl.getInstance with the
        // hosting activity.
        mMediaPlayer = I2WAPIImpl.getInstance(context).getMediaPlayer();
    }

    public void setTransientProperties(StreamHelper.TransientProperties props) {
        mProps = props;
    }

    @Override
    public void build(RelativeLayout container) {
        // The base build runs first so that the fields used below, such as mLayoutMgr, mAssetsMgr
        // and mActivity, are used only after it.
        super.build(container);

        container.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        int p = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_PADDING);
        container.setPadding(p, p, p, p);

        RelativeLayout.LayoutParams backgroundParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getContentHeight());
        mBackground = new RelativeLayout(mActivity);
        mBackground.setLayoutParams(backgroundParams);
        mBackground.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("img_bg.9.png"));
        container.addView(mBackground);
        // The content hook runs only after the panel is in the container, so overriding code can
        // add children to a panel that is already attached.
        buildContent(mBackground);
    }

    protected int getContentHeight() {
        return DEFAULT_CONTENT_HEIGHT;
    }

    protected void buildContent(RelativeLayout container) {}

    /**
     * Scales the asset's height to the stream body width while keeping its aspect ratio. For
     * example, a 1280x720 video with a body width of 600 gives 600*720/1280 = 337.5, which the
     * cast truncates to 337.
     */
    protected int getAssetHeight(ADProfile.AssetKey key) {
        int adW = 0;
        int adH = 0;
        ADProfile.Asset asset = mProfile.getAssets(key);
        if (asset.getType() == ADProfile.Asset.Type.IMAGE) {
            ADProfile.ImageAsset ia = (ADProfile.ImageAsset) asset;
            adW = ia.getWidth();
            adH = ia.getHeight();
        } else if (asset.getType() == ADProfile.Asset.Type.VIDEO) {
            ADProfile.VideoAsset va = (ADProfile.VideoAsset) asset;
            adW = va.getWidth();
            adH = va.getHeight();
        } else {
            // Assets that are neither image nor video get no height.
            return 0;
        }

        int bodyWidth = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH);
        return (int) (((float) (bodyWidth * adH))/adW);
    }

}
