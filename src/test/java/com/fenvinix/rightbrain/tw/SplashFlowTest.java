/*
 * Tests the app's launch path under Robolectric, from the FirstActivitySplash fade to either
 * SplashAdActivity or straight on to MainActivity. launchAndFade builds the splash and runs the
 * main looper clock past the fade. secondStartWithReadyAds first makes a start that only syncs the
 * SDK, then waits for ads 101 to 103 to be READY and starts again. Started activities are read one
 * at a time with next, and views are found by type with a depth-first search. The tests then build
 * the ad activity from the intent the splash started and drive its pages, back key, close button,
 * pause and resume, and saved state.
 */
package com.fenvinix.rightbrain.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.interfaces.PageEventListener;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.activity.MultiOfferActivityImpl;
import com.torrobex.sdk.ui.activity.SplashAdActivity;
import com.torrobex.sdk.ui.view.PageIndexView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import standin.AdServiceStandIn;

/**
 * The launch: splash, fade, SDK start, the open splash ad through I2WAPI.startAd, then
 * MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {

    /**
     * Each test starts against a new AdServiceStandIn with the SDK singletons cleared, so no ad
     * data or instance is left over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
    }

    /** Launches the splash and lets its fade run to the end, as drawing does. */
    private FirstActivitySplash launchAndFade() {
        FirstActivitySplash splash = Robolectric.buildActivity(FirstActivitySplash.class).setup().get();
        // Advances the main looper clock by 3000 ms and runs every delayed post that falls due in
        // that time. The assertion below expects the fade to finish within this window and leave
        // the splash view GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, splash.findViewById(R.id.splash).getVisibility());
        return splash;
    }

    /** A first start syncs the SDK (a fresh install has no ad to show yet); then the next start shows them. */
    private FirstActivitySplash secondStartWithReadyAds() throws Exception {
        FirstActivitySplash first = launchAndFade();
        // On the first start nothing is READY yet, so the splash must go straight to MainActivity.
        assertEquals(MainActivity.class.getName(), next(first).getComponent().getClassName());
        // Blocks until the SDK has its placement hierarchy and ads 101, 102 and 103 are READY, so
        // the second launch finds them.
        SdkTestSupport.waitForReady(101, 102, 103);
        return launchAndFade();
    }

    private Intent next(FirstActivitySplash splash) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue. Each call
        // therefore yields the following start, or null once there are none, and the tests count
        // starts this way.
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Searches depth-first in child order, with root itself checked first. It returns the first
     * view that is an instance of type, subclasses included, or null if the tree has none.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void readyAdsShowOnePageEachThenMainActivity() throws Exception {
        FirstActivitySplash splash = secondStartWithReadyAds();
        // With ads ready, the splash's first start is SplashAdActivity, and its PROFILES extra
        // must hold all three profiles.
        Intent adIntent = next(splash);
        assertEquals(SplashAdActivity.class.getName(), adIntent.getComponent().getClassName());
        ArrayList<ADProfile> profiles = adIntent.getParcelableArrayListExtra("PROFILES");
        assertEquals(3, profiles.size());
        // The splash stays open while the ad runs and finishes only after the ad is done.
        assertTrue(!splash.isFinishing());

        // The ad activity is built from the very intent the splash started, so it gets the same
        // PROFILES list.
        ActivityController<SplashAdActivity> ad = Robolectric.buildActivity(SplashAdActivity.class, adIntent).setup();
        ViewPager pager = (ViewPager) find(ad.get().getWindow().getDecorView(), ViewPager.class);
        // The pager has one page per profile.
        assertEquals(3, pager.getAdapter().getCount());

        ad.get().onBackPressed();
        // The back press reaches the splash through a main looper post, so the looper has to idle
        // before the MainActivity start can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.get().isFinishing());
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // onDone ran once: nothing else was started
        assertNull(next(splash));

        // a second start inside the open splash guard time goes on at once
        FirstActivitySplash again = launchAndFade();
        assertEquals(MainActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void withNoReadyAdTheSplashGoesOnAtOnce() throws Exception {
        // With the service down, the SDK sync brings nothing, so no ad is READY on this first
        // start.
        AdServiceStandIn.up = false;
        FirstActivitySplash splash = launchAndFade();
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void singleOfferShowsTheAdAndItsCloseReachesTheListener() throws Exception {
        FirstActivitySplash splash = secondStartWithReadyAds();
        // Takes the SplashAdActivity intent off the queue, so the next call to next returns only
        // what ad.show() starts.
        next(splash);
        ADProfile profile = SdkTestSupport.dataManager().getADProfile(101);
        // A one-element array lets the anonymous listener count closes, since a captured local
        // must be effectively final.
        final int[] closed = new int[1];
        SplashAD ad = new SplashAD(splash, SplashAD.ActivityType.SINGLE_OFFER);
        ad.setListener(new SplashAD.SplashAdListener() {
            public void onLoaded() { }
            public void onLoadFailed() { }
            public void onClosed() { closed[0]++; }
        });
        ad.setup(profile, "MULTI_OFFER_1");
        ad.show();
        Intent intent = next(splash);
        // The test expects the ACTIVITY_TYPE extra to be 1 for a SINGLE_OFFER ad. If the extra
        // were missing, getIntExtra would return the default 0 and the check would fail.
        assertEquals(1, intent.getIntExtra("ACTIVITY_TYPE", 0));

        ActivityController<SplashAdActivity> activity = Robolectric.buildActivity(SplashAdActivity.class, intent).setup();
        View root = activity.get().getWindow().getDecorView();
        assertNotNull(find(root, com.torrobex.sdk.ui.view.AdImageView.class));
        ((ImageButton) find(root, ImageButton.class)).performClick();
        assertEquals(1, closed[0]);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void multiOfferPagesHearEachKeyAndAreActiveAgainOnResume() throws Exception {
        // This launch only starts the SDK sync. The test builds the multi-offer intent itself from
        // the three READY profiles.
        launchAndFade();
        SdkTestSupport.waitForReady(101, 102, 103);
        ArrayList<ADProfile> profiles = new ArrayList<ADProfile>();
        for (int adid : new int[] { 101, 102, 103 }) {
            profiles.add(SdkTestSupport.dataManager().getADProfile(adid));
        }
        // ACTIVITY_TYPE is given as the enum's ordinal int, and the profiles go in under the same
        // PROFILES key the splash uses.
        Intent intent = new Intent().putExtra("ACTIVITY_TYPE", SplashAD.ActivityType.MULTI_OFFER.ordinal())
                .putParcelableArrayListExtra("PROFILES", profiles);
        ActivityController<SplashAdActivity> ad = Robolectric.buildActivity(SplashAdActivity.class, intent).setup();
        ViewPager pager = (ViewPager) find(ad.get().getWindow().getDecorView(), ViewPager.class);
        // the first page, and a page registered under a key past the ones the pager made
        final int[] events = new int[3];
        // events[0] counts onActive calls at key 0. events[1] keeps the last page index that key 5
        // was told was selected. events[2] counts the scroll state changes key 5 hears.
        PageEventListener counter = new PageEventListener() {
            public void onActive() { events[0]++; }
            public void onDeactive() { }
            public void onPageSelected(int pageIndex) { }
            public void onPageScrollStateChanged(int state) { }
            public boolean onBackPressed() { return false; }
            public boolean onCloseAd() { return false; }
        };
        PageEventListener farPage = new PageEventListener() {
            public void onActive() { }
            public void onDeactive() { }
            public void onPageSelected(int pageIndex) { events[1] = pageIndex; }
            public void onPageScrollStateChanged(int state) { events[2]++; }
            public boolean onBackPressed() { return false; }
            public boolean onCloseAd() { return false; }
        };
        // getImpl is cast to MultiOfferActivityImpl because the intent asked for MULTI_OFFER. Its
        // delegate keeps page listeners by an int key.
        MultiOfferActivityImpl impl = (MultiOfferActivityImpl) ad.get().getImpl();
        impl.getDelegate().setOnPageEventListener(0, counter);
        // Key 5 lies beyond the three pages, and the test expects it to hear selection and scroll
        // events all the same.
        impl.getDelegate().setOnPageEventListener(5, farPage);

        // paused under an overlay and resumed: the page is active again
        ad.pause();
        ad.resume();
        // The listeners were set after setup, so the one onActive counted here comes from resume.
        assertEquals(1, events[0]);
        // Running 3500 ms of the clock lets the pager move on to page 1 by itself; the test
        // expects that move within this time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(1, pager.getCurrentItem());
        // the swipe settles as drawing would run it
        pager.computeScroll();
        pager.computeScroll();
        // The listener at key 5 heard page 1 selected, and at least one scroll state change.
        assertEquals(1, events[1]);
        assertTrue(events[2] > 0);

        // recreated from its saved state: the pager and its dots stay on page 1
        Bundle saved = new Bundle();
        // saveInstanceState fills the bundle. A new activity is built from the same intent with
        // setup(saved), and both the pager and PageIndexView must restore page 1 from it.
        ad.saveInstanceState(saved);
        View again = Robolectric.buildActivity(SplashAdActivity.class, intent).setup(saved).get().getWindow().getDecorView();
        assertEquals(1, ((ViewPager) find(again, ViewPager.class)).getCurrentItem());
        assertEquals(1, ((PageIndexView) find(again, PageIndexView.class)).getActiveIndex());
    }

    @Test
    public void aSplashAdThatFailedToLoadOrHasNoPagesShowsNothing() throws Exception {
        // the server is down, so no ad arrives
        AdServiceStandIn.up = false;
        // A plain Activity is the context, so any started activity could only come from SplashAD.
        android.app.Activity splash = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        for (SplashAD.ActivityType type : new SplashAD.ActivityType[] { SplashAD.ActivityType.SINGLE_OFFER, SplashAD.ActivityType.MULTI_OFFER }) {
            SplashAD failed = new SplashAD(splash, type);
            // For both types, an ad marked as failed to load starts no activity when shown.
            failed.setLoadFailed();
            failed.show();
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // no listener was set: it closes quietly
        SplashAD empty = new SplashAD(splash, SplashAD.ActivityType.MULTI_OFFER);
        // An empty profile list gives no pages, and show must start no activity.
        empty.setup(new ArrayList<ADProfile>());
        empty.show();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
