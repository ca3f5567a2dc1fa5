/*
 * Sends debug, warning, verbose and error lines to the log under one tag, with an optional
 * String.format step.
 */
package com.torrobex.sdk.utility;

import android.util.Log;

import com.torrobex.sdk.config.Config;

/**
 * Static logger under Config.LOG_TAG. A message is formatted only when arguments come with it,
 * since many callers pass finished strings that may hold '%'.
 */
public class L {
   private static String format(String msg, Object... args) {
      // With no arguments the text is logged as it is: d("50%") prints "50%". With arguments it is
      // formatted: d("%d%%", 5) prints "5%".
      return (args == null || args.length == 0) ? msg : String.format(msg, args);
   }

   public static void d(String msg, Object... args) {
      Log.d(Config.LOG_TAG, format(msg, args));
   }

   public static void w(String msg, Object... args) {
      Log.w(Config.LOG_TAG, format(msg, args));
   }

   public static void v(String msg, Object... args) {
      Log.v(Config.LOG_TAG, format(msg, args));
   }

   public static void e(Throwable t) {
      // String.valueOf gives the throwable's toString as the message, or "null" when t is null.
      Log.e(Config.LOG_TAG, String.valueOf(t), t);
   }

   public static void e(String msg, Throwable t) {
      Log.e(Config.LOG_TAG, msg, t);
   }
}
