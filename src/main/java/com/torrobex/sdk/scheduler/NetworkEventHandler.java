/*
 * Dispatches scheduler messages by their "type" ordinal: a network change pushes the new network
 * type into the app state, tracker and download optimizer, starts or stops the optional debugger,
 * then rechecks the SDK, while a download strategy change reschedules prefetching.
 */
package com.torrobex.sdk.scheduler;

import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.track.NetworkType;

public class NetworkEventHandler implements Scheduler.IEventHandler {

    private Scheduler mScheduler = null;

    public NetworkEventHandler(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    @Override
    public void onMessage(Message msg) {
        Bundle b = msg.getData();

        // The int is used as an ordinal into MessageType, so senders must store the enum's
        // ordinal; Bundle.getInt gives 0 when the key is absent, selecting the first constant.
        MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];
        switch (mt) {
        case NETWORK_CHANGED:
            onNetworkTypeChanged(b);
            break;

        case DOWNLOAD_STRATEGY_CHANGED:
            onDownloadStrategyChanged(b);
            break;

        default:
            break;
        }
    }

    private void onNetworkTypeChanged(Bundle b) {

        int networkType = b.getInt("network_type");
        mScheduler.getAppState().setNetworkType(networkType);
        mScheduler.getTracker().setNetworkType(networkType);
        mScheduler.getDownloadOptimizer().setNetworkType(networkType);

        // The debugger may be absent, in which case only the state updates and the SDK check run.
        if (mScheduler.getDebugger() != null) {
            if (NetworkType.isNetworkAvailable(networkType)) {
                // network available: start the debugger
                mScheduler.getDebugger().start();
            } else {
                mScheduler.getDebugger().shutdown();
            }
        }

        // check the SDK
        mScheduler.checkSDK();
    }

    private void onDownloadStrategyChanged(Bundle b) {
        // The bundle's contents are not read; any strategy change simply triggers a fresh prefetch
        // schedule.
        mScheduler.getPrefetcher().schedulePrefetch();
    }
}
