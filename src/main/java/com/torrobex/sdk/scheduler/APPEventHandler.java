/*
 * Handles the app lifecycle messages that the Scheduler delivers: session start, session end and
 * the periodic background-fetch task. Session start marks the app as foreground and starts an
 * unlock message that repeats every five seconds. It also arms a repeating alarm that broadcasts
 * to ScheduleReceiver, then either reloads the config or refreshes the ad list. Session end marks
 * the app as background, stops the unlock loop, clears the active group and placement, and
 * schedules prefetching. A background fetch always starts a sweep of expired creatives, and it
 * repeats the config-or-ad-list refresh only while the app is in the background and every
 * configured constraint passes.
 */
package com.torrobex.sdk.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.ScheduleReceiver;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.PrefetchConfig;
import com.torrobex.sdk.config.StorageConfig;
import com.torrobex.sdk.core.AdAPI;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADList;
import com.torrobex.sdk.track.NetworkType;
import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.FileTool;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;
import com.torrobex.sdk.utility.StorageUtility;
import com.torrobex.sdk.utility.StringTool;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each message carries an int under "type" that is an ordinal of MessageCenter.MessageType; this
 * handler acts on only three of those types.
 */
public class APPEventHandler implements Scheduler.IEventHandler {

    private static final long REQUEST_UNLOCK_TIMEOUT = 5000L;   // 5 seconds
    /**
     * The message handlers use this without a null check, so the constructor must receive a
     * non-null scheduler.
     */
    private Scheduler mScheduler = null;

    public APPEventHandler(Scheduler sc) {
        this.mScheduler = sc;
    }

    /**
     * Removing any pending post first means repeated session starts leave a single loop running,
     * with the first unlock message sent 5000 ms later.
     */
    private void startUnlocker() {

        if (null != this.mScheduler) {
            this.mScheduler.getHandler().removeCallbacks(this.mRequestLocker);
            this.mScheduler.getHandler().postDelayed(this.mRequestLocker, REQUEST_UNLOCK_TIMEOUT);
        }
    }

    /**
     * The runnable reposts itself only from run(), so removing the queued instance ends the loop.
     */
    private void stopUnlocker() {

        if (null != this.mScheduler) {
            this.mScheduler.getHandler().removeCallbacks(this.mRequestLocker);
        }
    }

    /**
     * Self-rescheduling task: each run sends TASK_UNLOCK_REQUEST_POOL and queues itself again, so
     * the message repeats every 5000 ms until stopUnlocker removes it.
     */
    private Runnable mRequestLocker = new Runnable() {

        @Override
        public void run() {

            if (null != APPEventHandler.this.mScheduler) {

                Bundle b = new Bundle();
                b.putInt("type", MessageCenter.MessageType.TASK_UNLOCK_REQUEST_POOL.ordinal());
                APPEventHandler.this.mScheduler.getMessageCenter().sendMessage(b);
                APPEventHandler.this.mScheduler.getHandler().postDelayed(this, REQUEST_UNLOCK_TIMEOUT);
            }
        }
    };

    @Override
    public void onMessage(Message msg) {

        Bundle b = msg.getData();
        // The "type" value is used directly as an index into values(), so senders must store a
        // valid ordinal; types not listed below fall to default and are ignored.
        MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];

