/*
 * Sets the SDK's version code, log tag, debug flag and service endpoints once, in a static
 * initializer. The endpoints come from a JVM system property when it is set, and otherwise from
 * the arrays entry for the fixed server mode.
 */
package com.torrobex.sdk.config;

public class Config {

  enum MODE {
    DEVELOP, PRODUCTION
  }

  public static final int SDK_VERSION;
  public static final String CRASH_REPORT_API;
  public static final String PREVIEW_API;
  public static final String SDK_CONFIG_URL;
  public static final String LOG_TAG;
  public static final boolean IDBG;

  private static final int[] VERSION = {1, 0, 4};

  private static final MODE SERVER_MODE = MODE.PRODUCTION;

  // Indexed by MODE ordinal: DEVELOP, PRODUCTION
  private static String[] CONFIG_BASE_URL = {
      "http://config-staging.example/adcfg",
      "http://config.example/adcfg"
  };

  private static String[] CRASH_REPORT_APIS = {
      "http://203.0.113.10:8080/api/1/CrashReports",
      "http://web-production.example:8080/api/1/CrashReports"
  };

  private static String[] PREVIEW_APIS = {
      "http://203.0.113.10:8080/api/1/AdPreview",
      "http://web-production.example:8080/api/1/AdPreview"
  };

  static {
    // IDBG is true only outside production, so with PRODUCTION fixed above it is false.
    IDBG = (SERVER_MODE != MODE.PRODUCTION);
    LOG_TAG = "I2WAPI";
    // Packs the version as major*10000000 + minor*10000 + patch, so {1, 0, 4} gives 10000004.
    SDK_VERSION = VERSION[0] * 10000000 + VERSION[1] * 10000 + VERSION[2];
    // The setting torrobex.server points the SDK at another ad service, e.g. one on this machine.
    String server = System.getProperty("torrobex.server");
    // A set property replaces the whole base for all three endpoints, so a base B gives B/adcfg.
    // The array entry is used only when the property is absent.
    SDK_CONFIG_URL = server != null ? server + "/adcfg" : CONFIG_BASE_URL[SERVER_MODE.ordinal()];
    CRASH_REPORT_API = server != null ? server + "/api/1/CrashReports" : CRASH_REPORT_APIS[SERVER_MODE.ordinal()];
    PREVIEW_API = server != null ? server + "/api/1/AdPreview" : PREVIEW_APIS[SERVER_MODE.ordinal()];
  }

}
