/*
 * Shared base for landscape video ads that sizes its controls from LandscapeLayoutManager metrics.
 * It builds a volume toggle, a replay button, a skip-in badge with a text label and a close
 * button, each as a standalone view with layout rules for a RelativeLayout parent. Subclasses
 * decide which of these to create, store in the protected fields and add. Replay and close start
 * hidden. The show and hide helpers for close and skip-in check for null first, so they do nothing
 * before those fields are assigned. Body width and height are overridden so inherited sizing code
 * gets the landscape content area.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LandscapeLayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.utility.UIToolkit;

public abstract class VideoLandscapeADView extends VideoView {
    // For landscape
    protected ImageButton mCloseButton = null;
    protected TextView mSkipInfo = null;
    protected RelativeLayout mSkipIn = null;
    protected ImageButton mActionButton = null;
    /**
     * Cleared by the close button just before it triggers back navigation; nothing else in this
     * class sets it.
     */
    protected boolean mIsShowSkipIning = false;

    public VideoLandscapeADView(Activity activity, PlacementType type, ADProfile ad, IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
    }

    @Override
    protected View.OnClickListener createVolumeControlListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles mute only when there is no player yet, or when the player is
                // playing for this view's token; taps while paused or stopped are ignored. The ad
                // listener hears about the change before mute or unmute runs.
                if (mMediaPlayer == null || mMediaPlayer.isPlaying(mPlayerToken)) {
                    mIsMute = !mIsMute;
                    if (mIsMute) {
                        if (mAdListener != null) {
                            mAdListener.onMute();
                        }
                        mute();
                    } else {
                        if (mAdListener != null) {
                            mAdListener.onUnmute();
                        }
                        unmute();
                    }
                }
            }
        };
    }

    protected ImageButton createVolumeControl() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SPLASH_AUDIO_CONTROL_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SPLASH_AUDIO_CONTROL_HEIGHT));
        // Top-left corner, inset from the left edge by the landscape side margin but not from the
        // top.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.leftMargin = getSideMargin();

        ImageButton control = new ImageButton(mActivity);
        control.setScaleType(ImageView.ScaleType.FIT_XY);
        control.setLayoutParams(params);
        control.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("splash_btn_audio_off.png"));
        control.setOnClickListener(createVolumeControlListener());

        return control;
    }


    @Override
    protected View.OnClickListener createReplayControlListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdListener != null) {
                    mAdListener.onReplay();
                }
                unmute();
                playVideo();
            }
        };
    }


    protected ImageButton createReplayButton() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_HEIGHT));
        // Unlike the volume control, this button is inset from both the top and the left by the
        // side margin.
        params.topMargin = getSideMargin();
        params.leftMargin = getSideMargin();
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        ImageButton control = new ImageButton(mActivity);
        control.setScaleType(ImageView.ScaleType.FIT_XY);
        control.setLayoutParams(params);
        // Hidden on creation; nothing in this class makes it visible, so the owning subclass has
        // to show it when replay is offered.
        control.setVisibility(View.GONE);
        control.setOnClickListener(createReplayControlListener());
        control.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_landscape_replay_nm.png"));
        control.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(
                mAssetsMgr.getThemeDrawable("btn_landscape_replay_at.png"),
                mAssetsMgr.getThemeDrawable("btn_landscape_replay_nm.png")));

        return control;
    }

    protected RelativeLayout createSkipIn() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.topMargin = getSideMargin();
        params.rightMargin = getSideMargin();

        // The badge is its own RelativeLayout, so the label can be positioned over the icon
        // independently of the outer parent.
        RelativeLayout container = new RelativeLayout(mActivity);
        container.setLayoutParams(params);

        // The icon uses the same metrics as the container, so it fills the whole badge.
        RelativeLayout.LayoutParams skipinIconParams = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_HEIGHT));
        ImageView skipinIcon = new ImageView(mActivity);
        skipinIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        skipinIcon.setLayoutParams(skipinIconParams);
        skipinIcon.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_landscape_skip_in.png"));

        RelativeLayout.LayoutParams skipinTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The label is vertically centred and right-aligned inside the badge, inset by its own
        // right margin. It is added after the icon, so it draws on top.
        skipinTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
        skipinTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipinTextParams.rightMargin = mLandscapeLayoutMgr.getMetric(
                LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_MARGIN_RIGHT);
        // Kept in mSkipInfo so subclasses can set the label text later; a new TextView starts with
        // empty text.
        mSkipInfo = new TextView(mActivity);
        mSkipInfo.setSingleLine(true);
        mSkipInfo.setTextColor(Color.WHITE);
        mSkipInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLandscapeLayoutMgr.getMetric(
                LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_SIZE));
        mSkipInfo.setLayoutParams(skipinTextParams);

        container.addView(skipinIcon);
        container.addView(mSkipInfo);
        return container;
    }

    protected ImageButton createCloseButton() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_WIDTH),
                mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_HEIGHT));
        // Sits flush in the top-right corner with no margins, the same corner the skip-in badge
        // anchors to with margins.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        ImageButton control = new ImageButton(mActivity);
        control.setScaleType(ImageView.ScaleType.FIT_XY);
        control.setLayoutParams(params);
        control.setVisibility(View.GONE);
        control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    // The flag is cleared first, so it already reads false while the activity's
                    // back handling runs.
                    mIsShowSkipIning = false;
                    mActivity.onBackPressed();
                }
            }
        });
        control.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_landscape_close_nm.png"));
        control.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(
                mAssetsMgr.getThemeDrawable("btn_landscape_close_at.png"),
                mAssetsMgr.getThemeDrawable("btn_landscape_close_nm.png")));

        return control;
    }


    /**
     * Both show and hide helpers skip the call when the field is null, so they are safe to call
     * before the matching create call or in layouts that leave the control out.
     */
    protected void showCloseButton() {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCloseButton() {
        if (mCloseButton != null) {
            mCloseButton.setVisibility(View.GONE);
        }
    }

    protected void showSkipIn() {
        if (mSkipIn != null) {
            mSkipIn.setVisibility(View.VISIBLE);
        }
    }

    protected void hideSkipIn() {
        if (mSkipIn != null) {
            mSkipIn.setVisibility(View.GONE);
        }
    }

    protected int getSideMargin() {
        // Landscape views always use the landscape side margin, unlike the portrait base, where
        // the margin depends on the placement type.
        return mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SIDE_MARGIN);
    }

    @Override
    protected int getBodyWidth() {
        // Overrides the parent body size with the landscape content metrics, so any code calling
        // getBodyWidth or getBodyHeight sizes the video area for landscape.
        return mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH);
    }

    @Override
    protected int getBodyHeight() {
        return mLandscapeLayoutMgr.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT);
    }
}
