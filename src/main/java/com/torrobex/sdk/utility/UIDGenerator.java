/*
 * Generates random UUIDs as 32 hex characters without hyphens. isUUIDValid checks only that the
 * string is non-null and has 32 characters.
 */
package com.torrobex.sdk.utility;

import java.util.UUID;

public class UIDGenerator {
   public static String Generate() {
      return UUID.randomUUID().toString().replaceAll("-", "");
   }

   public static boolean isUUIDValid(String uuid) {
      boolean isValid = false;

      if (uuid != null) {
         if (uuid.length() == 32) {
            isValid = true;
         }
      }

      return isValid;
   }
}
