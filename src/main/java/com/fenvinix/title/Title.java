/*
 * Runs a title menu with four entries (select 0 to 3), moved by touching a left or right arrow and
 * confirmed by touching the menu word. run() loops about every 30 ms, calling keyWork() to read
 * touches and paint() to draw. keyWork() holds a touch for a few frames before changing select or
 * raising the confirm flag. paint() ends with effect(), which draws a short highlight and then
 * runs firekeyAct() for a confirm. Setting sleeping ends the loop; starting the game also sets
 * MainControl.flow to 3.
 */
package com.fenvinix.title;

import com.fenvinix.game.CommonFunction;
import com.fenvinix.game.GameIntroduce;
import com.fenvinix.game.Interlude;
import com.fenvinix.game.Press;
import com.fenvinix.rightbrain.tw.R;
import com.fenvinix.sound.MusicPlayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import kiwi.database.map.Map;

public class Title {

    /**
     * Touch areas of the left arrow, right arrow and menu word, filled by prs.getPos through
     * getPos() while their first element is still 0.
     */
    private int[] arrow_L = new int[4];
    private int[] arrow_R = new int[4];
    private int[] menuAct = new int[4];
    /**
     * Which highlight effect() draws: 0 left arrow, 1 right arrow, 2 menu word with a pending
     * confirm; -1 until the first action.
     */
    private int type = -1;
    /**
     * Current menu entry and frame of titleWord: 0 start, 1 sound switch, 2 info, 3 exit; it wraps
     * at both ends.
     */
    private int select = 0;
    private boolean fireKey = false;
    private boolean sleeping;
    private boolean delay = false;
    private boolean effect;
    private int state = -1;          //0:right 1:left
    /**
     * Number of frames the current highlight has been drawn, capped at 3.
     */
    private int frame;
    /**
     * Frames counted since a touch; the action fires once this passes 3.
     */
    private int delayIndex;
    private int frameDelay;
    /**
     * dtime is the last loop's work time, also passed to the map as its paint time step.
     */
    private long delayst, delayet, dtime;
    private Sprite menubk;
    Sprite titleWord;
    private Sprite titleWordEffect;
    private Sprite arrow;
    private Sprite musicSwitch;//開關
    private Sprite musicSwitchEffect;
    private Sprite voice;//音量顯示
    Graphics g;
    Press prs;
    Map title;
    KeyCodePerformer kcp;
    long st;

    /**
     * Places every sprite from menubk, which is centred horizontally with its bottom 20 px above
     * the screen bottom. It also starts the shared looping title music if no player exists yet, so
     * later Title instances keep the music already playing.
     */
    public Title(KeyCodePerformer kcp, Graphics g, Map map) {

        this.g = g;
        this.kcp = kcp;
        g.setClip(0, 0, KeyCodePerformer.DEFAULT_WIDTH, KeyCodePerformer.DEFAULT_HEIGHT);

        prs = new Press(kcp, g);
        title = map;
        title.setPosition(0, 0);

        titleWord = CommonFunction.createSprite("/top/manu.png", 1, 5);
        titleWordEffect = CommonFunction.createSprite("/top/manu_l.png", 1, 5);

        menubk = CommonFunction.createSprite("/top/menubk.png", 1, 1);
        menubk.setPosition(getCenter(KeyCodePerformer.DEFAULT_WIDTH, menubk.getWidth()),
                title.getY() + KeyCodePerformer.DEFAULT_HEIGHT - menubk.getHeight() - 20);

        titleWord.setPosition(menubk.getX() + getCenter(menubk.getWidth(), titleWord.getWidth()),
                menubk.getY() + 12);

        // Uses titleWord's width so the highlight sprite lies exactly over the plain word.
        titleWordEffect.setPosition(menubk.getX() + getCenter(menubk.getWidth(), titleWord.getWidth()),
                menubk.getY() + 12);

        // menuAct becomes the hit area of the menu word, taken from titleWordEffect's position.
        getPos(menuAct, titleWordEffect);

        arrow = CommonFunction.createSprite("/top/arrow.png", 2, 2);

        musicSwitch = CommonFunction.createSprite("/top/deep.png", 1, 2);
        // The sound switch starts at the horizontal middle of the menu word, and the voice icon
        // sits to its right.
        musicSwitch.setPosition(titleWord.getX() + titleWord.getWidth() / 2, titleWord.getY());

        musicSwitchEffect = CommonFunction.createSprite("/top/light.png", 1, 2);
        musicSwitchEffect.setPosition(musicSwitch.getX(), musicSwitch.getY());

        voice = CommonFunction.createSprite("/top/voice.png", 2, 1);
        voice.setPosition(musicSwitch.getX() + musicSwitch.getWidth(), musicSwitch.getY() + 5);

        if (KeyCodePerformer.mp == null) {
            KeyCodePerformer.mp = new MusicPlayer(kcp.context);
            KeyCodePerformer.mp.initPlayer(R.raw.title);
            KeyCodePerformer.mp.setRepeat(true);
            KeyCodePerformer.mp.setVolume(KeyCodePerformer.vol);
            KeyCodePerformer.mp.getPlayer().start();
        }
    }

