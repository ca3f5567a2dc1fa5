/*
 * Runs a full-screen, multi-page ad screen on behalf of a host FragmentActivity. onCreate gets the
 * list of ADProfile objects from the saved state or else from the launching intent, and builds an
 * optional title bar, a close button, a swipeable pager of ad pages and a row of page dots. The
 * active page is committed to mActiveIndex only when the pager comes to rest. Pages register
 * listeners through the event delegate and are told about selection, scroll state, activation,
 * back presses and closing. A Handler-posted runnable advances one page every few seconds; it is
 * armed on resume and cancelled on pause, touch and close.
 */
package com.torrobex.sdk.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.interfaces.I2WAdEventDelegate;
import com.torrobex.sdk.interfaces.PageEventListener;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.manager.LayoutManager.LayoutRatio;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.view.PageIndexView;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.UIToolkit;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * Receives lifecycle calls from the activity passed to the constructor and drives that activity's
 * window, content view and finish. onCreate must run first, because it creates the pager, dots and
 * close button that the other callbacks use.
 */
public class MultiOfferActivityImpl implements SplashAdActivity.IAdActivity {

    /**
     * Bundle keys written by onSaveInstanceState and read by loadState; a bundle without the
     * "created" flag is cleared without restoring anything.
     */
    private static final String DATA_KEY_CREATED = "created";
    private static final String DATA_KEY_ACTIVE_INDEX = "active_index";
    private static final String DATA_KEY_PROFILES = "profiles";

    /**
     * Fixed view ids; the title id lets the pager be laid out BELOW the title bar.
     */
    private static final int VIEW_ID_TITLE = 1281;
    private static final int VIEW_ID_PAGER_ID = 1282;

    /**
     * Milliseconds passed to postDelayed between automatic swipes.
     */
    private static final long AUTO_SWIPE_DELAY = 3000;

    /**
     * A no-argument Handler is bound to the looper of the thread that constructs this object, so
     * the auto swiper runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Surface mSurface = null;
    private TextureView mRotateTextureView;
    private ImageButton mRotateDoneImageButton = null;

    private MediaController mMediaPlayer = null;
    /**
     * Set by loadState on a restore and consumed by the next onResume.
     */
    private boolean mIsMemoryRecycled = false;
    /**
     * Makes closeActivity run its body once, even if the close button, back and a page's close
     * request all fire.
     */
    private boolean mIsClosed = false;

    /**
     * True only when there is no title bar, in which case the close button floats over the pager.
     */
    private boolean mHideCloseButtonWhileScrolling = false;

    // Root
    private ViewGroup mRoot;
    // Close button
    private ImageButton mCloseButton;
    // View Pager
    private ViewPagerAdapter mPagerAdapter;
    private SplashViewPager mPager;
    private PageIndexView mPageIndex;

    // Data Source
    private ArrayList<ADProfile> mProfiles;

    // Current Selected
    private int mActiveIndex = 0;
    /**
     * Page listeners keyed by page index. put replaces any earlier listener for the same index,
     * and get returns null for pages that never registered.
     */
    private SparseArray<PageEventListener> mPageEventListeners = new SparseArray<PageEventListener>();

