/*
 * Reads the ad-serving section of the SDK's JSON settings into one object whose fields only parse
 * writes, falling back to the DEFAULT_ constants for any missing or non-numeric key. parse returns
 * null for null input, getServingGuardTime resolves a guard time per placement group, and dump
 * logs the parsed values at debug level.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

/**
 * Ad serving settings. serving_guard_time is either one number for every placement group, or an
 * object keyed by group with an optional "default".
 */
public class AdServingConfig {
    public static final long DEFAULT_ADLIST_CHECK_INTERVAL = 600000;
    public static final int DEFAULT_STREAM_SERVING_MIN_POS = 2;
    public static final int DEFAULT_STREAM_SERVING_FREQ = 7;
    public static final long DEFAULT_SERVING_GUARD_TIME = 15000;
    public static final long DEFAULT_OPEN_SPLASH_GUARD_TIME = 3600000;
    public static final long DEFAULT_SECTION_SPLASH_GUARD_TIME = 300000;

    private static final String ATTR_ENABLED = "enabled";
    private static final String ATTR_ADLIST_BASE_URL = "adlist_base_url";
    private static final String ATTR_ADLIST_CHECK_INTERVAL = "adlist_check_interval";
    private static final String ATTR_STREAM_SERVING_MIN_POS = "stream_serving_min_pos";
    private static final String ATTR_STREAM_SERVING_FREQ = "stream_serving_freq";
    private static final String ATTR_SERVING_GUARD_TIME = "serving_guard_time";
    private static final String ATTR_OPEN_SPLASH_GUARD_TIME = "open_splash_guard_time";
    private static final String ATTR_SECTION_SPLASH_GUARD_TIME = "section_splash_guard_time";
    private static final String ATTR_DEFAULT = "default";

    private boolean mEnabled = false;
    private String mAdListBaseUrl = null;
    private long mAdListCheckInterval = DEFAULT_ADLIST_CHECK_INTERVAL;
    private int mStreamServingMinPos = DEFAULT_STREAM_SERVING_MIN_POS;
    private int mStreamServingFreq = DEFAULT_STREAM_SERVING_FREQ;
    private long mServingGuardTime = DEFAULT_SERVING_GUARD_TIME;
    private JSONObject mGroupGuardTimes = null;
    private long mOpenSplashGuardTime = DEFAULT_OPEN_SPLASH_GUARD_TIME;
    private long mSectionSplashGuardTime = DEFAULT_SECTION_SPLASH_GUARD_TIME;

    public static AdServingConfig parse(JSONObject data) {
        // Null input gives null output, so callers must check the result before using it.
        AdServingConfig cfg = null == data ? null : new AdServingConfig();
        if (cfg != null) {
            // optBoolean also accepts the strings "true" and "false"; anything else, or no key,
            // leaves serving off.
            cfg.mEnabled = data.optBoolean(ATTR_ENABLED, false);
            // Stays null when the key is absent; dump then logs it as NULL.
            cfg.mAdListBaseUrl = data.optString(ATTR_ADLIST_BASE_URL, null);
            cfg.mAdListCheckInterval = data.optLong(ATTR_ADLIST_CHECK_INTERVAL, DEFAULT_ADLIST_CHECK_INTERVAL);
            cfg.mStreamServingMinPos = data.optInt(ATTR_STREAM_SERVING_MIN_POS, DEFAULT_STREAM_SERVING_MIN_POS);
            cfg.mStreamServingFreq = data.optInt(ATTR_STREAM_SERVING_FREQ, DEFAULT_STREAM_SERVING_FREQ);
            // optJSONObject returns null when the value is a plain number, which is how the two
            // accepted shapes are told apart.
            cfg.mGroupGuardTimes = data.optJSONObject(ATTR_SERVING_GUARD_TIME);
            // Worked cases: {"serving_guard_time": 20000} gives 20000 for every group;
            // {"serving_guard_time": {"default": 20000, "feed": 5000}} gives 20000 here and 5000
            // for the group feed; an object without "default" falls back to 15000.
            cfg.mServingGuardTime = null != cfg.mGroupGuardTimes
                    ? cfg.mGroupGuardTimes.optLong(ATTR_DEFAULT, DEFAULT_SERVING_GUARD_TIME)
                    : data.optLong(ATTR_SERVING_GUARD_TIME, DEFAULT_SERVING_GUARD_TIME);
            cfg.mOpenSplashGuardTime = data.optLong(ATTR_OPEN_SPLASH_GUARD_TIME, DEFAULT_OPEN_SPLASH_GUARD_TIME);
            cfg.mSectionSplashGuardTime = data.optLong(ATTR_SECTION_SPLASH_GUARD_TIME, DEFAULT_SECTION_SPLASH_GUARD_TIME);
        }
        return cfg;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getAdListBaseUrl() {
        return mAdListBaseUrl;
    }

    public long getAdListCheckInterval() {
        return mAdListCheckInterval;
    }

    public int getStreamServingMinPos() {
        return mStreamServingMinPos;
    }

    public int getStreamServingFreq() {
        return mStreamServingFreq;
    }

    public long getServingGuardTime(String group) {
        // A null group, a plain-number setting, or a group not listed in the object all give the
        // base mServingGuardTime.
        return (null == mGroupGuardTimes || null == group) ? mServingGuardTime : mGroupGuardTimes.optLong(group, mServingGuardTime);
    }

    public long getOpenSplashGuardTime() {
        return mOpenSplashGuardTime;
    }

    public long getSectionSplashGuardTime() {
        return mSectionSplashGuardTime;
    }

    public void dump() {
        L.d(" [Ad Serving Config] :");
        L.d(String.format("  [Enabled] : %b", mEnabled));
        L.d(String.format("  [AdList Base Url] : %s", (mAdListBaseUrl == null ? "NULL" : mAdListBaseUrl)));
        L.d(String.format("  [AdList Check Interval] : %d", mAdListCheckInterval));
        L.d(String.format("  [Stream Serving Min Pos] : %d", mStreamServingMinPos));
        L.d(String.format("  [Stream Serving Freq] : %d", mStreamServingFreq));
        L.d(String.format("  [Serving Guard Time] : %d", mServingGuardTime));
        L.d(String.format("  [Open Splash Guard Time] : %d", mOpenSplashGuardTime));
        L.d(String.format("  [Section Splash Guard Time] : %d", mSectionSplashGuardTime));
    }
}
