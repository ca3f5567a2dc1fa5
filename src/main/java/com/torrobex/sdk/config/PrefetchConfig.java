/*
 * Parses the prefetch section of the SDK settings into plain values and per-group policy tables.
 * Each placement group maps to a GroupPrefetchPolicy, a list of PrefetchPolicy steps keyed by
 * request count. Callers look up the group, then the step for a given count, to get how many
 * profiles to examine and the download priority. Groups without their own entry share the policies
 * listed under "default", or an empty table when none are given.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Prefetch settings: how far ahead profiles qualify, the background fetch interval and its
 * constraints, and a prefetch policy per placement group chosen by its request count.
 */
public class PrefetchConfig {
    public enum FETCH_CONSTRAINT {
        DISABLED, WIFI_ONLY, HIGH_BATTERY_LEVEL
    }

    /**
     * 3600000 = one hour in milliseconds.
     */
    public static final long DEFAULT_FORECAST = 3600000;
    public static final long DEFAULT_FETCH_INTERVAL = 3600000;
    public static final int DEFAULT_HIGH_BATTERY_LEVEL_THRESHOLD = 50;

    private static final String ATTR_FORECAST = "forecast";
    private static final String ATTR_FETCH_INTERVAL = "fetch_interval";
    private static final String ATTR_FETCH_CONSTRAINTS = "fetch_constraints";
    private static final String ATTR_HIGH_BATTERY_LEVEL_THRESHOLD = "high_battery_level_threshold";
    private static final String ATTR_GROUP_POLICIES = "group_policies";
    private static final String ATTR_DEFAULT = "default";
    private static final String ATTR_REQUEST_COUNT = "request_count";
    private static final String ATTR_DEPTH = "depth";
    private static final String ATTR_PRIORITY = "priority";

    private long mForecast = DEFAULT_FORECAST;
    private long mFetchInterval = DEFAULT_FETCH_INTERVAL;
    private int mHighBatteryLevelThreshold = DEFAULT_HIGH_BATTERY_LEVEL_THRESHOLD;
    /**
     * Starts empty, so getFetchConstraints never returns null, even when the key is missing.
     */
    private List<FETCH_CONSTRAINT> mFetchConstraints = new ArrayList<FETCH_CONSTRAINT>();
    private Map<String, GroupPrefetchPolicy> mGroupPolicies = new HashMap<String, GroupPrefetchPolicy>();
    private GroupPrefetchPolicy mDefaultPolicy = new GroupPrefetchPolicy();

    /**
     * Depth (profiles examined) and download priority, 0..63, for one request count.
     */
    public static class PrefetchPolicy {
        /**
         * Written only by GroupPrefetchPolicy.parse, which can reach these private fields because
         * nested classes share private access.
         */
        private int mRequestCount = 0;
        private int mDepth = 0;
        private int mPriority = 0;

        public int getDepth() {
            return mDepth;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    /**
     * The policies of one group, each applying from its request count upwards.
     */
    public static class GroupPrefetchPolicy {
        /**
         * Kept in JSON order and unsorted; getPrefetchPolicy scans the whole list on each call.
         */
        private List<PrefetchPolicy> mPolicies = new ArrayList<PrefetchPolicy>();

        private static GroupPrefetchPolicy parse(JSONArray data) {
            GroupPrefetchPolicy group = new GroupPrefetchPolicy();
            // A null array, which is what a value that is not an array gives, yields an empty
            // group; items that are not objects are skipped.
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) {
                    PrefetchPolicy p = new PrefetchPolicy();
                    p.mRequestCount = item.optInt(ATTR_REQUEST_COUNT, 0);
                    p.mDepth = item.optInt(ATTR_DEPTH, 0);
                    // Clamped to 0..63: 100 becomes 63 and -5 becomes 0.
                    p.mPriority = Math.max(0, Math.min(0x3F, item.optInt(ATTR_PRIORITY, 0)));
                    group.mPolicies.add(p);
                }
            }
            return group;
        }

