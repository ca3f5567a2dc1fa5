/*
 * Chooses which ad profiles should have their creative files downloaded ahead of display, and
 * hands those files to the scheduler's downloader. Both entry points read shared state through the
 * Scheduler: profiles, prefetch policy and server time come from the data manager, a strategy from
 * the download optimizer, and the active placement from the app state. dynamicPrefetch serves one
 * group and enqueues files at once, while schedulePrefetch ranks every group and passes one
 * combined queue to reschedule. Candidates are ranked by ADHolder.Comparator, and a profile whose
 * file assets are complete is reported through onProfileReady.
 */
package com.torrobex.sdk.core;

import com.torrobex.sdk.config.AdServingConfig;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.PrefetchConfig;
import com.torrobex.sdk.config.PrefetchConfig.GroupPrefetchPolicy;
import com.torrobex.sdk.config.PrefetchConfig.PrefetchPolicy;
import com.torrobex.sdk.core.DownloadOptimizer.DownloadStrategy;
import com.torrobex.sdk.core.Scheduler.AppStateHolder;
import com.torrobex.sdk.core.Scheduler.AppStateHolder.AppState;
import com.torrobex.sdk.http.DownloadFile;
import com.torrobex.sdk.http.Downloader;
import com.torrobex.sdk.http.Downloader.DownloadListener;
import com.torrobex.sdk.http.Downloader.DownloadPriority;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Asset;
import com.torrobex.sdk.model.ADProfile.Assets;
import com.torrobex.sdk.model.ADProfile.PriceType;
import com.torrobex.sdk.model.ADProfile.Status;
import com.torrobex.sdk.model.ADType;
import com.torrobex.sdk.model.PlacementGroup;
import com.torrobex.sdk.utility.AssetsValidator;
import com.torrobex.sdk.utility.AssetsValidator.Result;
import com.torrobex.sdk.utility.FileTool;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

public class Prefetcher {
    /**
     * Copied from the data manager's serving config by updatePrefetchConfig; while false, both
     * prefetch methods return without queueing anything.
     */
    private boolean             mServing       = false;
    /**
     * Supplies the per-group serving guard time used by both candidate filters.
     */
    private AdServingConfig     mServingConfig = null;
    private Scheduler           mScheduler     = null;
    /**
     * Seeded from the data manager at construction and afterwards changed only through
     * setAssetReady; both prefetch passes require it to be true.
     */
    private boolean             mAssetReady    = false;

    public Prefetcher(Scheduler scheduler) {
        mScheduler = scheduler;
        // Must run after mScheduler is assigned, because updatePrefetchConfig reads the data
        // manager through it.
        updatePrefetchConfig();

        DataManager dm = mScheduler.getDataManager();
        mAssetReady = dm.isAssetsReady();
    }

    /**
     * When the data manager or its serving config is null, the previous serving flag and config
     * are kept as they are, so a missing config does not switch serving off.
     */
    public void updatePrefetchConfig() {
        DataManager dm = mScheduler.getDataManager();
        if (dm != null && dm.getServingConfg() != null) {
            mServing = dm.getServingConfg().isAdServing();
            mServingConfig = dm.getServingConfg().getAdServingConfig();
        }
    }

    public void setAssetReady(boolean ready) {
        mAssetReady = ready;
    }

    /**
     * Yields an empty string when the app is in the background, no placement is active, or the
     * placement maps to no group; callers compare group names with equals, so in those cases no
     * group counts as active.
     */
    private String getActiveGroup() {
        AppStateHolder appState = mScheduler.getAppState();
        String placementName =
                (appState.getAppState() == AppState.BACKGROUND) ? null : appState
                        .getActivePlacement();
        String activeGroup = "";
        if (placementName != null) {
            PlacementGroup pg = mScheduler.getDataManager().getPlacementGroupByPlacementName(
                    placementName);
            if (pg != null) {
                activeGroup = pg.getName();
            }
        }
        return activeGroup;
    }

