/*
 * Hit-tests the pending tap from KeyCodePerformer against rectangles, and fills such a rectangle
 * from a sprite's position and size.
 */
package com.fenvinix.game;

import com.fenvinix.title.KeyCodePerformer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Touch areas: an area is {x, y, width, height} in frame buffer coordinates.
 */
public class Press {

    private KeyCodePerformer kcp;

    public Press(KeyCodePerformer kcp, Graphics g) {
        this.kcp = kcp;
    }

    public void getPos(Sprite sp, int[] pos) {
        pos[0] = sp.getX();
        pos[1] = sp.getY();
        pos[2] = sp.getWidth();
        pos[3] = sp.getHeight();
    }

    /**
     * 1 once for a tap inside the area, which uses the tap up; otherwise 0, and a tap outside is
     * left for the next check.
     */
    public int PressJD_one_nodelay(int[] area) {
        // Peeks with take false, so a miss leaves the tap for another area's check; getTap still
        // clears a tap that has expired.
        int[] tap = kcp.getTap(false);
        // Bounds are half-open. For the area {10, 20, 30, 40}, x from 10 to 39 and y from 20 to 59
        // count, but x = 40 does not.
        if (tap != null && tap[0] >= area[0] && tap[0] < area[0] + area[2]
                && tap[1] >= area[1] && tap[1] < area[1] + area[3]) {
            kcp.getTap(true);
            return 1;
        }
        return 0;
    }
}
