/*
 * A ViewPager that tells an event delegate when a touch starts and ends, and can ignore swipes
 * while still reporting touches. It also swaps the pager's internal scroller by reflection so page
 * changes can run for a fixed time.
 */
package com.torrobex.sdk.ui.activity;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.torrobex.sdk.interfaces.I2WAdEventDelegate;

import java.lang.reflect.Field;

/**
 * The splash pager: reports touches to the delegate, can be locked, and pages at a set speed.
 */
public class SplashViewPager extends ViewPager {

    private I2WAdEventDelegate mDelegate = null;
    private boolean mEnableSwipe = true;
    private SpeedScroller mScroller = null;

    /**
     * A scroller whose paging lasts a set time instead of the pager's own.
     */
    private static class SpeedScroller extends Scroller {
        /**
         * A negative value keeps the duration the pager asks for; setSwipeSpeed sets it in
         * milliseconds.
         */
        private int mDuration = -1;

        public SpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration < 0 ? duration : mDuration);
        }
    }

    public SplashViewPager(Context context, I2WAdEventDelegate delegate) {
        super(context);
        mDelegate = delegate;
        try {
            // Reads ViewPager's private interpolator and installs the custom scroller in its
            // private field; if either step fails, mScroller is null and setSwipeSpeed has no
            // effect.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            mScroller = new SpeedScroller(context, (Interpolator) interpolator.get(null));
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, mScroller);
        } catch (Exception e) {
            mScroller = null;
        }
    }

    public void setEnableSwipe(boolean enable) {
        mEnableSwipe = enable;
    }

    public void setSwipeSpeed(int millis) {
        if (mScroller != null) {
            mScroller.mDuration = millis;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches are reported before the pager sees them, so the delegate gets them even when
        // swiping is disabled.
        if (mDelegate != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                mDelegate.onTouchDown();
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                mDelegate.onTouchUp();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off the pager neither intercepts nor handles touches, so its child views
        // still receive them.
        return mEnableSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mEnableSwipe && super.onTouchEvent(ev);
    }
}
