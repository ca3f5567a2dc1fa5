/*
 * Matches ad profiles to placement requests and holds requests that cannot be served yet in
 * per-group pools until the scheduler reports a ready profile. Requests come in through three
 * requestADProfile overloads. A suitable match is returned or delivered at once, and for helper
 * listeners that delivery waits for image preloading; otherwise a ListenerHolder is queued under
 * the placement group's name. The scheduler calls onReady, which starts image loading for
 * video-format profiles and then answers the pool of that profile's group. Message-center messages
 * reload the Matcher's data, forward session start and end, and fail holders older than five
 * seconds; mRequestPool is the shared state and is guarded by its own lock as well as the instance
 * lock.
 */
package com.torrobex.sdk.core;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.MessageCenter.MessageType;
import com.torrobex.sdk.interfaces.ADHelperListener;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Asset;
import com.torrobex.sdk.model.ADProfile.AssetKey;
import com.torrobex.sdk.model.ADProfile.Assets;
import com.torrobex.sdk.model.ADProfile.Format;
import com.torrobex.sdk.model.ADProfile.ImageAsset;
import com.torrobex.sdk.model.ADProfile.PriceType;
import com.torrobex.sdk.model.ADProfile.Status;
import com.torrobex.sdk.model.ADProfile.VideoAsset;
import com.torrobex.sdk.model.ADType;
import com.torrobex.sdk.model.PlacementGroup;
import com.torrobex.sdk.model.PlacementHierarchy;
import com.torrobex.sdk.ui.BitmapLoader;
import com.torrobex.sdk.ui.BitmapLoader.BitmapCommand;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Dispatcher implements MessageCenter.IMessageReceiver, Scheduler.IProfileReadyListener {
    /**
     * Age in milliseconds (5000) after which unlockPendingRequest fails a queued request; the
     * comparison is strict, so a holder exactly 5000 ms old survives one more run.
     */
    private static final long UNLOCK_TIMEOUT = (5 * 1000);

    /**
     * Callback for the placement/position overload; onReady receives the profile directly, with no
     * image preloading before it.
     */
    public static interface ADRequestListener {
        public void onReady(ADProfile profile);

        public void onFailed();
    }

    /**
     * One queued request: mKey identifies it for duplicate checks and cancellation, mListener is
     * either an ADRequestListener or an ADHelperListener, and mAddedTime is stamped by addHolder
     * for the timeout check.
     */
    class ListenerHolder {
        public String mKey;
        public Object mListener;
        public long mAddedTime;
    }

    /**
     * Queued requests for one placement group in arrival order; for profiles that are not CPD or
     * CPH, only the first entry can be served.
     */
    class RequestPool {
        public String mGroup = null;
        public List<ListenerHolder> mHolders = null;

        public RequestPool(String group) {
            mGroup = group;
            mHolders = new ArrayList<ListenerHolder>();
        }

        /**
         * A holder whose key is already queued is ignored, so the first listener and its timestamp
         * stay; e.g. a second request keyed "feed_3" is never called back.
         */
        public void addHolder(ListenerHolder holder) {
            for(ListenerHolder h : mHolders) {
                if(h.mKey.equals(holder.mKey)) {
                    // Return if exist to avoid duplicate registration.
                    return;
                }
            }
            // Stamped on joining the pool rather than on creation, so the timeout counts from the
            // moment the request starts waiting.
            holder.mAddedTime = System.currentTimeMillis();
            mHolders.add(holder);
        }

        /**
         * Removes at most the first holder with this key; the break ends the loop right after the
         * removal, before the iterator is used again.
         */
        public void removeHolder(String key) {
            for(ListenerHolder h : mHolders) {
                if(h.mKey.equals(key)) {
                    mHolders.remove(h);
                    break;
                }
            }
        }

        /**
         * Matches by key rather than by identity, so a different holder object with the same key
         * is removed.
         */
        public void removeHolder(ListenerHolder holder) {
            for(ListenerHolder h : mHolders) {
                if(h.mKey.equals(holder.mKey)) {
                    mHolders.remove(h);
                    break;
                }
            }
        }
    }

    /**
     * Waits for every image asset of the profile to load, then reports onADLoaded once. With no
     * image assets there is nothing to wait for, so onADLoaded is reported at once.
     */
    class PreloadHolder {
        public String mKey;
        public ADProfile mProfile;
        public ADHelperListener mListener;
        /**
         * Image loads still outstanding; each onBitmapLoaded callback decrements it, and reaching
         * zero reports the ad as loaded.
         */
        public int mPendingCount;

        public PreloadHolder(String rkey, ADProfile profile, ADHelperListener listener) {
            mKey = rkey;
            mProfile = profile;
            mListener = listener;

            Assets assets = profile.getAssets();
            List<BitmapCommand> preloadCmds = new ArrayList<BitmapCommand>();

            // Only IMAGE assets are collected; video and other asset types are not preloaded here.
            for(AssetKey akey : assets.getAssetKeys()) {
                Asset asset = assets.getAsset(akey);
                BitmapCommand command = null;
                if(asset.getType() == Asset.Type.IMAGE) {
                    final String fileName = ((ImageAsset)asset).getFileName();
                    // Loader tag of ad ID and file name, e.g. ADID 42 with "a.png" gives
                    // "42_a.png".
                    final String key = profile.getADID() + "_" + fileName;
                    final String path = StorageUtility.getCreativeFolder() + fileName;

                    command = new BitmapCommand() {
                        @Override
                        public void setDefaultBitmap() {
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            onLoad();
                        }

                        @Override
                        public String getTag() {
                            return key;
                        }

                        @Override
                        public String getAbsPath() {
                            return path;
                        }
                    };

                    preloadCmds.add(command);
                }
            }

            // The count is fixed before any command is enqueued, so a callback that arrives during
            // the loop decrements from the full total.
            mPendingCount = preloadCmds.size();

            for(BitmapCommand bc : preloadCmds) {
                mBitmapLoader.enqueue(bc);
            }

            // With no image commands no callback will ever arrive, so the listener is told here
            // instead of in onLoad.
            if(preloadCmds.size() == 0) {
                mListener.onADLoaded(mKey, mProfile);
            }
        }

        /**
         * Each image command calls this once it has loaded; with three images, the third call
         * takes the count from 1 to 0 and reports onADLoaded.
         */
        public void onLoad() {
            mPendingCount--;

            if(mPendingCount == 0) {
                mListener.onADLoaded(mKey, mProfile);
            }
        }
    }

    private DataManager mDataManager = null;
    private Matcher mMatcher = null;
    private Scheduler mScheduler = null;
    private BitmapLoader mBitmapLoader = null;

    /**
     * Queued requests keyed by placement group name; each read or write of the pools happens
     * inside synchronized on this map.
     */
    private Map<String, RequestPool> mRequestPool = null;

    /**
     * Types returned by getMessageList; onMessage branches on exactly these six.
     */
    private final MessageType[] ACCEPT_TYPES = new MessageType[] {
            MessageType.SESSION_START,
            MessageType.SESSION_END,
            MessageType.DATA_PH_CFG_CHANGED,
            MessageType.DATA_ADLIST_CHANGED,
            MessageType.DATA_SERVING_CFG_CHANGED,
            MessageType.TASK_UNLOCK_REQUEST_POOL
        };

    /**
     * Builds the Matcher in preview mode when the data manager reports preview, loads current data
     * into it, and registers as the scheduler's profile listener so onReady gets called.
     */
    public Dispatcher(Scheduler scheduler, DataManager dataManager, BitmapLoader bitmapLoader) {
        mScheduler = scheduler;
        mDataManager = dataManager;
        mMatcher = new Matcher(dataManager.isPreview());
        mBitmapLoader = bitmapLoader;
        mRequestPool = new HashMap<String, RequestPool>();

        // If profiles, hierarchy or serving config are not yet available, the Matcher stays empty
        // until a later DATA_* message calls updateMatcher again.
        updateMatcher();
        mScheduler.setProfileListener(this);
    }

    /**
     * Runs on TASK_UNLOCK_REQUEST_POOL and fails every expired holder in every group; e.g. a
     * holder added at t=1000 is failed by a run at t=6001 (5001 > 5000) but not by one at t=6000.
     */
    private void unlockPendingRequest() {
        if(mRequestPool == null) return;

        synchronized(mRequestPool) {
            long now = System.currentTimeMillis();

            Set<String> keys = mRequestPool.keySet();
            for(String k : keys) {
                RequestPool rp = mRequestPool.get(k);
                // Expired holders are gathered first and removed in a second pass, so mHolders is
                // not changed while its own iterator is running.
                List<ListenerHolder> removeList = new ArrayList<ListenerHolder>();
                Iterator<ListenerHolder> iterator = rp.mHolders.iterator();
                ListenerHolder holder = null;

                while(iterator.hasNext()) {
                    holder = iterator.next();
                    if((now - holder.mAddedTime) > UNLOCK_TIMEOUT) {
                        removeList.add(holder);
                    }
                }

                iterator = removeList.iterator();

                while(iterator.hasNext()) {
                    holder = iterator.next();

                    // ADRequestListener holders get onFailed(); any other holder is cast to
                    // ADHelperListener and gets onFailed with no profile and code -1.
                    if(holder.mListener instanceof ADRequestListener) {
                        ((ADRequestListener)holder.mListener).onFailed();
                    } else {
                        ((ADHelperListener)holder.mListener).onFailed(null, -1);
                    }

                    rp.removeHolder(holder);
                }
            }
        }
    }

    /**
     * The scheduler calls this for a ready profile; whether the profile is in its delivery
     * interval at server time decides success or failure for every waiting request of its group.
     */
    @Override
    public void onReady(ADProfile profile) {
        if(mDataManager == null || mBitmapLoader == null || mRequestPool == null || profile == null || profile.getPlacementGroup() == null) return;

        long now = mDataManager.getServerBasedTime();
        boolean valid = profile.isInDeliverInterval(now);

        dumpReadyProfile(profile);

        if(valid) {
            Format adFormat = profile.getFormat();
            // Only video-format profiles have their images enqueued here, and only when valid; the
            // callbacks are empty, so this just starts loading and nothing waits for it.
            if (Format.hasVideoContent(adFormat)) {
                Assets assets = profile.getAssets();
                for(AssetKey akey : assets.getAssetKeys()) {
                    Asset asset = assets.getAsset(akey);
                    BitmapCommand command = null;
                    if (asset.getType() == Asset.Type.IMAGE) {
                        final String fileName = ((ImageAsset) asset).getFileName();

                        // Same "adid_fileName" tag format as PreloadHolder uses.
                        final String key = profile.getADID() + "_" + fileName;
                        final String path = StorageUtility.getCreativeFolder() + fileName;

                        command = new BitmapCommand() {
                            @Override
                            public void setDefaultBitmap() {
                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                            }

                            @Override
                            public String getTag() {
                                return key;
                            }

                            @Override
                            public String getAbsPath() {
                                return path;
                            }
                        };

                        mBitmapLoader.enqueue(command);
                    }
                }
            }
       }

        synchronized(mRequestPool) {
            String group = profile.getPlacementGroup();
            // NOTE: Update the last request timestamp of the arrived profile.
            long lastReqTime = System.currentTimeMillis();
            // No pool means no request ever waited on this group, so nothing is delivered.
            RequestPool rp = mRequestPool.get(group);

            if(rp != null) {
                // Returning on an empty pool also skips setLastRequestTime, so the last request
                // time changes only when at least one waiting request is answered.
                if(rp.mHolders.size() == 0) return;

                profile.setLastRequestTime(lastReqTime);

                // NOTE: CPD and CPH profiles are delivered to every pending request.
                //       Otherwise only the first pending request gets the profile and the rest fail.
                PlacementGroup pg = mDataManager.getPlacementGroupByGroupName(group);
                // The group's type matters only in the CPD/CPH branch, where STREAM groups record
                // roadblock history.
                ADType adType = pg.getType();
                PriceType priceType = profile.getPriceType();

                if(priceType == PriceType.CPD
                    || priceType == PriceType.CPH) {
                    // Every holder gets the same profile, or every holder fails if it is out of
                    // its interval.
                    for(ListenerHolder holder : rp.mHolders) {
                        if(holder.mListener instanceof ADRequestListener) {
                            if(valid) {
                                ((ADRequestListener)holder.mListener).onReady(profile);
                            } else {
                                ((ADRequestListener)holder.mListener).onFailed();
                            }
                        } else {
                            ADHelperListener l = (ADHelperListener)holder.mListener;

                            if(valid) {
                                l.onADLoaded(holder.mKey, profile);

                                // Only ADHelperListener deliveries in STREAM groups are recorded,
                                // each with its own request key and a fresh server time.
                                if(adType == ADType.STREAM) {
                                    mMatcher.updateRoadblockHistory(mDataManager.getServerBasedTime(), profile, holder.mKey);
                                }
                            } else {
                                // This failure passes the profile along, whereas failures in the
                                // other branch pass null.
                                l.onFailed(profile, -1);
                            }
                        }
                    }
                } else {
                    // Example: three waiting holders and a valid profile of another price type:
                    // holder 0 gets the profile and holders 1 and 2 fail; if the profile is not
                    // valid, all three fail.
                    for(int i = 0 ; i < rp.mHolders.size() ; i++) {
                        ListenerHolder holder = rp.mHolders.get(i);

                        if(i == 0 && valid) {
                            if(holder.mListener instanceof ADRequestListener) {
                                ((ADRequestListener)holder.mListener).onReady(profile);
                            } else {
                                ADHelperListener l = (ADHelperListener)holder.mListener;
                                l.onADLoaded(holder.mKey, profile);
                            }
                        } else {
                            if(holder.mListener instanceof ADRequestListener) {
                                ((ADRequestListener)holder.mListener).onFailed();
                            } else {
                                ADHelperListener l = (ADHelperListener)holder.mListener;
                                l.onFailed(null, -1);
                            }
                        }
                    }
                }

                // Each holder was answered in one of the branches, so the pool is emptied and
                // later requests for the group start a new wait.
                rp.mHolders.clear();
            }
        }
    }

    /**
     * Debug-only log of ad ID, price type and creative file name, preferring IMAGE1 over VIDEO; a
     * profile with neither logs only the separators.
     */
    private void dumpReadyProfile(ADProfile p) {
        if(Config.IDBG) {
            L.d("------------------------------");

            if(p.hasAsset(AssetKey.IMAGE1)) {
                L.d("Get AD[%d][%s][%s]", p.getADID(), p.getPriceType(), ((ImageAsset)p.getAssets(AssetKey.IMAGE1)).getFileName());
            } else if(p.hasAsset(AssetKey.VIDEO)) {
                L.d("Get AD[%d][%s][%s]", p.getADID(), p.getPriceType(), ((VideoAsset)p.getAssets(AssetKey.VIDEO)).getFileName());
            }

            L.d("------------------------------");
        }
    }

    /**
     * Synchronous lookup with no queueing: null while assets are not ready, and null for a match
     * whose status is not READY. The placement name is used as the request key.
     */
    public synchronized ADProfile requestADProfile(String placement, int position) {
        if(!mDataManager.isAssetsReady()) return null;

        ADProfile profile = mMatcher.getMatchedProfile(mDataManager.getServerBasedTime(), placement, placement, position, true);

        if(profile != null && profile.getStatus() != Status.READY) {
            profile = null;
        }

        return profile;
    }

    /**
     * A READY match is delivered after its images load via PreloadHolder; any other result, null
     * included, queues the listener until onReady or the timeout. Each early exit reports
     * onFailed(null, -1).
     */
    public synchronized void requestADProfile(String requestKey, String placement, int position, ADHelperListener listener) {
        if(!mDataManager.isAssetsReady()) {
            listener.onFailed(null, -1);
            return;
        }

        PlacementGroup pg = mDataManager.getPlacementGroupByPlacementName(placement);
        String group = null;

        if(pg == null) {
            listener.onFailed(null, -1);
            return;
        }

        group = pg.getName();

        if(group == null) {
            listener.onFailed(null, -1);
            return;
        }

        if(Config.IDBG) {
            L.w(String.format("Request ADProfile [%s][%s][%d]", requestKey, placement, position));
        }

        ADProfile profile = mMatcher.getMatchedProfile(mDataManager.getServerBasedTime(), requestKey, placement, position, true);

        if(profile != null && profile.getStatus() == Status.READY) {
            dumpReadyProfile(profile);

            // The holder is not stored; it is reached only through the BitmapCommands it enqueued,
            // whose callbacks refer back to it.
            new PreloadHolder(requestKey, profile, listener);
        } else {
            synchronized(mRequestPool) {
                // NOTE: For CPH ad, lock on the profile's own placement group.
                if(profile != null && profile.getPriceType() == PriceType.CPH) {
                    group = profile.getPlacementGroup();
                }

                // NOTE: Add a request to the specified group.
                if(!mRequestPool.containsKey(group)) {
                    mRequestPool.put(group, new RequestPool(group));
                }

                RequestPool rp = mRequestPool.get(group);
                ListenerHolder holder = new ListenerHolder();

                // The caller's key is used as is; a second request with the same key in the same
                // group is dropped by addHolder and never called back.
                holder.mKey = requestKey;
                holder.mListener = listener;

                rp.addHolder(holder);
            }
        }
    }

    /**
     * Removes the holder keyed "placement_position", e.g. "feed_3". This is the key built by the
     * ADRequestListener overload. ADHelperListener requests match only if their requestKey has
     * that form.
     */
    public synchronized void cancelRequestADProfilie(String placement, int position) {
        // No listener is told of the cancellation, and when the group has no pool an empty one is
        // created before the removal.
        PlacementGroup pg = mDataManager.getPlacementGroupByPlacementName(placement);
        String group = null;

        if(pg == null) {
           return;
        }

        group = pg.getName();

        if(group == null) {
            return;
        }

        synchronized(mRequestPool) {
            if(!mRequestPool.containsKey(group)) {
                mRequestPool.put(group, new RequestPool(group));
            }

            RequestPool rp = mRequestPool.get(group);
            rp.removeHolder(String.format("%s_%d", placement, position));
        }
    }

    /**
     * Unlike the helper overload, any non-null match is delivered at once, without a status check
     * or image preloading; only a null match queues the request.
     */
    public synchronized void requestADProfile(String placement, int position, ADRequestListener listener) {
        if(!mDataManager.isAssetsReady()) {
            listener.onFailed();
            return;
        }

        PlacementGroup pg = mDataManager.getPlacementGroupByPlacementName(placement);
        String group = null;

        if(pg == null) {
            listener.onFailed();
            return;
        }

        group = pg.getName();

        if(group == null) {
            listener.onFailed();
            return;
        }

        ADProfile profile = mMatcher.getMatchedProfile(mDataManager.getServerBasedTime(), placement, placement, position, true);

        if(profile != null) {
            dumpReadyProfile(profile);
            listener.onReady(profile);
        } else {
            synchronized(mRequestPool) {
                // NOTE: Add a request to the specified group.
                if(!mRequestPool.containsKey(group)) {
                    mRequestPool.put(group, new RequestPool(group));
                }

                RequestPool rp = mRequestPool.get(group);
                ListenerHolder holder = new ListenerHolder();

                // Key "placement_position", e.g. "feed_3", which cancelRequestADProfilie rebuilds
                // to find this holder.
                holder.mKey = String.format("%s_%d", placement, position);
                holder.mListener = listener;

                rp.addHolder(holder);
            }
        }
    }

    private void onSessionStart() {
        mMatcher.onSessionStart();
    }

    private void onSessionEnd() {
        mMatcher.onSessionEnd();
    }

    /**
     * Pushes all profiles, the placement hierarchy and the ad-serving config into the Matcher
     * together; if any is missing, or there are no profiles, the Matcher keeps its previous data.
     */
    private void updateMatcher() {
        List<ADProfile> profiles = mDataManager.getAllProfiles();
        PlacementHierarchy hierarchy = mDataManager.getPlacementHierarchy();
        SDKConfig cfg = mDataManager.getServingConfg();

        if(profiles == null || profiles.size() == 0) return;
        if(hierarchy == null) return;
        if(cfg == null || cfg.getAdServingConfig() == null) return;

        mMatcher.updateAdProfiles(profiles, hierarchy, cfg.getAdServingConfig());
    }

    @Override
    public void onMessage(Bundle b) {
        // The "type" int is a MessageType ordinal, the same form DownloadOptimizer writes; a value
        // outside the enum's range makes the array index throw.
        MessageType mt = MessageType.values()[b.getInt("type")];

        if (mt == MessageType.SESSION_START) {
            onSessionStart();
        } else if (mt == MessageType.SESSION_END) {
            onSessionEnd();
        } else if (mt == MessageType.DATA_PH_CFG_CHANGED
            || mt == MessageType.DATA_ADLIST_CHANGED
            || mt == MessageType.DATA_SERVING_CFG_CHANGED) {
            // Any of the three data-change messages reloads all data into the Matcher, not just
            // the part that changed.
            updateMatcher();
        } else if(mt == MessageType.TASK_UNLOCK_REQUEST_POOL) {
            unlockPendingRequest();
        }
    }

    @Override
    public List<MessageType> getMessageList() {
        // Arrays.asList gives a fixed-size list backed by ACCEPT_TYPES.
        return Arrays.asList(ACCEPT_TYPES);
    }
}
