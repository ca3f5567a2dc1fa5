/*
 * Reads the storage section of the settings document into a byte reserve, a usage cap and a
 * minimum time-to-live. parse turns the preserved_space percentage into bytes once, from the free
 * external storage at that moment. It returns null for null input so SDKConfig falls back to
 * defaults.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

import org.json.JSONObject;

public class StorageConfig {
    public static final int DEFAULT_PRESERVED_SPACE = 10;
    /**
     * 50 × 1024 × 1024 = 52,428,800; this product and 6 × 3600 × 1000 = 21,600,000 both fit in int
     * before widening to long.
     */
    public static final long DEFAULT_MAX_USAGE = 50 * 1024 * 1024;
    public static final long DEFAULT_MINIMUM_TTL = 6 * 3600 * 1000;

    private static final String ATTR_PRESERVED_SPACE = "preserved_space";
    private static final String ATTR_MAX_USAGE = "max_usage";
    private static final String ATTR_MINIMUM_TTL = "minimum_ttl";

    private long mPreservedSpace = DEFAULT_PRESERVED_SPACE;
    private long mMaxUsage = DEFAULT_MAX_USAGE;
    private long mMinimumTTL = DEFAULT_MINIMUM_TTL;

    public static StorageConfig parse(JSONObject data) {
        StorageConfig cfg = null == data ? null : new StorageConfig();
        if(cfg != null) {
            int percentage = data.optInt(ATTR_PRESERVED_SPACE, DEFAULT_PRESERVED_SPACE);
            float mbScale = percentage / 100.0f;

            // Example: preserved_space 10 with 500,000,000 free bytes gives a scale of 0.1f and a
            // reserve of floor(500,000,000 × 0.1f) = 50,000,000.
            cfg.mPreservedSpace = (long)Math.floor(StorageUtility.getExternalStorageAvailableByteSize() * mbScale);
            cfg.mMaxUsage = data.optLong(ATTR_MAX_USAGE, DEFAULT_MAX_USAGE);
            cfg.mMinimumTTL = data.optLong(ATTR_MINIMUM_TTL, DEFAULT_MINIMUM_TTL);
        }
        return cfg;
    }

    public long getPreservedSpace() {
        return mPreservedSpace;
    }

    public long getMaxUsage() {
        return mMaxUsage;
    }

    public long getMinimumTTL() {
        return mMinimumTTL;
    }

    public void dump() {
        L.d(" [Storage Config] :");
        L.d(String.format("  [Preserved Space] : %d", mPreservedSpace));
        L.d(String.format("  [Max Usage] : %d", mMaxUsage));
        L.d(String.format("  [Minimum TTL] : %d", mMinimumTTL));
    }

}