    /**
     * Integer offset that centres target inside back; for back 240 and target 101 it gives 69,
     * since the division truncates.
     */
    private int getCenter(int back, int target) {
        return (back - target) / 2;
    }

    public void getPos(int[] pos, Sprite sp) {

        if (pos[0] == 0) {
            prs.getPos(sp, pos);
        }

    }

    /**
     * Draw order matters: screen clear, map, menu box, word, both arrows, sound icons, then
     * effect() last so highlights cover the plain sprites.
     */
    public void paint() {

        //clear
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, KeyCodePerformer.DEFAULT_WIDTH, KeyCodePerformer.DEFAULT_HEIGHT);

        //background
        title.paint(g, 0, 0, dtime);

        //backgroud option
        menubk.paint(g);

        //words
        titleWord.setFrame(select);
        titleWord.paint(g);

        //arrow

        //left
        arrow.setFrame(0);
        // One arrow sprite serves both sides; it is placed before getPos so arrow_L records the
        // left position, and the right arrow then reuses this Y.
        arrow.setPosition(titleWordEffect.getX() - arrow.getWidth() - 2, menubk.getY() + getCenter(menubk.getHeight(), arrow.getHeight()));
        getPos(arrow_L, arrow);
        arrow.paint(g);

        //right
        arrow.setFrame(2);
        arrow.setPosition(titleWordEffect.getX() + titleWord.getWidth(), arrow.getY());
        getPos(arrow_R, arrow);
        arrow.paint(g);

        // Only the sound entry shows the switch; frame 1 of both sprites marks muted (volume 0).
        if (select == 1) {
            if (KeyCodePerformer.vol == 0.0f) {
                musicSwitch.setFrame(1);
                voice.setFrame(1);
            } else {
                musicSwitch.setFrame(0);
                voice.setFrame(0);
            }
            musicSwitch.paint(g);
            voice.paint(g);
        }

