/*
 * Lists the top-level keys of a tracking message, each written as its lower-case name, so
 * DEVICE_ID becomes "device_id".
 */
package com.torrobex.sdk.track;

import java.util.Locale;

public enum MessageAttribute {
  TYPE,
  CAT,
  VERSION,
  TIME,
  DEVICE_ID,
  NT,
  DEBUG,
  PROPS,
  CRYSTAL_ID;

  public static String getCanonicalName(MessageAttribute attr) {

    return attr.toString().toLowerCase(Locale.ROOT);
  }
}
