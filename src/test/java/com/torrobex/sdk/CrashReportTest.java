/*
 * Checks that a silent exception given to ACRA after SDK init reaches AdServiceStandIn as exactly
 * one JSON report. The report's description must hold the exception text and this test's frame,
 * with the app's crystal_id and ot equal to 0.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AdServiceStandIn;

/**
 * A crash handled by ACRA, which the app starts, reaches the ad service through the SDK's
 * CrashReportSender.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
    }

    @Test
    public void anExceptionIsPostedAsOneJsonReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init is what sets up the report sender, so it has to run before the exception is raised.
        I2WAPI.getInstance().init(activity);

        // handleSilentException reports without throwing, so the test thread goes on to wait for
        // the upload.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("stand-in crash"));
        // Delivery runs off the main thread, so the test waits up to 15 s with the looper running
        // until a report arrives.
        SdkTestSupport.waitFor("the crash report", 15000, () -> !AdServiceStandIn.crashReports.isEmpty());

        assertEquals(1, AdServiceStandIn.crashReports.size());
        JSONObject report = AdServiceStandIn.crashReports.get(0);
        assertTrue(report.getString("description").contains("java.lang.IllegalStateException: stand-in crash"));
        // The description carries the stack trace, so it names the test method that created the
        // exception.
        assertTrue(report.getString("description").contains("CrashReportTest.anExceptionIsPostedAsOneJsonReport"));
        assertEquals("fenvinix-rightbrain", report.getString("crystal_id"));
        assertEquals(0, report.getInt("ot"));
    }
}
