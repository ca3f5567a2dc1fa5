/*
 * Supplies ad pages for a ViewPager and keeps at most one prefetched ad profile. requestAD(int)
 * creates an empty view for a page. onPageSelected only records the target, and
 * onPageScrollStateChanged applies it at idle by stopping the old ad and starting or filling the
 * new one. Taking a profile through consume schedules the next fetch, failed fetches retry after
 * 250 ms, and onStop cancels both.
 */
package com.torrobex.sdk.ui.helper;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.Dispatcher;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.view.FlipADView;
import com.torrobex.sdk.utility.L;

public class FlipADHelper implements ViewPager.OnPageChangeListener {

    private Activity mActivity = null;
    private FlipADView mActiveAd = null;
    private SparseArray<ADHolder> mADList = null;
    private String mPlacement = null;
    /**
     * Place number sent with each request; it advances once per profile received.
     */
    private int mPlace = 0;
    private Dispatcher mDispatcher = null;
    private int mActivePosition = -1;
    private ADProfile mCachedProfile = null;
    /**
     * Position chosen by onPageSelected and not yet applied; it differs from mActivePosition until
     * the pager becomes idle.
     */
    private int mPendingActiveIndex = -1;
    private Handler mHandler = null;

    public FlipADHelper(Activity activity, String placement) {
        mActivity = activity;
        mHandler = new Handler();
        mPlacement = placement;
        mActiveAd = null;
        mADList = new SparseArray<ADHolder>();
        mPlace = 1;
        mDispatcher = I2WAPIImpl.getInstance(mActivity).getDispatcher();
        mCachedProfile = null;
    }

    public void setActive() {
        I2WAPIImpl.getInstance(mActivity).setActivePlacement(mPlacement);
        requestAD();
    }

    /**
     * Fetches the next profile into the one-slot cache, replacing any profile still there. A
     * failure retries every 250 ms until a fetch succeeds or onStop removes the retry.
     */
    private void requestAD() {
        mDispatcher.requestADProfile(mPlacement, mPlace, new Dispatcher.ADRequestListener() {

            @Override
            public void onReady(ADProfile profile) {
                // Locked on the helper because consume and the page-settle code read and clear the
                // same cache under that lock.
                synchronized (FlipADHelper.this) {
                    mPlace++;
                    mCachedProfile = profile;
                }
            }

            @Override
            public void onFailed() {
                if (Config.IDBG) {
                    L.w(String.format("Failed to request flip ad for placement : %s", mPlacement));
                }

                if (mHandler != null) {
                    mHandler.postDelayed(mRetry, 250);
                }
            }
        });
    }

    private void cancelRequestAD() {
        mDispatcher.cancelRequestADProfilie(mPlacement, mPlace);
    }

    /**
     * Registers a fresh, unfilled view for the page; a second call for the same position replaces
     * the earlier holder.
     */
    public synchronized FlipADView requestAD(int position) {
        FlipADView v = null;
        try {
            v = new FlipADView(mActivity);
            mADList.put(position, new ADHolder(v, position));
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            v = null;
        }
        return v;
    }

    /**
     * A cached profile outside its deliver interval at server time is dropped, not returned.
     * Whenever a profile was cached, the cache is emptied and a new fetch is scheduled 500 ms
     * later; with nothing cached it returns null and schedules nothing.
     */
    public synchronized ADProfile consume() {
        ADProfile profile = null;
        if (mCachedProfile != null) {
            if (!mCachedProfile.isInDeliverInterval(
                    I2WAPIImpl.getInstance(mActivity).getServerBasedTime())) {
                mCachedProfile = null;
                mHandler.postDelayed(mRetry, 500);
            } else {
                profile = mCachedProfile;
                mCachedProfile = null;
                mHandler.postDelayed(mRetry, 500);
            }
        }

        return profile;
    }


    public void onStart() {
        if (mActiveAd != null) {
            mActiveAd.onStart();
        }

        // A fetch is scheduled only when nothing is cached; removing the pending retry first keeps
        // at most one queued.
        if (mCachedProfile == null) {
            mHandler.removeCallbacks(mRetry);
            mHandler.postDelayed(mRetry, 250);
        }
    }

    public void onStop() {
        if (mActiveAd != null) {
            mActiveAd.onStop();
        }

        mHandler.removeCallbacks(mRetry);
        cancelRequestAD();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acting only at idle means a fling across several pages settles just the final one.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            synchronized (FlipADHelper.this) {
                if (mPendingActiveIndex != mActivePosition) {
                    L.w(String.format("Perform sync [%d] -> [%d]",
                            mActivePosition, mPendingActiveIndex));
                    if (mActiveAd != null) {
                        mActiveAd.onStop();
                        mActiveAd = null;
                    }

                    ADHolder holder = mADList.get(mPendingActiveIndex);
                    if (holder != null) {
                        // A page filled earlier is simply restarted. An unfilled page takes the
                        // cached profile, or gets an empty update when none is available. A view
                        // already updated but not ready is left as it is.
                        if (holder.mReady) {
                            holder.mView.onStart();
                            mActiveAd = holder.mView;
                        } else if (!holder.mView.isUpdated()) {
                            ADProfile profile = consume();
                            if (profile != null) {
                                holder.mView.updateView(profile, mPlacement);
                                holder.mView.onStart();
                                mActiveAd = holder.mView;
                                holder.mReady = true;
                            } else {
                                holder.mView.updateView(null, null);
                            }
                        }
                    }

                    // Recorded even when no view is registered at that position, so the same
                    // position is not processed again.
                    mActivePosition = mPendingActiveIndex;
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        L.w(String.format("onPageSelected [%d]", position));
        mPendingActiveIndex = position;
    }

    class ADHolder {
        public FlipADView mView;
        public int mPosition;
        public boolean mReady;

        public ADHolder(FlipADView view, int pos) {
            mView = view;
            mPosition = pos;
            mReady = false;
        }
    }

    private Runnable mRetry = new Runnable() {

        @Override
        public void run() {
            requestAD();
        }
    };
}
