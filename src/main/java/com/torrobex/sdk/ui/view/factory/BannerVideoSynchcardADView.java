/*
 * Builds a banner with the video in a padded white frame at the left and the end-card images
 * stacked beside it, one of them shown at a time. The constructor works out a start time for each
 * card. build creates the views and the texture listener. Playback starts from whichever comes
 * last, start() or the surface becoming available, because playVideo needs both the player and
 * mSurface. A handler ticker then polls the player's position every CARD_INTERVAL and swaps the
 * visible card. stop() cancels the video, ends the ticker and brings the cover back.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.manager.LayoutManager.LayoutID;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.ADProfile.EffectKey;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.AdImageView;
import com.torrobex.sdk.ui.view.AdTextureView;
import com.torrobex.sdk.utility.StorageUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner with a muted looping video at its left, in a one-pixel frame, and the synch cards
 * beside it. Each card shows from its presentation time on; a time of 0 after the first card
 * spreads the cards evenly over the video. The controller comes from the banner through
 * setMediaPlayer.
 */
public class BannerVideoSynchcardADView extends ADView {

    /**
     * CARDS and TIMES are parallel: TIMES[i] is the effect that gives the start time of CARDS[i].
     */
    private static final AssetKey[] CARDS = { AssetKey.ENDCARD1, AssetKey.ENDCARD2, AssetKey.ENDCARD3 };
    private static final EffectKey[] TIMES = { EffectKey.PRESENTATION_TIME1, EffectKey.PRESENTATION_TIME2,
            EffectKey.PRESENTATION_TIME3 };
    /**
     * Delay between two ticker runs.
     */
    private static final long CARD_INTERVAL = 500;