        /**
         * The policy with the highest request count not above requestCount, or null.
         */
        public PrefetchPolicy getPrefetchPolicy(int requestCount) {
            PrefetchPolicy found = null;
            for (PrefetchPolicy p : mPolicies) {
                // Strict > keeps the first of two steps with the same request count. With steps at
                // 0, 5 and 10, a count of 7 gives the step at 5 and a count of 12 the step at 10;
                // with steps only at 5 and 10, a count of 3 gives null.
                if (p.mRequestCount <= requestCount && (found == null || p.mRequestCount > found.mRequestCount)) {
                    found = p;
                }
            }
            return found;
        }
    }

    public static PrefetchConfig parse(JSONObject data) {
        PrefetchConfig cfg = null == data ? null : new PrefetchConfig();
        if (cfg != null) {
            cfg.mForecast = data.optLong(ATTR_FORECAST, DEFAULT_FORECAST);
            cfg.mFetchInterval = data.optLong(ATTR_FETCH_INTERVAL, DEFAULT_FETCH_INTERVAL);
            cfg.mHighBatteryLevelThreshold = data.optInt(ATTR_HIGH_BATTERY_LEVEL_THRESHOLD, DEFAULT_HIGH_BATTERY_LEVEL_THRESHOLD);
            JSONArray constraints = data.optJSONArray(ATTR_FETCH_CONSTRAINTS);
            for (int i = 0; constraints != null && i < constraints.length(); i++) {
                try {
                    // Names are upper-cased before matching, so "wifi_only" maps to WIFI_ONLY;
                    // Locale.ROOT keeps this mapping the same in every device language, including
                    // Turkish.
                    cfg.mFetchConstraints.add(FETCH_CONSTRAINT.valueOf(constraints.optString(i).toUpperCase(Locale.ROOT)));
                } catch (IllegalArgumentException e) {
                    // Unknown names are logged and skipped, so one bad entry does not drop the
                    // others; duplicates are kept as repeated entries.
                    L.w("unknown fetch constraint %s", constraints.optString(i));
                }
            }
            JSONObject groups = data.optJSONObject(ATTR_GROUP_POLICIES);
            if (groups != null) {
                Iterator<String> keys = groups.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    GroupPrefetchPolicy policy = GroupPrefetchPolicy.parse(groups.optJSONArray(key));
                    // The "default" key replaces the built-in empty default table instead of
                    // becoming a named group.
                    if (ATTR_DEFAULT.equals(key)) {
                        cfg.mDefaultPolicy = policy;
                    } else {
                        cfg.mGroupPolicies.put(key, policy);
                    }
                }
            }
        }
        return cfg;
    }

    public long getForecast() {
        return mForecast;
    }

    public long getFetchInterval() {
        return mFetchInterval;
    }

    public int getHighBatteryLevelThreshold() {
        return mHighBatteryLevelThreshold;
    }

    public List<FETCH_CONSTRAINT> getFetchConstraints() {
        return mFetchConstraints;
    }

    /**
     * Never null: a group without its own policies gets the default ones.
     */
    public GroupPrefetchPolicy getGroupPrefetchPolicy(String group) {
        GroupPrefetchPolicy policy = mGroupPolicies.get(group);
        return policy == null ? mDefaultPolicy : policy;
    }

    public void dump() {
        L.d(" [Prefetch Config] :");
        L.d(String.format("  [Forecast] : %d", mForecast));
        L.d(String.format("  [Fetch Interval] : %d", mFetchInterval));
        L.d(String.format("  [High Battery Level Threshold] : %d", mHighBatteryLevelThreshold));
        L.d(String.format("  [Fetch Constraints] : %s", mFetchConstraints));
        L.d(String.format("  [Group Policies] : %s", mGroupPolicies.keySet()));
    }
}
