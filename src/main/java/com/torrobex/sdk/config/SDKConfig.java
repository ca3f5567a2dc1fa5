/*
 * Builds one settings object from a JSON document and gives the rest of the code null-checked
 * access to it. parse copies two top-level numbers and passes each named sub-object to its section
 * class's own parse. A section whose key is missing or holds a non-object reaches that parse as
 * null. Most getters below reach into a section and fall back to a fixed default when the section
 * is absent, so their callers need no null checks. The object is not changed after parse returns,
 * and dump only writes it to the log.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class SDKConfig {
    public static final String ATTR_UPDATED_TIME = "updated_time";
    public static final String ATTR_ASSET_CONFIG = "asset_config";
    public static final String ATTR_PLACEMENT_HIERARCHY = "placement_hierarchy";

    private static final String ATTR_CHECK_INTERVAL = "check_interval";
    private static final String ATTR_SERVING_CONFIG = "ad_serving_config";
    private static final String ATTR_TRACKING_CONFIG = "tracking_config";
    private static final String ATTR_PREFETCH_CONFIG = "prefetch_config";
    private static final String ATTR_STORAGE_CONFIG = "storage_config";
    private static final String ATTR_DEBUG_CONFIG = "debug_config";
    private static final String ATTR_DEVICE_LEVEL_CONFIG = "device_level_config";

    public static final long DEFAULT_UPDATED_TIME = 0L;
    /**
     * 3,600,000 is 3600 × 1000, used when the top-level check_interval key is missing or not a
     * number.
     */
    public static final long DEFAULT_CHECK_INTERVAL = 3600000;

    private long mUpdatedTime = DEFAULT_UPDATED_TIME;
    private long mCheckInterval = DEFAULT_CHECK_INTERVAL;
    private AdServingConfig mAdServingCfg = null;
    private AssetConfig mAssetCfg = null;
    private TrackingConfig mTrackingCfg = null;
    private PrefetchConfig mPrefetchCfg = null;
    private StorageConfig mStorageCfg = null;
    private DebugConfig mDebugCfg = null;
    private PlacementHierarchyConfig mPHCfg = null;
    private DeviceLevelConfig mDeviceLevelCfg = null;

    /**
     * data must not be null, since the first optLong call would throw. optJSONObject yields null
     * for a missing key, a JSON null, a string or an array, so every section parse must accept
     * null; StorageConfig and TrackingConfig below return null then, leaving that field null.
     */
    public static SDKConfig parse(JSONObject data) {
        SDKConfig cfg = new SDKConfig();
        // The two top-level numbers default independently: a document holding only check_interval
        // 600000 gives an updated time of 0 and a check interval of 600000.
        cfg.mUpdatedTime = data.optLong(ATTR_UPDATED_TIME, DEFAULT_UPDATED_TIME);
        cfg.mCheckInterval = data.optLong(ATTR_CHECK_INTERVAL, DEFAULT_CHECK_INTERVAL);
        cfg.mAdServingCfg = AdServingConfig.parse(data.optJSONObject(ATTR_SERVING_CONFIG));
        cfg.mAssetCfg = AssetConfig.parse(data.optJSONObject(ATTR_ASSET_CONFIG));
        cfg.mTrackingCfg = TrackingConfig.parse(data.optJSONObject(ATTR_TRACKING_CONFIG));
        cfg.mPrefetchCfg = PrefetchConfig.parse(data.optJSONObject(ATTR_PREFETCH_CONFIG));
        cfg.mPHCfg = PlacementHierarchyConfig.parse(data.optJSONObject(ATTR_PLACEMENT_HIERARCHY));
        cfg.mStorageCfg = StorageConfig.parse(data.optJSONObject(ATTR_STORAGE_CONFIG));
        cfg.mDebugCfg = DebugConfig.parse(data.optJSONObject(ATTR_DEBUG_CONFIG));
        cfg.mDeviceLevelCfg = DeviceLevelConfig.parse(data.optJSONObject(ATTR_DEVICE_LEVEL_CONFIG));
        return cfg;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    public long getCheckInterval() {
        return mCheckInterval;
    }

    /**
     * Like the other section getters below, this returns null when the document had no usable
     * section for it, so callers must check before use.
     */
    public AdServingConfig getAdServingConfig() {
        return mAdServingCfg;
    }

    public TrackingConfig getTrackingConfig() {
        return mTrackingCfg;
    }

    public DeviceLevelConfig getDeviceLevelConfig() { return mDeviceLevelCfg; }

    public PlacementHierarchyConfig getPlacementHierarchyConfig() {
        return mPHCfg;
    }

    public PrefetchConfig getPrefetchConfig() {
        return mPrefetchCfg;
    }

    public StorageConfig getStorageConfig() {
        return mStorageCfg;
    }

    public DebugConfig getDebugConfig() {
        return mDebugCfg;
    }

    // convenience getters
    public boolean isAdServing() {
        // A missing serving section counts as disabled.
        return (null == mAdServingCfg ? false : mAdServingCfg.isEnabled());
    }

    /**
     * Null here means there was no serving section, so callers must handle a null base URL.
     */
    public String getAdListBaseUrl() {
        return (null == mAdServingCfg ? null : mAdServingCfg.getAdListBaseUrl());
    }

    public long getAdListCheckInterval() {
        // Without a serving section this is the default of ten minutes.
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_ADLIST_CHECK_INTERVAL : mAdServingCfg.getAdListCheckInterval());
    }

    public String getAssetUrl() {
        return (null == mAssetCfg ? null : mAssetCfg.getUrl());
    }

    /**
     * Returning 0 lets a caller compare against a stored time without a null check; it equals
     * DEFAULT_UPDATED_TIME.
     */
    public long getAssetUpdatedTime() {
        return (null == mAssetCfg ? 0L : mAssetCfg.getUpdatedTime());
    }

    public int getStreamServingMinPos() {
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_STREAM_SERVING_MIN_POS : mAdServingCfg.getStreamServingMinPos());
    }

    public int getStreamServingFreq() {
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_STREAM_SERVING_FREQ : mAdServingCfg.getStreamServingFreq());
    }

    /**
     * Without a serving section every format gets the same default.
     */
    public long getServingGuardTime(String format) {
        // format is passed on only when a serving section exists; without one it is ignored.
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_SERVING_GUARD_TIME : mAdServingCfg.getServingGuardTime(format));
    }

    public long getOpenSplashGuardTime() {
        // Fallback of one hour.
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_OPEN_SPLASH_GUARD_TIME : mAdServingCfg.getOpenSplashGuardTime());
    }

    public long getSectionSplashGuardTime() {
        // Fallback of five minutes.
        return (null == mAdServingCfg ? AdServingConfig.DEFAULT_SECTION_SPLASH_GUARD_TIME : mAdServingCfg.getSectionSplashGuardTime());
    }

    public long getPlacementHierarchyUpdatedTime() {
        return (null == mPHCfg ? 0L : mPHCfg.getUpdatedTime());
    }

    public String getPlacementHierarchyUrl() {
        return (null == mPHCfg ? null : mPHCfg.getUrl());
    }

    /**
     * A parsed storage section holds a reserve fixed when parse ran, but this fallback queries
     * free external storage on every call, so two calls can return different numbers.
     */
    public long getStoragePreservedSpace() {
        // Without a storage section the default percentage is turned into bytes, as parse does.
        return (null == mStorageCfg ? StorageConfig.parse(new JSONObject()).getPreservedSpace() : mStorageCfg.getPreservedSpace());
    }

    public long getStorageMaxUsage() {
        return (null == mStorageCfg ? StorageConfig.DEFAULT_MAX_USAGE : mStorageCfg.getMaxUsage());
    }

    public long getStorageMinimumTTL() {
        return (null == mStorageCfg ? StorageConfig.DEFAULT_MINIMUM_TTL : mStorageCfg.getMinimumTTL());
    }

    public String getDebugServer() {
        return (null == mDebugCfg ? null : mDebugCfg.getServer());
    }

    /**
     * Absent sections are skipped rather than printed as empty, so a section missing from the log
     * was null after parse.
     */
    public void dump() {
        L.d("SDK Config:");
        L.d(String.format("[Updated Time] : %d", mUpdatedTime));
        L.d(String.format("[Check Interval] : %d", mCheckInterval));

        if(null != mAdServingCfg) {
            mAdServingCfg.dump();
        }
        if(null != mAssetCfg) {
            mAssetCfg.dump();
        }
        if(null != mPHCfg) {
            mPHCfg.dump();
        }
        if(null != mTrackingCfg) {
            mTrackingCfg.dump();
        }
        if(null != mPrefetchCfg) {
            mPrefetchCfg.dump();
        }
        if(null != mStorageCfg) {
            mStorageCfg.dump();
        }
        if(null != mDebugCfg) {
            mDebugCfg.dump();
        }
        if(null != mDeviceLevelCfg) {
            mDeviceLevelCfg.dump();
        }
    }
}
