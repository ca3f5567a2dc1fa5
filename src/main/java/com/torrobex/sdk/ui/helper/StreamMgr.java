/*
 * Shares a bounded cache of in-stream ad views among all stream helpers, with separate pools of
 * four image views and four video views matched by helper key and row. It records which helper is
 * active. Its methods stop or reset views for a helper or outside a visible range, and pick the
 * visible view nearest the middle to play. Helpers are held weakly by key, and reset destroys
 * every pooled view and clears every live helper.
 */
package com.torrobex.sdk.ui.helper;

import android.app.Activity;
import android.support.v4.view.ViewCompat;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.view.InstreamADView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamMgr {

    /**
     * When a pool is full, adding a view destroys its least recently used one.
     */
    private static final int IMAGE_ADVIEW_POOL_SIZE = 4;
    private static final int VIDEO_ADVIEW_POOL_SIZE = 4;

    private String mActiveKey = null;
    private ViewPool mImagePool = null;
    private ViewPool mVideoPool = null;
    /**
     * Weak references, so registration does not keep a helper alive; entries whose helper is gone
     * are removed when looked up.
     */
    private Map<String, WeakReference<StreamHelper>> mHelpers = null;

    public StreamMgr() {
        mImagePool = new ViewPool(IMAGE_ADVIEW_POOL_SIZE);
        mVideoPool = new ViewPool(VIDEO_ADVIEW_POOL_SIZE);
        mHelpers = new HashMap<String, WeakReference<StreamHelper>>();
    }

    public void registerHelper(StreamHelper helper) {
        mHelpers.put(helper.getKey(), new WeakReference<StreamHelper>(helper));
    }

    public void resetInvisibleVideoView(InstreamADView currentView) {
        mVideoPool.resetInvisibleView(currentView);
    }

    public void resetInvisibleView(InstreamADView currentView) {
        mImagePool.resetInvisibleView(currentView);
        mVideoPool.resetInvisibleView(currentView);
    }

    public int getItemViewType(String key, int position) {
        // True when either pool already has a view for this key and row.
        boolean isInPool = mVideoPool.isInPool(key, position) ||
                mImagePool.isInPool(key, position);
        return isInPool ? -2 : -1;
    }

    /**
     * Reuses the pooled view for this key and row if there is one. Otherwise it builds a view and
     * adds it, which may destroy another view of the same pool. The profile's format chooses the
     * pool.
     */
    public InstreamADView getAD(
            Activity activity, String placement,
            String key, ADProfile profile, StreamHelper.TransientProperties props, int position) {
        InstreamADView v = null;

        ViewPool pool = ADProfile.Format.hasVideoContent(profile.getFormat()) ?
                mVideoPool : mImagePool;

        v = pool.findView(key, position);
        if (v != null) {
            v.touch();
        } else {
            v = new InstreamADView(activity);

            v.initProperties(placement, key, profile, props);

            v.setHasTransientState(false);

            pool.addView(v);
        }

        return v;
    }

    public InstreamADView getVisibleVideoView(String key, int startPosition, int endPosition) {
        return mVideoPool.getVisibleView(key, startPosition, endPosition);
    }

    /**
     * A visible image view wins; the video pool is asked only when there is none.
     */
    public InstreamADView getVisibleView(String key, int startPosition, int endPosition) {
        InstreamADView v = mImagePool.getVisibleView(key, startPosition, endPosition);
        if (v == null) {
            v = mVideoPool.getVisibleView(key, startPosition, endPosition);
        }

        return v;
    }

    /**
     * Stops every view of this key in both pools, whatever rows they cover.
     */
    public void stop(String key) {
        mImagePool.stopView(key);
        mVideoPool.stopView(key);
    }

    public void stopInvisibleViews(String key, int startPosition, int endPosition) {
        mImagePool.stopInvisibleView(key, startPosition, endPosition);
        mVideoPool.stopInvisibleView(key, startPosition, endPosition);
    }

    private StreamHelper getADHelper(String key) {
        StreamHelper helper = null;
        WeakReference<StreamHelper> v = mHelpers.get(key);

        if (v != null) {
            if (v.get() == null) {
                mHelpers.remove(key);
            } else {
                helper = v.get();
            }
        }

        return helper;
    }

    public boolean isActive(StreamHelper helper) {
        return helper.getKey().equals(mActiveKey);
    }

    /**
     * Switching to another helper resets every pooled view whose ad ID is not -1. The new helper
     * then gets an idle check, so its visible ad can start.
     */
    public void setActive(StreamHelper helper) {
        String key = helper.getKey();
        if (!key.equals(mActiveKey)) {
            resetInvisibleView(null);
        }
        mActiveKey = key;
        helper.checkIdle();
    }

    /**
     * Only views of the active helper trigger a check, and only while that helper is still alive.
     */
    public void checkVideoStatus(InstreamADView adView) {
        if (null != mActiveKey && mActiveKey.equals(adView.getKey())) {
            StreamHelper helper = getADHelper(adView.getKey());
            if (helper != null) {
                helper.checkIdle();
            }
        }
    }

    /**
     * Helper entries are first copied to an array, and each live helper's rows are cleared before
     * the map is emptied, so helpers must register again afterwards.
     */
    public void reset() {
        if (mActiveKey != null) {
            stop(mActiveKey);
            mActiveKey = null;
        }

        mImagePool.reset();
        mVideoPool.reset();

        Map.Entry<String, WeakReference<StreamHelper>>[] helpers =
                (Map.Entry<String, WeakReference<StreamHelper>>[])
                        mHelpers.entrySet().toArray(
                                new Map.Entry[mHelpers.keySet().size()]);

        for (Map.Entry<String, WeakReference<StreamHelper>> entry : helpers) {
            if (entry.getValue().get() != null) {
                entry.getValue().get().reset();
            }
        }
        mHelpers.clear();
    }

    class ViewPool {
        private static final int IMPOSSIBLE_DISTANCE = 100000;

        private int mPoolSize = 0;
        private List<InstreamADView> mViews = null;

        public ViewPool(int poolSize) {
            mPoolSize = poolSize;
            mViews = new ArrayList<InstreamADView>(poolSize);
        }

        /**
         * Evicts and destroys the view with the smallest least-used time, taking the first one on
         * ties.
         */
        private void recycle() {
            if (mViews == null || mViews.size() == 0) {
                return;
            }

            InstreamADView recycledView = mViews.get(0);

            // choose the least recently used item
            for (InstreamADView v : mViews) {
                if (recycledView.getLeastUsedTime() > v.getLeastUsedTime()) {
                    recycledView = v;
                }
            }

            mViews.remove(recycledView);
            recycledView.destroy();
        }

        public void reset() {
            for (InstreamADView v : mViews) {
                if (v != null) {
                    v.destroy();
                }
            }

            mViews.clear();
        }

        public void addView(InstreamADView v) {
            if (null != mViews) {
                if (mViews.size() >= mPoolSize) {
                    recycle();
                }

                mViews.add(v);
            }
        }

        public void resetInvisibleView(InstreamADView currentView) {
            // With no current view the compared ID is -1, so every view whose ad ID is not -1 is
            // reset.
            int currentADID = (null == currentView) ? -1 : currentView.getProfile().getADID();

            for (InstreamADView v : mViews) {
                if (v.getProfile().getADID() != currentADID) {
                    v.reset();
                }
            }
        }

        public void stopInvisibleView(String key, int startPosition, int endPosition) {
            for (InstreamADView v : mViews) {
                if (!v.isVisible(key, startPosition, endPosition)) {
                    v.stop();
                }
            }
        }

        public void stopView(String key) {
            for (InstreamADView v : mViews) {
                if (v.getKey().equals(key)) {
                    v.stop();
                }
            }
        }

        public InstreamADView getVisibleView(String key, int startPosition, int endPosition) {
            // Middle of the visible range, floored: rows 3 to 8 give 5.
            int middle = (int) Math.floor((0.5 * startPosition) + (0.5 * endPosition));
            // The start value exceeds any expected distance, so the first visible view within
            // 100000 rows is taken.
            int distance = IMPOSSIBLE_DISTANCE;
            int currentDistance = IMPOSSIBLE_DISTANCE;
            int pos = -1;

            InstreamADView closestView = null;

            for (InstreamADView v : mViews) {
                if (v.isVisible(key, startPosition, endPosition)) {
                    StreamHelper.TransientProperties props = v.getProps();
                    currentDistance = Math.abs(props.getPosition() - middle);

                    // On equal distance the later row wins: with middle 5, rows 4 and 6 are both 1
                    // away and 6 is chosen.
                    if (currentDistance < distance ||
                            (currentDistance == distance &&
                                    pos < props.getPosition())) {
                        closestView = v;
                        distance = currentDistance;
                        pos = props.getPosition();
                    }
                }
            }

            return closestView;
        }

        public boolean isInPool(String key, int position) {
            return null != findView(key, position);
        }

        public InstreamADView findView(String key, int position) {
            InstreamADView match = null;
            for (InstreamADView v : mViews) {
                // Returns the first match in pool order.
                if (v.isMatchPageKey(key, position)) {
                    match = v;
                    break;
                }
            }

            return match;
        }
    }
}
