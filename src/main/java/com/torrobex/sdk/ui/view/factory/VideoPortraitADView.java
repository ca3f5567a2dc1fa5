/*
 * Shared base for portrait video ads that creates the volume toggle, the replay button and the
 * countdown label from LayoutManager metrics. The constructor sets mShowCountdown once, from the
 * placement type and the layout ratio. createCountdownInfo and subclasses read that flag later.
 * Side margins depend on placement, and the controls add them to their own offsets so they line up
 * with an inset body.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.utility.UIToolkit;

public abstract class VideoPortraitADView extends VideoView {
    public VideoPortraitADView(Activity activity, PlacementType type, ADProfile ad,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
        // Decided once at construction, so it reflects the layout ratio at that moment only.
        mShowCountdown = shouldShowCountdownInfo();
    }


    private boolean shouldShowCountdownInfo() {
        boolean result = true;
        // VIEW placements always show the countdown. Any other placement hides it only for
        // RATIO_15 and RATIO_16; for example, SPLASH with RATIO_16 gives false, and SPLASH with
        // any other ratio gives true.
        if (mType != PlacementType.VIEW) {
            LayoutManager.LayoutRatio ratio = mLayoutMgr.getRatio();
            if (ratio == LayoutManager.LayoutRatio.RATIO_15 || ratio == LayoutManager.LayoutRatio.RATIO_16) {
                result = false;
            }
        }
        return result;
    }


    protected int getSideMargin() {
        int margin = 0;
        switch (mType) {
            // SPLASH and VIEW fall through to the same zero margin; every other type reads
            // MO_BODY_SIDE_MARGIN.
            case SPLASH:
            case VIEW:
                margin = 0;
                break;
            default:
                margin = mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);
                break;
        }

        return margin;
    }


    @Override
    protected View.OnClickListener createVolumeControlListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle rule as the landscape base. Taps count only with no player, or with
                // a player that is playing for this token. The listener is told before mute or
                // unmute runs.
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
                mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_AUDIO_CONTROL_WIDTH),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_AUDIO_CONTROL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Only a left inset is applied, which is zero for SPLASH and VIEW placements.
        params.leftMargin = getSideMargin();

        ImageButton control = new ImageButton(mActivity);
        control.setScaleType(ImageView.ScaleType.FIT_XY);
        control.setLayoutParams(params);
        control.setBackgroundDrawable(mAssetsMgr
                .getThemeDrawable("splash_btn_audio_off.png"));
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
        // A square button sized from one metric, centred horizontally and pushed down by its own
        // top margin. It starts hidden, so owner code has to make it visible.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_REPLAY_SIZE),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_REPLAY_SIZE));
        params.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_REPLAY_MARGIN_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        ImageButton control = new ImageButton(mActivity);
        control.setScaleType(ImageView.ScaleType.FIT_XY);
        control.setLayoutParams(params);
        control.setVisibility(View.GONE);
        control.setOnClickListener(createReplayControlListener());
        control.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_play_nm.png"));
        control.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(
                mAssetsMgr.getThemeDrawable("btn_play_at.png"),
                mAssetsMgr.getThemeDrawable("btn_play_nm.png")));

        return control;
    }


    protected TextView createCountdownInfo() {
        TextView info = null;
        // Returns null when the countdown is off, so callers must check mShowCountdown, or check
        // for null, before adding the result.
        if (!mShowCountdown) {
            info = null;
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.topMargin =
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN);
            // The right inset is the countdown margin plus the side margin: a 12 countdown margin
            // with a 24 side margin gives 36, and with SPLASH or VIEW it is just 12.
            params.rightMargin =
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN)
                            + getSideMargin();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            info = new TextView(mActivity);
            // Kept to one line, with an ellipsis at the end, so a long value cannot wrap.
            info.setMaxLines(1);
            info.setEllipsize(TextUtils.TruncateAt.END);
            info.setTextColor(Color.parseColor("#FFFFFF"));
            info.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE));
            info.setLayoutParams(params);
        }

        return info;
    }
}
