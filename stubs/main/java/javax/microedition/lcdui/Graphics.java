// Stand-in for the MIDP (J2ME) class of this name, which no registry serves for Android. Only what
// the game's code and the other stand-ins call: it draws into an int[] ARGB frame buffer, which the
// Android view puts on screen. It uses no android.* type, since Robolectric loads javax.* classes
// outside its sandbox.
package javax.microedition.lcdui;

public class Graphics {
    public static final int TOP = 16;
    public static final int LEFT = 4;

    private final int[] mBuffer;
    private final int mWidth;
    private final int mHeight;
    private int mColor = 0xFF000000;
    private int mClipX, mClipY, mClipW, mClipH;

    public Graphics(int width, int height) {
        mWidth = width;
        mHeight = height;
        mBuffer = new int[width * height];
        setClip(0, 0, width, height);
    }

    /**
     * The frame buffer, one ARGB int a pixel, row by row.
     */
    public int[] getBuffer() {
        return mBuffer;
    }

    public void setClip(int x, int y, int width, int height) {
        mClipX = Math.max(0, x);
        mClipY = Math.max(0, y);
        mClipW = Math.min(mWidth, x + width) - mClipX;
        mClipH = Math.min(mHeight, y + height) - mClipY;
    }

    public void setColor(int red, int green, int blue) {
        mColor = 0xFF000000 | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
    }

    public void fillRect(int x, int y, int width, int height) {
        int x0 = Math.max(x, mClipX), y0 = Math.max(y, mClipY);
        int x1 = Math.min(x + width, mClipX + mClipW), y1 = Math.min(y + height, mClipY + mClipH);
        for (int j = y0; j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                mBuffer[j * mWidth + i] = mColor;
            }
        }
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // The anchor is ignored in this stub, so the image's top-left always lands at (x, y),
        // whereas MIDP shifts it for HCENTER, RIGHT, VCENTER or BOTTOM.
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /**
     * Copies a region of the image with its top-left corner at (x_dest, y_dest), blending by the
     * pixels' alpha. Transforms are not supported: only TRANS_NONE (0).
     */
    public void drawRegion(Image src, int x_src, int y_src, int width, int height, int transform,
                           int x_dest, int y_dest, int anchor) {
        // There is no check that the source region lies inside the image, which MIDP rejects with
        // IllegalArgumentException; here such a region reads wrong pixels or throws
        // ArrayIndexOutOfBoundsException.
        for (int j = 0; j < height; j++) {
            int dy = y_dest + j;
            if (dy < mClipY || dy >= mClipY + mClipH) continue;
            for (int i = 0; i < width; i++) {
                int dx = x_dest + i;
                if (dx < mClipX || dx >= mClipX + mClipW) continue;
                int p = src.mPixels[(y_src + j) * src.getWidth() + x_src + i];
                int a = p >>> 24;
                if (a == 0xFF) {
                    mBuffer[dy * mWidth + dx] = p;
                } else if (a != 0) {
                    mBuffer[dy * mWidth + dx] = blend(mBuffer[dy * mWidth + dx], p, a);
                }
            }
        }
    }

    private static int blend(int dst, int src, int a) {
        int r = (((src >> 16) & 0xFF) * a + ((dst >> 16) & 0xFF) * (255 - a)) / 255;
        int g = (((src >> 8) & 0xFF) * a + ((dst >> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((src & 0xFF) * a + (dst & 0xFF) * (255 - a)) / 255;
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
