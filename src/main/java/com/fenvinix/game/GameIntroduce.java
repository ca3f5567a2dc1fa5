/*
 * Shows one full-page introduction image, loaded from the assets when constructed, and blocks the
 * calling thread in run until the player taps, through CommonFunction's shared page loop.
 */
package com.fenvinix.game;

import com.fenvinix.title.KeyCodePerformer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The introduction shown before the first game; run() shows it until a tap.
 */
public class GameIntroduce {

    private KeyCodePerformer kcp;
    private Graphics g;
    private Sprite page;

    public GameIntroduce(KeyCodePerformer kcp, Graphics g) {
        this.kcp = kcp;
        this.g = g;
        page = CommonFunction.createSprite("/top/introduce.png", 1, 1);
    }

    public void run() {
        CommonFunction.showUntilTap(kcp, g, page);
    }
}
