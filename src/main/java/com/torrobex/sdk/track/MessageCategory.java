package com.torrobex.sdk.track;

public enum MessageCategory {
  UNKNOWN,
  APP,
  AD,
  ADREQ,
  CUSTOM;

  /**
   * Matching ignores case; a null or unmatched name yields UNKNOWN instead of throwing.
   */
  public static MessageCategory parse(String cat) {

    MessageCategory category;

    try {
      category = MessageCategory.valueOf(cat.toUpperCase());
    }
    catch(Exception e) {
      category = UNKNOWN;
    }

    return category;
  }

  public static String getCanonicalName(MessageCategory cat) {

    return cat.toString().toLowerCase();
  }
}
