/*
 * Reacts to data-change messages from the Scheduler. A new serving config applies its storage
 * limits, refreshes the prefetch config, initializes the tracker, starts the debugger and
 * refreshes the background fetch timer. Placement or ad-list changes reload the prefetch config
 * and reschedule prefetching. Other messages flag assets as ready or record the active placement,
 * rescheduling prefetch only when its group changes.
 */
package com.torrobex.sdk.scheduler;

import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.model.PlacementGroup;

public class DataEventHandler implements Scheduler.IEventHandler {

    private Scheduler mScheduler = null;

    public DataEventHandler(Scheduler sc) {
        this.mScheduler = sc;
    }

    @Override
    public void onMessage(Message msg) {

        Bundle b = msg.getData();
        // As in APPEventHandler, "type" must hold a valid MessageType ordinal; unlisted types are
        // ignored.
        MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];

        switch (mt) {
            case DATA_SERVING_CFG_CHANGED:
                this.onServingCfgChanged(b);
                break;
            case DATA_PH_CFG_CHANGED:
                this.onPHChanged(b);
                break;
            case DATA_ADLIST_CHANGED:
                this.onAdListChanged(b);
                break;
            case DATA_ASSET_READY:
                this.onAssetReady(b);
                break;
            case ACTIVE_PLACEMENT:
                this.onActivePlacementChanged(b);
                break;
            default:
                break;
        }
    }

    private void onServingCfgChanged(Bundle b) {

        SDKConfig cfg = this.mScheduler.getDataManager().getServingConfg();

        // Without a serving config, none of the settings below are applied.
        if (null != cfg) {
            this.mScheduler.getDownloader().setMaxUsage(cfg.getStorageMaxUsage());
            this.mScheduler.getDownloader().setPreservedSize(cfg.getStoragePreservedSpace());
            this.mScheduler.getPrefetcher().updatePrefetchConfig();
            this.mScheduler.getTracker().init();

            if (null != this.mScheduler.getDebugger()) {
                this.mScheduler.getDebugger().start();
            }

            // update background fetch/refresh timer with latest information.
            this.mScheduler.refreshBackgroundFetch();
        }
    }

    private void onPHChanged(Bundle b) {
        this.mScheduler.getPrefetcher().updatePrefetchConfig();
        this.mScheduler.getPrefetcher().schedulePrefetch();
    }

    private void onAdListChanged(Bundle b) {
        this.mScheduler.getPrefetcher().updatePrefetchConfig();
        this.mScheduler.getPrefetcher().schedulePrefetch();
    }

    private void onAssetReady(Bundle b) {
        // Only sets a flag on the prefetcher; no scheduling happens here.
        this.mScheduler.getPrefetcher().setAssetReady(true);
    }

    private void onActivePlacementChanged(Bundle b) {

        String activePlacement = b.getString("placement");
        String oldGroup = this.mScheduler.getAppState().getActiveGroup();
        PlacementGroup pg = this.mScheduler.getDataManager().getPlacementGroupByPlacementName(activePlacement);
        // The placement is recorded even when no group matches it; the active group then stays
        // unchanged.
        this.mScheduler.getAppState().setActivePlacement(activePlacement);

        if (null != pg) {

            // Example: with old group "A", a placement in group "A" changes nothing, while one in
            // group "B" sets "B" and reschedules prefetching.
            if (oldGroup == null || !pg.getName().equals(oldGroup)) {
                this.mScheduler.getAppState().setActiveGroup(pg.getName());
                this.mScheduler.getPrefetcher().schedulePrefetch();
            }
        }
    }
}