        effect();

    }

    /**
     * Pacing example: if keyWork and paint take 12 ms the loop sleeps 18 ms, and if they take 40
     * ms it sleeps 1 ms. Exceptions are printed and the loop goes on.
     */
    public void run() {

        if (KeyCodePerformer.isInterlude) {
            Interlude in = new Interlude(kcp, g, this);
            in.fadeIn();
        }
        while (!sleeping) {

            try {
                delayst = System.currentTimeMillis();
                keyWork();
                paint();

                kcp.flushGraphics();

                delayet = System.currentTimeMillis();
                dtime = delayet - delayst;
                if (dtime < 30L) // 我們訂時間為30msec
                {
                    Thread.sleep(30L - dtime);
                } else {
                    Thread.sleep(1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The highlight is drawn on three paints while frame rises to 3. On the next paint the else
     * branch runs a pending confirm once and resets frame and effect.
     */
    private void effect() {

        if (effect && frame < 3) {
            frame++;
            if (type == 0) {

                arrow.setFrame(1);
                arrow.setPosition(titleWordEffect.getX() - arrow.getWidth() - 2,
                        menubk.getY() + getCenter(menubk.getHeight(), arrow.getHeight()));
                arrow.paint(g);

            } else if (type == 1) {

                arrow.setFrame(3);
                arrow.setPosition(titleWordEffect.getX() + titleWord.getWidth(), arrow.getY());
                arrow.paint(g);

            } else if (type == 2) {
                titleWordEffect.setFrame(select);
                titleWordEffect.paint(g);
                if (select == 1) {
                    if (KeyCodePerformer.isMid) {
                    } else {
                    }
                }
            }
        } else {
            if (type == 2) {
                if (fireKey) {
                    firekeyAct();
                    fireKey = false;
                }
            }

            effect = false;
            frame = 0;
        }

    }

    /**
     * Runs the chosen entry: 0 starts the game, 1 toggles sound, 2 shows info, 3 ends the process.
     * The info and intro screens are run here as blocking calls.
     */
    private void firekeyAct() {

        if (select == 0) {
            if (KeyCodePerformer.isInterlude) {
                Interlude in = new Interlude(kcp, g, null);
                in.fadeOut();
            }
            // The intro screen is shown first only when none of the three score records exists.
            if (!CommonFunction.isExist("score1") && !CommonFunction.isExist("score2") && !CommonFunction.isExist("score3")) {
                sleeping = true;
                GameIntroduce gid = new GameIntroduce(kcp, g);
                gid.run();
                sleeping = false;
            }

            frame = 0;
            effect = false;
            // Setting sleeping here ends run()'s loop after this frame, handing control to flow 3.
            sleeping = true;
            MainControl.flow = 3;

            KeyCodePerformer.playwav();
            KeyCodePerformer.stopMusic();
            System.gc();

        } else if (select == 1) {
            // Toggles between mute (0.0) and volume 3.0, applied to both the music and the effect
            // player.
            if (KeyCodePerformer.mp.getVolume() != 0) {
                KeyCodePerformer.vol = 0.0f;
                KeyCodePerformer.mp.setVolume(KeyCodePerformer.vol);
                KeyCodePerformer.wavPlayer.setVolume(KeyCodePerformer.vol);
            } else {
                KeyCodePerformer.vol = 3.0f;
                KeyCodePerformer.mp.setVolume(KeyCodePerformer.vol);
                KeyCodePerformer.wavPlayer.setVolume(KeyCodePerformer.vol);
            }
        } else if (select == 2) {
            sleeping = true;
            Info ifo = new Info(kcp, g);
            ifo.run();
            sleeping = false;
        } else if (select == 3) {
            System.exit(0);
        }


    }

    /**
     * At most one touch is taken per frame, checked right, left, then word. A later touch during
     * the wait replaces state without restarting the count.
     */
    private void keyWork() {

        if (prs.PressJD_one_nodelay(arrow_R) == 1) {
            state = 0;
            delay = true;
        } else if (prs.PressJD_one_nodelay(arrow_L) == 1) {
            state = 1;
            delay = true;
        } else if (prs.PressJD_one_nodelay(menuAct) == 1) {
            state = 2;
            delay = true;
        }

        // Example: a touch counts delayIndex to 1 in the same call, and the fourth call counting
        // that one reaches 4 and applies the action. For a right-arrow touch at select 0, select
        // becomes 3.
        if (delay) {
            delayIndex++;
            if (delayIndex > 3) {
                switch (state) {
                    case 0:
                        select--;
                        if (select < 0) {
                            select = 3;
                        }
                        type = 1;
                        effect = true;
                        break;
                    case 1:
                        effect = true;
                        type = 0;
                        select++;
                        if (select > 3) {
                            select = 0;
                        }
                        break;
                    case 2:
                        fireKey = true;
                        type = 2;
                        effect = true;
                        break;
                    default:
                        break;
                }
                delayIndex = 0;
                delay = false;
            }
        }
    }
}
