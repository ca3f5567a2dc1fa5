package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.track.MessageType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each kind of event, from its public call, read back from the stream file the Kinesis recorder
 * stand-in delivers to.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<JSONObject> records() throws Exception {
        File stream = new File(mActivity.getDir("I2WEVENTS", Context.MODE_PRIVATE), "standin-events.stream");
        List<JSONObject> records = new ArrayList<JSONObject>();
        if (stream.isFile()) {
            for (String line : Files.readAllLines(stream.toPath())) {
                records.add(new JSONObject(line));
            }
        }
        return records;
    }

    private List<JSONObject> recordsOfType(String type) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject r : records()) {
            if (r.getString("type").equals(type)) {
                found.add(r);
            }
        }
        return found;
    }

    private JSONObject waitForRecord(final String type) throws Exception {
        SdkTestSupport.waitFor("a " + type + " record", 15000, () -> !recordsOfType(type).isEmpty());
        return recordsOfType(type).get(0);
    }

    @Test
    public void eventsFromEachPublicCallReachTheStream() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        // sent before the tracker has its config: kept, then delivered
        I2WAPI.getInstance().trackEvent("oncreate");
        JSONObject custom = waitForRecord("oncreate");
        assertEquals("CUSTOM", custom.getString("cat"));
        assertEquals("fenvinix-rightbrain", custom.getString("crystal_id"));
        assertEquals(SdkTestSupport.dataManager().getPreference(0, null), custom.getString("device_id"));
        waitForRecord("register");

        I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);
        SdkTestSupport.waitFor("the ad list", 15000, () -> SdkTestSupport.dataManager().getADProfile(101) != null);
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.IMPRESSION);
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.CLICK);
        // a second impression for the same key inside the guard time is dropped
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.IMPRESSION);
        JSONObject impression = waitForRecord("impression");
        assertEquals(101, impression.getJSONObject("props").getInt("item_id"));
        assertEquals("MULTI_OFFER_1", impression.getJSONObject("props").getString("placement"));
        assertEquals("AD", waitForRecord("click").getString("cat"));

        I2WAPI.onActivityResume(mActivity.getApplicationContext());
        waitForRecord("open");
        I2WAPI.onActivityPause(mActivity.getApplicationContext());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(waitForRecord("close").getJSONObject("props").getInt("duration") >= 0);

        impl.trackVideoView(101, 5000, 50, true);
        JSONObject video = waitForRecord("video_view");
        assertEquals(5000, video.getJSONObject("props").getInt("duration"));
        assertEquals(50, video.getJSONObject("props").getInt("percentage"));
        assertTrue(video.getJSONObject("props").getBoolean("engaged"));

        Thread.sleep(500);
        assertEquals(1, recordsOfType("impression").size());
    }
}
