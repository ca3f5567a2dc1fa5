/*
 * Shows the information image, loaded from the assets in the constructor, and blocks the calling
 * thread in run until a tap, through CommonFunction's shared page loop.
 */
package com.fenvinix.title;

import com.fenvinix.game.CommonFunction;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The information page; run() shows it until a tap.
 */
public class Info {

    private KeyCodePerformer kcp;
    private Graphics g;
    private Sprite page;

    public Info(KeyCodePerformer kcp, Graphics g) {
        this.kcp = kcp;
        this.g = g;
        page = CommonFunction.createSprite("/top/info.png", 1, 1);
    }

    public void run() {
        CommonFunction.showUntilTap(kcp, g, page);
    }
}
