/*
 * Places ads into a scrolling list for one placement. It requests ad profiles from the dispatcher
 * one at a time, lets the app's ADListener choose the row for each, and remembers those rows with
 * their profiles; the views for them come from the shared StreamMgr. Only the helper that
 * StreamMgr marks active plays ads. When scrolling is idle and the helper is not paused, it stops
 * ad views outside the visible rows and starts the one nearest their middle.
 */
package com.torrobex.sdk.ui.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.AbsListView;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.Dispatcher;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.interfaces.ADHelperListener;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.view.InstreamADView;
import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

public class StreamHelper implements ADHelperListener, AbsListView.OnScrollListener {

    /**
     * Fallbacks only; init replaces both with per-placement values from the API.
     */
    private static final int DEFAULT_AD_SERVING_FREQUENCY = 7;
    private static final int DEFAULT_MIN_AD_SERVING_POS = 2;

    private Context mContext = null;
    private Handler mHandler = null;
    private StreamMgr mStreamMgr = null;
    private Dispatcher mDispatcher = null;

    private String mPlacement = null;
    private int mServingFreq = DEFAULT_AD_SERVING_FREQUENCY;
    private int mMinServingPos = DEFAULT_MIN_AD_SERVING_POS;
    /**
     * Placement plus creation time in milliseconds; it names this helper in StreamMgr, in its
     * pooled views and in its dispatcher requests.
     */
    private String mHelperKey = null;

    private int mPlace = 1;
    private ADListener mADListener = null;
    private ADProfile mCachedProfile = null;

    private int mFirstVisiblePosition = -1;
    private int mLastVisiblePosition = -1;
    private int mLastAddedPosition = -1;
    private int mScrollState = SCROLL_STATE_IDLE;

    /**
     * Profiles and their place data, keyed by the list row the listener chose.
     */
    private SparseArray<ADHolder> mADHolders = new SparseArray<ADHolder>();

    /**
     * Set while a request is in flight, so at most one request is outstanding.
     */
    private boolean mIsProcess = false;
    private boolean mFirstPlaceAutoStarted = false;
    private boolean mPaused = false;
    private boolean mServing = false;

    public StreamHelper(Context context, String placement) {
        init(context, placement);
    }

    private void init(Context context, String placement) {
        mContext = context;
        mHandler = new Handler();
        mPlacement = placement;
        mHelperKey = new StringBuilder(String.valueOf(mPlacement))
            .append("_")
            .append(String.valueOf(System.currentTimeMillis()))
            .toString();
        mPlace = 1;

        mServingFreq = I2WAPIImpl.getInstance(mContext).getServingFreq(mPlacement);
        mMinServingPos = I2WAPIImpl.getInstance(mContext).getMinServingPos(mPlacement);
        mServing = I2WAPIImpl.getInstance(mContext).isAdServing();
        // Seeded so the first threshold, mLastAddedPosition + mServingFreq, equals mMinServingPos
        // - 1: with frequency 7 and minimum 2 this value is -6, giving a threshold of 1.
        mLastAddedPosition = mMinServingPos - mServingFreq - 1;

        mStreamMgr = I2WAPIImpl.getInstance(mContext).getStreamManager();
        mDispatcher = I2WAPIImpl.getInstance(mContext).getDispatcher();

        mStreamMgr.registerHelper(this);

        preroll();
    }

    public void reset() {
        // Clears only the remembered ad rows; the place counter and the last added row are kept.
        mADHolders.clear();
    }

    public String getKey() {
        return mHelperKey;
    }

    public List<Integer> getAddedPosition() {
        List<Integer> pos = new ArrayList<Integer>();
        for (int i = 0; i < mADHolders.size(); i++) {
            pos.add(mADHolders.keyAt(i));
        }
        return pos;
    }

    public void onPause() {
        mPaused = true;

        // Views are stopped only if this helper is the active one; either way the paused flag
        // blocks later starts.
        if (mStreamMgr.isActive(this)) {
            mStreamMgr.stop(mHelperKey);
        }
    }

    public void onResume() {
        mPaused = false;

        if (mStreamMgr.isActive(this)) {
            checkIdle();
        }
    }

    public void preroll() {
        if (mServing) {
            if (Config.IDBG) {
                L.w(String.format("[AD_Preroll] : key(%s)", mHelperKey));
            }
            mIsProcess = true;
            mDispatcher.requestADProfile(mHelperKey, mPlacement, mPlace, this);
        }
    }

    /**
     * Returns a view only for rows remembered in mADHolders; other rows get null. For a row at or
     * past the threshold with no request in flight, it starts the next request instead, so ads are
     * fetched as the list is scrolled.
     */
    public InstreamADView getAD(int position) {
        InstreamADView v = null;

        if (mServing) {
            // The context must be an Activity whenever serving is on, or this cast throws.
            Activity activity = (Activity) mContext;

            ADHolder holder = mADHolders.get(position);
            if (holder != null) {
                v = mStreamMgr.getAD(
                        activity, mPlacement, mHelperKey, holder.mProfile, holder.mProps, position);

                if (mStreamMgr.isActive(this)) {
                    // The first-place ad starts itself once. The flag is set even when paused, so
                    // after that the ad is started only through checkIdle.
                    if (!mFirstPlaceAutoStarted && holder.mProps.getPlace() == 1) {
                        if (!mPaused) {
                            v.start();
                        }
                        mFirstPlaceAutoStarted = true;
                    }
                }
            } else {
                if (!mIsProcess && position >= (mLastAddedPosition + mServingFreq)) {
                    mIsProcess = true;
                    mDispatcher.requestADProfile(mHelperKey, mPlacement, mPlace, this);
                }
            }
        }

        return v;
    }

