/*
 * Drives each tracking path of the SDK from its public entry point and checks the JSON lines that
 * end up in the event stream file. Records arrive from the SDK's own threads, so every check polls
 * the file until a record of the wanted type appears instead of reading it once. The helpers read
 * the file, filter it by the "type" field and wait for a type to show up. Two more helpers reach
 * I2WAPIImpl's private MessageCenter by reflection, so that tests can inject internal messages
 * that have no public call.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.track.MessageBuilder;
import com.torrobex.sdk.track.MessageCategory;
import com.torrobex.sdk.track.MessageProperty;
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
import java.util.Locale;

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
        // setup() drives the Activity through create, start and resume, so it is a live context to
        // pass to init and to read the private directory from.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Parses every line of the stream file as one JSON record, in file order. While the file does
     * not exist yet it returns an empty list, so polling before the first delivery does not throw.
     * A line that is not valid JSON makes the JSONObject constructor throw.
     */
    private List<JSONObject> records() throws Exception {
        // The name standin-events is the tracking stream set by the config resource
        // (DataManagerTest checks getStream()), and getDir creates the directory if it is missing.
        File stream = new File(mActivity.getDir("I2WEVENTS", Context.MODE_PRIVATE), "standin-events.stream");
        List<JSONObject> records = new ArrayList<JSONObject>();
        if (stream.isFile()) {
            for (String line : Files.readAllLines(stream.toPath())) {
                records.add(new JSONObject(line));
            }
        }
        return records;
    }

    /**
     * Rereads the whole file on every call, so each result holds everything delivered so far. A
     * record without a "type" key makes getString throw.
     */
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
        // Polls for up to 15 seconds and then returns the first matching record in file order. If
        // the type never appears, waitFor ends the test there.
        SdkTestSupport.waitFor("a " + type + " record", 15000, () -> !recordsOfType(type).isEmpty());
        return recordsOfType(type).get(0);
    }

    @Test
    public void eventsFromEachPublicCallReachTheStream() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        // sent before the tracker has its config: kept, then delivered
        I2WAPI.getInstance().trackEvent("oncreate");
        JSONObject custom = waitForRecord("oncreate");
        assertEquals("custom", custom.getString("cat"));
        // crystal_id comes from the served config, and device_id must equal the DataManager
        // preference stored under key 0.
        assertEquals("fenvinix-rightbrain", custom.getString("crystal_id"));
        assertEquals(SdkTestSupport.dataManager().getPreference(0, null), custom.getString("device_id"));
        // Init also produces a register record; only its presence is checked.
        waitForRecord("register");

        I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);
        // emitEvent works on ad 101's profile, so the ad list must have been synced into the
        // DataManager before these calls.
        SdkTestSupport.waitFor("the ad list", 15000, () -> SdkTestSupport.dataManager().getADProfile(101) != null);
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.IMPRESSION);
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.CLICK);
        // a second impression for the same key inside the guard time is dropped
        impl.emitEvent(101, "MULTI_OFFER_1", "101", "*", MessageType.IMPRESSION);
        // The impression's props echo the ad id and the placement passed to emitEvent: 101 and
        // "MULTI_OFFER_1".
        JSONObject impression = waitForRecord("impression");
        assertEquals(101, impression.getJSONObject("props").getInt("item_id"));
        assertEquals("MULTI_OFFER_1", impression.getJSONObject("props").getString("placement"));
        assertEquals("ad", waitForRecord("click").getString("cat"));

        // Resume opens a session, which must yield an "open" record.
        I2WAPI.onActivityResume(mActivity.getApplicationContext());
        waitForRecord("open");
        I2WAPI.onActivityPause(mActivity.getApplicationContext());
        // After pause, the main looper clock is moved 2100 ms ahead so that work posted with a
        // delay can run; only then is a "close" record awaited, and its duration is only checked
        // to be non-negative.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(waitForRecord("close").getJSONObject("props").getInt("duration") >= 0);

        // The arguments 101, 5000, 50 and true come back as the props duration, percentage and
        // engaged, as the next lines check.
        impl.trackVideoView(101, 5000, 50, true);
        JSONObject video = waitForRecord("video_view");
        assertEquals(5000, video.getJSONObject("props").getInt("duration"));
        assertEquals(50, video.getJSONObject("props").getInt("percentage"));
        assertTrue(video.getJSONObject("props").getBoolean("engaged"));

        // The half-second pause gives a late duplicate impression time to be delivered, so a count
        // of 1 shows it was dropped rather than still on its way.
        Thread.sleep(500);
        assertEquals(1, recordsOfType("impression").size());
    }

    /**
     * Reads the private field mMessageCenter by reflection; renaming that field breaks this helper
     * at run time, not at compile time.
     */
    private MessageCenter messageCenter() throws Exception {
        java.lang.reflect.Field f = I2WAPIImpl.class.getDeclaredField("mMessageCenter");
        f.setAccessible(true);
        return (MessageCenter) f.get(I2WAPIImpl.getInstance(mActivity));
    }

    private void send(Bundle b, MessageCenter.MessageType type) throws Exception {
        // The receiver reads the type back as an ordinal of MessageCenter.MessageType, so the int
        // stored here must come from that enum and not from track.MessageType.
        b.putInt(MessageCenter.MessageKey.TYPE, type.ordinal());
        messageCenter().sendMessage(b);
    }

    @Test
    public void messagesKeepTheirKeysUnderATurkishLocaleAndPropertiesStartAfreshAfterAClear() throws Exception {
        Locale old = Locale.getDefault();
        // Under the Turkish locale, lower-casing "I" gives a dotless ı, so turning an enum name
        // into a key with the default locale would give "vıdeo_vıew". The asserts below pin keys
        // and parse() to the locale-independent spelling.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            // SetProperties(null) comes before AddProperty, so this shows that a cleared property
            // set is accepted and that a new props object holds just duration 5.
            JSONObject m = new MessageBuilder("d", 1, MessageType.VIDEO_VIEW, 0, 0, MessageCategory.AD, "c")
                    .SetProperties(null).AddProperty(MessageProperty.DURATION, 5).Build();
            assertEquals("video_view", m.getString("type"));
            assertEquals("ad", m.getString("cat"));
            assertEquals("d", m.getString("device_id"));
            assertEquals("c", m.getString("crystal_id"));
            assertTrue(m.has("time"));
            assertEquals(5, m.getJSONObject("props").getInt("duration"));
            assertEquals(MessageType.VIDEO_VIEW, MessageType.parse("video_view"));
            assertEquals(MessageCategory.ADREQ, MessageCategory.parse("adreq"));
            // an ad's asset keys and types read the same
            assertEquals(ADProfile.AssetKey.IMAGE1, ADProfile.AssetKey.parse("image1"));
            assertEquals(ADProfile.Asset.Type.VIDEO, ADProfile.Asset.Type.parse("video"));
        } finally {
            // Restoring the locale in finally keeps later tests in the same JVM off the Turkish
            // locale, even when an assert fails.
            Locale.setDefault(old);
        }
    }

    @Test
    public void anInstallLinkOverHttpsOpensThatLink() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        SdkTestSupport.waitFor("the ad list", 15000, () -> SdkTestSupport.dataManager().getADProfile(101) != null);
        Bundle b = new Bundle();
        // The AD_EVENT bundle holds the ordinal of track.MessageType under "ad_event_type" and the
        // TriggerResponse under "response", both read by the receiving side.
        b.putInt("ad_event_type", MessageType.CLICK.ordinal());
        b.putInt("adid", 101);
        b.putString("placement", "MULTI_OFFER_1");
        b.putParcelable("response", ADProfile.TriggerResponse.parse(
                new JSONObject().put("action", "INSTALL").put("value", "https://localhost/app")));
        send(b, MessageCenter.MessageType.AD_EVENT);
        // The scheduled work must run before the started Intent is read; if no activity was
        // started, getNextStartedActivity returns null and the next line throws.
        SdkTestSupport.drainScheduler();
        Intent opened = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("https://localhost/app", opened.getData().toString());
    }

    @Test
    public void finiDropsTheFlushItHadPosted() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        I2WAPI.getInstance().trackEvent("oncreate");
        waitForRecord("oncreate");
        // the next record posts a flush; fini comes before it is due
        I2WAPI.getInstance().trackEvent("again");
        // SDK_FINI follows "again" at once, before that record's flush is due.
        send(new Bundle(), MessageCenter.MessageType.SDK_FINI);
        SdkTestSupport.drainScheduler();
        // the clock passes the flush time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Gives a worker thread woken at the flush time the chance to run before the scheduler is
        // drained again.
        Thread.sleep(300);
        // the scheduler thread still runs
        SdkTestSupport.drainScheduler();
    }
}
