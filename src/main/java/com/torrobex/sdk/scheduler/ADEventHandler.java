/*
 * Records ad events, requests, fetches, removals and video views that arrive as scheduler
 * messages, forwarding each to the scheduler's tracker and, where relevant, triggering prefetch or
 * opening a link. onMessage reads the bundle's "type" ordinal and routes to one handler per
 * message kind. Ad requests are counted per placement group in memory, and a single delayed flush
 * on the scheduler's handler writes those counts to the DataManager about a minute after the first
 * uncounted request.
 */
package com.torrobex.sdk.scheduler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementGroup;
import com.torrobex.sdk.model.PlacementHierarchy;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.utility.L;

import java.util.HashMap;
import java.util.Map;

public class ADEventHandler implements Scheduler.IEventHandler {

    /**
     * Delay in milliseconds between the first counted request and the flush that persists the
     * counts.
     */
    private static final long FLUSH_INTERVAL = 60 * 1000L;

    private Scheduler mScheduler = null;

    /**
     * Group name to number of requests counted since the last successful flush.
     */
    private Map<String, Integer> mReqHistory = null;

    /**
     * Placement to group name; placements without a group are never stored, so their lookup is
     * repeated on every request.
     */
    private Map<String, String> mGroupCache = null;

    /**
     * True while a flush is posted and has not yet run, so bursts of requests post only one flush.
     */
    private boolean mScheduleFlush = false;

    public ADEventHandler(Scheduler scheduler) {
        mScheduler = scheduler;
        mReqHistory = new HashMap<String, Integer>();
        mGroupCache = new HashMap<String, String>();
    }

    @Override
    public void onMessage(Message msg) {
        Bundle b = msg.getData();
        // The "type" int is an ordinal of MessageCenter.MessageType, not a tag of its own.
        MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];

