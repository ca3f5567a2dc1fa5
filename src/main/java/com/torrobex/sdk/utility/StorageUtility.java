/*
 * Resolves the SDK's folders under a hidden root on external storage, measures free and used
 * space, and hashes files. The paths end with a separator so callers can append a file name
 * directly, as the banner does with getCreativeFolder.
 */
package com.torrobex.sdk.utility;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The SDK's folders on external storage. Each getter returns an absolute path ending with a
 * separator and creates the folder when it is missing.
 */
public class StorageUtility {
   private static final String ROOT_FOLDER = ".torrobex";
   private static final String METADATA_FOLDER = "metadata";
   private static final String ASSETS_FOLDER = "assets";
   private static final String CREATIVE_FOLDER = "creatives";

   private static String getFolder(String name) {
      File folder = new File(new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER), name);
      if (!folder.exists()) {
         // The result of mkdirs is ignored, so the path is returned even when the folder could not
         // be created.
         folder.mkdirs();
      }
      return folder.getAbsolutePath() + File.separator;
   }

   public static String getMetadataFolder() {
      return getFolder(METADATA_FOLDER);
   }

   public static String getAssetsFolder() {
      return getFolder(ASSETS_FOLDER);
   }

   public static String getCreativeFolder() {
      return getFolder(CREATIVE_FOLDER);
   }

   public static boolean isExternalStorageReady() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   public static long getExternalStorageAvailableByteSize() {
      return getStorageAvailableByteSize(Environment.getExternalStorageDirectory().getAbsolutePath());
   }

   /**
    * Free bytes on the volume of path; a file that does not exist yet counts by its folder.
    */
   public static long getStorageAvailableByteSize(String path) {
      File f = new File(path);
      // Walks up to the nearest folder that exists. A creative file not yet downloaded is measured
      // on its folder's volume.
      while (f != null && !f.exists()) {
         f = f.getParentFile();
      }
      if (f == null) {
         // No existing ancestor, as with a relative path whose parts are all missing, reports zero
         // free bytes.
         return 0;
      }
      try {
         StatFs stat = new StatFs(f.getAbsolutePath());
         return stat.getAvailableBytes();
      } catch (Exception e) {
         // If StatFs throws, the usable space from File is used instead.
         return f.getUsableSpace();
      }
   }

   /**
    * Bytes used by the creative files.
    */
   public static long getStorageUsage() {
      long total = 0;
      // Counts only the direct entries of the creatives folder. listFiles returns null when the
      // folder cannot be listed, which gives 0.
      File[] files = new File(getCreativeFolder()).listFiles();
      if (files != null) {
         for (File f : files) {
            total += f.length();
         }
      }
      return total;
   }

   /**
    * The lower-case hex MD5 of a file, or null when it cannot be read.
    */
   public static String getMD5(String filePath) {
      File f = new File(filePath);
      if (!f.isFile()) {
         return null;
      }
      InputStream in = null;
      try {
         MessageDigest md = MessageDigest.getInstance("MD5");
         in = new FileInputStream(f);
         byte[] buf = new byte[8192];
         int n;
         // read returns -1 at the end of the file, which ends the loop.
         while ((n = in.read(buf)) > 0) {
            md.update(buf, 0, n);
         }
         StringBuilder sb = new StringBuilder();
         for (byte b : md.digest()) {
            // Masking with 0xff turns a negative byte into its unsigned value, so -1 becomes "ff".
            // Sixteen bytes give 32 hex digits.
            sb.append(String.format("%02x", b & 0xff));
         }
         return sb.toString();
      } catch (Exception e) {
         return null;
      } finally {
         if (in != null) {
            try { in.close(); } catch (Exception e) { }
         }
      }
   }
}
