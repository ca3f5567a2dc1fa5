/*
 * Reads the tracking section of the settings document into five optional strings and three numeric
 * settings. parse returns null for null input. Otherwise each missing key keeps its default, which
 * is null for the strings and the constants below for the numbers. Values are read once and not
 * changed afterwards; dump writes them to the log.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class TrackingConfig {
    private static final String ATTR_ID = "id";
    private static final String ATTR_STREAM = "stream";
    private static final String ATTR_POOL = "pool";
    private static final String ATTR_ROLE = "role";
    private static final String ATTR_REGION = "region";
    private static final String ATTR_FLUSH_INTERVAL = "flush_interval";
    private static final String ATTR_TRACKING_GUARD_TIME = "tracking_guard_time";
    private static final String ATTR_EFFECTIVE_VIWE_TIME = "effective_view_time";

    /**
     * These three defaults, 60000, 15000 and 3000, apply whenever the matching key is absent or
     * its value cannot be read as a number.
     */
    private static final long DEFAULT_FLUSH_INTERVAL = 60000L;
    private static final long DEFAULT_TRACKING_GUARD_TIME = 15000L;
    private static final long DEFAULT_EFFECTIVE_VIEW_TIME = 3000L;

    private String mID = null;
    private String mStream = null;
    private String mPool = null;
    private String mRole = null;
    private String mRegion = null;
    private long mFlushInterval = DEFAULT_FLUSH_INTERVAL;
    private long mTrackingGuardTime = DEFAULT_TRACKING_GUARD_TIME;
    private long mEffectiveViewTime = DEFAULT_EFFECTIVE_VIEW_TIME;

    public static TrackingConfig parse(JSONObject data) {
        TrackingConfig cfg = null == data ? null : new TrackingConfig();
        if(cfg != null) {
            // Passing null as the fallback makes an absent key read as null rather than an empty
            // string, so callers of the string getters must check for null.
            cfg.mID = data.optString(ATTR_ID, null);
            cfg.mStream = data.optString(ATTR_STREAM, null);
            cfg.mPool = data.optString(ATTR_POOL, null);
            cfg.mRole = data.optString(ATTR_ROLE, null);
            cfg.mRegion = data.optString(ATTR_REGION, null);
            // optLong also parses a number sent as a string, such as "90000"; a value that cannot
            // be parsed falls back to the default.
            cfg.mFlushInterval = data.optLong(ATTR_FLUSH_INTERVAL, DEFAULT_FLUSH_INTERVAL);
            cfg.mTrackingGuardTime = data.optLong(ATTR_TRACKING_GUARD_TIME, DEFAULT_TRACKING_GUARD_TIME);
            cfg.mEffectiveViewTime = data.optLong(ATTR_EFFECTIVE_VIWE_TIME, DEFAULT_EFFECTIVE_VIEW_TIME);
        }
        return cfg;
    }

    public String getID() {
        return mID;
    }

    public String getStream() {
        return mStream;
    }

    public String getPool() {
        return mPool;
    }

    public String getRole() {
        return mRole;
    }

    public String getRegion() {
        return mRegion;
    }

    public long getFlushInterval() {
        return mFlushInterval;
    }

    public long getTrackingGuardTime() {
        return mTrackingGuardTime;
    }

    public long getEffectiveViewTime() { return mEffectiveViewTime; }

    public void dump() {
        L.d("Dump Tracking Config :");
        // Nulls are printed as empty text, so in the log an unset field looks the same as an empty
        // string.
        L.d(String.format(" [ID] : %s", mID == null ? "" : mID));
        L.d(String.format(" [STREAM] : %s", mStream == null ? "" : mStream));
        L.d(String.format(" [POOL] : %s", mPool == null ? "" : mPool));
        L.d(String.format(" [ROLE] : %s", mRole == null ? "" : mRole));
        L.d(String.format(" [REGION] : %s", mRegion == null ? "" : mRegion));
        L.d(String.format(" [Flush Interval] : %d", mFlushInterval));
        L.d(String.format(" [Tracking Guard Time] : %d", mTrackingGuardTime));
        L.d(String.format(" [Effective View Time] : %d", mEffectiveViewTime));
    }
}
