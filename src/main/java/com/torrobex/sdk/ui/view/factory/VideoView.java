/*
 * Abstract base for video ads that plays the profile's video file onto a TextureView surface, but
 * only once the view is active (after start) and the surface exists; whichever of the two happens
 * second starts playback. Playback goes through mPlayVideoRunnable. When the player is prepared,
 * mVideoStatusMonitor begins polling until the player reports playing past VIDEO_START_DELAY. Then
 * onVideoStart marks the view as playing and starts mCardAnimationTimer, which reposts itself
 * while onAnimationTick returns true. Completion sets mHasPlayed, so neither start nor a new
 * surface plays the video again automatically. Subclasses supply the replay and volume click
 * listeners and may override isLooping and onAnimationTick.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.torrobex.sdk.ui.view.AdTextureView;
import com.torrobex.sdk.utility.StorageUtility;

public abstract class VideoView extends ADView {
    /**
     * Delay passed to mHandler.postDelayed between card animation ticks; each tick hands
     * onAnimationTick the current playback position.
     */
    protected static final int VIDEO_ANIMATION_INTERVAL = 500;
    /**
     * Position threshold for the status monitor: a reading of 80 reposts the check, and a reading
     * of 120 counts as started.
     */
    protected static final int VIDEO_START_DELAY = 100;
    /**
     * Delay between status-monitor polls, used both for the first poll after prepare and for every
     * repost.
     */
    protected static final long VIDEO_STATUS_MONITOR_INTERVAL = 33;

    /**
     * Obtained through I2WAPIImpl.getInstance in the constructor; every call on it passes the
     * inherited mPlayerToken to address this view's playback.
     */
    protected MediaController mMediaPlayer = null;
    protected AdTextureView mTextureView = null;
    /**
     * Created from the SurfaceTexture when it becomes available, and released and set to null when
     * it is destroyed; mPlayVideoRunnable does nothing while it is null.
     */
    protected Surface mSurface = null;
    protected AdImageView mVideoMaskView = null;

    protected AdImageView mCoverView = null;
    protected ImageButton mAudioControlButton = null;
    protected ImageButton mVideoReplayButton = null;
    protected TextView mCountdownInfo = null;

    /**
     * Read by start to decide whether playback can begin now or must wait for
     * onSurfaceTextureAvailable.
     */
    protected boolean mIsSurfaceTextureAvailable = false;

    /**
     * Starts true, so the first playback runs at volume 0f until unmute is called.
     */
    protected boolean mIsMute = true;
    /**
     * Set only on completion; it blocks automatic playback from start and from a new surface, but
     * a direct call to playVideo still plays.
     */
    protected boolean mHasPlayed = false;
    protected boolean mHasStopVideoManually = false;
    protected boolean mIsPlaying = false;
    /**
     * True from a successful start until stop. It gates playback, the status monitor and whether
     * stop cancels the video.
     */
    protected boolean mIsActive = false;
    protected boolean mIsCardDisplayed = false;

    /**
     * When true, onVideoStart shows mCountdownInfo and onVideoStop hides it.
     */
    protected boolean mShowCountdown = false;

    public VideoView(Activity activity, PlacementType placementType, ADProfile adProfile,
            IADViewFactory.ADViewListener listener) {
        super(activity, placementType, adProfile, listener);

        mMediaPlayer = I2WAPIImpl.getInstance(activity).getMediaPlayer();
    }

    /**
     * Plays only if the parent start succeeds, the surface already exists, this token is not
     * playing and the video has not completed. If the surface is missing,
     * onSurfaceTextureAvailable starts playback later.
     */
    @Override
    public boolean start() {
        if (!super.start()) {
            return false;
        }
        mIsActive = true;

        if (mIsSurfaceTextureAvailable && !mMediaPlayer.isPlaying(mPlayerToken) && !mHasPlayed) {
            playVideo();
        }

        return true;
    }

    /**
     * Mutes first, while the token may still be playing, so that setMute reaches the player. It
     * then drops the pending play and monitor runnables, and cancels the video only if the view
     * was active.
     */
    @Override
    public boolean stop() {
        if (super.stop()) {
            mute();

            if (mHandler != null) {
                mHandler.removeCallbacks(mPlayVideoRunnable);
                mHandler.removeCallbacks(mVideoStatusMonitor);
            }

            if (mIsActive) {
                stopVideo();
            }

            mIsActive = false;
            return true;
        }
        return false;
    }

    /**
     * Passed to the controller's playVideo as the looping flag on every play; false here.
     */
    protected boolean isLooping() {
        return false;
    }

    /**
     * Called by the status monitor once playback is confirmed; the first animation tick is posted
     * immediately rather than delayed.
     */
    protected void onVideoStart() {
        mIsPlaying = true;

        if (mHandler != null) {
            mHandler.post(mCardAnimationTimer);
        }

        if (mShowCountdown && mCountdownInfo != null) {
            mCountdownInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reached on completion, on error while playing, and from stopVideo. Only the status monitor
     * is removed; the animation timer continues until onAnimationTick returns false.
     */
    protected void onVideoStop() {
        mIsPlaying = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mVideoStatusMonitor);
        }

        if (mShowCountdown && mCountdownInfo != null) {
            mCountdownInfo.setVisibility(View.GONE);
        }
    }

    /**
     * The result is returned from mOnErrorListener. mHasPlayed stays false, so a later start or a
     * new surface can try playback again.
     */
    protected boolean onError(MediaPlayer mp, int what, int extra) {
        if (mIsPlaying) {
            onVideoStop();
        }

        return true;
    }

    protected abstract View.OnClickListener createReplayControlListener();

    protected abstract View.OnClickListener createVolumeControlListener();

    /**
     * Runs mPlayVideoRunnable synchronously on the calling thread instead of posting it.
     */
    protected void playVideo() {
        mPlayVideoRunnable.run();
    }

    /**
     * Cancels this token's playback and runs onVideoStop even when playback was never confirmed.
     */
    protected void stopVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.cancelVideo(mPlayerToken);
            onVideoStop();
        }
    }

    /**
     * The flag and the icon always change, but the player is told only while this token is
     * playing. Otherwise the flag takes effect as the initial volume (0f) at the next playVideo.
     */
    protected void mute() {
        mIsMute = true;

        if (mAudioControlButton != null) {
            mAudioControlButton.setBackgroundDrawable(mAssetsMgr
                    .getThemeDrawable("splash_btn_audio_off.png"));
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying(mPlayerToken)) {
                mMediaPlayer.setMute(mIsMute);
            }
        }
    }

    /**
     * Mirror of mute: when nothing is playing, the next playVideo starts at volume 1f.
     */
    protected void unmute() {
        mIsMute = false;

        if (mAudioControlButton != null) {
            mAudioControlButton.setBackgroundDrawable(mAssetsMgr
                    .getThemeDrawable("splash_btn_audio_on.png"));
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying(mPlayerToken)) {
                mMediaPlayer.setMute(mIsMute);
            }
        }
    }

    /**
     * Returning true reposts mCardAnimationTimer after VIDEO_ANIMATION_INTERVAL. For example, a
     * subclass returning playTime < 15000 ticks every 500 until that position; the default false
     * stops after the first tick.
     */
    protected boolean onAnimationTick(int playTime) {
        return false;
    }

    /**
     * Needs both the controller and the surface; without a surface it returns silently, and
     * onSurfaceTextureAvailable retries if the view is active and the video has not completed.
     */
    protected Runnable mPlayVideoRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null || mSurface == null) {
                return;
            }

            // restart from the beginning if this token is already playing
            if (mMediaPlayer.isPlaying(mPlayerToken)) {
                mMediaPlayer.cancelVideo(mPlayerToken);
            }

            // The path is the creative folder joined to the asset's file name, and mute maps to
            // volume 0f while unmute maps to 1f.
            ADProfile.VideoAsset videoAsset = (ADProfile.VideoAsset) mProfile.getAssets(ADProfile.AssetKey.VIDEO);
            mMediaPlayer.playVideo(mPlayerToken, mProfile, mSurface, mIsMute ? 0f : 1f,
                    StorageUtility.getCreativeFolder() + videoAsset.getFileName(), isLooping(),
                    mOnPreparedListener, mOnCompletionListener, mOnErrorListener);
        }
    };

    /**
     * The three listeners forward to the enclosing view, so the overridable onError decides the
     * error result.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            VideoView.this.onPrepared();
        }
    };

    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            VideoView.this.onCompleted(mp);
        }
    };

    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return VideoView.this.onError(mp, what, extra);
        }
    };

    /**
     * Polls only while active, so a stop between the play request and prepare does not launch the
     * monitor.
     */
    private void onPrepared() {
        if (mHandler != null && mIsActive) {
            // poll until playback has actually started
            mHandler.postDelayed(mVideoStatusMonitor, VIDEO_STATUS_MONITOR_INTERVAL);
        }
    }

    /**
     * Marks the video as played before stopping, which keeps start and surface callbacks from
     * replaying it.
     */
    private void onCompleted(MediaPlayer mp) {
        mHasPlayed = true;
        onVideoStop();
    }

    /**
     * Rechecks mIsActive on each poll so that stop ends the loop. A position of 40 reposts after
     * VIDEO_STATUS_MONITOR_INTERVAL; a position of 120 while playing calls onVideoStart and stops
     * polling.
     */
    private Runnable mVideoStatusMonitor = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer == null || mHandler == null || !mIsActive) {
                return;
            }

            if (mMediaPlayer.isPlaying(mPlayerToken)
                    && mMediaPlayer.getCurrentPosition() > VIDEO_START_DELAY) {
                onVideoStart();
            } else {
                mHandler.postDelayed(mVideoStatusMonitor, VIDEO_STATUS_MONITOR_INTERVAL);
            }
        }
    };

    /**
     * Feeds the current position to onAnimationTick and reposts only when the tick returns true
     * and a handler exists.
     */
    protected Runnable mCardAnimationTimer = new Runnable() {
        @Override
        public void run() {
            int playTime = mMediaPlayer.getCurrentPosition();
            if (VideoView.this.onAnimationTick(playTime) && mHandler != null) {
                mHandler.postDelayed(mCardAnimationTimer, VIDEO_ANIMATION_INTERVAL);
            }
        }
    };

    /**
     * Builds the texture view at the given size and ties its surface lifecycle to playback; taps
     * on the video go to the subclass's volume listener.
     */
    protected AdTextureView createTextureView(int inLayoutWidth, int inLayoutHeight) {
        AdTextureView ret = new AdTextureView(mActivity, inLayoutWidth, inLayoutHeight);
        ret.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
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
                // Wraps the texture in a Surface for the player; it plays only when the view is
                // active and the video has not completed, so a surface that appears before start
                // waits for start.
                mSurface = new Surface(surface);
                mIsSurfaceTextureAvailable = true;
                if (!mHasPlayed && mIsActive) {
                    playVideo();
                }
            }
        });

        ret.setOnClickListener(createVolumeControlListener());
        return ret;
    }

    protected void showReplay() {
        // The sticker format never shows the replay button or the mask, while hideReplay hides
        // both for every format.
        if (mProfile.getFormat() != ADProfile.Format.SPLASH_VIDEO_STICKER) {
            if (mVideoReplayButton != null) {
                mVideoReplayButton.setVisibility(View.VISIBLE);
            }

            if (mVideoMaskView != null) {
                mVideoMaskView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideReplay() {
        if (mVideoReplayButton != null) {
            mVideoReplayButton.setVisibility(View.GONE);
        }

        if (mVideoMaskView != null) {
            mVideoMaskView.setVisibility(View.GONE);
        }
    }

    protected void showCover() {
        if (mCoverView != null) {
            mCoverView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideCover() {
        if (mCoverView != null) {
            mCoverView.setVisibility(View.GONE);
        }
    }

    protected void showAudioControlButton() {
        if (mAudioControlButton != null) {
            mAudioControlButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideAudioControlButton() {
        if (mAudioControlButton != null) {
            mAudioControlButton.setVisibility(View.GONE);
        }
    }
}
