/*
 * Chooses an asset download order from the current network type and broadcasts a
 * DOWNLOAD_STRATEGY_CHANGED message through the scheduler's message center whenever that order
 * changes. setNetworkType is the only input, and it recomputes only when the type value differs;
 * getDownloadStrategy returns the last result.
 */
package com.torrobex.sdk.core;

import android.os.Bundle;

import com.torrobex.sdk.core.MessageCenter.MessageType;
import com.torrobex.sdk.track.NetworkType;

public class DownloadOptimizer {
    public static enum DownloadStrategy {
        NONE,
        IMAGE_FIRST,
        VIDEO_FIRST
    }

    private DownloadStrategy mStrategy = DownloadStrategy.NONE;
    /**
     * Starts at 0, so a first call with 0 does not recompute and the strategy stays NONE.
     */
    private int mNetworkType = 0;

    private Scheduler mScheduler = null;

    public DownloadOptimizer(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    public void setNetworkType(int networkType) {
        boolean changed = mNetworkType != networkType;

        if(changed) {
            mNetworkType = networkType;

            // NOTE: Connection changed, we will update the strategy.
            updateStrategy();
        }
    }

    public DownloadStrategy getDownloadStrategy() {
        return mStrategy;
    }

    private void updateStrategy() {
        // NOTE: Slow network downloads images first, fast network downloads video first.
        DownloadStrategy newStrategy = DownloadStrategy.NONE;

        if(!NetworkType.isNetworkAvailable(mNetworkType)) {
            newStrategy = DownloadStrategy.NONE;
        } else {
            if (NetworkType.isSlowNetwork(mNetworkType)) {
                newStrategy = DownloadStrategy.IMAGE_FIRST;
            } else {
                newStrategy = DownloadStrategy.VIDEO_FIRST;
            }
        }

        // A message goes out only on a real change; e.g. switching between two slow network types
        // keeps IMAGE_FIRST and sends nothing.
        if(newStrategy != mStrategy) {
            mStrategy = newStrategy;

            // NOTE: Notify other modules that strategy has changed.
            notifyDownloadStrategyChanged();
        }
    }

    private void notifyDownloadStrategyChanged() {
        // NOTE: Broadcast the download optimizer strategy to other modules.
        Bundle b = new Bundle();

        b.putInt("type", MessageType.DOWNLOAD_STRATEGY_CHANGED.ordinal());
        // The strategy travels as its enum name, e.g. "VIDEO_FIRST", which
        // DownloadStrategy.valueOf turns back into the constant.
        b.putString("download_strategy", mStrategy.toString());

        mScheduler.getMessageCenter().sendMessage(b);
    }
}
