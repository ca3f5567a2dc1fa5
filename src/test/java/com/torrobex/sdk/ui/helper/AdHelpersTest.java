/*
 * Places a banner, a flip-page ad and in-stream rows through their helpers in a Robolectric
 * activity, and checks that each ad shown counts exactly one impression in DataManager, while the
 * placement "nowhere" gets no ad at all. setUp resets process state, initialises I2WAPI with a
 * fresh activity and blocks until ads 201, 301 and 401 are ready, so each test starts with those
 * profiles loaded. Impressions are read back from DataManager by ad id and polled through
 * waitForImpression rather than checked once.
 */
package com.torrobex.sdk.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.torrobex.sdk.BannerAD;
import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.view.FlipADView;
import com.torrobex.sdk.ui.view.InstreamADView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner, flip and in-stream ads placed through their helpers, as the README shows, against the
 * ad service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdHelpersTest {

    private Activity mActivity;
    private DataManager mData;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.getInstance().init(mActivity);
        mData = SdkTestSupport.dataManager();
        SdkTestSupport.waitForReady(201, 301, 401);
    }

    private void waitForImpression(final int adid) throws Exception {
        // The wait ends only when the count is exactly 1, so a second impression of the same ad
        // before the poll sees it makes the wait fail after 10 s.
        SdkTestSupport.waitFor("an impression of " + adid, 10000, () -> mData.getADProfile(adid).getImpressions() == 1);
    }

    @Test
    public void bannerShowsTheStandInAdAndCountsAnImpression() throws Exception {
        BannerAD banner = new BannerADHelper(mActivity, "banner_main").requestAD();
        // The helper returns the banner before it is filled, so the banner is attached and started
        // only once it has a child view.
        SdkTestSupport.waitFor("the banner's ad", 5000, () -> banner.getChildCount() > 0);
        mActivity.setContentView(banner);
        banner.onStart();
        waitForImpression(201);

        BannerAD none = new BannerADHelper(mActivity, "nowhere").requestAD();
        SdkTestSupport.waitFor("the looper", 500, () -> true);
        // An unknown placement still returns a banner, but that banner never gets a child.
        assertEquals(0, none.getChildCount());
    }

    @Test
    public void flipPageTakesTheAdWhenThePagerSettles() throws Exception {
        FlipADHelper helper = new FlipADHelper(mActivity, "flip_page");
        helper.setActive();
        FlipADView page = helper.requestAD(2);
        // as the ViewPager reports a page change
        helper.onPageSelected(2);
        // Selecting page 2 and then settling idle hands the ad to the page, so isUpdated already
        // holds on the next line.
        helper.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertTrue(page.isUpdated());
        waitForImpression(401);

        FlipADHelper nowhere = new FlipADHelper(mActivity, "nowhere");
        nowhere.setActive();
        nowhere.requestAD(0);
        nowhere.onPageSelected(0);
        nowhere.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        assertNull(nowhere.consume());
        // The nowhere helper consumes nothing, and ad 401 stays at one impression, so the failed
        // placement didn't count another.
        assertEquals(1, mData.getADProfile(401).getImpressions());
    }

    /** The in-stream helper of the feed, noting each position it offers a row at. */
    private StreamHelper offeringRows(final List<Integer> offered) {
        StreamHelper helper = new StreamHelper(mActivity, "stream_feed");
        helper.setActive();
        // Each offered position is recorded and returned unchanged.
        helper.setListener(position -> {
            offered.add(position);
            return position;
        });
        return helper;
    }

    @Test
    public void streamOffersRowsAtItsServingPositions() throws Exception {
        final List<Integer> offered = new ArrayList<Integer>();
        StreamHelper helper = offeringRows(offered);
        SdkTestSupport.waitFor("the first ad row", 5000, () -> offered.size() == 1);
        // min position 2 and frequency 5 from the stand-in's config: the first row, then one
        // frequency after the last ad
        assertEquals(1, (int) offered.get(0));
        // Position 0 holds no ad, and the row sits at position 1 with ad 301.
        assertNull(helper.getAD(0));
        InstreamADView row = helper.getAD(1);
        assertNotNull(row);
        assertEquals(301, row.getProfile().getADID());
        mActivity.setContentView(new LinearLayout(mActivity));
        row.start();
        waitForImpression(301);

        // past the serving guard time the next request goes out at the next serving position
        Thread.sleep(1100);
        // Position 5 is not a serving position and 6 is. This call only requests the ad for 6, so
        // it comes back null until the listener is offered 6, which is 1 plus the frequency 5.
        assertNull(helper.getAD(5));
        assertNull(helper.getAD(6));
        SdkTestSupport.waitFor("the second ad row", 5000, () -> offered.size() == 2);
        assertEquals(6, (int) offered.get(1));
        assertNotNull(helper.getAD(6));

        final List<Integer> none = new ArrayList<Integer>();
        StreamHelper nowhere = new StreamHelper(mActivity, "nowhere");
        nowhere.setListener(position -> {
            none.add(position);
            return position;
        });
        // This helper is never set active and its placement is unknown, so getAD gives null and
        // the listener is never called.
        assertNull(nowhere.getAD(1));
        SdkTestSupport.waitFor("the looper", 500, () -> true);
        assertTrue(none.isEmpty());
    }

    @Test
    public void aStreamAdWithNoImageToPreloadStillReachesTheList() throws Exception {
        // as a video-only ad: nothing to preload
        final ADProfile.Assets assets = mData.getADProfile(301).getAssets();
        // Removing every image key from ad 301 before the helper is created leaves the row nothing
        // to preload, and the test passes once the row is offered.
        assets.getAssetKeys().removeIf(key -> assets.getAsset(key).getType() == ADProfile.Asset.Type.IMAGE);
        final List<Integer> offered = new ArrayList<Integer>();
        offeringRows(offered);
        SdkTestSupport.waitFor("the ad row", 5000, () -> offered.size() == 1);
    }
}
