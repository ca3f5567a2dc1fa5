/*
 * Exercises DataManager directly: saving and reloading the serving config, parsing the prefetch
 * and default sections, merging ad list updates, counting impressions, and the device id and
 * upgrade handling. Each test builds its own DataManager on a private MessageCenter whose only
 * receiver records every message type sent, so tests can count change notices. Data comes from
 * JSON resources whose URL placeholders are filled with local addresses on port 1. A second
 * DataManager built on the same context shows what was written to storage.
 */
package com.torrobex.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.config.PrefetchConfig;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADStat;
import com.torrobex.sdk.utility.StorageUtility;
import com.torrobex.sdk.utility.UpgradeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdServiceStandIn;

/**
 * The config sections and the SDK database, through DataManager as the SDK runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private Context mContext;
    private MessageCenter mMessageCenter;
    private final List<MessageCenter.MessageType> mSent = new ArrayList<MessageCenter.MessageType>();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        // Set before the SDK instance starts below; these tests then supply the config and ad list
        // themselves through data().
        AdServiceStandIn.up = false;
        mContext = RuntimeEnvironment.getApplication();
        // the SDK in this process: its first start has run the upgrade already
        com.torrobex.sdk.core.I2WAPIImpl.getInstance(mContext);
        // A separate MessageCenter, so mSent holds only messages sent by the DataManagers built in
        // these tests.
        mMessageCenter = new MessageCenter();
        mMessageCenter.register(new MessageCenter.IMessageReceiver() {
            public void onMessage(Bundle b) {
                // Maps the int stored under "type" back to the enum by ordinal; a value outside
                // the enum's range would throw.
                mSent.add(MessageCenter.MessageType.values()[b.getInt("type")]);
            }

            // Subscribes to every message type, so no notice goes unrecorded.
            public List<MessageCenter.MessageType> getMessageList() {
                return Arrays.asList(MessageCenter.MessageType.values());
            }
        });
    }

    private JSONObject data(String name) throws Exception {
        // A missing resource gives a null stream and the read throws a NullPointerException. The
        // placeholders point at port 1 on the loopback address, and the asserts below expect those
        // exact strings.
        try (java.io.InputStream in = getClass().getResourceAsStream("/adservice/" + name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{{BASE}}", "http://127.0.0.1:1").replace("{{DEBUG}}", "ws://127.0.0.1:1"));
        }
    }

    /**
     * Counts how often one type was sent, for example 1 for DATA_SERVING_CFG_CHANGED after the
     * same config is set twice.
     */
    private int count(MessageCenter.MessageType type) {
        int n = 0;
        for (MessageCenter.MessageType t : mSent) {
            n += t == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aFullConfigRoundTripsAndIsSavedOnce() throws Exception {
        DataManager dm = new DataManager(mContext, mMessageCenter);
        JSONObject cfg = data("config.json");
        assertTrue(dm.needReloadCfg());
        // Returns true only when the config changes: the same object set a second time returns
        // false and sends no second change notice.
        assertTrue(dm.setServingConfiguration(cfg));
        assertFalse(dm.setServingConfiguration(cfg));
        assertEquals(1, count(MessageCenter.MessageType.DATA_SERVING_CFG_CHANGED));
        assertFalse(dm.needReloadCfg());

        // A new DataManager reads the config back from storage, so these values prove the config
        // was saved, not only held in memory.
        SDKConfig saved = new DataManager(mContext, mMessageCenter).getServingConfg();
        assertTrue(saved.isAdServing());
        assertEquals(5, saved.getStreamServingFreq());
        assertEquals(2, saved.getStreamServingMinPos());
        assertEquals(1000, saved.getServingGuardTime("SPLASH"));
        assertEquals(60000, saved.getOpenSplashGuardTime());
        assertEquals("http://127.0.0.1:1/theme.zip", saved.getAssetUrl());
        assertEquals("http://127.0.0.1:1/ph", saved.getPlacementHierarchyUrl());
        assertEquals("ws://127.0.0.1:1", saved.getDebugServer());
        assertEquals("standin-events", saved.getTrackingConfig().getStream());
        assertEquals(21600000, saved.getStorageMinimumTTL());
        assertEquals(2, saved.getDeviceLevelConfig().getTabletLevel());
        // The device level depends on the value passed in: 480 gives level 2 and 320 gives level
        // 1.
        assertEquals(2, saved.getDeviceLevelConfig().getLevel(480));
        assertEquals(1, saved.getDeviceLevelConfig().getLevel(320));
        PrefetchConfig prefetch = saved.getPrefetchConfig();
        assertEquals(Arrays.asList(PrefetchConfig.FETCH_CONSTRAINT.WIFI_ONLY), prefetch.getFetchConstraints());
        assertEquals(900000, prefetch.getFetchInterval());
        assertEquals(5, prefetch.getGroupPrefetchPolicy("ANY").getPrefetchPolicy(0).getDepth());

        // past its check interval the config is due again
        new File(StorageUtility.getMetadataFolder() + DataManager.METADATA_SERVING_CFG)
                .setLastModified(System.currentTimeMillis() - 2 * 3600000);
        // The file's modification time is what is compared with the check interval; two hours back
        // makes it due.
        assertTrue(dm.needReloadCfg());
    }

    @Test
    public void prefetchPoliciesFollowTheRequestCountAndMissingSectionsFallBack() throws Exception {
        JSONObject prefetch = new JSONObject("{\"group_policies\": {\"SPLASH\": ["
                + "{\"request_count\": 0, \"depth\": 1, \"priority\": 5},"
                + "{\"request_count\": 10, \"depth\": 3, \"priority\": 99}]}}");
        PrefetchConfig cfg = PrefetchConfig.parse(prefetch);
        // The policy with the highest request_count not above the given count applies: 9 picks the
        // first policy (depth 1), and 10 picks the second (depth 3).
        assertEquals(1, cfg.getGroupPrefetchPolicy("SPLASH").getPrefetchPolicy(9).getDepth());
        assertEquals(3, cfg.getGroupPrefetchPolicy("SPLASH").getPrefetchPolicy(10).getDepth());
        // priorities fit the six bits of the download priority
        assertEquals(63, cfg.getGroupPrefetchPolicy("SPLASH").getPrefetchPolicy(10).getPriority());
        // A group with no policies still returns an object, and its lookup returns null for any
        // count.
        assertNull(cfg.getGroupPrefetchPolicy("OTHER").getPrefetchPolicy(100));
        assertNull(PrefetchConfig.parse(null));

        // With only updated_time present, the defaults apply: ad serving off, stream frequency 7,
        // an open splash guard of 3600000 ms and no prefetch section.
        SDKConfig bare = SDKConfig.parse(new JSONObject("{\"updated_time\": 1}"));
        assertFalse(bare.isAdServing());
        assertEquals(7, bare.getStreamServingFreq());
        assertEquals(3600000, bare.getOpenSplashGuardTime());
        assertNull(bare.getPrefetchConfig());
    }

    @Test
    public void anAdListUpdateMarksLeftAdsDeletedAndAddsNewOnes() throws Exception {
        DataManager dm = new DataManager(mContext, mMessageCenter);
        dm.setServingConfiguration(data("config.json"));
        JSONObject list = data("adlist.json");
        dm.setAdList(list);
        assertNotNull(dm.getADProfile(101));
        assertEquals(6, dm.getAdStats().size());

        // 101 leaves the list, 901 is new
        JSONArray items = list.getJSONArray("items");
        // The first item is copied through toString, so changing the adid to 901 does not alter
        // the original item, which must stay out of the new list.
        JSONObject fresh = new JSONObject(items.getJSONObject(0).toString()).put("adid", 901);
        JSONArray next = new JSONArray();
        for (int i = 1; i < items.length(); i++) {
            next.put(items.getJSONObject(i));
        }
        next.put(fresh);
        // The count is set to the new number of items, matching the shape of the resource.
        dm.setAdList(new JSONObject().put("count", next.length()).put("items", next));

        assertEquals(ADProfile.Status.MARK_DELETED, dm.getADProfile(101).getStatus());
        assertEquals(ADProfile.Status.NEED_CREATIVE, dm.getADProfile(901).getStatus());
        // One DATA_ADLIST_CHANGED notice is sent for each of the two setAdList calls.
        assertEquals(2, count(MessageCenter.MessageType.DATA_ADLIST_CHANGED));
        int deleted = -1;
        for (ADStat s : dm.getAdStats()) {
            // An ad that left the list keeps its stat row; its state holds the Status ordinal, as
            // the next assert compares.
            if (s.getAdID() == 101) deleted = s.getState();
        }
        assertEquals(ADProfile.Status.MARK_DELETED.ordinal(), deleted);
    }

    @Test
    public void impressionsCountWithinTheSlidingWindow() throws Exception {
        DataManager dm = new DataManager(mContext, mMessageCenter);
        dm.setServingConfiguration(data("config.json"));
        dm.setAdList(data("adlist.json"));
        dm.addImpression(101);
        dm.addImpression(101);
        assertEquals(2, dm.getADProfile(101).getImpressions());
        // A new DataManager sees 2 as well, so each impression is written to storage.
        assertEquals(2, new DataManager(mContext, mMessageCenter).getADProfile(101).getImpressions());

        // the last view lies beyond the 24 h window: the count starts again
        dm.getADProfile(101).setLastViewTime(System.currentTimeMillis() - 25L * 3600000);
        dm.addImpression(101);
        // Because the last view is 25 hours back, outside the 24-hour window, the third impression
        // restarts the count at 1 instead of making it 3.
        assertEquals(1, dm.getADProfile(101).getImpressions());
    }

    @Test
    public void theDeviceIdStaysAndAnUpgradeFromZeroClearsTheData() throws Exception {
        DataManager dm = new DataManager(mContext, mMessageCenter);
        String id = dm.getPreference(DataManager.DEVICE_ID, null);
        // The device id is a 32-character string, created on first access and unchanged by later
        // DataManagers.
        assertEquals(32, id.length());
        dm.setServingConfiguration(data("config.json"));
        dm.setAdList(data("adlist.json"));
        assertEquals(id, new DataManager(mContext, mMessageCenter).getPreference(DataManager.DEVICE_ID, null));

        // Upgrade version "0" makes checkUpgrade run the step up to "1", which empties the config,
        // the profiles and the stats.
        dm.setUpgradeVersion("0");
        new UpgradeHelper(dm).checkUpgrade();
        assertEquals("1", dm.getUpgradeVersion());
        assertNull(dm.getServingConfg());
        assertNull(dm.getADProfile(101));
        assertTrue(dm.getAdStats().isEmpty());
        // a second check finds the upgrade done and keeps what comes next
        dm.setServingConfiguration(data("config.json"));
        // With the version already at "1", checkUpgrade clears nothing, so the config set just
        // before survives.
        new UpgradeHelper(dm).checkUpgrade();
        assertNotNull(dm.getServingConfg());
    }
}
