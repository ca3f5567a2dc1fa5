/*
 * Entry point of the game thread: loads the title image once, wraps it in a Map, and keeps running
 * Title screens while the static flow stays at FLOW_TITLE. A Stopped thrown by a frame flush ends
 * the loop and the thread quietly.
 */
package com.fenvinix.title;

import com.fenvinix.game.CommonFunction;

import kiwi.database.map.Map;

/**
 * Runs the game's screens on the game thread while flow selects them: 0 is the title screen. Flow
 * 3 is the game itself, which is not part of this program, so the loop ends there.
 */
public class MainControl implements Runnable {

    public static final int FLOW_TITLE = 0;

    public static int flow = FLOW_TITLE;

    private KeyCodePerformer kcp;

    public MainControl(KeyCodePerformer kcp) {
        this.kcp = kcp;
    }

    @Override
    public void run() {
        try {
            Map map = new Map(CommonFunction.createImage("/top/title.png"));
            while (flow == FLOW_TITLE) {
                // A new Title is built on every pass, so each return to the title starts it fresh
                // while the Map is reused.
                new Title(kcp, kcp.getGraphics(), map).run();
            }
        } catch (KeyCodePerformer.Stopped e) {
            // the screen went away
        }
    }
}
