/*
 * Shows one ad page inside a multi-offer pager. The page's ad profile, placement name, ad key and
 * page index are stored as arguments by init and read back in onCreateView, where a view factory
 * builds an ADView whose start, click, mute and replay callbacks become tracking events. A page
 * listener registered with the activity's delegate starts playback only when this page is the
 * active one and the pager has settled. It stops playback on back, close or deactivation. Pages
 * away from the active one build their ad layout after a delay that grows with their distance, and
 * the built root is kept weakly so a recreated view can reuse it.
 */
package com.torrobex.sdk.ui.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.interfaces.I2WAdEventDelegate;
import com.torrobex.sdk.interfaces.PageEventListener;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.ui.view.factory.ADView;
import com.torrobex.sdk.ui.view.factory.IADViewFactory;
import com.torrobex.sdk.ui.view.factory.ViewFactory;
import com.torrobex.sdk.utility.L;

import java.lang.ref.WeakReference;

public class SplashFragment extends Fragment {
    /**
     * Keys under which init stores the fragment arguments and initializeParams reads them back.
     */
    private static final String DATA_KEY_PROFILE = "profile";
    private static final String DATA_KEY_PLACEMENT = "placement";
    private static final String DATA_KEY_ADKEY = "adkey";
    private static final String DATA_KEY_INDEX = "index";

    /**
     * Delay per page of distance from the active page; a page two positions away waits 1000 ms
     * before building its ad.
     */
    private static final long DEFERRED_INITIALIZATION_TIME = 500L;

    /**
     * Held weakly; once the layout has been collected, onCreateView builds a fresh one instead of
     * reusing it.
     */
    private WeakReference<RelativeLayout> mRootView = null;

    protected ADView mADView = null;

    protected Handler mHandler = null;
    protected LayoutManager mLayoutMgr = null;
    protected AssetsManager mAssetsMgr = null;

    /**
     * Default until onAttach reads the real ratio from the layout manager; hasTitle uses it to
     * choose the mask image and its alignment.
     */
    protected LayoutManager.LayoutRatio mRatio = LayoutManager.LayoutRatio.RATIO_178;

    protected ADProfile mProfile = null;
    protected String mPlacement = null;
    protected String mADKey = null;
    protected int mIndex = 0;
    /**
     * mIndex is this page's position, mActiveIndex the pager's current page; starting and pausing
     * the ad happen only while the two are equal.
     */
    protected int mActiveIndex = 0;

    protected I2WAdEventDelegate mDelegate = null;

    private DeferredCreator mDeferredCreator = null;

    /**
     * Registered with the delegate under this page's index; back and close both stop the ad and
     * return false.
     */
    private PageEventListener mListener = new PageEventListener() {
        @Override
        public boolean onBackPressed() {
            if (mADView != null) {
                mADView.stop();
            }
            return false;
        }

        @Override
        public boolean onCloseAd() {
            if (mADView != null) {
                mADView.stop();
            }
            return false;
        }

        @Override
        public void onActive() {

        }

        @Override
        public void onDeactive() {
            if (mADView != null) {
                mADView.stop();
            }
        }

        @Override
        public void onPageScrollStateChanged(int scrollState) {
            // Starting only once scrolling is idle on this page keeps the ad from playing while it
            // is still sliding in, or when a neighbouring page settles.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE && mActiveIndex == mIndex) {
                if (mADView != null) {
                    mADView.start();
                }
            }
        }

