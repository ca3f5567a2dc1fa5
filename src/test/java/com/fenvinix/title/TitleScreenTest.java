/*
 * Tests MainActivity's title screen with native graphics by reading pixels back from the game
 * view's frame buffer. Each reading is compared with the sprite sheets under assets/top. setUp
 * resets the static state of MainControl and KeyCodePerformer and registers media info for the raw
 * sounds, so every test starts from the title at volume 3.0. Taps are given in frame-buffer
 * coordinates and scaled to the view's size. Each step then waits, with the main looper running,
 * until the expected frame or flow value appears.
 */
package com.fenvinix.title;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenvinix.rightbrain.tw.MainActivity;
import com.fenvinix.rightbrain.tw.R;
import com.torrobex.sdk.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;

/**
 * The title screen as MainActivity runs it: taps on the arrows and the menu word, read back from
 * the frame buffer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleScreenTest {
    // Layout of the title in frame buffer pixels, from the sprite sizes in assets/top.
    public static final int WORD_X = 70, WORD_Y = 264, LEFT_X = 44, RIGHT_X = 170, ARROW_Y = 264;
    /**
     * The switch sprite's top-left corner in the frame buffer. deep.png stacks its frames 12
     * pixels apart vertically.
     */
    private static final int SWITCH_X = 120, SWITCH_Y = 264;

    private ActivityController<MainActivity> mController;
    private KeyCodePerformer mScreen;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        // These statics outlive a test in the same JVM, so they are set back to the title flow,
        // with no players and volume 3.0.
        MainControl.flow = MainControl.FLOW_TITLE;
        KeyCodePerformer.mp = null;
        KeyCodePerformer.wavPlayer = null;
        KeyCodePerformer.vol = 3.0f;
        String res = "android.resource://com.fenvinix.rightbrain.tw/";
        // ShadowMediaPlayer needs media info for each data source it plays. The title music is
        // given 2000 ms and the effect 150 ms, both with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(res + R.raw.title), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(res + R.raw.effect), new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    private void launch() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // The game view is taken as the first child of the content view, and every pixel read and
        // tap goes through it.
        mScreen = (KeyCodePerformer) ((android.view.ViewGroup) mController.get().findViewById(android.R.id.content)).getChildAt(0);
        // The launch counts as done once the music player exists and the word shows entry 0.
        SdkTestSupport.waitFor("the title", 5000, () -> KeyCodePerformer.mp != null && matchesWord(0));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Runs the activity through pause, stop and destroy, so its lifecycle ends before the
            // next test.
            mController.pause().stop().destroy();
        }
    }

    private int pixel(int x, int y) {
        // The buffer is row-major, DEFAULT_WIDTH pixels per row, so pixel (x, y) sits at index y *
        // DEFAULT_WIDTH + x.
        return mScreen.getGraphics().getBuffer()[y * KeyCodePerformer.DEFAULT_WIDTH + x];
    }

    private Bitmap asset(String name) throws Exception {
        // try-with-resources closes the asset stream, and each call decodes a new Bitmap.
        try (InputStream in = mScreen.getContext().getAssets().open("top/" + name)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private int assetPixel(String name, int x, int y) throws Exception {
        return asset(name).getPixel(x, y);
    }

    /** Whether the switch shows frame 0 (on) or 1 (off) of deep.png. */
    private boolean switchShows(int frame) throws Exception {
        // Samples a point 2 pixels inside the sprite. Frame 1 of deep.png is read at y = 1 * 12 +
        // 2 = 14.
        return pixel(SWITCH_X + 2, SWITCH_Y + 2) == assetPixel("deep.png", 2, frame * 12 + 2);
    }

    /** Whether the menu word on screen is frame entry of manu.png (its left part, clear of the switch). */
    private boolean matchesWord(int entry) throws Exception {
        Bitmap words = asset("manu.png");
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 48; x++) {
                // Entries are 24-pixel-tall frames stacked in manu.png, so entry 2 is rows 48 to
                // 71. Only the left 48 columns are compared, and they must match exactly as ARGB
                // values.
                if (words.getPixel(x, entry * 24 + y) != pixel(WORD_X + x, WORD_Y + y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A tap on the game's screen at a point of its frame buffer. */
    public static void tap(android.view.View screen, int x, int y) {
        // Maps the centre of a frame-buffer pixel to view coordinates. For example, on a view
        // twice DEFAULT_WIDTH wide, x = 49 becomes (49.5) * 2 = 99.0.
        float sx = (x + 0.5f) * screen.getWidth() / KeyCodePerformer.DEFAULT_WIDTH;
        float sy = (y + 0.5f) * screen.getHeight() / KeyCodePerformer.DEFAULT_HEIGHT;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make one tap.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sx, sy, 0));
    }

    private void tapAndWait(int x, int y, String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        tap(mScreen, x, y);
        SdkTestSupport.waitFor(what, 5000, condition);
    }

    @Test
    public void arrowsMoveThroughTheEntriesWithWrapAround() throws Exception {
        launch();
        // Left goes from 0 to 1 and right back to 0. Right again wraps to 3 and left from 3 wraps
        // to 0, so the menu cycles through four entries.
        tapAndWait(LEFT_X + 5, ARROW_Y + 5, "entry 1", () -> matchesWord(1));
        assertTrue(switchShows(0));
        tapAndWait(RIGHT_X + 5, ARROW_Y + 5, "entry 0", () -> matchesWord(0));
        tapAndWait(RIGHT_X + 5, ARROW_Y + 5, "entry 3", () -> matchesWord(3));
        tapAndWait(LEFT_X + 5, ARROW_Y + 5, "entry 0 again", () -> matchesWord(0));
        // a tap outside every area changes nothing
        tap(mScreen, 5, 5);
        // Real time passes here for the drawing thread to run. The word must still be entry 0
        // afterwards.
        Thread.sleep(300);
        assertTrue(matchesWord(0));
    }

    @Test
    public void soundEntryTogglesTheVolumeAndTheSwitch() throws Exception {
        launch();
        tapAndWait(LEFT_X + 5, ARROW_Y + 5, "entry 1", () -> matchesWord(1));
        // the switch and the volume mark cover the right half of the word's frame: SOUND keeps clear of it
        for (String sheet : new String[] { "manu.png", "manu_l.png" }) {
            Bitmap words = asset(sheet);
            for (int y = 24; y < 48; y++) {
                for (int x = 48; x < 100; x++) {
                    // Every pixel in that area must equal (0, 24), the top-left of entry 1's
                    // frame, so the area is one flat colour in both sheets.
                    assertEquals(sheet, words.getPixel(0, 24), words.getPixel(x, y));
                }
            }
        }
        // On entry 1, a tap on the word sets the static volume to 0 and mutes both the music and
        // the effect player.
        tapAndWait(WORD_X + 5, WORD_Y + 5, "sound off", () -> switchShows(1));
        assertEquals(0.0f, KeyCodePerformer.vol, 0f);
        assertEquals(0.0f, KeyCodePerformer.mp.getVolume(), 0f);
        assertEquals(0.0f, KeyCodePerformer.wavPlayer.getVolume(), 0f);
        // A second tap switches the sprite back to frame 0 and restores volume 3.0 on the music
        // player.
        tapAndWait(WORD_X + 5, WORD_Y + 5, "sound on", () -> switchShows(0));
        assertEquals(3.0f, KeyCodePerformer.vol, 0f);
        assertEquals(3.0f, KeyCodePerformer.mp.getVolume(), 0f);
    }

    @Test
    public void infoShowsItsPageUntilATap() throws Exception {
        launch();
        tapAndWait(LEFT_X + 5, ARROW_Y + 5, "entry 1", () -> matchesWord(1));
        tapAndWait(LEFT_X + 5, ARROW_Y + 5, "entry 2", () -> matchesWord(2));
        // On entry 2, a tap on the word draws info.png over the screen, checked at pixel (2, 2).
        tapAndWait(WORD_X + 5, WORD_Y + 5, "the info page", () -> pixel(2, 2) == assetPixel("info.png", 2, 2));
        // Any tap on the info page goes back to the title, still on entry 2.
        tapAndWait(100, 100, "the title again", () -> matchesWord(2));
    }

    @Test
    public void startRunsTheIntroductionFirstThenLeavesForTheGame() throws Exception {
        launch();
        // With no score record, START first draws introduce.png and leaves the flow at FLOW_TITLE.
        tapAndWait(WORD_X + 5, WORD_Y + 5, "the introduction", () -> pixel(2, 2) == assetPixel("introduce.png", 2, 2));
        assertEquals(MainControl.FLOW_TITLE, MainControl.flow);
        // The next tap moves the flow to 3, and the music player is then released to null.
        tapAndWait(100, 100, "the game flow", () -> MainControl.flow == 3);
        SdkTestSupport.waitFor("the music to stop", 2000, () -> KeyCodePerformer.mp == null);
    }

    @Test
    public void startWithAScoreRecordSkipsTheIntroduction() throws Exception {
        mController = null;
        // Creates an empty private file named score1 before launch. With it present, START goes
        // straight to flow 3 and no music player is left.
        org.robolectric.RuntimeEnvironment.getApplication().openFileOutput("score1", 0).close();
        launch();
        tapAndWait(WORD_X + 5, WORD_Y + 5, "the game flow", () -> MainControl.flow == 3);
        assertNull(KeyCodePerformer.mp);
    }
}
