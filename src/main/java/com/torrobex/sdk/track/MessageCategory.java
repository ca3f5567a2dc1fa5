/*
 * Categories for tracking messages: parse reads a name in any letter case, so "Ad" gives AD and
 * unknown names give UNKNOWN; getCanonicalName prints AD as "ad".
 */
package com.torrobex.sdk.track;

import java.util.Locale;

public enum MessageCategory {
  UNKNOWN,
  APP,
  AD,
  ADREQ,
  CUSTOM;

  public static MessageCategory parse(String cat) {

    MessageCategory category;

    try {
      category = MessageCategory.valueOf(cat.toUpperCase(Locale.ROOT));
    }
    catch(Exception e) {
      category = UNKNOWN;
    }

    return category;
  }

  public static String getCanonicalName(MessageCategory cat) {

    return cat.toString().toLowerCase(Locale.ROOT);
  }
}
