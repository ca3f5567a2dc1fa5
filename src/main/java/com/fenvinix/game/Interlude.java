/*
 * Draws screen transitions as a black band over the frame buffer that grows or shrinks from the
 * top, one step per 30 ms frame. fadeIn repaints the title under a shrinking band each frame,
 * while fadeOut only adds black over whatever is already drawn.
 */
package com.fenvinix.game;

import com.fenvinix.title.KeyCodePerformer;
import com.fenvinix.title.Title;

import javax.microedition.lcdui.Graphics;

/**
 * Screen changes: a black curtain that opens over the title (fadeIn) or closes over the screen
 * (fadeOut), over a few frames.
 */
public class Interlude {

    private static final int FRAMES = 8;

    private KeyCodePerformer kcp;
    private Graphics g;
    private Title title;

    public Interlude(KeyCodePerformer kcp, Graphics g, Title title) {
        this.kcp = kcp;
        this.g = g;
        this.title = title;
    }

    public void fadeIn() {
        for (int i = FRAMES; i >= 0; i--) {
            if (title != null) {
                title.paint();
            }
            curtain(i);
        }
    }

    public void fadeOut() {
        for (int i = 0; i <= FRAMES; i++) {
            curtain(i);
        }
    }

    private void curtain(int i) {
        g.setColor(0, 0, 0);
        // Band height is DEFAULT_HEIGHT * i / FRAMES. With 8 frames, i = 4 covers 160 of 320 rows,
        // and i = 8 covers all of them.
        g.fillRect(0, 0, KeyCodePerformer.DEFAULT_WIDTH, KeyCodePerformer.DEFAULT_HEIGHT * i / FRAMES);
        kcp.flushGraphics();
        CommonFunction.pause();
    }
}
