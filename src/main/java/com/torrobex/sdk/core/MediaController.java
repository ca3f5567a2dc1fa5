/*
 * Plays one video at a time on a single MediaPlayer, owned by a caller-supplied token. playVideo
 * cancels whatever token is current, configures the player and prepares it asynchronously,
 * starting playback in the prepared callback. Looping is done by hand in the completion callback,
 * so each pass is reported separately. An inner tracker times each pass and reports a video view
 * when the pass ends, is cancelled or is replaced; unmuting marks the pass as engaged. Public
 * methods are synchronized, but the MediaPlayer callbacks read the shared fields without that
 * lock.
 */
package com.torrobex.sdk.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.L;

public class MediaController {
	private MediaPlayer mMediaPlayer = null;
	private VideoTracker mTracker = null;
	/**
	 * Token of the video that owns the player, or null; isPlaying and cancelVideo act only when
	 * the caller's token matches.
	 */
	private String mToken = null;
	private boolean mLooping = false;
	private Context mContext = null;
	/**
	 * Starts muted; the completion callback re-marks engagement on each loop only when this is
	 * false.
	 */
	private boolean mMute = true;

	public MediaController(Context context) {
		mContext = context;
		mTracker = new VideoTracker();
		mMediaPlayer = new MediaPlayer();
	}

	private void trackVideoView(int adid, int engagedTime, int engagedPercentage, boolean audible) {
		I2WAPIImpl.getInstance(mContext).trackVideoView(adid, engagedTime, engagedPercentage, audible);
	}

	synchronized public boolean isPlaying(String token) {
		if (mToken != null && token.equals(mToken) && mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}

		return false;
	}

	synchronized public void setSurface(Surface surface) {
		if (mMediaPlayer == null) {
			return;
		}

		mMediaPlayer.setSurface(surface);
		return;
	}

	synchronized public int getCurrentPosition() {
		if (mMediaPlayer == null) {
			return 0;
		}

		return mMediaPlayer.getCurrentPosition();
	}

	/**
	 * Volume is either 0 or full; muting does not clear engagement already recorded for the
	 * current pass.
	 */
	synchronized public void setMute(boolean mute) {
		float volume = 0;
		if (!mute) {
			volume = 1.0F;
		}

		if (mMediaPlayer == null) {
			return;
		}

		mMediaPlayer.setVolume(volume, volume);
		mMute = mute;
		if (volume > 0 && mTracker != null) {
			mTracker.engage();
		}
	}

	synchronized public void playVideo(final String token,
	                                   final ADProfile profile,
	                                   Surface surface,
	                                   float volume,
	                                   String videoFilePath,
	                                   boolean loop,
	                                   final MediaPlayer.OnPreparedListener prepareListener,
	                                   final MediaPlayer.OnCompletionListener completionListener,
	                                   MediaPlayer.OnErrorListener onErrorListener) {
		try {
			// Cancelling reports the previous view and resets the player to its idle state, which
			// setDataSource below requires.
			if (mToken != null) {
				cancelVideo(mToken);
			}

			if (Config.IDBG) {
				L.w(String.format("PlayVideo[%s] [%d]", token, profile.getADID()));
			}

			// onPlay first reports any pass still being tracked, then starts timing this one.
			mTracker.onPlay(profile);
			if (volume > 0) {
				mTracker.engage();
				mMute = false;
			}
			else {
				mMute = true;
			}
			mToken = token;
			mLooping = loop;
			mMediaPlayer.setSurface(surface);
			mMediaPlayer.setVolume(volume, volume);
			// The player's own looping stays off so that completion fires after every pass and the
			// tracker can split views.
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setOnErrorListener(onErrorListener);
			mMediaPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Reports the finished pass before either handing completion to the
							// caller or restarting.
							mTracker.onStop();
							if (!mLooping) {
								if (completionListener != null) {
									completionListener.onCompletion(mp);
								}
							}
							else {
								mTracker.onPlay(profile);
								if (!mMute) {
									mTracker.engage();
								}
								// Restart from the start; the tracker has just begun a fresh pass
								// with a new start time.
								mp.seekTo(0);
								mp.start();
							}
						}
					}
			);

			mMediaPlayer.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							if (prepareListener != null) {
								prepareListener.onPrepared(mp);
							}
						}
					}
			);
			mMediaPlayer.setDataSource(videoFilePath);
			// Returns at once; playback begins in the prepared callback above, and errors surface
			// through the error listener.
			mMediaPlayer.prepareAsync();
		}
		catch (Exception e) {
			L.e(e);
			// The video never plays: no view is tracked for it, the token is dropped and the
			// caller hears the error.
			mTracker.mADID = VideoTracker.INVALID_ADID;
			mToken = null;
			mMediaPlayer.reset();
			if (onErrorListener != null) {
				onErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	/**
	 * Tokens other than the current one are ignored, so a stale owner cannot stop a newer video.
	 */
	synchronized public void cancelVideo(String token) {
		if (mToken == null || !mToken.equals(token)) {
			return;
		}

		mToken = null;

		if (Config.IDBG) {
			L.w(String.format("CancelVideo[%s]", token));
		}

		// Reports the cut-short pass, using wall time elapsed since it started.
		mTracker.onStop();

		mMute = true;
		mMediaPlayer.stop();
		mMediaPlayer.reset();
		return;
	}

	class VideoTracker {

		/**
		 * Marks that no pass is being tracked, so generateEvent reports nothing.
		 */
		private static final int INVALID_ADID = -1;

		private int mADID = INVALID_ADID;
		private int mTotalTime = 0;
		private long mStartTime = 0;
		private boolean mEngaged = false;

		public VideoTracker() {
		}

		public void onPlay(ADProfile profile) {
			generateEvent();

			mADID = profile.getADID();
			mTotalTime = getVideoDuration(profile);
			mStartTime = System.currentTimeMillis();
			mEngaged = false;
		}

		public void onStop() {
			generateEvent();

			mADID = INVALID_ADID;
			mTotalTime = 0;
			mStartTime = 0;
		}

		public void engage() {
			mEngaged = true;
		}

		private int getVideoDuration(ADProfile profile) {
			// The duration is compared directly with elapsed milliseconds in generateEvent; a
			// profile without a video asset fails here.
			ADProfile.VideoAsset video = (ADProfile.VideoAsset)profile.getAssets(ADProfile.AssetKey.VIDEO);
			return video.getDuration();
		}

		private void generateEvent() {
			if (mADID == INVALID_ADID) {
				return;
			}

			long endTime = System.currentTimeMillis();
			// With a duration of 15000 and a stop after 6000, engagedTime is 6000 and the
			// percentage ceil(40.0) = 40; after 20000 it is capped at 15000, giving 100. A zero
			// duration gives 0/0 = NaN, which casts to 0.
			int engagedTime = Math.min((int)(endTime - mStartTime), mTotalTime);
			int engagedPercentage = (int)Math.ceil(100.0F * engagedTime / mTotalTime);

			trackVideoView(mADID, engagedTime, engagedPercentage, mEngaged);
		}
	}
}