        switch (mt) {
        case AD_EVENT:
            onAdEvent(b);
            break;

        case AD_REQUEST:
            onAdRequest(b);
            break;

        case AD_FETCH:
            onAdFetch(b);
            break;

        case AD_REMOVE:
            onAdRemove(b);
            break;

        case VIDEO_VIEW:
            onVideoView(b);
            break;

        default:
            break;
        } // End switch
    }

    private void onAdRemove(Bundle b) {
        int adid = b.getInt("adid");
        mScheduler.getTracker().trackAdRemove(adid);
        // Recomputes downloader usage after the removal has been tracked.
        mScheduler.getDownloader().updateCurrentUsage();
    }

    private void onAdFetch(Bundle b) {
        int adid = b.getInt("adid");
        mScheduler.getTracker().trackAdFetch(adid);
    }

    /**
     * If the DataManager or hierarchy is missing, the request is neither counted nor followed by a
     * flush or prefetch. Example: three requests for placement "p" in group "g" within a minute
     * leave {g=3} and post one flush.
     */
    private synchronized void addRequestHistory(String placement) {
        DataManager dm = mScheduler.getDataManager();
        if (null == dm) {
            return;
        }

        PlacementHierarchy ph = dm.getPlacementHierarchy();
        if (null == ph) {
            return;
        }

        // Cache the placement-to-group lookup so findGroupByPlacement
        // is only called once per placement.
        if (!mGroupCache.containsKey(placement)) {
            PlacementGroup pg = ph.findGroupByPlacement(placement);
            if (pg != null) {
                mGroupCache.put(placement, pg.getName());
            }
        }

        String group = mGroupCache.get(placement);
        if (null != group) {
            if (!mReqHistory.containsKey(group)) {
                mReqHistory.put(group, 0);
            }
            mReqHistory.put(group, mReqHistory.get(group) + 1);
        }

        if (!mScheduleFlush) {
            mScheduler.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushRequestHistory();
                }
            }, FLUSH_INTERVAL);
            mScheduleFlush = true;
        }

        // group is null here when the placement maps to no group.
        mScheduler.getPrefetcher().dynamicPrefetch(group);
    }

    private synchronized void flushRequestHistory() {
        if (mReqHistory == null) {
            return;
        }
        // Counts are cleared only after the bulk write reports success; on failure they stay and
        // are written again by the next flush.
        if (mScheduler.getDataManager().bulkAddRequestHistory(mReqHistory)) {
            mScheduler.getDataManager().flushRequestHistory();
            mReqHistory.clear();
        }
        // Reset even on failure, so the next request schedules a fresh flush.
        mScheduleFlush = false;
    }

    private void onAdRequest(Bundle b) {
        String placement = b.getString("placement");
        int place = b.getInt("place");
        mScheduler.getTracker().trackAdRequest(placement, place);

        addRequestHistory(placement);
    }

    private void onAdEvent(Bundle b) {
        // "ad_event_type" is an ordinal of the tracking MessageType enum.
        MessageType type = MessageType.values()[b.getInt("ad_event_type")];
        int adid = b.getInt("adid");
        String placement = b.getString("placement");
        ADProfile.TriggerResponse tr = b.getParcelable("response");
        mScheduler.getTracker().trackAdEvent(adid, type, placement);

        if (type == MessageType.IMPRESSION) {
            mScheduler.getDataManager().addImpression(adid);
            ADProfile profile = mScheduler.getDataManager().getADProfile(adid);
            // For CPH ads the prefetch targets the group of the placement currently shown, not the
            // ad's own group; an empty group name is used when the app is in the background or the
            // placement has no group.
            if (profile.getPriceType() == ADProfile.PriceType.CPH) {
                String activePlacement;
                if (mScheduler.getAppState().getAppState() == Scheduler.AppStateHolder.AppState.BACKGROUND) {
                    activePlacement = null;
                } else {
                    activePlacement = mScheduler.getAppState().getActivePlacement();
                }

                String activeGroup = "";
                if (activePlacement != null) {
                    PlacementGroup pg = mScheduler.getDataManager()
                            .getPlacementGroupByPlacementName(activePlacement);
                    // DataManager::getPlacementGroupByPlacementName could
                    // return null.
                    if (pg != null) {
                        activeGroup = pg.getName();
                    }
                }
                mScheduler.getPrefetcher().dynamicPrefetch(activeGroup);
            } else {
                mScheduler.getPrefetcher().dynamicPrefetch(profile.getPlacementGroup());
            }
        }

        if (tr.getAction().equals("REDIRECT")) {
            redirect(tr.getValue());
        } else if (tr.getAction().equals("INSTALL")) {
            boolean isThirdPartyLink;
            if (tr.getValue().indexOf("http://") != -1 || tr.getValue().indexOf("https://") != -1) {
                isThirdPartyLink = true;
            } else {
                isThirdPartyLink = false;
            }

            if (isThirdPartyLink) {
                redirect(tr.getValue());
            } else {
                redirect(String.format("market://details?id=%s", tr.getValue()));
            }
        } else if (tr.getAction().equals("NONE")) {
            // Do nothing.
        }
    }

    private void onVideoView(Bundle b) {
        int adid = b.getInt("adid");
        int duration = b.getInt("duration");
        int percentage = b.getInt("percentage");
        boolean engaged = b.getBoolean("engaged");
        mScheduler.getTracker().trackVideoView(adid, duration, percentage, engaged);
    }

    private void redirect(String url) {
        try {
            Uri uri = Uri.parse(url);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The scheduler's context may not be an Activity, and starting an activity from such a
            // context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mScheduler.getContext().startActivity(intent);
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Returns 0 for groups with no requests since the last successful flush.
     */
    public int getRequestHistory(String group) {
        if (!mReqHistory.containsKey(group)) {
            return 0;
        } else {
            return mReqHistory.get(group);
        }
    }

    /**
     * Returns the live map itself, which the synchronized request and flush methods keep mutating.
     */
    public Map<String, Integer> getFullRequestHistory() {
        return mReqHistory;
    }
}
