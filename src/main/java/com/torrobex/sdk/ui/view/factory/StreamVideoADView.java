/*
 * Plays a stream ad's video on a TextureView and keeps the cover, countdown and mute controls in
 * step with playback. Playback begins once two things are true: start() has marked the view
 * active, and the texture listener has made a Surface. Whichever happens second calls playVideo.
 * After the player reports prepared, a monitor polls until the position passes a start threshold;
 * onVideoStart then hides the cover and starts a countdown tick. Completion, a handled error or
 * stop() run onVideoStop, which shows the cover again. Mute state lives in mIsMute and reaches the
 * player only while it is playing.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderImageView;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;
import com.torrobex.sdk.utility.StorageUtility;

public abstract class StreamVideoADView extends StreamADView {

    /**
     * Period in ms of mCardAnimationTimer; the countdown text is refreshed at this rate.
     */
    private static final int VIDEO_ANIMATION_INTERVAL = 500;
    /**
     * Position in ms that getCurrentPosition must exceed before playback counts as started.
     */
    private static final int VIDEO_START_DELAY = 100;

    /**
     * Set when the texture listener has built mSurface and cleared when the surface is destroyed;
     * start() reads it so it does not play into a missing surface.
     */
    protected boolean mIsSurfaceTextureAvailable = false;
    /**
     * Starts true, and playVideo forces it back to true, so each new playback begins at volume 0.
     */
    protected boolean mIsMute = true;
    protected boolean mHasStopVideoManually = false;
    protected boolean mIsPlaying = false;
    /**
     * True from a successful start() until stop(); the prepared, monitor and surface callbacks
     * check it so late events cannot restart playback on a stopped view.
     */
    protected boolean mIsActive = false;

    /**
     * Poll period in ms for mVideoStatusMonitor, roughly 30 checks per second.
     */
    private static final long VIDEO_STATUS_MONITOR_INTERVAL = 33;

    /**
     * Returns without effect until both player and Surface exist. Any playback already under this
     * view's token is cancelled first, so running this again restarts the video rather than
     * starting a second one. Volume is 0.0 or 1.0 from mIsMute.
     */
    protected Runnable mPlayVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null || mSurface == null) {
                return;
            }

            if (mMediaPlayer.isPlaying(mPlayerToken)) {
                mMediaPlayer.cancelVideo(mPlayerToken);
            }

            // The cast requires the VIDEO asset to be a VideoAsset; its file name is appended to
            // the creative folder path to form the source.
            ADProfile.VideoAsset video = (ADProfile.VideoAsset) mProfile.getAssets(ADProfile.AssetKey.VIDEO);

            mMediaPlayer.playVideo(mPlayerToken,
                    mProfile,
                    mSurface,
                    mIsMute ? 0.0f : 1.0f,
                    StorageUtility.getCreativeFolder() + video.getFileName(),
                    isLooping(),
                    mOnPreparedListener,
                    mOnCompletionListener,
                    mOnErrorListener);
        }
    };

    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            StreamVideoADView.this.onPrepared();
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            StreamVideoADView.this.onCompleted(mp);
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return StreamVideoADView.this.onError(mp, what, extra);
        }
    };

    /**
     * Re-posts itself every 33 ms until the player is playing and past 100 ms, then calls
     * onVideoStart once and stops polling. For example, a check at 66 ms posts again, and a check
     * at 132 ms fires. It also stops quietly once the view is inactive or the handler is gone.
     */
    private Runnable mVideoStatusMonitor = new Runnable() {

        @Override
        public void run() {
            if (mMediaPlayer != null && mHandler != null && mIsActive) {
                if (mMediaPlayer.isPlaying(mPlayerToken) &&
                        mMediaPlayer.getCurrentPosition() > VIDEO_START_DELAY) {
                    StreamVideoADView.this.onVideoStart();

                } else {
                    mHandler.postDelayed(mVideoStatusMonitor, VIDEO_STATUS_MONITOR_INTERVAL);
                }
            }
        }
    };

    /**
     * Keeps re-posting itself every 500 ms for as long as onAnimationTick returns true, which is
     * while the player reports playing. It stops on its own after that, so nothing has to remove
     * it.
     */
    protected Runnable mCardAnimationTimer = new Runnable() {

        @Override
        public void run() {
            int position = mMediaPlayer.getCurrentPosition();

            if (StreamVideoADView.this.onAnimationTick(position)) {
                if (mHandler != null) {
                    mHandler.postDelayed(mCardAnimationTimer, VIDEO_ANIMATION_INTERVAL);
                }
            }
        }
    };

    public StreamVideoADView(Activity activity, PlacementType type, ADProfile profile, IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);
    }

    /**
     * Fails, and changes nothing, if the base start fails. Otherwise it marks the view active and
     * plays now if the surface is ready and nothing is playing; if the surface is not ready,
     * onSurfaceTextureAvailable starts playback later.
     */
    @Override
    public boolean start() {
        boolean result = false;

        if (!super.start()) {
            return result;
        }

        result = true;

        mIsActive = true;

        if (mIsSurfaceTextureAvailable &&
                !mMediaPlayer.isPlaying(mPlayerToken)) {
            playVideo();
        }

        return result;
    }

    /**
     * Mutes first, then removes queued play and monitor callbacks so a pending monitor cannot call
     * onVideoStart after stopping. Cancelling happens only if the view was active, and mIsActive
     * is cleared last.
     */
    @Override
    public boolean stop() {
        boolean result = false;

        if (!super.stop()) {
            return result;
        }

        mute();

        if (mHandler != null) {
            mHandler.removeCallbacks(mPlayVideoRunnable);
            mHandler.removeCallbacks(mVideoStatusMonitor);
        }

        if (mIsActive) {
            stopVideo();
        }

        mIsActive = false;

        result = true;

        return result;
    }

    /**
     * Starts the monitor only while active; onVideoStart waits until the monitor sees the position
     * move past VIDEO_START_DELAY.
     */
    private void onPrepared() {
        if (mHandler != null && mIsActive) {
            mHandler.postDelayed(mVideoStatusMonitor, VIDEO_STATUS_MONITOR_INTERVAL);
        }
    }

    private void onCompleted(MediaPlayer mp) {
        onVideoStop();
    }

    /**
     * Passed to the player on every play. A subclass returning false gets a completion callback at
     * the end, which runs onVideoStop.
     */
    protected boolean isLooping() {
        return true;
    }

    /**
     * Reached once per playback from the monitor. Posting the timer right away fills the countdown
     * text before it becomes visible.
     */
    protected void onVideoStart() {
        mIsPlaying = true;

        if (mHandler != null) {
            mHandler.post(mCardAnimationTimer);
        }

        if (mCountdownInfo != null) {
            mCountdownInfo.setVisibility(View.VISIBLE);
        }

        hideCover();
    }

    /**
     * Removes only the monitor; the animation timer ends itself once onAnimationTick sees the
     * player not playing. The cover is shown again over the texture.
     */
    protected void onVideoStop() {
        mIsPlaying = false;

        if (mHandler != null) {
            mHandler.removeCallbacks(mVideoStatusMonitor);
        }

        if (mCountdownInfo != null) {
            mCountdownInfo.setVisibility(View.GONE);
        }

        showCover();
    }

    /**
     * Resets the UI only if playback had reached onVideoStart. Returning true marks the error as
     * handled under the MediaPlayer listener contract.
     */
    protected boolean onError(MediaPlayer mp, int what, int extra) {
        if (mIsPlaying) {
            onVideoStop();
        }

        return true;
    }

    /**
     * Resets to muted, then runs the play runnable synchronously on the caller's thread. An
     * earlier unmute is therefore overridden by each new playback.
     */
    protected void playVideo() {
        mIsMute = true;
        mPlayVideoRunnable.run();
    }

    /**
     * Cancels this token's playback and restores the cover even if nothing was playing; it does
     * nothing when there is no player.
     */
    protected void stopVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.cancelVideo(mPlayerToken);

            onVideoStop();
        }
    }

    protected void showCover() {
        if (mCover != null) {
            mCover.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCover() {
        if (mCover != null) {
            mCover.setVisibility(View.GONE);
        }
    }

    /**
     * The flag and button icon always change, but the player is told only while it is playing.
     * Otherwise the flag takes effect as the volume of the next play.
     */
    protected void mute() {
        mIsMute = true;

        if (mAudioControl != null) {
            mAudioControl.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_audio_off.png"));
        }

        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            mMediaPlayer.setMute(mIsMute);
        }
    }

    protected void unmute() {
        mIsMute = false;

        if (mAudioControl != null) {
            mAudioControl.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_audio_on.png"));
        }

        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            mMediaPlayer.setMute(mIsMute);
        }
    }

    /**
     * Does nothing when no countdown label was created.
     */
    private void updateCountdown(int position) {
        if (mCountdownInfo == null) {
            return;
        }

        ADProfile.VideoAsset video = (ADProfile.VideoAsset) mProfile.getAssets(ADProfile.AssetKey.VIDEO);
        // Remaining time in ms. For example, duration 15000 and position 3700 give 11300, and
        // integer division shows "11 sec"; an overrun of -500 gives "0 sec".
        int timeLeft = video.getDuration() - position;

        mCountdownInfo.setText(String.format("%d sec", (int) Math.floor(timeLeft / 1000)));
    }

    /**
     * Returns whether the timer should keep ticking; the countdown is updated only while the
     * player reports playing.
     */
    protected boolean onAnimationTick(int position) {
        boolean result = false;

        if (mMediaPlayer != null && mMediaPlayer.isPlaying(mPlayerToken)) {
            result = true;

            updateCountdown(position);
        }

        return result;
    }

    /**
     * Called at the start of each tap that mAudioHandler acts on, before mute is toggled.
     */
    protected void onVideoClick() {
        // do nothing here by default
        // child class can override this
    }

    /**
     * Builds a body-width wrapper, sized to the video asset's height, holding a new TextureView
     * that fills it. The wrapper gets the id that other views lay out against. Its surface
     * listener creates and releases mSurface and starts playback when a surface appears while the
     * view is active.
     */
    protected RelativeLayout createTextureView(TextureView textureView) {

        /* Video Texture Layout */

        RelativeLayout.LayoutParams tvWrapperParam = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                getAssetHeight(ADProfile.AssetKey.VIDEO));
        tvWrapperParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tvWrapperParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvWrapperParam.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        BorderRelativeLayout tvWrapper = new BorderRelativeLayout(mActivity);
        tvWrapper.setLayoutParams(tvWrapperParam);
        // VIEW_ID_CONTENT is what the card layout in subclasses places itself BELOW.
        tvWrapper.setId(VIEW_ID_CONTENT);
        tvWrapper.setPadding(0, 0, 1, 1);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextureView tv = new TextureView(mActivity);
        tv.setLayoutParams(params);

        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            // The Surface made from the texture is released here, and returning true lets the
            // TextureView release the SurfaceTexture itself.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mIsSurfaceTextureAvailable = false;
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // A new Surface wraps each texture that becomes available;
                // onSurfaceTextureDestroyed releases it, so a new texture gets its own Surface.
                mSurface = new Surface(surface);
                mIsSurfaceTextureAvailable = true;

                if (mIsActive) {
                    StreamVideoADView.this.playVideo();
                }
            }
        });
        // Tapping the video toggles mute, the same as the audio button does.
        tv.setOnClickListener(mAudioHandler);

        tvWrapper.addView(tv);
        return tvWrapper;
    }

    /**
     * Uses the same width, top alignment and top margin as the video wrapper so it sits over the
     * video. Its height comes from the COVER asset, and FIT_XY stretches the image to fit.
     */
    protected ImageView createCover() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                getAssetHeight(ADProfile.AssetKey.COVER));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        ImageView view = new BorderImageView(mActivity);
        view.setBackgroundColor(Color.WHITE);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(params);

        loadImage(ADProfile.AssetKey.COVER, view);

        return view;
    }

    /**
     * Starts with the audio-off icon, matching mIsMute's initial true.
     */
    protected ImageButton createAudioControl() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_AUDIO_CONTROL_WIDTH),
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_AUDIO_CONTROL_HEIGHT));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        ImageButton view = new ImageButton(mActivity);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setLayoutParams(params);
        view.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_audio_off.png"));
        view.setOnClickListener(mAudioHandler);

        return view;
    }

    /**
     * Only the label is built here; onVideoStart and onVideoStop toggle its visibility and
     * onAnimationTick fills its text.
     */
    protected TextView createCountdownInfo() {
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        labelParams.topMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);
        labelParams.rightMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        TextView view = new TextView(mActivity);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextColor(Color.parseColor("#FFFFFF"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_VIDEO_COUNTDOWN_TEXT_SIZE));
        view.setLayoutParams(labelParams);

        return view;
    }

    /**
     * Acts only when the player is absent or playing, so taps while a video is loading or stopped
     * are ignored. Each handled tap flips mIsMute, tells the listener, then calls mute() or
     * unmute().
     */
    private View.OnClickListener mAudioHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mMediaPlayer == null || mMediaPlayer.isPlaying(mPlayerToken)) {
                StreamVideoADView.this.onVideoClick();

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
