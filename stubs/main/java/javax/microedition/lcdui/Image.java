// Stand-in for the MIDP (J2ME) class of this name, which no registry serves for Android. Only what
// the game's code and the other stand-ins call: an image kept as ARGB pixels. It uses no android.*
// type, since Robolectric loads javax.* classes outside its sandbox.
package javax.microedition.lcdui;

public class Image {
    final int[] mPixels;
    private final int mWidth;
    private final int mHeight;

    private Image(int[] pixels, int width, int height) {
        mPixels = pixels;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Without processAlpha every pixel is taken as opaque.
     */
    public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
        // A width or height of zero or less is accepted here, whereas MIDP throws
        // IllegalArgumentException.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = processAlpha ? rgb[i] : (rgb[i] | 0xFF000000);
        }
        return new Image(pixels, width, height);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
