/*
 * Builds a portrait video ad whose lower part is a tappable app card that shows the app name and
 * description over the video. build stacks these views inside the given container: the video
 * surface, an optional cover image, a dimming mask, the card, volume and replay buttons, and an
 * optional countdown. Their sizes come from layout metrics chosen by the placement type. The
 * inherited playback callbacks then toggle the cover and the replay button. Each animation tick
 * while playing refreshes the countdown from the video duration minus the current position, and
 * the nested ViewFactory lets callers create this view through IADViewFactory.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager.LayoutID;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.ADProfile.TextAsset;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;

public class VideoAppCardADView extends VideoPortraitADView {

    /**
     * Grey text color applied to the description line; the app name above it is drawn in black.
     */
    protected static final int APP_DESCRIPTION_COLOR = Color.parseColor("#999999");

    /**
     * Card container and its text views, created in build and null until build runs.
     */
    private RelativeLayout mCardLayout = null;
    private LinearLayout mAppInfoLayout = null;
    private TextView mAppName = null;
    private TextView mAppDesc = null;

    public VideoAppCardADView(Activity activity, PlacementType type,
            ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    @Override
    protected int getBodyHeight() {
        // Starts at 0, so any placement type other than MULTIOFFER, SPLASH or VIEW yields a zero
        // body height.
        int h = 0;

        switch (mType) {
            case MULTIOFFER:
                h = mLayoutMgr.getMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT);
                break;
            case SPLASH:
                h = mLayoutMgr.getMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT);
                break;
            case VIEW:
                h = mLayoutMgr.getMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT);
                break;
        }

        return h;
    }

    /**
     * Image view sized to the video body and drawn with FIT_START so the picture anchors top-left;
     * the cover and the mask both use it, so they line up with the video surface.
     */
    private AdImageView createBodyImageView() {
        AdImageView image = new AdImageView(mActivity, getBodyWidth(), getBodyHeight());
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setLayoutParams(createBodyLayout());

        return image;
    }

    /**
     * Fills the parent but keeps the shared side margin on both edges, so the video, cover and
     * mask all get the same horizontal inset.
     */
    private RelativeLayout.LayoutParams createBodyLayout() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.leftMargin = params.rightMargin = getSideMargin();

        return params;
    }

    private int getCardHeight() {
        int h;

        // Unlike getBodyHeight, every type other than MULTIOFFER and VIEW falls to the splash
        // metric, so SPLASH and any unlisted type get SO_VIDEO_APPCARD_CARD_HEIGHT.
        switch (mType) {
            case MULTIOFFER:
                h = mLayoutMgr.getMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT);
                break;
            case VIEW:
                h = mLayoutMgr.getMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT);
                break;
            default:
                h = mLayoutMgr.getMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT);
                break;
        }

        return h;
    }

    @Override
    public void build(RelativeLayout container) {
        super.build(container);

        mTextureView = createTextureView(getBodyWidth(), getBodyHeight());
        mTextureView.setLayoutParams(createBodyLayout());
        // The cover is optional here: without a COVER asset, mCoverView is never created and is
        // left out of the container below.
        if (mProfile.hasAsset(AssetKey.COVER)) {
            mCoverView = createBodyImageView();
            loadImage(AssetKey.COVER, mCoverView);
        }

        // semi-transparent black mask over the video; tapping it controls replay
        mVideoMaskView = createBodyImageView();
        mVideoMaskView.setBackgroundColor(Color.BLACK);
        // Drawable alpha runs from 0 to 255, so 50 gives a light tint of roughly one fifth
        // opacity.
        mVideoMaskView.getBackground().setAlpha(50);
        mVideoMaskView.setOnClickListener(createReplayControlListener());

        // The card spans the body width with its own height, centered horizontally and pinned to
        // the container bottom so it overlaps the lower edge of the video.
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
                getBodyWidth(), getCardHeight());
        cardParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cardParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mCardLayout = new RelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardParams);
        mCardLayout.setBackgroundDrawable(mAssetsMgr
                .getThemeDrawable("splash_btn_download_nm.jpg"));
        mCardLayout.setOnClickListener(mListener);
        // swap the card background while pressed and fire the click on release
        mCardLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundDrawable(mAssetsMgr
                                .getThemeDrawable("splash_btn_download_at.jpg"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundDrawable(mAssetsMgr
                                .getThemeDrawable("splash_btn_download_nm.jpg"));
                        mListener.onClick(v);
                        break;
                    // A cancelled gesture restores the normal drawable without firing a click.
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundDrawable(mAssetsMgr
                                .getThemeDrawable("splash_btn_download_nm.jpg"));
                        break;
                }

                // Consuming every event stops the view's own click handling, so the click reaches
                // mListener only through the explicit call on ACTION_UP.
                return true;
            }
        });

        RelativeLayout.LayoutParams appInfoParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Vertically centered in the card and inset from its left edge by the app-name margin
        // metric.
        appInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        appInfoParams.leftMargin = mLayoutMgr
                .getMetric(LayoutID.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        mAppInfoLayout = new LinearLayout(mActivity);
        mAppInfoLayout.setOrientation(LinearLayout.VERTICAL);
        mAppInfoLayout.setLayoutParams(appInfoParams);

        RelativeLayout.LayoutParams appNameParams = new RelativeLayout.LayoutParams(
                mLayoutMgr
                        .getMetric(LayoutID.SPLASH_APPCARD_TEXT_AREA_WIDTH),
                LayoutParams.WRAP_CONTENT);
        appNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameParams.leftMargin = mLayoutMgr
                .getMetric(LayoutID.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
        mAppName = new TextView(mActivity);
        mAppName.setId(101);
        mAppName.setSingleLine(true);
        mAppName.setEllipsize(TextUtils.TruncateAt.END);
        mAppName.setTextColor(Color.BLACK);
        // The unit is raw pixels, so the layout metric is used as a pixel size with no density
        // scaling.
        mAppName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutID.SPLASH_APPCARD_APPNAME_TEXT_SIZE));
        mAppName.setLayoutParams(appNameParams);
        final TextAsset name = (TextAsset)mProfile
                .getAssets(AssetKey.APP_NAME);
        mAppName.setText(name.getText());

        mAppDesc = new TextView(mActivity);
        // The description wraps to at most two lines and is cut with an ellipsis after that, while
        // the name above stays on one ellipsized line.
        mAppDesc.setMaxLines(2);
        mAppDesc.setEllipsize(TextUtils.TruncateAt.END);
        mAppDesc.setTextColor(APP_DESCRIPTION_COLOR);
        mAppDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutID.SPLASH_APPCARD_APPDESC_TEXT_SIZE));
        final TextAsset desc = (TextAsset)mProfile
                .getAssets(AssetKey.APP_DESCRIPTION);
        mAppDesc.setText(desc.getText());

        // The name is added first, so the vertical LinearLayout places it above the description.
        mAppInfoLayout.addView(mAppName);
        mAppInfoLayout.addView(mAppDesc);

        mCardLayout.addView(mAppInfoLayout);

        mAudioControlButton = createVolumeControl();
        mVideoReplayButton = createReplayButton();

        // Insertion order sets the stacking, with later views drawn on top: the mask covers the
        // video and cover, and the card and buttons sit above the mask where they stay tappable.
        container.addView(mTextureView);
        if (mCoverView != null) {
            container.addView(mCoverView);
        }
        container.addView(mVideoMaskView);
        container.addView(mCardLayout);
        container.addView(mAudioControlButton);
        container.addView(mVideoReplayButton);
        if (mShowCountdown) {
            mCountdownInfo = createCountdownInfo();
            // The label starts at the full duration; for example, 15400 ms gives 15400 / 1000 = 15
            // in integer division, shown as "15 sec".
            int remainTime = ((VideoAsset)mProfile.getAssets(AssetKey.VIDEO)).getDuration();
            mCountdownInfo.setText(String.format("%d sec", (int)Math.floor(remainTime / 1000)));
            container.addView(mCountdownInfo);
        }
    }

    @Override
    protected void onVideoStart() {
        super.onVideoStart();

        // Once playback starts, the cover and the replay button are hidden so the video shows
        // through.
        hideCover();
        hideReplay();
    }

    @Override
    protected void onVideoStop() {
        super.onVideoStop();

        showCover();
        // After a completed play the replay button is offered; otherwise it stays hidden and the
        // sound is muted.
        if (true == mHasPlayed) {
            showReplay();
        } else {
            hideReplay();
            mute();
        }
    }

    private void updateCountdown(int pos) {
        // For example, a duration of 15000 and a position of 6200 leave 8800 ms, shown as "8 sec".
        int remainTime = ((VideoAsset)mProfile.getAssets(AssetKey.VIDEO)).getDuration() - pos;
        mCountdownInfo.setText(String.format("%d sec", (int)Math.floor(remainTime / 1000)));
    }

    @Override
    protected boolean onAnimationTick(int currentPosition) {
        // Reports true only while the media player exists and is playing for this view's token,
        // and only then is the countdown refreshed.
        boolean active = false;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            active = true;
            if (mShowCountdown) {
                updateCountdown(currentPosition);
            }
        }

        return active;
    }

    /**
     * Creates VideoAppCardADView instances for callers that work through IADViewFactory.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile profile,
                ADViewListener listener) {
            return new VideoAppCardADView(activity, type, profile, listener);
        }
    }
}
