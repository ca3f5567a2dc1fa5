/*
 * Tests SDK startup against AdServiceStandIn and a few SDK parts on their own. init must fetch the
 * metadata files and a creative, leaving an ad READY after a single adlist request, or leave
 * nothing ready when the service is down. Apart from startup, the tests cover the preserved-space
 * arithmetic on a shadowed StatFs and MessageCenter dispatch while receivers unregister. A
 * download test uses a local HttpServer to check queue pausing, relative redirects, full-body
 * restarts and stalled bodies, and ends with the ordering of queued files. Each test begins from
 * freshProcess with a plain Activity as context.
 */
package com.torrobex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.config.StorageConfig;
import com.torrobex.sdk.core.AdAPI;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.http.DownloadFile;
import com.torrobex.sdk.http.Downloader;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.StorageUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.AdServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initSyncsEverythingAndAdsBecomeReady() throws Exception {
        I2WAPI.getInstance().init(mActivity);
        final I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);

        final ADProfile[] ready = new ADProfile[1];
        // The assignment inside the lambda keeps the first non-null profile for placement
        // MULTI_OFFER_1, which is polled for up to 20 s.
        SdkTestSupport.waitFor("a READY splash ad", 20000,
                () -> (ready[0] = impl.getDispatcher().requestADProfile("MULTI_OFFER_1", 0)) != null);

        String meta = StorageUtility.getMetadataFolder();
        assertTrue(new File(meta + DataManager.METADATA_SERVING_CFG).isFile());
        assertTrue(new File(meta + DataManager.METADATA_PH_CFG).isFile());
        assertTrue(new File(meta + DataManager.METADATA_ADLIST).isFile());
        // Besides the three metadata files, init also stores the close-button image in the assets
        // folder.
        assertTrue(new File(StorageUtility.getAssetsFolder() + "btn_close_nm.png").isFile());

        ADProfile p = ready[0];
        assertEquals(ADProfile.Status.READY, p.getStatus());
        ADProfile.ImageAsset image = (ADProfile.ImageAsset) p.getAssets(ADProfile.AssetKey.IMAGE1);
        File creative = new File(StorageUtility.getCreativeFolder() + image.getFileName());
        // The creative on disk must be exactly as long as its asset's declared size.
        assertEquals(image.getSize(), creative.length());
        assertEquals(1, AdServiceStandIn.adListRequests.size());
        // There is only one adlist request, with this exact path.
        assertEquals("/adlist/fenvinix-rightbrain/1", AdServiceStandIn.adListRequests.get(0));
    }

    @Test
    public void initWithTheServerDownCompletesWithNothingReady() throws Exception {
        AdServiceStandIn.up = false;
        I2WAPI.getInstance().init(mActivity);
        I2WAPIImpl impl = I2WAPIImpl.getInstance(mActivity);
        // Real time lets the SDK's background threads fail against the down service. The waitFor
        // with a condition that always holds only idles the main looper once.
        Thread.sleep(1500);
        SdkTestSupport.waitFor("the scheduler to settle", 2000, () -> true);

        assertNull(impl.getDispatcher().requestADProfile("MULTI_OFFER_1", 0));
        // With nothing fetched, the splash profiles stay null while the dispatcher still exists.
        assertTrue(impl.getSplashProfiles() == null);
        assertNotNull(impl.getDispatcher());

        // the failure's plain-text body reaches the caller as a failure
        final int[] failure = new int[1];
        // System.getProperty(AdServiceStandIn.SETTING) supplies the URL prefix, and the down
        // service's answer must reach onFailure with code 503.
        new AdAPI(mActivity).get(System.getProperty(AdServiceStandIn.SETTING) + "/adcfg", null, new AdAPI.Callback() {
            public void onSuccess(JSONObject response) { }
            public void onFailure(int code) { failure[0] = code; }
        });
        SdkTestSupport.waitFor("the failure", 5000, () -> failure[0] == 503);
    }

    @Test
    public void preservedSpaceIsBytesOfTheFreeStorageBeyondTwoGigabytes() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        external.mkdirs();
        // 40,960,000,000 bytes free
        ShadowStatFs.registerStats(external, 20000000, 10000000, 10000000);
        // ShadowStatFs uses 4096-byte blocks, so 10,000,000 free blocks are 40,960,000,000 bytes,
        // and 10 percent of that is 4,096,000,000.
        assertEquals(4096000000L, StorageConfig.parse(new JSONObject().put("preserved_space", 10)).getPreservedSpace());
        // no storage section: the default 10 percent
        assertEquals(4096000000L, SDKConfig.parse(new JSONObject()).getStoragePreservedSpace());
    }

    @Test
    public void aReceiverMayUnregisterWhileHandlingAMessage() throws Exception {
        final MessageCenter center = new MessageCenter();
        final List<String> heard = new ArrayList<String>();
        for (final String name : new String[] { "first", "second" }) {
            center.register(new MessageCenter.IMessageReceiver() {
                public void onMessage(Bundle bundle) {
                    heard.add(name);
                    // Each receiver unregisters itself during dispatch, yet both must hear the
                    // message once, in the order they registered.
                    center.unregister(this);
                }

                public List<MessageCenter.MessageType> getMessageList() {
                    return java.util.Collections.singletonList(MessageCenter.MessageType.SESSION_END);
                }
            });
        }
        Bundle b = new Bundle();
        b.putInt(MessageCenter.MessageKey.TYPE, MessageCenter.MessageType.SESSION_END.ordinal());
        center.sendMessage(b);
        assertEquals(java.util.Arrays.asList("first", "second"), heard);
    }

    @Test
    public void aPausedDownloadRunsOnResumeFollowsARelativeRedirectAndRestartsOnAFullAnswer() throws Exception {
        // a server that ignores Range, moves the file with a relative Location and stalls mid-body
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/old/file.bin")) {
                // Resolved against /old/file.bin, the relative Location points to /new/file.bin,
                // which falls to the last branch and gets the full ten bytes with 200.
                ex.getResponseHeaders().set("Location", "../new/file.bin");
                ex.sendResponseHeaders(302, -1);
            } else if (ex.getRequestURI().getPath().equals("/stall.bin")) {
                // Declares 10 bytes but sends 2, then holds the connection for 6 s.
                ex.sendResponseHeaders(200, 10);
                ex.getResponseBody().write("01".getBytes());
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                    return;
                }
            } else {
                ex.sendResponseHeaders(200, 10);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write("0123456789".getBytes());
                }
            }
            ex.close();
        });
        server.start();
        try {
            // 4 of the 10 bytes are on disk from an earlier try
            File file = new File(StorageUtility.getCreativeFolder() + "file.bin");
            Files.write(file.toPath(), "0123".getBytes());
            file.setLastModified(System.currentTimeMillis() - 10000);
            final String[] result = new String[1];
            DownloadFile task = new DownloadFile();
            task.setUrlPath("http://127.0.0.1:" + server.getAddress().getPort() + "/old/file.bin");
            task.setAbsPath(file.getPath());
            // The total size is 10 bytes, which the four bytes already on disk fall short of.
            task.setToalSize(10);
            task.setPriority(new Downloader.DownloadPriority(true, 0, 0, 0, 0, 0));
            task.setListener(new Downloader.DownloadListener() {
                public void onStart(DownloadFile t) { }
                public void onCompleted(DownloadFile t) { result[0] = "completed"; }
                public void onFaild(DownloadFile t, int errorCode) { result[0] = Downloader.downloadErrorToString(errorCode); }
                public void onProgress(DownloadFile t) { }
            });

            Downloader downloader = new Downloader(0, Long.MAX_VALUE);
            // The downloader is paused before the task is queued, so after 300 ms nothing has
            // finished or failed.
            downloader.pause();
            downloader.enqueue(task, null);
            Thread.sleep(300);
            assertNull(result[0]);
            // After resume, the server ignores Range and sends the whole body with 200. The file
            // must then hold the ten bytes once, not 0123 followed by all ten.
            downloader.resume(null);
            SdkTestSupport.waitFor("the download", 10000, () -> result[0] != null);
            assertEquals("completed", result[0]);
            assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));

            // a stalled body fails the try instead of holding the download thread
            result[0] = null;
            task.setUrlPath("http://127.0.0.1:" + server.getAddress().getPort() + "/stall.bin");
            task.setAbsPath(StorageUtility.getCreativeFolder() + "stall.bin");
            // The same task object is queued again with one retry against the stalling path. It
            // must fail with the error string UNKNOWN within the 10 s wait.
            task.setRetryCount(1);
            downloader.enqueue(task, null);
            SdkTestSupport.waitFor("the stalled download", 10000, () -> result[0] != null);
            assertEquals("UNKNOWN", result[0]);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }

        // equal priority: the older file first, even 35 days apart
        DownloadFile old = new DownloadFile();
        old.setPriority(new Downloader.DownloadPriority(false, 1, 0, 0, 0, 0));
        DownloadFile recent = new DownloadFile();
        recent.setPriority(new Downloader.DownloadPriority(false, 1, 0, 0, 0, 0));
        // Both files have equal priority, so the order comes from creation time. 3,000,000,000 is
        // larger than Integer.MAX_VALUE, so the comparison must hold for a gap that does not fit
        // in an int.
        recent.setCreateTime(3000000000L);
        assertTrue(new DownloadFile._Comparator().compare(old, recent) < 0);
        assertTrue(new DownloadFile._Comparator().compare(recent, old) > 0);
    }
}
