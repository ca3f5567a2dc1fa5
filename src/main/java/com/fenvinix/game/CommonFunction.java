/*
 * Turns asset images into MIDP Image and Sprite objects, checks whether a file exists in the app's
 * private storage, and runs the tap-to-continue loop and the 30 ms frame pause that the other
 * screens reuse. setContext must run before createImage or isExist, since both read the static
 * context; KeyCodePerformer's constructor calls it.
 */
package com.fenvinix.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvinix.title.KeyCodePerformer;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loading of the game's images from the app's assets, its score records, and the page loop the
 * game's pages share.
 */
public class CommonFunction {

    /**
     * Holds the application context rather than the activity, so this static field does not keep
     * an activity alive.
     */
    private static Context context;

    public static void setContext(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * An image from the app's assets; the path is given in the J2ME style, "/top/x.png".
     */
    public static Image createImage(String path) {
        try {
            // Asset paths are relative, so a leading slash is dropped: "/top/x.png" opens
            // "top/x.png".
            InputStream in = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            // Copies the decoded ARGB pixels row by row, with the stride equal to the width, into
            // an RGB image that keeps alpha. Any failure, including a null bitmap from a file the
            // decoder cannot read, becomes the RuntimeException below.
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            return Image.createRGBImage(pixels, bmp.getWidth(), bmp.getHeight(), true);
        } catch (Exception e) {
            throw new RuntimeException("cannot load " + path, e);
        }
    }

    /**
     * A sprite whose image holds columns x rows frames.
     */
    public static Sprite createSprite(String path, int columns, int rows) {
        Image img = createImage(path);
        // Frame size is the image size divided by the grid: a 240x320 image with 1x1 gives one
        // 240x320 frame. Integer division drops any remainder.
        return new Sprite(img, img.getWidth() / columns, img.getHeight() / rows);
    }

    /**
     * Whether the score record of that name exists in the app's storage.
     */
    public static boolean isExist(String name) {
        // getFileStreamPath resolves the name inside the app's private files directory; only
        // existence is checked, not contents.
        return context.getFileStreamPath(name).exists();
    }

    /**
     * Shows a page until a tap, one frame every 30 ms.
     */
    public static void showUntilTap(KeyCodePerformer kcp, Graphics g, Sprite page) {
        // Discards any tap already pending, so the tap that opened this page does not close it at
        // once.
        kcp.getTap(true);
        do {
            page.paint(g);
            kcp.flushGraphics();
            // getTap(true) both tests and consumes, so the tap that ends the loop is not seen by
            // the next screen.
            pause();
        } while (kcp.getTap(true) == null);
    }

    static void pause() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // go on
        }
    }
}