        switch (mt) {
            case SESSION_START:
                this.onSessionStart(b);
                break;
            case SESSION_END:
                this.onSessionEnd(b);
                break;
            case TASK_BACKGROUND_FETCH:
                this.onBackgroundFetch(b);
                break;
            default:
                break;
        }
    }

    private void onSessionStart(Bundle b) {

        // Foreground state is set first; while it holds, onBackgroundFetch returns before its
        // constraint checks.
        this.mScheduler.getAppState().setAppState(Scheduler.AppStateHolder.AppState.FOREGROUND);
        this.mScheduler.getTracker().trackSessionOpen();
        this.startUnlocker();
        this.registerBackgroundFetch();

        DataManager dm = this.mScheduler.getDataManager();

        // A stale config only triggers checkSDK here; the ad list is not refreshed in the same
        // call.
        if (dm.needReloadCfg()) {
            this.mScheduler.checkSDK();
        } else {
            this.updateAdList();
        }
    }

    private void onSessionEnd(Bundle b) {

        this.mScheduler.getAppState().setAppState(Scheduler.AppStateHolder.AppState.BACKGROUND);
        // Bundle.getInt returns 0 when the "duration" key is absent, so a missing duration is
        // tracked as zero.
        int duration = b.getInt("duration");
        this.mScheduler.getTracker().trackSessionClose(duration);
        this.mScheduler.getDownloader().updateCurrentUsage();
        this.stopUnlocker();
        // Clearing the group to "" means the next ACTIVE_PLACEMENT message in DataEventHandler
        // sees any non-empty group name as a change and reschedules prefetching.
        this.mScheduler.getAppState().setActiveGroup("");
        this.mScheduler.getAppState().setActivePlacement("");
        this.mScheduler.getPrefetcher().schedulePrefetch();
    }

    private void onBackgroundFetch(Bundle b) {

        // The expiry sweep starts before any state or constraint check, so it runs on every
        // background fetch, even in the foreground or when a constraint blocks the refresh.
        this.removeExpiredADs();

        Scheduler.AppStateHolder state = this.mScheduler.getAppState();

        if (state.getAppState() != Scheduler.AppStateHolder.AppState.BACKGROUND) {
            return;
        }

        DataManager dm = this.mScheduler.getDataManager();

        // Without a serving config or a prefetch config, no refresh is attempted.
        if (null == dm.getServingConfg()
            || null == dm.getServingConfg().getPrefetchConfig()) {
            return;
        }

        PrefetchConfig cfg = dm.getServingConfg().getPrefetchConfig();

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing has to be unregistered later.
        Intent batteryStatus = this.mScheduler.getContext().registerReceiver(null, ifilter);

        if (Config.IDBG) {
            if (null != this.mScheduler.getDebugger()) {
                this.mScheduler.getDebugger().trace("Start compare background fetch constraints :");
            }
        }

        // Constraints are checked in list order and the first one that fails returns at once, so
        // the refresh below runs only when all of them pass; an empty list lets it run.
        for (PrefetchConfig.FETCH_CONSTRAINT fc : cfg.getFetchConstraints()) {

            switch (fc) {
                case DISABLED:
                    if (Config.IDBG) {
                        if (null != this.mScheduler.getDebugger()) {
                            this.mScheduler.getDebugger().trace("Disable background for constraint : DISABLED");
                        }
                    }

                    return;
                case WIFI_ONLY:

                    // Any network type other than NT_WIFI blocks the fetch.
                    if (this.mScheduler.getAppState().getNetworkType() != NetworkType.NT_WIFI) {

                        if (Config.IDBG) {
                            if (null != this.mScheduler.getDebugger()) {
                                this.mScheduler.getDebugger().trace("Disable background for constraint : WIFI_ONLY");
                            }
                        }

                        return;
                    }

                    break;
                case HIGH_BATTERY_LEVEL:

                    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // A charging or full battery satisfies the constraint whatever its level.
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                                        || status == BatteryManager.BATTERY_STATUS_FULL;

                    // the battery level only matters when not charging
                    if (!isCharging) {

                        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                        // Example: level 45 and scale 100 give 100.0f*45/100 = 45.0, floored to
                        // 45; a threshold of 50 blocks, while a level of exactly 50 passes because
                        // the test is a strict less-than.
                        int batteryPct = (int)Math.floor(100.0f * level / scale);

                        if (batteryPct < cfg.getHighBatteryLevelThreshold()) {

                            if (Config.IDBG) {
                                if (null != this.mScheduler.getDebugger()) {
                                    this.mScheduler.getDebugger().trace("Disable background for constraint : HIGH_BATTERY_LEVEL");
                                }
                            }

                            return;
                        }
                    }

                    break;
            }
        }

        // all fetch constraints are satisfied
        if (dm.needReloadCfg()) {
            if (Config.IDBG) {
                if (null != this.mScheduler.getDebugger()) {
                    this.mScheduler.getDebugger().trace("background for checkSDK");
                }
            }

            this.mScheduler.checkSDK();
        } else {
            if (Config.IDBG) {
                if (null != this.mScheduler.getDebugger()) {
                    this.mScheduler.getDebugger().trace("background for updateAdList");
                }
            }

            this.updateAdList();
        }
    }

    /**
     * Runs the sweep on a new thread for each call. It reads every <adId>.time file, which holds a
     * decimal long, and collects the ids whose value trails server time by more than the TTL. It
     * then deletes the assets of those ads and their .time files, and for each .time file actually
     * deleted it drops the ad from DataManager and posts AD_REMOVE.
     */
    private void removeExpiredADs() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                String creativeFolderAbsPath = StorageUtility.getCreativeFolder();
                // The default of six hours is used only while no serving config is loaded.
                long minimunTTL = StorageConfig.DEFAULT_MINIMUM_TTL;    // in milliseconds

                if (null != APPEventHandler.this.mScheduler
                    && null != APPEventHandler.this.mScheduler.getDataManager()
                    && null != APPEventHandler.this.mScheduler.getDataManager().getServingConfg()) {

                    // A loaded serving config replaces the default TTL with its own storage
                    // minimum.
                    minimunTTL = APPEventHandler.this.mScheduler.getDataManager()
                                            .getServingConfg().getStorageMinimumTTL();
                }

                File creativeFolder = new File(creativeFolderAbsPath);

                if (!creativeFolder.exists()
                    || !creativeFolder.isDirectory()) {
                    return;
                }

                // The length check excludes a file named exactly ".time", which would yield an
                // empty id.
                File[] times = creativeFolder.listFiles(new FilenameFilter() {

                    public boolean accept(File dir, String filename) {
                        return filename.length() > ".time".length()
                               && filename.endsWith(".time");
                    }
                });

                // listFiles returns null when the folder cannot be read; both null and an empty
                // result end the sweep with nothing removed.
                if (times == null || times.length == 0) {
                    return;
                }

                Set<String> removeIdSet = new HashSet<String>();

                // remove if expired
                for (File time : times) {

                    // A read or parse failure affects only the current file, which is kept; the
                    // loop goes on with the others.
                    try {
                        String timeContent = FileTool.getContent(time.getAbsolutePath());

                        // An empty .time file is skipped, so that ad is never expired by this
                        // sweep.
                        if (StringTool.isNullEmpty(timeContent)) {
                            continue;
                        }

                        long expiredTime = Long.parseLong(timeContent);
                        // Expiry is measured against the server-based time from DataManager, not
                        // the device clock.
                        long serverBasedTime = APPEventHandler.this.mScheduler.getDataManager().getServerBasedTime();

                        // Example with the default TTL: stored value 1000 and server time 21601001
                        // differ by 21600001, so the ad is removed.
                        if ((serverBasedTime - expiredTime) > minimunTTL) {

                            // The id is the name before ".time"; for example "123.time" gives
                            // "123".
                            String adId = time.getName().substring(0, time.getName().indexOf(".time"));
                            removeIdSet.add(adId);
                        }
                    } catch (Exception e) {
                        if (Config.IDBG) {
                            L.e(e);
                        }
                    }
                }

                if (removeIdSet.size() > 0) {

                    // indexOf("_") > 0 requires an underscore after at least one character;
                    // "123_image.png" matches with id "123", while "123.time" has no underscore
                    // and is handled in the loop below.
                    File[] creativeFiles = creativeFolder.listFiles(new FilenameFilter() {

                        public boolean accept(File dir, String filename) {
                            return filename.indexOf("_") > 0;
                        }
                    });

                    if (creativeFiles != null && creativeFiles.length > 0) {

                        for (File adFile : creativeFiles) {

                            // remove the assets of expired ads
                            String adId = adFile.getName().split("_")[0];

                            if (removeIdSet.contains(adId)) {

                                if (adFile.delete()) {

                                    if (Config.IDBG) {
                                        L.w("remove file [%s]", adFile.getName());
                                    }
                                }
                            }
                        }
                    }

                    // .time files are deleted after the assets, and the ad leaves DataManager only
                    // when its .time file is actually deleted.
                    Iterator<String> it = removeIdSet.iterator();

                    while (it.hasNext()) {

                        final String adId = it.next();
                        // The folder path is joined directly to the id, so the path from
                        // getCreativeFolder is expected to end with a separator.
                        File timeFile = new File(String.format("%s%s%s",
                                                            creativeFolderAbsPath,
                                                            adId,
                                                            ".time"));

                        if (null != timeFile && timeFile.exists()) {

                            if (timeFile.delete()) {

                                if (Config.IDBG) {
                                    L.w("remove file [%s]", timeFile.getName());
                                }

                                if (null != APPEventHandler.this.mScheduler) {
                                    // The numeric id becomes both the key for removeAD and the
                                    // "adid" extra of the AD_REMOVE message.
                                    int id = Integer.parseInt(adId);

                                    if (null != APPEventHandler.this.mScheduler.getDataManager()) {
                                        APPEventHandler.this.mScheduler.getDataManager().removeAD(id);
                                    }

                                    if (null != APPEventHandler.this.mScheduler.getMessageCenter()) {
                                        Bundle trackRemoveBundle = new Bundle();
                                        trackRemoveBundle.putInt("type", MessageCenter.MessageType.AD_REMOVE.ordinal());
                                        trackRemoveBundle.putInt("adid", id);
                                        APPEventHandler.this.mScheduler.getMessageCenter().sendMessage(trackRemoveBundle);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Proceeds when there is no DataManager, no serving config, or a config that allows ad
     * serving; otherwise nothing happens. A fresh ad list leads only to prefetch scheduling. A
     * stale one is fetched asynchronously from <base>/adlist/<crystalId>/<deviceLevel>; for
     * example base "B", crystal id "C" and level 2 give "B/adlist/C/2".
     */
    public void updateAdList() {

        DataManager dm = this.mScheduler.getDataManager();

        if (null == dm || null == dm.getServingConfg() || dm.getServingConfg().isAdServing()) {

            if (!this.mScheduler.getDataManager().needReloadAdList()) {
                this.mScheduler.getPrefetcher().schedulePrefetch();
            } else {

                String crystalId = null;

                if (null != this.mScheduler.getDataManager()) {
                    crystalId = this.mScheduler.getDataManager().getCrystalID();
                } else {
                    crystalId = MetadataHelper.getCrystalId(this.mScheduler.getContext());
                }

                String url = this.mScheduler.getDataManager().getAdListUrl();

                // With no ad list URL, no request is sent and no prefetch is scheduled.
                if(null != url) {
                    String finalUrl = String.format("%s/adlist/%s/%s", url, crystalId, DeviceCapability.getDeviceLevel());

                    this.mScheduler.getAdAPI().get(finalUrl, null, new AdAPI.Callback() {

                        public void onSuccess(JSONObject resp) {

                            try {
                                DataManager dm = APPEventHandler.this.mScheduler.getDataManager();
                                JSONObject filterObj = resp;

                                // The response is filtered only when a serving config exists;
                                // otherwise it is stored unfiltered.
                                if (null != dm
                                    && null != dm.getServingConfg()) {

                                    filterObj = ADList.filterADList(APPEventHandler.this.mScheduler.getContext(),
                                                                    APPEventHandler.this.mScheduler.getDebugger(),
                                                                    resp);
                                }

                                APPEventHandler.this.mScheduler.getDataManager().setAdList(filterObj);
                            } catch (Exception e) {
                                L.e(e);
                            }
                        }

                        public void onFailure(int statusCode) {
                            // Only a log is written; the next session start or background fetch
                            // calls updateAdList again.
                            L.w(String.format("Failed to update ad list[%d]", statusCode));
                        }
                    });
                }
            }
        }
    }

    //register background fetch
    public void registerBackgroundFetch(){
        // Without a prefetch config nothing is scheduled, and any alarm set earlier is left as it
        // is.
        DataManager dm = this.mScheduler.getDataManager();

        if (null == dm.getServingConfg()
                || null == dm.getServingConfg().getPrefetchConfig()) {
            return;
        }

        long fetchInterval = dm.getServingConfg().getPrefetchConfig().getFetchInterval();

        Intent intent = new Intent(this.mScheduler.getContext(), ScheduleReceiver.class);
        // The same request code and intent give an equal PendingIntent on every call, so the
        // cancel below removes the alarm from an earlier call and only one repeating alarm stays
        // set.
        PendingIntent sender = PendingIntent.getBroadcast(this.mScheduler.getContext(), 0, intent, 0);

        AlarmManager alarmManager = (AlarmManager) this.mScheduler.getContext().getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(sender);

        // RTC_WAKEUP wakes the device; the first broadcast is due now, then one every
        // fetchInterval milliseconds.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),fetchInterval, sender);
    }
}
