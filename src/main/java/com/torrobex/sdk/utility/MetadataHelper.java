/*
 * Answers questions about the app and device for the SDK. The answers come from the package
 * manager, Build fields, the telephony service and Config. The package lookups return null on any
 * failure rather than throwing.
 */
package com.torrobex.sdk.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.torrobex.sdk.config.Config;

/**
 * Facts about the app and the device. The crystal id is the app's id at the ad service, given as
 * a meta-data of the application in the manifest.
 */
public class MetadataHelper {
   public static final String META_CRYSTAL_ID = "TORROBEX_CRYSTAL_ID";

   public static String getCrystalId(Context context) {
      try {
         ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         // A missing meta-data bundle or key both give null.
         Object id = ai.metaData == null ? null : ai.metaData.get(META_CRYSTAL_ID);
         // Bundle.get can return a non-String when the manifest value looks like a number, so
         // String.valueOf turns it into text.
         return id == null ? null : String.valueOf(id);
      } catch (Exception e) {
         return null;
      }
   }

   public static String GetDeviceID() {
      return UIDGenerator.Generate();
   }

   public static String GetOSVersion() {
      return Build.VERSION.RELEASE;
   }

   public static String GetDeviceModel() {
      return Build.MODEL;
   }

   public static String GetDeviceManufacturer() {
      return Build.MANUFACTURER;
   }

   public static String GetAppVersionName(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (Exception e) {
         return null;
      }
   }

   public static int GetSDKVersion() {
      return Config.SDK_VERSION;
   }

   public static String GetCarrier(Context context) {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String name = tm == null ? null : tm.getNetworkOperatorName();
      // A missing telephony service and an empty operator name both come back as null.
      return StringTool.isNullEmpty(name) ? null : name;
   }
}
