/*
 * Caches display and platform facts in static fields so other code can read them without a
 * Context. Until init runs, the getters return defaults: 720x1280 pixels at 320 dpi, logical
 * density 1.0, no TextureView support and not a tablet. The device level changes only through
 * setDeviceLevel.
 */
package com.torrobex.sdk.utility;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceCapability {
   private static final int DEFAULT_DENSITY = 320;
   private static final int DEFAULT_SCREEN_WIDTH = 720;
   private static final int DEFAULT_SCREEN_HEIGHT = 1280;
   private static final float DEFAULT_LOGICAL_DENSITY = 1.0f;
   private static final int REF_TABLET_WIDTH = 600;

   /**
    * The device level keeps this value until setDeviceLevel is called.
    */
   private static final int INVALID_DEVICE_LEVEI = 1;

   private static boolean mIsTextureSupported = false;
   private static float mLogicalDensity = DEFAULT_LOGICAL_DENSITY;
   private static int mDPI = DEFAULT_DENSITY;
   private static int mDeviceLevel = INVALID_DEVICE_LEVEI;
   private static int mScreenWidth = DEFAULT_SCREEN_WIDTH;
   private static int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
   private static boolean mIsTablet = false;

   public static void init(Context context) {
      DisplayMetrics dispMetrics = new DisplayMetrics();
      ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
         .getDefaultDisplay().getMetrics(dispMetrics);
      mLogicalDensity = dispMetrics.density;
      mDPI = dispMetrics.densityDpi;
      mScreenWidth = dispMetrics.widthPixels;
      mScreenHeight = dispMetrics.heightPixels;

      // TextureView support depends only on the API level being 14 (Ice Cream Sandwich) or higher.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         mIsTextureSupported = true;
      } else {
         mIsTextureSupported = false;
      }

      // Compares the width in pixels with 600 density-independent pixels scaled by density. For
      // example, 1200 px at density 2.0 gives 1200 > 1200, which is false, so the device is not a
      // tablet. The width is taken in the current orientation.
      mIsTablet = mScreenWidth > REF_TABLET_WIDTH * mLogicalDensity;
   }

   public static boolean isTextureViewSupported() {
      return mIsTextureSupported;
   }

   public static boolean isTablet() {
      return mIsTablet;
   }

   public static int getDeviceDPI() {
      return mDPI;
   }

   public static void setDeviceLevel(int level) {
      mDeviceLevel = level;
   }

   public static int getDeviceLevel() {
      return mDeviceLevel;
   }

   public static int getScreenWidth() {
      return mScreenWidth;
   }

   public static int getScreenHeight() {
      return mScreenHeight;
   }
}
