/*
 * Parses the device-level section of the SDK settings: a fixed level for tablets, and a list of
 * {min_dpi, level} entries from which getLevel picks a phone's level by screen density. A missing
 * list leaves an empty one, and getLevel then returns DEFAULT_LEVEL.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device level: one level for tablets, and for phones the level of the highest "min_dpi" entry
 * that the screen density reaches.
 */
public class DeviceLevelConfig {
    public static final int DEFAULT_LEVEL = 1;

    private static final String ATTR_TABLET_LEVEL = "tablet_level";
    private static final String ATTR_LEVELS = "levels";
    private static final String ATTR_MIN_DPI = "min_dpi";
    private static final String ATTR_LEVEL = "level";

    private int mTabletLevel = DEFAULT_LEVEL;
    private JSONArray mLevels = new JSONArray();

    public static DeviceLevelConfig parse(JSONObject data) {
        DeviceLevelConfig cfg = null == data ? null : new DeviceLevelConfig();
        if (cfg != null) {
            cfg.mTabletLevel = data.optInt(ATTR_TABLET_LEVEL, DEFAULT_LEVEL);
            JSONArray levels = data.optJSONArray(ATTR_LEVELS);
            if (levels != null) {
                cfg.mLevels = levels;
            }
        }
        return cfg;
    }

    public int getTabletLevel() {
        return mTabletLevel;
    }

    public int getLevel(int dpi) {
        int level = DEFAULT_LEVEL;
        int bestDpi = -1;
        for (int i = 0; i < mLevels.length(); i++) {
            JSONObject item = mLevels.optJSONObject(i);
            if (item != null) {
                int minDpi = item.optInt(ATTR_MIN_DPI, 0);
                // Picks the entry with the largest min_dpi not above dpi, whatever the list order.
                // With entries 160→1, 240→2 and 320→3 and a dpi of 280, 240 wins and the level is
                // 2; below 160 no entry fits and the result is 1. With equal min_dpi the earlier
                // entry wins, and an entry without min_dpi counts as 0, so it matches any density.
                if (minDpi <= dpi && minDpi > bestDpi) {
                    bestDpi = minDpi;
                    level = item.optInt(ATTR_LEVEL, DEFAULT_LEVEL);
                }
            }
        }
        return level;
    }

    public void dump() {
        L.d(" [Device Level Config] :");
        L.d(String.format("  [Tablet Level] : %d", mTabletLevel));
        L.d(String.format("  [Levels] : %s", mLevels.toString()));
    }
}
