/*
 * Links the game thread and the UI thread. The game draws into a fixed 240x320 Graphics buffer and
 * calls flushGraphics, which copies it into a bitmap under a lock and asks for a redraw; onDraw
 * then stretches that bitmap to the view. Touches arrive on the UI thread, are scaled into buffer
 * coordinates and held as a single pending tap that getTap hands out for a limited time. Static
 * fields carry the sound players and flags shared across screens, and stop makes the next flush
 * throw Stopped to end the game thread.
 */
package com.fenvinix.title;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.fenvinix.game.CommonFunction;
import com.fenvinix.rightbrain.tw.R;
import com.fenvinix.sound.MusicPlayer;

import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: holds the DEFAULT_WIDTH x DEFAULT_HEIGHT frame buffer that the game draws
 * into, shows it scaled to the view, and keeps the last tap for Press. Also holds the game's
 * sound state.
 */
public class KeyCodePerformer extends View {

    public static final int DEFAULT_WIDTH = 240;
    public static final int DEFAULT_HEIGHT = 320;
    /**
     * A tap not taken within this time is dropped.
     */
    private static final long TAP_LIFETIME = 500;

    public static MusicPlayer mp = null;
    /**
     * Created only by the first KeyCodePerformer, because the constructor's null check skips it
     * afterwards; it then outlives any later view.
     */
    public static MusicPlayer wavPlayer = null;
    public static float vol = 3.0f;
    public static boolean isInterlude = false;
    public static boolean isMid = false;

    public Context context;

    /**
     * Thrown from flushGraphics once the screen is stopped, to end the game thread.
     */
    public static class Stopped extends Error {
    }

    private final Graphics mGraphics = new Graphics(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private final Bitmap mScreen = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
    /**
     * FILTER_BITMAP_FLAG smooths the bitmap when onDraw scales it to the view size.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int[] mTap = null;
    private long mTapTime = 0;
    /**
     * volatile because stop runs on the UI thread while flushGraphics reads the flag on the game
     * thread.
     */
    private volatile boolean mStopped = false;

    public KeyCodePerformer(Context context) {
        super(context);
        this.context = context;
        // Gives CommonFunction its context before the game thread loads any image.
        CommonFunction.setContext(context);
        if (wavPlayer == null) {
            wavPlayer = new MusicPlayer(context);
            wavPlayer.initPlayer(R.raw.effect);
            wavPlayer.setVolume(vol);
        }
    }

    public Graphics getGraphics() {
        return mGraphics;
    }

    /**
     * Puts the frame buffer on screen; called from the game thread.
     */
    public void flushGraphics() {
        if (mStopped) {
            // Stopped is an Error, so catch (Exception) blocks in the screens do not swallow it;
            // MainControl catches it and lets the thread end.
            throw new Stopped();
        }
        // Locked on mScreen, as onDraw is, so a frame is never drawn while it is half copied.
        synchronized (mScreen) {
            mScreen.setPixels(mGraphics.getBuffer(), 0, DEFAULT_WIDTH, 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        // postInvalidate may be called off the UI thread; the redraw then happens on the UI
        // thread.
        postInvalidate();
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (mScreen) {
            canvas.drawBitmap(mScreen, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a press starts a tap; moves and releases are ignored, but returning true still
        // consumes them. The size check avoids dividing by zero before layout.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getWidth() > 0 && getHeight() > 0) {
            synchronized (this) {
                // Scales view pixels to buffer pixels: on a 480x640 view, a touch at (300, 100)
                // becomes (150, 50).
                mTap = new int[] { (int) (event.getX() * DEFAULT_WIDTH / getWidth()),
                        (int) (event.getY() * DEFAULT_HEIGHT / getHeight()) };
                mTapTime = System.currentTimeMillis();
            }
        }
        return true;
    }

    /**
     * The last tap in frame buffer coordinates, or null; with take it is used up.
     */
    public synchronized int[] getTap(boolean take) {
        // A tap older than TAP_LIFETIME counts as none. An expired tap is cleared, and a live one
        // survives a peek with take false.
        int[] tap = (System.currentTimeMillis() - mTapTime > TAP_LIFETIME) ? null : mTap;
        if (take || tap == null) {
            mTap = null;
        }
        return tap;
    }

    public static void playwav() {
        if (wavPlayer != null) {
            // Plays the effect through the shared wavPlayer; before any KeyCodePerformer exists
            // there is no player, and nothing happens.
            wavPlayer.getPlayer().start();
        }
    }

    public static void stopMusic() {
        if (mp != null) {
            // Released and nulled, so music needs a new MusicPlayer afterwards; a second call
            // finds null and does nothing.
            mp.getPlayer().stop();
            mp.getPlayer().release();
            mp = null;
        }
    }
}
