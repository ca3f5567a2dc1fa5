// Stand-in for the MIDP (J2ME) class of this name, which no registry serves for Android. Only what
// the game's code calls: the frames of one image, cut into frameWidth x frameHeight cells and
// numbered row by row from the top left, a top-left position, and painting of the current frame.
// It uses no android.* type, since Robolectric loads javax.* classes outside its sandbox.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    private final Image mImage;
    private final int mFrameWidth;
    private final int mFrameHeight;
    private final int mColumns;
    private final int mFrameCount;
    private int mFrame = 0;
    private int mX = 0;
    private int mY = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        mImage = image;
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        // There is no check that the frame size divides the image, which MIDP rejects with
        // IllegalArgumentException; here leftover pixels are dropped and a zero frame width
        // divides by zero.
        mColumns = image.getWidth() / frameWidth;
        mFrameCount = mColumns * (image.getHeight() / frameHeight);
    }

    public void setFrame(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= mFrameCount) {
            throw new IndexOutOfBoundsException("frame " + sequenceIndex);
        }
        mFrame = sequenceIndex;
    }

    public void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    public int getWidth() {
        return mFrameWidth;
    }

    public int getHeight() {
        return mFrameHeight;
    }

    public void paint(Graphics g) {
        g.drawRegion(mImage, (mFrame % mColumns) * mFrameWidth, (mFrame / mColumns) * mFrameHeight,
                mFrameWidth, mFrameHeight, 0, mX, mY, Graphics.TOP | Graphics.LEFT);
    }
}
