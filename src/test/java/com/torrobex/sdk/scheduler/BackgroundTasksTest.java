/*
 * Covers the background work started by messages: the repeating fetch alarm, which refreshes the
 * ad list and removes expired creatives, and the ad preview, which ends the process and leaves a
 * single-ad list for the next start. Each test starts from a fresh SDK with ad 101 READY. A helper
 * opens and closes a session to get the alarm, then backdates the ad list so a refresh is due.
 * Network type is set through the connectivity shadow and announced by broadcast, because the
 * fetch constraint depends on it.
 */
package com.torrobex.sdk.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.ScheduleReceiver;
import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.utility.FileTool;
import com.torrobex.sdk.utility.StorageUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import standin.AdServiceStandIn;

/**
 * The background fetch alarm and the ad preview, each from its starting message.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest {

    private Activity mActivity;
    private DataManager mData;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        I2WAPI.getInstance().init(mActivity);
        mData = SdkTestSupport.dataManager();
        // Every test starts with ad 101 READY, so its creative files, such as 101.time, are
        // already on disk.
        SdkTestSupport.waitForReady(101);
    }

    private void network(int type) throws Exception {
        // Sets the active network on the shadow, then sends CONNECTIVITY_ACTION and idles the main
        // looper so registered receivers see the change before the scheduler is drained.
        ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        SdkTestSupport.drainScheduler();
    }

    /** Opens and closes a session, leaving the app in the background; returns the fetch alarm. */
    private PendingIntent sessionAndBackground() throws Exception {
        // The fetch alarm is expected once a session opens. Its interval of 900000 ms matches the
        // prefetch fetch interval from the config, and its PendingIntent targets ScheduleReceiver.
        I2WAPI.onActivityResume(mActivity.getApplicationContext());
        AlarmManager am = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        SdkTestSupport.waitFor("the fetch alarm", 5000, () -> shadowOf(am).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(900000, alarm.interval);
        assertEquals(ScheduleReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        I2WAPI.onActivityPause(mActivity.getApplicationContext());
        // Moving the main looper clock 2100 ms ahead lets the work that pause posted with a delay
        // run, so the app counts as in the background before the alarm fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        SdkTestSupport.drainScheduler();
        // the ad list is past its check interval
        new File(StorageUtility.getMetadataFolder() + DataManager.METADATA_ADLIST)
                .setLastModified(System.currentTimeMillis() - 20 * 60000);
        // The alarm's PendingIntent is returned so that a test can fire it by hand with send().
        return alarm.operation;
    }

    @Test
    public void theAlarmRefreshesTheAdListInTheBackgroundOnWifi() throws Exception {
        // On Wi-Fi the WIFI_ONLY fetch constraint is met, so firing the alarm must lead to a new
        // ad list request.
        network(ConnectivityManager.TYPE_WIFI);
        PendingIntent fetch = sessionAndBackground();
        int fetches = AdServiceStandIn.adListRequests.size();
        fetch.send();
        SdkTestSupport.waitFor("a new ad list request", 10000, () -> AdServiceStandIn.adListRequests.size() > fetches);
    }

    @Test
    public void wifiOnlyKeepsTheFetchBackOffWifiButExpiredCreativesGo() throws Exception {
        // On a mobile network the WIFI_ONLY constraint blocks the ad list fetch, but the cleanup
        // of expired creatives still runs.
        network(ConnectivityManager.TYPE_MOBILE);
        PendingIntent fetch = sessionAndBackground();
        String folder = StorageUtility.getCreativeFolder();
        // ad 999 ended seven hours ago, past the six hour minimum TTL
        FileTool.write(folder + "999.time", "" + (System.currentTimeMillis() - 7 * 3600000L), false);
        // A creative file named with ad 999's prefix must be removed together with its .time file.
        FileTool.write(folder + "999_image1.png", "x", false);
        int fetches = AdServiceStandIn.adListRequests.size();
        fetch.send();
        SdkTestSupport.waitFor("the expired creative to go", 10000, () -> !new File(folder + "999.time").exists());
        assertFalse(new File(folder + "999_image1.png").exists());
        // Ad 101 is current, so its creative stays.
        assertTrue(new File(folder + "101.time").exists());
        SdkTestSupport.drainScheduler();
        Thread.sleep(300);
        // After draining and waiting, the request count is unchanged: no ad list fetch happened
        // off Wi-Fi.
        assertEquals(fetches, AdServiceStandIn.adListRequests.size());
    }

    @Test
    public void aPreviewMessageWritesThePreviewAndTheNextStartShowsThatAdAlone() throws Exception {
        Bundle b = new Bundle();
        // The preview message names ad 102 under MessageKey.ADID and goes straight to the SDK's
        // own MessageCenter, read by reflection.
        b.putInt(MessageCenter.MessageKey.TYPE, MessageCenter.MessageType.TASK_ADPREVIEW.ordinal());
        b.putInt(MessageCenter.MessageKey.ADID, 102);
        java.lang.reflect.Field f = I2WAPIImpl.class.getDeclaredField("mMessageCenter");
        f.setAccessible(true);
        ((MessageCenter) f.get(I2WAPIImpl.getInstance(mActivity))).sendMessage(b);

        // The preview ends the process, which ShadowProcess records, and the preview ad list file
        // is written before that.
        SdkTestSupport.waitFor("the process to end", 10000, () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(new File(StorageUtility.getMetadataFolder() + DataManager.METADATA_PREIVE_ADLIST).isFile());

        // A new DataManager stands for the next start: it finds the preview file, reports
        // isPreview, and loads only ad 102.
        DataManager next = new DataManager(mActivity.getApplicationContext(), new MessageCenter());
        assertTrue(next.isPreview());
        assertEquals(1, next.getAllProfiles().size());
        assertEquals(102, next.getAllProfiles().get(0).getADID());
    }
}