    public int getItemViewType(int position) {
        // -2 marks a row with a pooled ad view and -1 any other row, as reported by StreamMgr.
        return mServing ? mStreamMgr.getItemViewType(mHelperKey, position) : -1;
    }

    public void setActive() {
        I2WAPIImpl.getInstance(mContext).setActivePlacement(mPlacement);
        mStreamMgr.setActive(this);
    }

    /**
     * A profile that arrived before any listener is delivered here, directly on the calling
     * thread.
     */
    public void setListener(ADListener listener) {
        mADListener = listener;

        if (mCachedProfile != null) {
            notifyLoaded(mCachedProfile);
            mCachedProfile = null;
        }
    }

    public void checkIdle() {
        if (!mServing || mScrollState != SCROLL_STATE_IDLE || !mStreamMgr.isActive(this)) {
            return;
        }

        mStreamMgr.stopInvisibleViews(mHelperKey, mFirstVisiblePosition, mLastVisiblePosition);
        InstreamADView adView = mStreamMgr.getVisibleView(
            mHelperKey, mFirstVisiblePosition, mLastVisiblePosition);

        if (adView != null && !mPaused) {
            adView.start();
        }
    }

    private void notifyLoaded(ADProfile profile) {
        // The ad is proposed no earlier than the last visible row: with last visible 10, last
        // added 1 and frequency 7, the target is max(10, 8) = 10.
        int targetPosition = Math.max(mLastVisiblePosition, (mLastAddedPosition + mServingFreq));
        final int finalPosition = mADListener.onADLoaded(targetPosition);

        if (Config.IDBG) {
            L.w(String.format("[AD_Ready] targetPos(%d), finalPos(%d)", targetPosition, finalPosition));
        }

        // -1 from the listener discards the profile, yet the request flag is still cleared and the
        // place still advances.
        if (finalPosition != -1) {
            mLastAddedPosition = finalPosition;
            mADHolders.put(
                mLastAddedPosition,
                new ADHolder(
                    profile,
                    new TransientProperties(mHelperKey, mLastAddedPosition, mPlace)));

            checkIdle();
        }

        mIsProcess = false;
        mPlace++;
    }

    // Implements ADHelperListener
    @Override
    public void onADLoaded(String requestKey, final ADProfile profile) {
        if (mHandler == null) {
            mIsProcess = false;
            return;
        }

        // The request flag stays set, so no further request is made until setListener delivers
        // this profile.
        if (mADListener == null) {
            mCachedProfile = profile;
            return;
        }

        // Posted to the handler so the listener runs on the thread that created the helper.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                notifyLoaded(profile);
            }
        });

    }

    @Override
    public void onFailed(ADProfile profile, int errorCode) {
        // Clearing the flag lets the next getAD past the threshold ask again, with the same place.
        mIsProcess = false;
    }

    @Override
    public void onScroll(AbsListView view, int visiblePos, int visibleItemCount, int totalItemCount) {
        if (visibleItemCount > 0) {
            mFirstVisiblePosition = visiblePos;
            // Stored as one past the last visible row: a first row of 3 with 5 rows visible gives
            // 8.
            mLastVisiblePosition = visiblePos + visibleItemCount;
        } else {
            mFirstVisiblePosition = mLastVisiblePosition = -1;
        }

        // The visible ad is also rechecked when the visible range changes while no scroll is in
        // progress.
        if (mScrollState == SCROLL_STATE_IDLE) {
            checkIdle();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        checkIdle();
    }

    public interface ADListener {
        /**
         * Method for listening when an ad is loaded.
         *
         * @param position  Preferred position for the ad in ListView.
         * @return Actual position. Return -1 to discard the ad, otherwise the position of the ad.
         */
        public int onADLoaded(int position);
    }

    /*
     * Data holder for ad profile
     **/
    class ADHolder {
        public ADProfile mProfile = null;
        public TransientProperties mProps = null;

        public ADHolder(ADProfile profile, TransientProperties props) {
            mProfile = profile;
            mProps = props;
        }
    }

    /*
     * Data holder for transient properties among position and place.
     **/
    public static class TransientProperties {

        public static final int INVALID_PLACE = -1;
        public static final int INVALID_POSITION = -1;

        private String mKey = null;
        private int mPosition = INVALID_POSITION;
        private int mPlace = INVALID_PLACE;
        private boolean mIsEngaged = false;

        /**
         * The key is the helper key plus "_" plus the row, giving one key per ad row of a helper.
         */
        public TransientProperties(String helperKey, int position, int place) {
            mKey = new StringBuilder(String.valueOf(helperKey))
                .append("_")
                .append(position)
                .toString();
            mPosition = position;
            mPlace = place;
            mIsEngaged = false;
        }

        public String getKey() {
            return mKey;
        }

        public int getPosition() {
            return mPosition;
        }

        public int getPlace() {
            return mPlace;
        }

        public boolean isEngaged() {
            return mIsEngaged;
        }

        public void setEngaged(boolean engaged) {
            mIsEngaged = engaged;
        }
    }
}
