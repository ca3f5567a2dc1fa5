/*
 * Reports app sessions from activity lifecycle calls by counting activities that are resumed but
 * not yet paused. The first resume with no open session opens one and records its start time. When
 * the count falls to zero, a check runs two seconds later; it closes the session with its length
 * in milliseconds only if the count is still zero by then.
 */
package com.torrobex.sdk.ui.helper;

import android.os.Handler;

public class AppStateHelper {

    private Handler mHandler = null;
    private int mRefCount = 0;
    private long mStartTime = 0;
    private AppLifeCycleCallback mCallback = null;

    private static final int ACTIVITY_TRANSITION_THRESHOLD = 2000;

    private Runnable mSessionGuard = new Runnable() {

        @Override
        public void run() {
            if (mRefCount == 0) {
                if (mCallback != null) {
                    mCallback.onSessionClose((int) (System.currentTimeMillis() - mStartTime));
                }
                mStartTime = 0;
            }
        }
    };

    public AppStateHelper(AppLifeCycleCallback callback) {
        mHandler = new Handler();
        mCallback = callback;
    }

    public void onActivityResume() {
        // The old count is compared here. A nonzero start time means a session is still open
        // during the grace period, so a resume then opens nothing new, and its count of 1 makes
        // the pending check do nothing.
        if (mRefCount++ == 0 && mStartTime == 0) {
            if (mCallback != null) {
                mCallback.onSessionOpen();
            }

            mHandler.removeCallbacks(mSessionGuard);
            mStartTime = System.currentTimeMillis();
        }
    }

    public void onActivityPause() {
        if (--mRefCount == 0) {
            mHandler.removeCallbacks(mSessionGuard);
            mHandler.postDelayed(mSessionGuard, ACTIVITY_TRANSITION_THRESHOLD);
        }
    }

    public interface AppLifeCycleCallback {
        void onSessionOpen();
        void onSessionClose(int duration);
    }
}
