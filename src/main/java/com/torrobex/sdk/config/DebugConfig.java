/*
 * Reads an optional server string from a JSON object into a holder that can log it.
 */
package com.torrobex.sdk.config;

import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class DebugConfig {

  private static final String ATTR_SERVER = "server";

  private String mServer = null;

  /**
   * Returns null when given null. A missing server key leaves the server null, which dump logs as
   * NULL.
   */
  public static DebugConfig parse(JSONObject jsonObject) {
    DebugConfig debugConfig = null;

    if (jsonObject != null) {
      debugConfig = new DebugConfig();
      debugConfig.mServer = jsonObject.optString(ATTR_SERVER, null);
    }

    return debugConfig;
  }

  public String getServer() {
    return this.mServer;
  }

  public void dump() {
    L.d(" [Debug Config] :");
    L.d(String.format("  [Server] : %s", (this.mServer == null ? "NULL" : this.mServer)));
  }
}