    /**
     * Prefetches for one group right away, skipping profiles whose tasks are already queued, and
     * adds files directly to the downloader rather than rescheduling the whole queue.
     */
    public synchronized void dynamicPrefetch(final String group) {
        DataManager dm = mScheduler.getDataManager();
        Downloader downloader = mScheduler.getDownloader();
        DownloadOptimizer dloOptimizer = mScheduler.getDownloadOptimizer();

        if (!(mServing && mAssetReady && dm != null && downloader != null && dloOptimizer != null)) {
            if (Config.IDBG)
                L.w(String.format("Dynamic  prefetch [%s] : sanity check-1 failed", group));
            return;
        }

        DownloadStrategy strategy = dloOptimizer.getDownloadStrategy();
        // A NONE strategy pauses the downloader and stops here, so the resume below is reached
        // only when some strategy allows downloading.
        if (strategy == DownloadStrategy.NONE) {
            if (Config.IDBG)
                L.w(String.format("Dynamic  prefetch [%s] : failed ... download strategy [NONE]",
                        group));
            downloader.pause();
            return;
        }

        downloader.resume(mScheduler.getDebugger());

        PrefetchConfig prefetchCfg = dm.getPrefetchConfig();
        List<ADProfile> allProfiles = dm.getAllProfiles();
        PlacementGroup pg = dm.getPlacementGroupByGroupName(group);

        if (prefetchCfg != null && allProfiles != null && allProfiles.size() != 0 && pg != null) {
            if (Config.IDBG)
                L.w(String.format("Dynamic prefetch [%s]", group));

            String activeGroup = getActiveGroup();
            boolean isActiveGroup = group.equals(activeGroup);

            GroupPrefetchPolicy groupPolicy = prefetchCfg.getGroupPrefetchPolicy(group);
            long serverBasedTime = dm.getServerBasedTime();
            // Date.getHours gives the hour in the JVM default time zone for the server-corrected
            // timestamp; this hour selects a CPH profile's time slot.
            int currentHour = (new Date(serverBasedTime)).getHours();
            // Profiles that start within the forecast window are still accepted, so their
            // creatives can be fetched before the ad goes live.
            long forecastLimit = serverBasedTime + prefetchCfg.getForecast();
            // For a STREAM group, CPH profiles from any group also become candidates.
            boolean shouldPickupCPH = (pg.getType() == ADType.STREAM) ? true : false;

            PriorityQueue<ADHolder> profiles = new PriorityQueue<ADHolder>(5,
                    new ADHolder.Comparator());

            for (ADProfile p : allProfiles) {
                final PriceType priceType = p.getPriceType();
                // A profile is kept only if it is not marked deleted or globally capped, its run
                // overlaps now through forecastLimit, it belongs to the group (or is a CPH
                // pickup), its time slot for this hour is open when CPH, and it is outside the
                // guard time. CPD and CPH profiles are dropped here once READY; READY profiles of
                // other price types pass here and are skipped later in the depth loop.
                if ((p.getStatus() != Status.MARK_DELETED)
                        && (!p.isGlobalCapped())
                        && (p.getStartDate() <= forecastLimit)
                        && (p.getEndDate() >= serverBasedTime)
                        && (p.getPlacementGroup().equals(group) || (shouldPickupCPH && priceType == PriceType.CPH))
                        && ((priceType != PriceType.CPD && priceType != PriceType.CPH) || ((p.getStatus() != Status.READY)))
                        && ((priceType != PriceType.CPH) || (p.getTimeSlot(currentHour)))
                        && (!p.isInServingGuardTime(serverBasedTime, mServingConfig.getServingGuardTime(p.getPlacementGroup())))) {
                    profiles.add(new ADHolder(p, strategy));
                }
            }

            int oldHistory = dm.getRequestHistory(group);
            int newHistory = mScheduler.getRequestHistory(group);
            // The policy is chosen by the total request count, the history stored in the data
            // manager plus the count held by the scheduler. A missing policy or a depth of 0 still
            // gives a depth of 1, so an explicit group request always tries its top candidate.
            PrefetchPolicy policy = groupPolicy.getPrefetchPolicy(oldHistory + newHistory);
            int depth = (policy == null) ? 0 : policy.getDepth();
            int ppPriority = (policy == null) ? 0 : policy.getPriority();
            if (depth == 0) {
                depth = 1;
            }

            // buildFromProfile tags each task with the profile's ADID, so this set lets the loop
            // skip profiles already waiting in the downloader.
            Set<Integer> enqueuedAdid = downloader.getTags();
            ADHolder holder = profiles.poll();
            // Depth counts polled candidates, not downloads: continue still runs the update
            // clause, so a READY or already queued profile uses up a unit. Example: with depth 2
            // and the top holder READY, only the second-ranked profile can get tasks.
            for (; (depth > 0) && holder != null; depth--, holder = profiles.poll()) {
                ADProfile p = holder.mProfile;
                if ((p.getStatus() == Status.READY) || (enqueuedAdid.contains(p.getADID()))) {
                    continue;
                }

                // The end-date file is written before any task is queued, even when every asset is
                // already on disk.
                generateExpiredFile(p);

                DownloadPriority dp = new DownloadPriority(isActiveGroup, ppPriority,
                        holder.getProfileClass(), holder.getDownloadFirst(), p.getPriority(), 0);
                boolean anyTaskAdded = false;
                Assets assets = p.getAssets();
                for (ADProfile.AssetKey key : assets.getAssetKeys()) {
                    Asset asset = assets.getAsset(key);
                    if (asset.getType() != ADProfile.Asset.Type.TEXT) {
                        // TEXT assets need no file; every other asset is queued unless the
                        // validator reports it DOWNLOADED.
                        if (AssetsValidator.validate(asset) != Result.DOWNLOADED) {
                            DownloadFile downloadFile = buildFromProfile(p, asset);
                            if (downloadFile != null) {
                                downloadFile.setPriority(dp);
                                downloader.enqueue(downloadFile, mScheduler.getDebugger());
                                anyTaskAdded = true;
                                if (Config.IDBG)
                                    L.w(String.format("[%s][%d]", downloadFile.getAbsPath(),
                                            downloadFile.getPriority()));
                            }
                        }
                    }

                }
                // When nothing was queued, because all file assets validated or no task could be
                // built for the missing ones, the profile is reported ready at once.
                if (!anyTaskAdded) {
                    mScheduler.onProfileReady(p);
                }
            }
        } else {
            if (Config.IDBG)
                L.w(String.format("Dynamic  prefetch [%s] : sanity check-2 failed", group));
            return;
        }
    }

