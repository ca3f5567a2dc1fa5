/*
 * Checks the debug engine end to end. After init and setDebug(true), the SDK logs in to the debug
 * server named in the config, and every command sent through DebugServerStandIn gets a
 * client-reply that echoes the command. The server's received messages are shared with devices
 * from earlier tests, so lookups match on this device's id and on the reply id. The last command,
 * cleanup, wipes the SDK data, and the test then waits for a new device id, a fresh ad list and ad
 * 101 becoming READY again.
 */
package com.torrobex.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.StorageUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.AdServiceStandIn;
import standin.DebugServerStandIn;

/**
 * setDebug(true) connects to the debug server the config names and answers its commands.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugEngineTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Set in the test once the device id preference exists. message() must not run before that, or
     * mDeviceId.equals throws a NullPointerException.
     */
    private String mDeviceId;

    /** A message of this device (earlier tests' devices may still be connected). */
    private JSONObject message(String type, String replyTo) throws Exception {
        // Locks the shared list while scanning it, since messages can be appended to it while the
        // loop runs.
        synchronized (DebugServerStandIn.received) {
            for (JSONObject m : DebugServerStandIn.received) {
                // A message may carry the id under "device_id" or, failing that, under "uid"; a
                // message with neither never counts as this device's.
                boolean mine = mDeviceId.equals(m.optString("device_id", m.optString("uid")));
                if (mine && m.optString("type").equals(type) && (replyTo == null || replyTo.equals(m.optString("replyTo")))) {
                    return m;
                }
            }
        }
        return null;
    }

    private JSONObject reply(String command) throws Exception {
        // command() returns the id that this device's reply must echo in "replyTo", which is what
        // ties a reply to its own command.
        final String replyTo = DebugServerStandIn.command(command, mDeviceId);
        SdkTestSupport.waitFor("the reply to " + command, 10000, () -> message("client-reply", replyTo) != null);
        JSONObject reply = message("client-reply", replyTo);
        assertEquals(command, reply.getString("command"));
        return reply;
    }

    @Test
    public void theEngineLogsInAndAnswersEachCommand() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        I2WAPI.getInstance().setDebug(true);
        final DataManager dm = SdkTestSupport.dataManager();
        // Waits until ad 101 is ready, so the database and storage listings below already include
        // it and its image.
        SdkTestSupport.waitForReady(101);
        mDeviceId = dm.getPreference(DataManager.DEVICE_ID, null);
        SdkTestSupport.waitFor("the login", 10000, () -> message("login", null) != null);

        JSONArray stats = reply("database").getJSONArray("message");
        // Six rows, one for each ad in the ad list, which the configuration reply below also
        // reports as a count of 6.
        assertEquals(6, stats.length());
        boolean readyListed = false;
        for (int i = 0; i < stats.length(); i++) {
            // The |= keeps readyListed true once any row shows ad 101 in state READY.
            readyListed |= stats.getJSONObject(i).getInt("adid") == 101 && stats.getJSONObject(i).getString("state").equals("READY");
        }
        assertTrue(readyListed);

        String files = reply("storage").getJSONArray("message").toString();
        ADProfile.ImageAsset image = (ADProfile.ImageAsset) dm.getADProfile(101).getAssets(ADProfile.AssetKey.IMAGE1);
        // The full listing is passed as the assert message, so a failure shows which files were
        // listed.
        assertTrue(files, files.contains(image.getFileName()));

        JSONObject history = reply("request_history").getJSONObject("message");
        assertTrue(history.has("stored") && history.has("pending"));

        JSONObject configuration = reply("configuration").getJSONObject("message");
        // Both values must match the config and ad list resources that the SDK synced.
        assertEquals(1700000000, configuration.getJSONObject("serving_cfg").getLong("updated_time"));
        assertEquals(6, configuration.getJSONObject("ad_list").getInt("count"));

        // The request count and device id are taken before cleanup, so that the wait can detect a
        // new ad list request and the assert can detect a new device id.
        int adListFetches = AdServiceStandIn.adListRequests.size();
        String deviceId = dm.getPreference(DataManager.DEVICE_ID, null);
        DebugServerStandIn.command("cleanup", mDeviceId);
        SdkTestSupport.waitFor("a new sync after the cleanup", 20000, () -> AdServiceStandIn.adListRequests.size() > adListFetches
                && dm.getADProfile(101) != null);
        // the database was emptied: a new device id was made
        assertNotEquals(deviceId, dm.getPreference(DataManager.DEVICE_ID, null));
        assertTrue(new File(StorageUtility.getMetadataFolder() + DataManager.METADATA_ADLIST).isFile());
        // getADProfile(101) is non-null here because the previous wait required it, but its status
        // may still change before it reaches READY.
        SdkTestSupport.waitFor("the ads READY again", 20000, () -> dm.getADProfile(101).getStatus() == ADProfile.Status.READY);
    }
}
