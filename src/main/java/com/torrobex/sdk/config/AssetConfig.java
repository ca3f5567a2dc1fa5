/*
 * Builds a read-only holder for an asset URL and its update time from a JSON object, and logs both
 * fields. parse is the only place the private fields are set.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class AssetConfig {

  public static final String ATTR_UPDATED_TIME = "updated_time";
  private static final String ATTR_URL = "url";

  private String mUrl = null;
  private long mUpdatedTime = 0;

  /**
   * Returns null when given null. Otherwise, missing keys leave the URL null and the time 0, so
   * {"url":"a"} yields URL a and time 0.
   */
  public static AssetConfig parse(JSONObject jsonObject) {
    AssetConfig assetConfig = null;

    if (jsonObject != null) {
      assetConfig = new AssetConfig();
      assetConfig.mUrl = jsonObject.optString(ATTR_URL, null);
      assetConfig.mUpdatedTime = jsonObject.optLong(ATTR_UPDATED_TIME, 0);
    }

    return assetConfig;
  }

  public String getUrl() {
    return this.mUrl;
  }

  public long getUpdatedTime() {
    return this.mUpdatedTime;
  }

  public void dump() {
    L.d(" [Asset Config] :");
    // A missing URL is logged as NULL rather than null.
    L.d(String.format("  [Url] : %s", (this.mUrl == null ? "NULL" : this.mUrl)));
    L.d(String.format("  [Updated Time] : %d", this.mUpdatedTime));
  }

}
