/*
 * Provides small file helpers. One checks a file against an expected MD5 through
 * StorageUtility.getMD5, one reads a whole text file into a String, and one writes or appends a
 * String to a file. Read and write errors are logged through L and become return values instead of
 * being thrown.
 */
package com.torrobex.sdk.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class FileTool {
   
   public static boolean isFileCompleted(String srPath, String srMD5)
   {
       boolean brtn = false;
       
       // A null expected hash or a missing file gives false without computing a hash.
       if (srMD5 != null) {
           File f1 = new File(srPath);
           
           if (f1 != null && f1.exists()) {
               String real = StorageUtility.getMD5(srPath);
               brtn = srMD5.equals(real);
           }
       }
       
       return brtn;
   }

   public static String getContent(String srFile)
   {
       return getContent(srFile, "utf-8");
   }

   public static String getContent(String srFile, String srEnding)
   {
       StringBuilder sb = new StringBuilder("");
       try {
           File file = new File(srFile);

           if (file.exists()) {

               InputStreamReader instreamReader = new InputStreamReader(
                       new FileInputStream(srFile), srEnding);

               BufferedReader bufferedreader = null;

               try {
                   bufferedreader = new BufferedReader(instreamReader);
                   String line = "";
                   // readLine strips line terminators, so the lines are joined with no separator:
                   // "a\nb" becomes "ab".
                   while ((line = bufferedreader.readLine()) != null) {
                       sb.append(line);
                   }
               } catch (Exception e1) {
                   L.e(e1);
               } finally {
                   try {
                       if (instreamReader != null) {
                           instreamReader.close();
                       }
                       if (bufferedreader != null) {
                           bufferedreader.close();
                       }
                   } catch (Exception e2) {
                       L.e(e2);
                   }
               }

           } else {
               // A missing file gives null. A read error after opening returns the text gathered
               // so far, and an error while building the reader returns "".
               return null;
           }
       } catch (Exception e3) {
           L.e(e3);
       }

       return sb.toString();
   }

   public static boolean write(String srPath, String srContent)
   {
       return write(srPath, srContent, false);
   }

   public static boolean write(String srPath, String srContent, boolean appendMode)
   {
       boolean brtn = true;

       try {
           // With appendMode false, an existing file is truncated. A missing file is created.
           FileWriter writer = new FileWriter(srPath, appendMode);
           BufferedWriter bfWriter = new BufferedWriter(writer);
           try {
               bfWriter.write(srContent);
               if (bfWriter != null) {
                   bfWriter.flush();
               }
           } finally {
               bfWriter.close();
           }
       } catch (Exception e) {
           L.e(e);
           // Any failure while opening, writing or flushing makes the method return false.
           brtn = false;
       }

       return brtn;
   }
}