        @Override
        public void onPageSelected(int index) {
            // Every page's listener records the selection, so each fragment can tell whether it is
            // the active one.
            mActiveIndex = index;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failure here, such as the activity not being a SplashAdActivity, is only logged and
        // leaves mDelegate unset, so page events are never registered.
        try {
            mHandler = new Handler();
            mLayoutMgr = LayoutManager.getInstance(activity);
            mAssetsMgr = AssetsManager.getInstance(activity);

            mRatio = mLayoutMgr.getRatio();

            // get ad event delegate
            mDelegate = ((MultiOfferActivityImpl) ((SplashAdActivity) activity).getImpl()).getDelegate();
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public void init(ADProfile profile, String placement, int index) {
        // The key pairs the placement with the current millisecond time, e.g. MULTI_OFFER_2
        // followed by an underscore and the millis. It is made once here, so it survives view
        // recreation through the arguments.
        String adKey = String.format("%s_%d", placement, System.currentTimeMillis());

        Bundle args = new Bundle();
        args.putParcelable(DATA_KEY_PROFILE, profile);
        args.putString(DATA_KEY_PLACEMENT, placement);
        args.putString(DATA_KEY_ADKEY, adKey);
        args.putInt(DATA_KEY_INDEX, index);

        // Must run before the fragment is added; the arguments are read in onCreateView.
        setArguments(args);
    }

    /**
     * List of events that will happen after ad
     * profile + context are set up
     */
    private void onReady() {
        // The ADView is made once per fragment instance, and later views reuse it; mProfile is
        // non-null here because initializeParams checks it first.
        if (mADView == null) {
            mADView = ViewFactory.getFactory(mProfile.getFormat())
                    .make(getActivity(), PlacementType.MULTIOFFER, mProfile, new IADViewFactory.ADViewListener() {

                        @Override
                        public void onStart() {
                            // Each ad callback becomes one tracking message through emitEvent;
                            // onStop sends none.
                            emitEvent(MessageType.IMPRESSION);
                        }

                        @Override
                        public void onStop() {

                        }

                        @Override
                        public void onClick() {
                            emitEvent(MessageType.CLICK);
                        }

                        @Override
                        public void onMute() {
                            emitEvent(MessageType.MUTE);
                        }

                        @Override
                        public void onUnmute() {
                            emitEvent(MessageType.UNMUTE);
                        }

                        @Override
                        public void onReplay() {
                            emitEvent(MessageType.REPLAY);
                        }

                    });
        }
    }

    /**
     * Returns true only when profile, placement and key are all present and onReady ran. The
     * delegate listener is registered even when they are missing, and any exception yields false.
     */
    private boolean initializeParams() {
        boolean succ = false;
        Bundle args = getArguments();
        if (args != null) {
            try {
                mProfile = args.getParcelable(DATA_KEY_PROFILE);
                mPlacement = args.getString(DATA_KEY_PLACEMENT);
                mADKey = args.getString(DATA_KEY_ADKEY);
                mIndex = args.getInt(DATA_KEY_INDEX);

                if (mDelegate != null) {
                    mDelegate.setOnPageEventListener(mIndex, mListener);
                    // Seeds the active index so a page created without a prior onPageSelected
                    // still knows whether it is current.
                    mActiveIndex = mDelegate.getActivePageIndex();
                }

                if (mProfile != null && mPlacement != null && mADKey != null) {
                    onReady();
                    succ = true;
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
        }
        return succ;
    }

    private RelativeLayout createRootLayout() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_BODY_SIDE_MARGIN);
        lp.rightMargin = mLayoutMgr.getMetric(LayoutManager.LayoutID.SO_BODY_SIDE_MARGIN);

        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(lp);

        return root;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize all parameters
        if (!initializeParams()) {
            if (Config.IDBG) {
                L.w("Failed to initialize splash fragment");
            }
        }

        // Reuses the earlier root if the weak reference still holds it.
        RelativeLayout root = (mRootView == null) ? null : mRootView.get();
        if (root == null) {
            // create layout
            root = createRootLayout();

            // deferred the initialization of ad view
            if (mDeferredCreator != null) {
                // Cancels a creator still pending from an earlier view, so only the newest root
                // gets built.
                mHandler.removeCallbacks(mDeferredCreator);
            }

            mDeferredCreator = new DeferredCreator(root);
            if (mActiveIndex != mIndex) {
                // deferred the initialization of the view
                long deferTime = DEFERRED_INITIALIZATION_TIME * Math.abs(mActiveIndex - mIndex);
                mHandler.postDelayed(mDeferredCreator, deferTime);
            } else {
                // create view directly
                createLayout(root);
            }

            mRootView = new WeakReference<RelativeLayout>(root);
        }
        else {
            // A view can have only one parent, so the reused root is detached from its old
            // container before being returned.
            ViewParent parent = root.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(root);
            }
         }

        return root;
    }

    protected void createActualLayout(RelativeLayout root) {
        // do nothing
    }

    /**
     * The mask is added after the ad so it is drawn above it; build errors are only logged.
     */
    private void createLayout(RelativeLayout root) {
        if (mADView != null) {
            try {
                // build ad layout
                mADView.build(root);

                // add corner mask image
                addCorner(root);
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
        }
    }

    private boolean hasTitle() {
        // True for RATIO_167 and RATIO_178, the ratios whose layout has a title.
        return (mRatio == LayoutManager.LayoutRatio.RATIO_167 || mRatio == LayoutManager.LayoutRatio.RATIO_178);
    }

    private void addCorner(RelativeLayout root) {
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_BODY_WIDTH),
            mLayoutMgr.getMetric(LayoutManager.LayoutID.MO_BODY_HEIGHT));

        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // With a title the mask sits at the bottom of the root, otherwise at the top, centred
        // horizontally in both cases.
        if (hasTitle()) {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        }

        // get corner assets
        Drawable[] drawable = {
            !hasTitle() ?
                mAssetsMgr.getThemeDrawable("bg_mask.9.png") :
                mAssetsMgr.getThemeDrawable("mask_bottom_.9.png")
        };

        ImageView view = null;
        for (int i = 0; i < drawable.length; ++i) {
            view = new ImageView(getActivity());
            // FIT_XY stretches the mask image to the body width and height from the layout
            // manager.
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(rlp);
            view.setImageDrawable(drawable[i]);
            root.addView(view);
        }
    }

    private void emitEvent(MessageType event) {
        // Events are dropped while no profile is loaded.
        if (mProfile != null) {
            I2WAPIImpl.getInstance(getActivity()).emitEvent(
                    mProfile.getADID(),
                    mPlacement,
                    mADKey,
                    "*",
                    event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the active page resumes playback; other pages wait for a scroll-idle event.
        if (mActiveIndex == mIndex && mADView != null) {
            // resume ad view
            mADView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mIndex == mActiveIndex && mADView != null) {
            // pause ad view
            mADView.stop();
        }
    }

    /**
     * Posted on mHandler to build a page's ad layout later; it holds its root strongly until it
     * runs or is removed.
     */
    class DeferredCreator implements Runnable {

        private RelativeLayout mRoot = null;

        public DeferredCreator(RelativeLayout root) {
            mRoot = root;
        }

        @Override
        public void run() {
            // Once the fragment is detached, getActivity returns null, so a late build does
            // nothing.
            if (getActivity() == null) {
                // activity is not yet ready, do nothing
                return;
            }

            if (mRoot != null) {
                createLayout(mRoot);
            }
        }
    }
}