    /**
     * Rebuilds the download plan for every group and replaces the downloader's queue through
     * reschedule.
     */
    public synchronized void schedulePrefetch() {
        DataManager dm = mScheduler.getDataManager();
        Downloader downloader = mScheduler.getDownloader();
        DownloadOptimizer dloOptimizer = mScheduler.getDownloadOptimizer();
        PrefetchConfig prefetchCfg = (dm != null) ? dm.getPrefetchConfig() : null;
        List<ADProfile> profiles = (dm != null) ? dm.getAllProfiles() : null;
        // Unlike dynamicPrefetch, the config and profile checks come before the strategy check, so
        // a failure here returns without pausing the downloader.
        if (!(mServing && dm != null && mAssetReady && downloader != null && dloOptimizer != null
                && prefetchCfg != null && profiles != null && profiles.size() != 0)) {
            if (Config.IDBG)
                L.w("Schedule  prefetch : sanity check-1 failed");
            return;
        }

        DownloadStrategy strategy = dloOptimizer.getDownloadStrategy();
        if (strategy == DownloadStrategy.NONE) {
            if (Config.IDBG)
                L.w("Schedule  prefetch : failed ... download strategy [NONE]");
            downloader.pause();
            return;
        }

        downloader.resume(mScheduler.getDebugger());

        long serverBasedTime = dm.getServerBasedTime();
        int currentHour = (new Date(serverBasedTime)).getHours();
        long forecastLimit = serverBasedTime + prefetchCfg.getForecast();
        HashMap<String, PriorityQueue<ADHolder>> groupProfiles = new HashMap<String, PriorityQueue<ADHolder>>();
        for (ADProfile p : profiles) {
            String group = p.getPlacementGroup();
            // A queue is created for each group that is seen, even when none of its profiles
            // passes the filter, so such groups still reach the loop below with an empty queue.
            if (!groupProfiles.containsKey(group)) {
                groupProfiles.put(group, new PriorityQueue<ADHolder>(5,
                        new ADHolder.Comparator()));
            }

            // Same filter as dynamicPrefetch, but without group membership, the STREAM cross-group
            // CPH pickup, or dropping READY CPD and CPH profiles; READY profiles are skipped in
            // the depth loop instead.
            if ((p.getStatus() != Status.MARK_DELETED)
                    && (p.getStartDate() <= forecastLimit)
                    && (p.getEndDate() >= serverBasedTime)
                    && (!p.isGlobalCapped())
                    && ((p.getPriceType() != PriceType.CPH) || p.getTimeSlot(currentHour))
                    && (!p.isInServingGuardTime(serverBasedTime,
                            mServingConfig.getServingGuardTime(p.getPlacementGroup())))) {
                groupProfiles.get(group).add(new ADHolder(p, strategy));
            }
        }

        PriorityQueue<DownloadFile> tasks = new PriorityQueue<DownloadFile>(10,
                new DownloadFile._Comparator());
        String activeGroup = getActiveGroup();

        if (Config.IDBG)
            L.w("Execute schedule prefetch : Active[" + activeGroup + "]");

        for (String group : groupProfiles.keySet()) {
            int oldCount = dm.getRequestHistory(group);
            int newCount = mScheduler.getRequestHistory(group);
            boolean isActiveGroup = group.equals(activeGroup);
            GroupPrefetchPolicy groupPolicy = prefetchCfg.getGroupPrefetchPolicy(group);
            PrefetchPolicy policy = groupPolicy.getPrefetchPolicy(oldCount + newCount);
            int depth = (policy == null) ? 0 : policy.getDepth();
            int ppPriority = (policy == null) ? 0 : policy.getPriority();
            // Preview mode sets the depth to exactly 1, even over a larger policy depth. Otherwise
            // only the active group is raised from 0 to 1, so an inactive group with depth 0 gets
            // no tasks. Example: a policy depth of 3 in preview becomes 1.
            if (dm.isPreview() || (isActiveGroup && depth == 0)) {
                depth = 1;
            }

            PriorityQueue<ADHolder> pq = groupProfiles.get(group);
            ADHolder holder = pq.poll();
            // As in dynamicPrefetch, a skipped READY profile still uses up a unit of depth; tasks
            // already in the downloader are not checked here.
            for (; (depth > 0) && holder != null; depth--, holder = pq.poll()) {
                ADProfile p = holder.mProfile;
                if (p.getStatus() == Status.READY)
                    continue;

                generateExpiredFile(p);

                DownloadPriority dp = new DownloadPriority(isActiveGroup, ppPriority,
                        holder.getProfileClass(), holder.getDownloadFirst(), p.getPriority(), 0);
                boolean anyTaskAdded = false;
                Assets assets = p.getAssets();
                for (ADProfile.AssetKey key : assets.getAssetKeys()) {
                    Asset asset = assets.getAsset(key);
                    if (asset.getType() != ADProfile.Asset.Type.TEXT) {
                        if (AssetsValidator.validate(asset) != Result.DOWNLOADED) {
                            DownloadFile downloadFile = buildFromProfile(p, asset);
                            if (downloadFile != null) {
                                downloadFile.setPriority(dp);
                                // Collected rather than enqueued; DownloadFile._Comparator orders
                                // the combined queue.
                                tasks.add(downloadFile);
                                anyTaskAdded = true;
                            }
                        }
                    }
                }

                if (!anyTaskAdded) {
                    mScheduler.onProfileReady(p);
                }
            }
        }

        // The whole queue is handed over in one call, including when it is empty.
        mScheduler.getDownloader().reschedule(tasks, mScheduler.getDebugger());
    }

