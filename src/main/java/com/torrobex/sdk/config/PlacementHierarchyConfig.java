/*
 * Parses a JSON object into a holder for a placement-hierarchy URL and its update time, and logs
 * both. It reads the same updated_time key as the asset config.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class PlacementHierarchyConfig {

  public static final String ATTR_UPDATED_TIME = "updated_time";
  /**
   * Equals the 0 that parse falls back to, though parse writes the literal rather than this
   * constant.
   */
  public static final long DEFAULT_UPDATED_TIME = 0;
  private static final String ATTR_URL = "url";

  private long mUpdatedTime = 0;
  private String mUrl = null;

  /**
   * Returns null for null input. A missing or non-numeric updated_time gives 0, and a missing url
   * gives null.
   */
  public static PlacementHierarchyConfig parse(JSONObject jsonObject) {
    PlacementHierarchyConfig placementHierarchyConfig = null;

    if (jsonObject != null) {
      placementHierarchyConfig = new PlacementHierarchyConfig();
      placementHierarchyConfig.mUpdatedTime = jsonObject.optLong(ATTR_UPDATED_TIME, 0);
      placementHierarchyConfig.mUrl = jsonObject.optString(ATTR_URL, null);
    }

    return placementHierarchyConfig;
  }

  public long getUpdatedTime() {
    return this.mUpdatedTime;
  }

  public String getUrl() {
    return this.mUrl;
  }

  public void dump() {
    L.d(" [Placement Hierarchy Config] :");
    L.d(String.format("  [Updated Time] : %d", this.mUpdatedTime));
    L.d(String.format("  [Url] : %s", (this.mUrl == null ? "NULL" : this.mUrl)));
  }

}