    // Delegate to listen events between fragments and activity.
    private I2WAdEventDelegate mEventDelegate = new I2WAdEventDelegate() {
        @Override
        public void onTouchDown() {
            // Any touch stops auto swiping. Touch up does not re-arm it, so only the next onResume
            // can restart the timer.
            cancelAutoSwipeTimer();
        }

        @Override
        public void onTouchUp() {}

        // Acts only when both the texture view and the media player exist. It then attaches the
        // surface, resizes the view to the small rotate-video metrics, starts 400 ms scale
        // animations and shows the done button.
        @Override
        public void onClickRotateVideo() {
            if (mRotateTextureView != null && mMediaPlayer != null) {
                mMediaPlayer.setSurface(mSurface);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRotateTextureView.getLayoutParams();

                params.width = LayoutManager.getInstance(mActivity).getMetric(LayoutManager.LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH);
                params.height = LayoutManager.getInstance(mActivity).getMetric(LayoutManager.LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT);
                mRotateTextureView.setLayoutParams(params);
                ViewPropertyAnimator.animate(mRotateTextureView).scaleXBy(params.width * 1.2f).setDuration(400);
                ViewPropertyAnimator.animate(mRotateTextureView).scaleYBy(params.height * 1.2f).setDuration(400);
                mRotateDoneImageButton.setVisibility(View.VISIBLE);
            }
        }

        // Pages call these two methods to allow or block user swiping on the pager.
        @Override
        public void onEnableViewPager() {
            if (mPager != null) {
                mPager.setEnableSwipe(true);
            }
        }

        @Override
        public void onDisableViewPager() {
            if (mPager != null) {
                mPager.setEnableSwipe(false);
            }
        }

        @Override
        public void onStartAd() {}

        // A page's close request takes the same once-only path as the close button.
        @Override
        public void onCloseAd() {
            closeActivity();
        }

        // Returns the committed index, which lags behind the pager until a scroll settles.
        @Override
        public int getActivePageIndex() {
            return mActiveIndex;
        }

        @Override
        public void setOnPageEventListener(int pageIndex, PageEventListener listener) {
            mPageEventListeners.put(pageIndex, listener);
        }
    };

    private FragmentActivity mActivity = null;
    /**
     * Page chosen by the pager during a scroll; it is copied into mActiveIndex only when the
     * scroll state becomes idle.
     */
    private int mPendingActiveIndex = 0;
    // Page change callback
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Moves the dots at once but commits nothing. Swiping from page 1 to page 2 sets the
        // pending index to 2 while mActiveIndex stays 1 until the pager is idle.
        @Override
        public void onPageSelected(int idx) {
            mPendingActiveIndex = idx;
            mPageIndex.setActiveIndex(mPendingActiveIndex);
        }

        @Override
        public void onPageScrolled(int idx, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {

            // On settling on a new page, the old page's listener gets onDeactive, then nowIdx and
            // mActiveIndex move, then every registered listener (not just the new page's) gets
            // onPageSelected. For example, settling on 2 after 1 sends onDeactive to listener 1
            // and onPageSelected(2) to all of them. Each listener's exception is caught so the
            // rest still run; it is logged only when Config.IDBG is set.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                if (mActiveIndex != mPendingActiveIndex) {
                    if (mPageEventListeners.get(mActiveIndex) != null) {
                        mPageEventListeners.get(mActiveIndex).onDeactive();
                    }

                    mPagerAdapter.nowIdx = mPendingActiveIndex;
                    mActiveIndex = mPendingActiveIndex;

                    int size = mPageEventListeners.size();
                    for (int i = 0; i < size; i++) {
                        PageEventListener l = mPageEventListeners.valueAt(i);
                        try {
                            l.onPageSelected(mActiveIndex);
                        } catch (Exception e) {
                            if (Config.IDBG) {
                                L.e(e);
                            }
                        }
                    }
                }
            }