    /**
     * Writes the profile's end date as decimal text to a file named by its ADID with a .time
     * suffix. The name is joined to the folder path with no separator added, so it relies on the
     * folder string ending with one. Nothing is written when the folder is missing.
     */
    private void generateExpiredFile(ADProfile profile) {
        String creativeFolderAbsPath = StorageUtility.getCreativeFolder();
        File creativeFolder = new File(creativeFolderAbsPath);
        if (creativeFolder.exists() && creativeFolder.isDirectory()) {
            String absFileName = String.format("%s%d%s", creativeFolderAbsPath,
                    profile.getADID(), ".time");
            FileTool.write(absFileName, "" + profile.getEndDate(), false);
            if (Config.IDBG)
                L.w("generate ad[%d] end time[%d]", profile.getADID(), profile.getEndDate());
        }
    }

    /**
     * Only VIDEO and IMAGE assets carry a url; other types, or a missing url or file name, or a
     * size of 0, return null, which callers take as nothing to download.
     */
    private DownloadFile buildFromProfile(final ADProfile profile, final ADProfile.Asset asset) {
        long size = 0;
        String url = null;
        String fileName = null;
        String md5 = null;

        switch (asset.getType()) {
            case VIDEO: {
                final ADProfile.VideoAsset video = (ADProfile.VideoAsset) asset;
                size = video.getSize();
                url = video.getUrl();
                fileName = video.getFileName();
                md5 = video.getMD5();
                break;
            }
            case IMAGE: {
                final ADProfile.ImageAsset image = (ADProfile.ImageAsset) asset;
                size = image.getSize();
                url = image.getUrl();
                fileName = image.getFileName();
                md5 = image.getMD5();
                break;
            }
            default: {
            }
        }

        DownloadFile task = null;
        if (url == null || fileName == null || size == 0)
            return task;

        task = new DownloadFile();
        task.setCreateTime(profile.getADID());
        task.setToalSize(size);
        task.setUrlPath(url);
        task.setAbsPath(StorageUtility.getCreativeFolder() + fileName);
        // The ADID tag is what dynamicPrefetch matches against downloader.getTags.
        task.setTag(profile.getADID());
        task.setMD5(md5);
        task.setCreateTime(System.currentTimeMillis());
        task.setListener(new DownloadListener() {
            @Override
            public void onStart(DownloadFile task) {
            }

            @Override
            public void onProgress(DownloadFile task) {
            }

            @Override
            public void onCompleted(DownloadFile task) {
                // A profile can have several file tasks, and each completion rechecks the whole
                // asset set, so onProfileReady is called only after isAssetsReady reports the set
                // complete and the profile is not already READY.
                if (AssetsValidator.isAssetsReady(profile.getAssets())) {
                    if (profile.getStatus() == ADProfile.Status.READY) {
                        if (Config.IDBG)
                            L.w("ID[%d] is already READY", profile.getADID());
                    } else {
                        mScheduler.onProfileReady(profile);
                    }
                }
            }

            @Override
            public void onFaild(DownloadFile task, int errorCode) {
                // A failure is only traced, and only when a debugger is present.
                if (mScheduler.getDebugger() == null)
                    return;

                mScheduler.getDebugger().trace(
                        String.format("Failed to download asset[%s] for error[%s]",
                                task.getAbsPath(), Downloader.downloadErrorToString(errorCode)));
            }
        });

        return task;
    }