    /**
     * mCards and mTimes hold only the cards the profile has, in CARDS order, so index i in one
     * matches index i in the other.
     */
    private List<View> mCards = new ArrayList<View>();
    private List<Integer> mTimes = new ArrayList<Integer>();
    private AdImageView mCover = null;
    /**
     * Created when the texture becomes available and released when it is destroyed. A null value
     * makes playVideo do nothing.
     */
    private Surface mSurface = null;

    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity,
                PlacementType type, ADProfile profile, ADViewListener listener) {
            return new BannerVideoSynchcardADView(activity, type, profile, listener);
        }
    } // end class

    public BannerVideoSynchcardADView(Activity activity, PlacementType type, ADProfile profile,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, profile, listener);

        // The cast assumes the VIDEO asset is a VideoAsset. Its duration is the span over which
        // cards without a time are spread.
        int duration = ((ADProfile.VideoAsset) mProfile.getAssets(AssetKey.VIDEO)).getDuration();
        int count = 0;
        for (AssetKey key : CARDS) {
            count += mProfile.hasAsset(key) ? 1 : 0;
        }
        for (int i = 0; i < CARDS.length; i++) {
            if (mProfile.hasAsset(CARDS[i])) {
                // The effect value is floored to an int, and a missing effect counts as 0.
                int time = mProfile.hasEffect(TIMES[i]) ? (int) Math.floor(mProfile.getEffect(TIMES[i])) : 0;
                // A 0 on the first card that is present is kept as is. A 0 on any later card is
                // replaced by an even share: with 3 cards and duration 9000, the second card gets
                // 1/3*9000 = 3000 and the third gets 6000.
                if (mTimes.size() > 0 && time == 0) {
                    time = (int) Math.floor((float) mTimes.size() / count * duration);
                }
                mTimes.add(time);
            }
        }
    }

    @Override
    protected int getBodyWidth() {
        return mLayoutMgr.getMetric(LayoutID.BANNER_WIDTH);
    }

    @Override
    protected int getBodyHeight() {
        return mLayoutMgr.getMetric(LayoutID.BANNER_HEIGHT);
    }

    @Override
    public void build(RelativeLayout layout) {
        super.build(layout);

        int videoWidth = mLayoutMgr.getMetric(LayoutID.BANNER_VIDEO_WIDTH);
        int videoHeight = mLayoutMgr.getMetric(LayoutID.BANNER_VIDEO_HEIGHT);
        int margin = mLayoutMgr.getMetric(LayoutID.BANNER_VIDEO_MARGIN);
        int padding = mLayoutMgr.getMetric(LayoutID.BANNER_VIDEO_PADDING);

        RelativeLayout frame = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                videoWidth + 2 * padding, videoHeight + 2 * padding);
        frameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        frameParams.leftMargin = margin;
        frame.setLayoutParams(frameParams);
        // The id lets each card's RIGHT_OF rule point at the frame.
        frame.setId(100);
        frame.setPadding(padding, padding, padding, padding);
        frame.setBackgroundColor(Color.WHITE);
        frame.setOnClickListener(mListener);

        AdTextureView video = new AdTextureView(mActivity, videoWidth, videoHeight);
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // If start() already ran, this call is the one that starts playback.
                mSurface = new Surface(surface);
                if (mStarted) {
                    playVideo();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (mSurface != null) {
                    mSurface.release();
                }
                mSurface = null;
                // Returning true tells the TextureView the SurfaceTexture may be released now that
                // the Surface wrapping it is gone.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        frame.addView(video);
        mCover = new AdImageView(mActivity, videoWidth, videoHeight);
        mCover.setScaleType(ImageView.ScaleType.FIT_XY);
        loadImage(AssetKey.COVER, mCover);
        frame.addView(mCover);
        layout.addView(frame);

        // The body width minus the framed video and three margins: frame left, card left and one
        // spare. For example, body 320, video 160, padding 2 and margin 8 give 320-160-4-24 = 132.
        int cardWidth = getBodyWidth() - videoWidth - 2 * padding - 3 * margin;
        for (AssetKey key : CARDS) {
            if (mProfile.hasAsset(key)) {
                AdImageView card = new AdImageView(mActivity, cardWidth, videoHeight);
                RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(cardWidth, videoHeight);
                cardParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // Every card gets the same position, so the cards overlap and visibility alone
                // decides which one is seen.
                cardParams.addRule(RelativeLayout.RIGHT_OF, frame.getId());
                cardParams.leftMargin = margin;
                card.setLayoutParams(cardParams);
                card.setScaleType(ImageView.ScaleType.FIT_XY);
                card.setOnClickListener(mListener);
                // Only the first card present starts visible, until the ticker takes over.
                card.setVisibility(mCards.isEmpty() ? View.VISIBLE : View.GONE);
                loadImage(key, card);
                mCards.add(card);
                layout.addView(card);
            }
        }
    }

    private void playVideo() {
        // Quits quietly until both the controller and the surface exist, so it is safe to call
        // from start() and from the texture callback in either order.
        if (mMediaPlayer == null || mSurface == null) {
            return;
        }
        ADProfile.VideoAsset videoAsset = (ADProfile.VideoAsset) mProfile.getAssets(AssetKey.VIDEO);
        mMediaPlayer.playVideo(mPlayerToken, mProfile, mSurface, 0f,
                StorageUtility.getCreativeFolder() + videoAsset.getFileName(), true, null, null, null);
        // Hides the cover that sits over the video. This relies on build having run, as the
        // surface only exists after build.
        mCover.setVisibility(View.GONE);
        // Removing the ticker before posting it keeps a single chain running when playVideo is
        // called twice.
        mHandler.removeCallbacks(mCardTicker);
        mHandler.post(mCardTicker);
    }

    private Runnable mCardTicker = new Runnable() {
        @Override
        public void run() {
            // Ends the chain without rescheduling once the view is stopped or has no controller.
            if (!mStarted || mMediaPlayer == null) {
                return;
            }
            int position = mMediaPlayer.getCurrentPosition();
            int active = 0;
            // Picks the highest index whose time has been reached. Below every time it stays at 0,
            // so the first card shows. With times 0, 3000 and 6000 and position 4200, index 1 is
            // shown.
            for (int i = 0; i < mTimes.size(); i++) {
                if (position >= mTimes.get(i)) {
                    active = i;
                }
            }
            for (int i = 0; i < mCards.size(); i++) {
                mCards.get(i).setVisibility(i == active ? View.VISIBLE : View.GONE);
            }
            // Polls again; the chain runs until stop() removes it or the check above ends it.
            mHandler.postDelayed(this, CARD_INTERVAL);
        }
    };

    @Override
    public boolean start() {
        boolean result = super.start();
        // Plays only when the base class accepted the start and marked the view started.
        if (result && mStarted) {
            playVideo();
        }
        return result;
    }

    @Override
    public boolean stop() {
        boolean result = super.stop();
        // The cover is shown again so the last frame is not left on screen.
        if (result && mMediaPlayer != null) {
            mMediaPlayer.cancelVideo(mPlayerToken);
            mHandler.removeCallbacks(mCardTicker);
            mCover.setVisibility(View.VISIBLE);
        }
        return result;
    }

} // end class