            // Only without a title bar: the button is hidden while dragging or settling and
            // reappears at idle.
            if (mHideCloseButtonWhileScrolling) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mCloseButton.setVisibility(View.VISIBLE);
                } else {
                    mCloseButton.setVisibility(View.GONE);
                }
            }

            // Forward the scroll state to the page listeners
            int size = mPageEventListeners.size();
            for (int i = 0; i < size; i++) {
                PageEventListener l = mPageEventListeners.valueAt(i);
                try {
                    l.onPageScrollStateChanged(state);
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        }
    };

    // Swipes to the next page automatically
    private Runnable mAutoSwiper = new Runnable() {
        // Each run reposts itself only after a swipe, so the chain ends at the last page or at a
        // video page. With 3 pages: active 0 swipes to 1 and rearms, 1 swipes to 2 and rearms, and
        // at 2 (count - 1) it returns without reposting.
        @Override
        public void run() {
            if (mPager == null || mPagerAdapter == null || mPagerAdapter.getCount() == 0) return;

            // Never auto swipe at the end of the list.
            if (mActiveIndex == mPagerAdapter.getCount() - 1) return;

            // A page whose format has video content stops the chain; nothing is reposted.
            if (ADProfile.Format.hasVideoContent(mProfiles.get(mActiveIndex).getFormat())) return;

            mPager.setSwipeSpeed(250);
            mPager.setCurrentItem(mActiveIndex + 1, true);

            startAutoSwipeTimer();
        }
    };

    /**
     * Only stores the activity; no views exist until onCreate.
     */
    public MultiOfferActivityImpl(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Profiles are skipped when null, so a later restore falls back to the intent extra.
        outState.putBoolean(DATA_KEY_CREATED, true);
        outState.putInt(DATA_KEY_ACTIVE_INDEX, mActiveIndex);

        if (mProfiles != null) {
            outState.putParcelableArrayList(DATA_KEY_PROFILES, mProfiles);
        }
    }

    private void loadState(Bundle savedInstanceState) {
        // Restore the state of saved instance state
        if (savedInstanceState != null) {
            boolean created = savedInstanceState.getBoolean(DATA_KEY_CREATED);

            if (created) {
                // After a restore, the next onResume skips arming the auto swipe once.
                mIsMemoryRecycled = true;
                mActiveIndex = savedInstanceState.getInt(DATA_KEY_ACTIVE_INDEX);
                mProfiles = savedInstanceState.getParcelableArrayList(DATA_KEY_PROFILES);

                // Keeps pending equal to active, so the first idle scroll state does not treat the
                // restored page as a change.
                mPendingActiveIndex = mActiveIndex;
            }

            // Runs whether or not the created flag was set, leaving the Bundle empty for any later
            // reader.
            savedInstanceState.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which createView calls as its
        // last step.
        mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Restore the saved state
        loadState(savedInstanceState);

        // The media player comes from the I2WAPIImpl instance and is used only by the rotate-video
        // handler.
        mMediaPlayer = I2WAPIImpl.getInstance(mActivity).getMediaPlayer();

        // The intent extra is read only when no profiles were restored.
        if (mProfiles == null) {
            mProfiles = mActivity.getIntent().getExtras().getParcelableArrayList("PROFILES");
        }

        // Build the view hierarchy.
        createView(LayoutManager.getInstance(mActivity), AssetsManager.getInstance(mActivity));
    }

    @Override
    public void onBackPressed() {
        // The current page can consume back by returning true; if it throws, back is treated as
        // not consumed and the screen closes.
        if (mPageEventListeners.get(mActiveIndex) != null) {
            try {
                if (mPageEventListeners.get(mActiveIndex).onBackPressed()) {
                    return;
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
        }

        closeActivity();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        // A paused screen does not swipe. onResume arms the timer again.
        cancelAutoSwipeTimer();

        // Deactivates only the committed page; onResume reactivates the same index.
        if (mPageEventListeners.get(mActiveIndex) != null) {
            mPageEventListeners.get(mActiveIndex).onDeactive();
        }

        // Reports the pause to I2WAPI with the application context rather than the activity.
        I2WAPI.onActivityPause(mActivity.getApplicationContext());
    }

    @Override
    public void onResume() {
        // The flag is one-shot. Later resumes arm the timer again.
        if (mIsMemoryRecycled) {
            mIsMemoryRecycled = false;
        } else {
            startAutoSwipeTimer();
        }

        // The current page is re-activated on every resume, matching the deactivate in onPause.
        if (mPageEventListeners.get(mActiveIndex) != null) {
            mPageEventListeners.get(mActiveIndex).onActive();
        }

        I2WAPI.onActivityResume(mActivity.getApplicationContext());
    }

    /**
     * Creates the children first, then adds them to the root in drawing order: title, pager,
     * floating close button and dot bar. Later children of a RelativeLayout draw on top, so the
     * dots overlay the pager.
     */
    private void createView(LayoutManager lm, AssetsManager am) {
        // Root
        RelativeLayout.LayoutParams rParams;
        rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRoot = new RelativeLayout(mActivity);
        mRoot.setBackgroundColor(Color.BLACK);
        mRoot.setPadding(0, 0, 0, 0);
        mRoot.setLayoutParams(rParams);

        // Title
        RelativeLayout title = createTitle(lm, am);

        // Close button
        rParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.MO_CLOSE_BUTTON_SIZE),
                lm.getMetric(LayoutManager.LayoutID.MO_CLOSE_BUTTON_SIZE));

        mCloseButton = new ImageButton(mActivity);
        mCloseButton.setBackgroundColor(Color.TRANSPARENT);
        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mCloseButton.setPadding(0, 0, 0, 0);
        mCloseButton.setLayoutParams(rParams);
        mCloseButton.setImageDrawable(am.getThemeDrawable("btn_close_nm.png"));
        // The touch listener is built from the pressed and normal close images.
        mCloseButton.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(
                am.getThemeDrawable("btn_close_at.png"),
                am.getThemeDrawable("btn_close_nm.png")));
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page can consume the close by returning true from onCloseAd.
                // Otherwise, or if it throws, the screen closes.
                if (mPageEventListeners != null) {
                    if (mPageEventListeners.get(mActiveIndex) != null) {
                        try {
                            if (mPageEventListeners.get(mActiveIndex).onCloseAd()) {
                                return;
                            }
                        } catch (Exception e) {
                            if (Config.IDBG) {
                                L.e(e);
                            }
                        }
                    }
                }

                closeActivity();
            }
        });

        // These rules change the LayoutParams object already set on the button. With a title, the
        // button sits inside it, centered at the right. Without one, it is pinned to the root's
        // top right with margins and added at the end.
        if (title != null) {
            rParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            title.addView(mCloseButton);
        } else {
            rParams.topMargin = lm.getMetric(LayoutManager.LayoutID.MO_TITLE_MARGIN_TOP);
            rParams.rightMargin = lm.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        // Page index bar
        rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                lm.getMetric(LayoutManager.LayoutID.MO_PAGE_INDEX_HEIGHT));
        rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rParams.leftMargin = lm.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);
        rParams.rightMargin = lm.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);

        RelativeLayout pageIndexBar = new RelativeLayout(mActivity);
        pageIndexBar.setLayoutParams(rParams);

        rParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                lm.getMetric(LayoutManager.LayoutID.MO_PAGE_INDEX_ICON_SIZE));
        rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mPageIndex = new PageIndexView(mActivity);
        mPageIndex.setLayoutParams(rParams);
        // Sized from the profile count, so mProfiles must be non-null by this point.
        mPageIndex.init(mProfiles.size(), am, lm);
        pageIndexBar.addView(mPageIndex);

        // View pager
        rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, lm.getMetric(LayoutManager.LayoutID.MO_BODY_HEIGHT));
        // Without a title, the pager takes the top margin the title would have used. With a title,
        // it is placed below VIEW_ID_TITLE.
        if (title == null) {
            rParams.topMargin = lm.getMetric(LayoutManager.LayoutID.MO_TITLE_MARGIN_TOP);
        } else {
            rParams.addRule(RelativeLayout.BELOW, VIEW_ID_TITLE);
        }
        mPager = new SplashViewPager(mActivity, mEventDelegate);
        mPager.setId(VIEW_ID_PAGER_ID);
        mPager.setLayoutParams(rParams);

        mPagerAdapter = new ViewPagerAdapter(
                mActivity.getSupportFragmentManager(), mEventDelegate, mProfiles);

        // nowIdx is kept equal to mActiveIndex here and on every committed page change.
        mPagerAdapter.nowIdx = mActiveIndex;
        mPager.setAdapter(mPagerAdapter);
        // Keeps two pages on each side of the current one alive, so their fragments and registered
        // listeners persist.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(mPageChangeListener);
        mPageIndex.setPageCount(mPagerAdapter.getCount());
        // A restored activity opens on its saved page. The selection reaches the dots.
        mPager.setCurrentItem(mActiveIndex, false);

        // Assemble
        if (title != null) {
            mRoot.addView(title);
        }

        mRoot.addView(mPager);

        if (title == null) {
            // The only place this flag is set, tying scroll-time hiding to the layout without a
            // title.
            mHideCloseButtonWhileScrolling = true;
            mRoot.addView(mCloseButton);
        }

        mRoot.addView(pageIndexBar);

        mActivity.setContentView(mRoot);
    }

    /**
     * Returns null for RATIO_16 and RATIO_15, so those layouts get no title bar. Other ratios get
     * one, with the 167 background for RATIO_167 and the 178 background for the rest, plus a top
     * mask image the width of the body.
     */
    private RelativeLayout createTitle(LayoutManager lm, AssetsManager am) {
        RelativeLayout title = null;

        LayoutRatio layoutConfig = lm.getRatio();
        if(layoutConfig != LayoutRatio.RATIO_16 && layoutConfig != LayoutRatio.RATIO_15){
            RelativeLayout.LayoutParams rParams;
            rParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    lm.getMetric(LayoutManager.LayoutID.MO_TITLE_HEIGHT));
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.leftMargin = lm.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);
            rParams.rightMargin = lm.getMetric(LayoutManager.LayoutID.MO_BODY_SIDE_MARGIN);
            rParams.topMargin = lm.getMetric(LayoutManager.LayoutID.MO_TITLE_MARGIN_TOP);
            title = new RelativeLayout(mActivity);
            title.setId(VIEW_ID_TITLE);
            title.setLayoutParams(rParams);
            if(layoutConfig == LayoutRatio.RATIO_167){
                title.setBackgroundDrawable(am.getThemeDrawable("ddad_topbar.167.jpg"));
            }else{
                title.setBackgroundDrawable(am.getThemeDrawable("ddad_topbar.178.jpg"));
            }

            // Top mask
            rParams = new RelativeLayout.LayoutParams(lm.getMetric(LayoutManager.LayoutID.MO_BODY_WIDTH),
                    lm.getMetric(LayoutManager.LayoutID.MO_TITLE_HEIGHT));
            rParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ImageView topMask = new ImageView(mActivity);
            topMask.setImageDrawable(am.getThemeDrawable("mask_top_.9.png"));
            topMask.setScaleType(ImageView.ScaleType.FIT_XY);
            topMask.setLayoutParams(rParams);
            title.addView(topMask);
        }

        return title;
    }

    /**
     * Cancels the timer first so that a pending swipe cannot fire after finish. The SDK listener
     * is told onClosed before the activity finishes.
     */
    private void closeActivity() {
        if (!mIsClosed) {
            mIsClosed = true;
            cancelAutoSwipeTimer();
            SplashAD.SplashAdListener listener = I2WAPIImpl.getInstance(mActivity).getADListener();

            if (listener != null) {
                listener.onClosed();
            }

            mActivity.finish();
        }
    }

    /**
     * Exposes the same delegate instance that the pager and adapter were given.
     */
    public I2WAdEventDelegate getDelegate() {
        return mEventDelegate;
    }

    /**
     * Removing before posting keeps at most one swipe pending, so two onResume calls in a row
     * still give a single swipe 3000 ms later.
     */
    private void startAutoSwipeTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoSwiper);
            mHandler.postDelayed(mAutoSwiper, AUTO_SWIPE_DELAY);
        }
    }

    /**
     * Removes any pending swipe and leaves the chain stopped until startAutoSwipeTimer runs again.
     */
    private void cancelAutoSwipeTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoSwiper);
        }
    }
}