    interface DownloadTaskListener {
        void onStart(ADProfile profile, ADProfile.AssetKey assetKey);

        void onCompleted(ADProfile profile, ADProfile.AssetKey assetKey);

        void onFailed(ADProfile profile, ADProfile.AssetKey assetKey, int errorCode);
    }

    /**
     * Pairs a profile with a download-first flag, 1 or 0, fixed from the strategy at construction
     * time.
     */
    static class ADHolder {
        private ADProfile mProfile      = null;
        private int       mDownloadFirst = 0;

        public ADHolder(ADProfile profile, DownloadStrategy strategy) {
            mProfile = profile;
            mDownloadFirst = isDownloadFirst(strategy) ? 1 : 0;
        }

        /**
         * The flag is set when the profile's format matches the strategy. Example: a video-format
         * profile under VIDEO_FIRST gets 1, and the same profile under IMAGE_FIRST gets 0, while a
         * non-video profile gets 1 only under IMAGE_FIRST.
         */
        private boolean isDownloadFirst(DownloadStrategy strategy) {
            boolean result = true;

            if (ADProfile.Format.hasVideoContent(mProfile.getFormat())) {
                result = (strategy == DownloadStrategy.VIDEO_FIRST) ? true : false;
            } else {
                result = (strategy == DownloadStrategy.IMAGE_FIRST) ? true : false;
            }

            return result;
        }

        public int getDownloadFirst() {
            return mDownloadFirst;
        }

        public int getProfileClass() {
            return mProfile.getProfileClass();
        }

        public int getProfilePriority() {
            return mProfile.getPriority();
        }

        public int getADID() {
            return mProfile.getADID();
        }

        public long getStartDate() {
            return mProfile.getStartDate();
        }

        /**
         * PriorityQueue polls the smallest element, and each field is compared rhs minus lhs, so
         * higher profile class comes first, then flag 1 before 0, then higher profile priority,
         * then earlier start date, then higher ADID. Example: classes 3 and 2 compare to -1, so
         * class 3 is polled first.
         */
        static class Comparator implements java.util.Comparator<ADHolder> {
            @Override
            public int compare(ADHolder lhs, ADHolder rhs) {
                return (rhs.getProfileClass() != lhs.getProfileClass()) ?
                        (rhs.getProfileClass() - lhs.getProfileClass()) :
                        (rhs.mDownloadFirst != lhs.mDownloadFirst ? rhs.mDownloadFirst
                                - lhs.mDownloadFirst :
                                (rhs.getProfilePriority() != lhs.getProfilePriority() ?
                                        (rhs.getProfilePriority() - lhs.getProfilePriority()) :
                                        ((rhs.getStartDate() != lhs.getStartDate()) ?
                                                (rhs.getStartDate() - lhs.getStartDate() > 0 ? -1 : 1) :
                                                (rhs.getADID() - lhs.getADID()))));
            }
        }
    }
}
