/*
 * Small helpers for null-safe string checks and for pulling a file extension out of a path or URL.
 */
package com.torrobex.sdk.utility;

public class StringTool {
   public static boolean isNullEmpty(String s) {
      return s == null || s.length() == 0;
   }

   /**
    * The extension of the last path segment without the dot, "" when there is none. A query or
    * fragment is ignored.
    */
   public static String getFileExtension(String url) {
      if (url == null) {
         return "";
      }
      int end = url.length();
      int q = url.indexOf('?');
      int h = url.indexOf('#');
      if (q >= 0) end = q;
      // The path ends at whichever of '?' and '#' comes first. "a/b.tar.gz?x#y" gives "gz", and
      // "file." gives "".
      if (h >= 0 && h < end) end = h;
      String path = url.substring(0, end);
      String name = path.substring(path.lastIndexOf('/') + 1);
      int dot = name.lastIndexOf('.');
      return dot < 0 ? "" : name.substring(dot + 1);
   }
}
