// Stand-in for the game engine's map class, which no registry serves. Only what the game's code
// calls: the title background, one image drawn at the map's position less the view offset.
package kiwi.database.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Map {
    private final Image mBackground;
    private int mX = 0;
    private int mY = 0;

    public Map(Image background) {
        mBackground = background;
    }

    public void setPosition(int x, int y) {
        mX = x;
        mY = y;
    }

    public int getY() {
        return mY;
    }

    /**
     * viewX and viewY are the offset of the view over the map; dtime, the elapsed time, moves
     * nothing on a still background.
     */
    public void paint(Graphics g, int viewX, int viewY, long dtime) {
        g.drawImage(mBackground, mX - viewX, mY - viewY, Graphics.TOP | Graphics.LEFT);
    }
}
