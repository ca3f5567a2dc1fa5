/*
 * Names the fields that may appear inside a message's props object. getCanonicalName maps each one
 * to its key: short codes for the device, OS, app, SDK and carrier fields, and lower-case names
 * for the rest.
 */
package com.torrobex.sdk.track;

public enum MessageProperty {
  OS_TYPE,
  DEVICE_MODEL,
  MANUFACTURER,
  OS_VERSION,
  APP_VERSION,
  SDK_VERSION,
  CARRIER,
  LONGITUDE,
  LATITUDE,
  DURATION,
  PERCENTAGE,
  ENGAGED,
  ITEM_ID,
  PLACEMENT,
  ASSET,
  REQUESTS;

  public static String getCanonicalName(MessageProperty prop) {

    // "unknown" is returned only for a constant the switch has no case for; a null prop throws
    // NullPointerException at the switch instead.
    String s = "unknown";

    switch (prop) {
      case OS_TYPE: s = "ot"; break;
      case DEVICE_MODEL: s = "dm"; break;
      case MANUFACTURER: s = "mf"; break;
      case OS_VERSION: s = "ov"; break;
      case APP_VERSION: s = "av"; break;
      case SDK_VERSION: s = "sv"; break;
      case CARRIER: s = "cr"; break;
      case LONGITUDE: s = "longitude"; break;
      case LATITUDE: s = "latitude"; break;
      case DURATION: s = "duration"; break;
      case PERCENTAGE: s = "percentage"; break;
      case ENGAGED: s = "engaged"; break;
      case ITEM_ID: s = "item_id"; break;
      case PLACEMENT: s = "placement"; break;
      case ASSET: s = "asset"; break;
      case REQUESTS: s = "requests"; break;
    }

    return s;
  }
}
