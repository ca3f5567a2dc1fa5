/*
 * Drives the SDK's startup and shutdown work from scheduler messages and keeps the cached serving
 * config, placement hierarchy, theme pack and ad list current. onInit records first registration
 * and app-version changes through the tracker. It then calls checkSDK, which fetches the config
 * when DataManager says it is due; checkData runs either directly or from the config callback.
 * checkData may fetch the hierarchy alongside, and refreshes the ad list once per pass: at once
 * when no theme pack download starts, or else from that download's callback. A failed config fetch
 * only logs, which ends the pass.
 */
package com.torrobex.sdk.scheduler;

import android.os.Bundle;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.AdAPI;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.track.NetworkType;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;
import com.torrobex.sdk.utility.StorageUtility;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts and stops the SDK and keeps its data in sync with the ad service: the serving config,
 * the placement hierarchy, the theme pack and the ad list. Also fetches a preview ad.
 */
public class SDKEventHandler implements Scheduler.IEventHandler {

    private Scheduler mScheduler = null;

    public SDKEventHandler(Scheduler scheduler) {
        this.mScheduler = scheduler;
    }

    @Override
    public void onMessage(Message msg) {

        Bundle b = msg.getData();
        // The type int is an enum ordinal: a value outside MessageType.values() throws
        // ArrayIndexOutOfBoundsException, and types not listed below are ignored.
        MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];

        switch (mt) {
            case SDK_INIT:
                this.onInit();
                break;
            case SDK_FINI:
                this.onFini();
                break;
            case TASK_ADPREVIEW:
                this.onAdPreview(b.getInt(MessageCenter.MessageKey.ADID));
                break;
            default:
                break;
        }
    }

    private void onInit() {

        DataManager dm = this.mScheduler.getDataManager();

        // The register event is tracked only while the flag is unset, and the flag is set right
        // after, so later inits skip it.
        if (!dm.isRegistered()) {
            this.mScheduler.getTracker().trackRegister();
            dm.setRegistered(true);
        }

        String version = MetadataHelper.GetAppVersionName(this.mScheduler.getContext());

        // A null version name skips the check, so an upgrade is tracked only when a readable name
        // differs from the stored one.
        if (version != null && !version.equals(dm.getAppVersion())) {
            this.mScheduler.getTracker().trackUpgrade();
            dm.setAppVersion(version);
        }

        this.checkSDK();
    }

    private void onFini() {

        this.mScheduler.getTracker().fini();

        // The debugger may be absent, so it is shut down only when present.
        if (null != this.mScheduler.getDebugger()) {
            this.mScheduler.getDebugger().shutdown();
        }
    }

    /**
     * Each step runs when its data is due: the config, then the hierarchy and theme pack it
     * names, then the ad list. A config that arrives starts the next steps from its callback.
     */
    public void checkSDK() {

        // Without a network nothing is fetched, and the ad list is not refreshed in this pass.
        if (!NetworkType.isNetworkAvailable(this.mScheduler.getAppState().getNetworkType())) {
            return;
        }

        final DataManager dm = this.mScheduler.getDataManager();

        if (dm.needReloadCfg()) {

            String param = String.format("?crystal_id=%s&sdk_version=%d", dm.getCrystalID(), Config.SDK_VERSION);

            this.mScheduler.getAdAPI().get(Config.SDK_CONFIG_URL, param, new AdAPI.Callback() {

                public void onSuccess(JSONObject resp) {
                    dm.setServingConfiguration(resp);
                    // Tracking settings are refreshed from the new config before checkData reads
                    // the config's asset fields.
                    SDKEventHandler.this.mScheduler.getTracker().updateTrackingConfig();
                    SDKEventHandler.this.checkData();
                }

                public void onFailure(int code) {
                    L.w(String.format("Failed to get SDK config[%d]", code));
                }
            });
        } else {
            this.checkData();
        }
    }

    private void checkData() {

        final DataManager dm = this.mScheduler.getDataManager();

        if (dm.needReloadPH()) {
            this.mScheduler.getAdAPI().get(dm.getPHUrl(), null, new AdAPI.Callback() {

                public void onSuccess(JSONObject resp) {
                    dm.setPlacementHierarchy(resp);
                }

                public void onFailure(int code) {
                    L.w(String.format("Failed to get placement hierarchy[%d]", code));
                }
            });
        }

        // The ad list comes once the theme pack is settled, since nothing is prefetched before.
        if (!this.checkAssets()) {
            this.mScheduler.updateAdList();
        }
    }

    /**
     * The theme pack is a zip of the theme images, unpacked into the assets folder. Returns
     * whether a download started; its end then refreshes the ad list.
     */
    private boolean checkAssets() {

        final DataManager dm = this.mScheduler.getDataManager();
        SDKConfig cfg = dm.getServingConfg();

        // No download happens when there is no config or asset URL. It is also skipped when the
        // assets are ready and the config's update time is not newer than the stored one. For
        // example, stored time 100 and config time 100 skips, while config time 120 downloads.
        if (null == cfg || null == cfg.getAssetUrl()
            || (dm.isAssetsReady() && cfg.getAssetUpdatedTime() <= dm.getAssetTime())) {
            return false;
        }

        // Kept final so the callback can record the update time of the pack this request was made
        // for.
        final long updatedTime = cfg.getAssetUpdatedTime();

        new AsyncHttpClient().get(this.mScheduler.getContext(), cfg.getAssetUrl(),
            new FileAsyncHttpResponseHandler(this.mScheduler.getContext()) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    if (unzip(file, StorageUtility.getAssetsFolder())) {
                        // Only an unpack that wrote at least one file marks the assets ready with
                        // the new time; otherwise the reset flag is set instead.
                        dm.updateAssetStatus("Y", updatedTime);
                    } else {
                        dm.setResetAssetFlag();
                    }
                    // The downloaded file is removed on this path, and the ad list refresh that
                    // checkData skipped happens here.
                    file.delete();
                    SDKEventHandler.this.mScheduler.updateAdList();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    L.w(String.format("Failed to get theme pack[%d]", statusCode));
                    dm.setResetAssetFlag();
                    SDKEventHandler.this.mScheduler.updateAdList();
                }
            });

        return true;
    }

    private static boolean unzip(File zip, String folder) {

        ZipInputStream in = null;

        try {
            in = new ZipInputStream(new FileInputStream(zip));
            byte[] buf = new byte[8192];
            ZipEntry entry;
            int count = 0;

            while ((entry = in.getNextEntry()) != null) {
                // Only the last path part of each entry name is used, so every file lands directly
                // in the folder and a later entry with the same bare name replaces an earlier one.
                File target = new File(folder, new File(entry.getName()).getName());

                if (entry.isDirectory()) {
                    continue;
                }

                OutputStream out = new FileOutputStream(target);
                int n;

                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }

                out.close();
                count++;
            }

            // A zip with no file entries counts as a failure, as does any exception while reading
            // or writing.
            return count > 0;
        } catch (Exception e) {
            L.e(e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    private void onAdPreview(int adid) {

        final DataManager dm = this.mScheduler.getDataManager();

        this.mScheduler.getAdAPI().get(Config.PREVIEW_API, String.format("?adid=%d", adid), new AdAPI.Callback() {

            public void onSuccess(JSONObject resp) {
                dm.setPreviewProfile(resp);
            }

            public void onFailure(int code) {
                L.w(String.format("Failed to get preview ad[%d]", code));
            }
        });
    }
}
