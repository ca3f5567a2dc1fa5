/*
 * Converts a fixed table of pixel sizes, drawn for a 720-pixel-wide portrait screen, into sizes
 * for the actual display and serves them by LayoutID. getInstance builds the single instance from
 * the first Activity's display metrics and calls init. init orders width and height as portrait,
 * picks a LayoutRatio bucket from the aspect ratio, then runs reset followed by updateLayout.
 * reset writes reference values into one int array indexed by enum ordinal and applies per-bucket
 * overrides; updateLayout scales them in place by screen width over 720, scales text sizes by a
 * separate rule and derives body sizes from the scaled parts. Callers read results through
 * getMetric, or scale their own reference values with applyScaling.
 */
package com.torrobex.sdk.manager;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;

import java.math.BigDecimal;

public class LayoutManager {
    /**
     * Buckets of height over width in portrait; init picks one from the rounded ratio, and reset
     * applies its own set of overrides for each bucket except RATIO_178.
     */
    public static enum LayoutRatio {
        RATIO_178,  // 16:9
        RATIO_167,  // 3:5
        RATIO_16,   // 10:16
        RATIO_15    // 2:3
    }

    /**
     * Density used for text sizing until init replaces it with the display's density.
     */
    private static final float  DEFAULT_LOGICAL_DENSITY = 1.f;
    /**
     * A factor of 1 leaves reference sizes unchanged; init replaces it with screen width divided
     * by 720.
     */
    private static final double DEFAULT_SCALING_RATIO   = 1.0;
    /**
     * Width in pixels that the values written by reset are drawn for; the scaling ratio is
     * measured against it.
     */
    private static final int    REF_SCREEN_WIDTH        = 720;

    private static final int    DEFAULT_SCREEN_WIDTH  = REF_SCREEN_WIDTH;
    /**
     * 720 * 16 / 9 in integer arithmetic is 1280, the 16:9 portrait height for the reference
     * width.
     */
    private static final int    DEFAULT_SCREEN_HEIGHT = REF_SCREEN_WIDTH * 16 / 9;
    private static final LayoutRatio DEFAULT_LAYOUT_RATIO = LayoutRatio.RATIO_178;

    /**
     * Created lazily by getInstance under the class lock; nothing here clears it once it is set,
     * so the first Activity's display decides the layout.
     */
    private static LayoutManager mInstance = null;

    private LayoutRatio mRatio = DEFAULT_LAYOUT_RATIO;

    private float       mLogicalDensity = DEFAULT_LOGICAL_DENSITY;
    /**
     * Portrait pixel size after init: the shorter display side is always stored as the width.
     */
    private int         mScreenWidth    = DEFAULT_SCREEN_WIDTH;
    private int         mScreenHeight   = DEFAULT_SCREEN_HEIGHT;
    /**
     * Screen width divided by 720 after init, e.g. 1.5 for a 1080-wide display and 0.75 for a
     * 540-wide one.
     */
    private double      mScalingRatio   = DEFAULT_SCALING_RATIO;
    /**
     * One slot per LayoutID, indexed by ordinal; it holds reference values after reset and device
     * pixels after updateLayout.
     */
    private int[]       mLayoutMetrics  = null;

    /**
     * Read once in init from DeviceCapability.isTablet() and used only by scaleTextMetric.
     */
    private boolean     mIsTablet       = false;

    /**
     * Keys into mLayoutMetrics by ordinal, so adding a constant grows the array automatically. A
     * constant that reset never writes reads as 0 and stays 0 through scaling, since floor(0 *
     * ratio) is 0.
     */
    public static enum LayoutID {
        SCREEN_WIDTH,
        SCREEN_HEIGHT,
        MO_BODY_SIDE_MARGIN,
        MO_BODY_WIDTH,
        MO_BODY_HEIGHT,
        MO_TITLE_MARGIN_TOP,
        MO_TITLE_HEIGHT,
        MO_CLOSE_BUTTON_SIZE,
        MO_PAGE_INDEX_HEIGHT,
        MO_PAGE_INDEX_ICON_SIZE,
        MO_PAGE_INDEX_ICON_MARGIN,
        SO_BODY_SIDE_MARGIN,
        SO_BODY_WIDTH,
        SO_BODY_HEIGHT,
        SO_TITLE_MARGIN_TOP,
        SO_TITLE_HEIGHT,
        SO_CLOSE_BUTTON_SIZE,
        SO_BODY_BOTTOM_MARGIN,
        FLIP_VERTICAL_MARGIN,
        FLIP_SIDE_MARGIN,
        FLIP_BODY_WIDTH,
        FLIP_BODY_HEIGHT,
        STREAM_CONTENT_VERTICAL_MAGRIN,
        STREAM_CONTENT_PADDING,
        STREAM_BODY_WIDTH,
        STREAM_CONTENT_BORDER_WIDTH,
        STREAM_AUDIO_CONTROL_WIDTH,
        STREAM_AUDIO_CONTROL_HEIGHT,
        STREAM_VIDEO_SYNCHCARD_HEIGHT,
        SPLASH_AUDIO_CONTROL_WIDTH,
        SPLASH_AUDIO_CONTROL_HEIGHT,
        SPLASH_REPLAY_MARGIN_TOP,
        SPLASH_REPLAY_SIZE,
        SPLASH_IMAGE_GAMECARD_MASK_HEIGHT,
        SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH,
        SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT,
        SPLASH_IMAGE_GAMECARD_INSTALL_MARGIN_BOTTOM,
        SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH,
        SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT,
        SPLASH_IMAGE_GAMECARD_INFO_AREA_MARGIN_BOTTOM,
        SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH,
        SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT,
        SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN,
        SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH,
        SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN,
        SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_MARGIN,
        SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE,
        SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE,
        SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE,
        SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN,
        SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN,
        SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE,
        STREAM_VIDEO_COUNTDOWN_TOP_MARGIN,
        STREAM_VIDEO_COUNTDOWN_RIGHT_MARGIN,
        STREAM_VIDEO_COUNTDOWN_TEXT_SIZE,

        MO_VIDEO_SYNCHCARD_CARD_HEIGHT,
        SO_VIDEO_SYNCHCARD_CARD_HEIGHT,
        FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT,

        MO_VIDEO_SYNCHCARD_BODY_HEIGHT,
        SO_VIDEO_SYNCHCARD_BODY_HEIGHT,
        FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT,

        MO_VIDEO_APPCARD_CARD_HEIGHT,
        SO_VIDEO_APPCARD_CARD_HEIGHT,
        FLIP_VIDEO_APPCARD_CARD_HEIGHT,

        MO_VIDEO_APPCARD_BODY_HEIGHT,
        SO_VIDEO_APPCARD_BODY_HEIGHT,
        FLIP_VIDEO_APPCARD_BODY_HEIGHT,

	BANNER_WIDTH,
	BANNER_HEIGHT,
	BANNER_VIDEO_MARGIN,
	BANNER_VIDEO_PADDING,
	BANNER_VIDEO_WIDTH,
	BANNER_VIDEO_HEIGHT,

	SPLASH_APPCARD_TEXT_AREA_WIDTH,
	SPLASH_APPCARD_APPNAME_TOP_MARGIN,
	SPLASH_APPCARD_APPNAME_LEFT_MARGIN,
	SPLASH_APPCARD_APPNAME_TEXT_SIZE,
	SPLASH_APPCARD_APPDESC_TEXT_SIZE,
	
	STREAM_APPCARD_TEXT_AREA_WIDTH,
	STREAM_APPCARD_CARD_HEIGHT,
	STREAM_APPCARD_APPNAME_TOP_MARGIN,
	STREAM_APPCARD_APPNAME_LEFT_MARGIN,
	STREAM_APPCARD_APPNAME_TEXT_SIZE,
	STREAM_APPCARD_APPDESC_TEXT_SIZE,

	STREAM_BRANDCARD_CARD_HEIGHT,
	STREAM_BRANDCARD_ICON_SIZE,
	STREAM_BRANDCARD_TEXT_WIDTH,
	STREAM_BRANDCARD_TEXT_SIZE,
        STREAM_BRANDCARD_ICON_LEFT_MARGIN,
        STREAM_BRANDCARD_TEXT_LEFT_MARGIN,
        STREAM_VBRANDCARD_WIDTH,

        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH,
        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT,
        SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN,
        SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN,
        SPLASH_VIDEO_ROTATE_DONE_WIDTH,
        SPLASH_VIDEO_ROTATE_DONE_HEIGHT,
    }

    /**
     * Returns the single instance and builds it on the first call from that Activity's default
     * display, so the activity must be non-null then. Later calls ignore their argument and return
     * the same object, so a changed display is not picked up unless init is called again.
     */
    public static synchronized LayoutManager getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new LayoutManager();
            // Fills a fresh DisplayMetrics from the activity's default display; only density,
            // widthPixels and heightPixels are used from it.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Either orientation works here, because init swaps width and height when the display
            // is landscape.
            mInstance.init(dm.density, dm.widthPixels, dm.heightPixels);
        }

        return mInstance;
    }

    /**
     * Private so that instances come only from getInstance; the array is sized here once and
     * reused by every later init.
     */
    private LayoutManager() {
        mLayoutMetrics = new int[LayoutID.values().length];
    }

    /**
     * Writes the reference sizes for a 720-wide screen, then overwrites a subset for the current
     * mRatio, so it must run after mRatio is set and before updateLayout. Because it rewrites the
     * reference values, a repeated init scales from fresh numbers instead of compounding on values
     * that are already scaled.
     */
    private void reset() {

        // Reference screen size is 720x1280; updateLayout replaces both with the real pixel size
        // rather than scaling them.
        writeMetric(LayoutID.SCREEN_WIDTH, REF_SCREEN_WIDTH);
        writeMetric(LayoutID.SCREEN_HEIGHT, REF_SCREEN_WIDTH * 16 / 9);

        // ---------------------------------------------------------------------
        // MO

        // Title
        writeMetric(LayoutID.MO_TITLE_MARGIN_TOP, 50);
        writeMetric(LayoutID.MO_TITLE_HEIGHT, 80);

        // Body
        writeMetric(LayoutID.MO_BODY_SIDE_MARGIN, 20);

        // Close button
        writeMetric(LayoutID.MO_CLOSE_BUTTON_SIZE, 80);

        // Page index
        writeMetric(LayoutID.MO_PAGE_INDEX_HEIGHT, 130);

        writeMetric(LayoutID.MO_PAGE_INDEX_ICON_SIZE, 24);
        writeMetric(LayoutID.MO_PAGE_INDEX_ICON_MARGIN, 18);

        // ---------------------------------------------------------------------
        // SO

        // Title
        writeMetric(LayoutID.SO_TITLE_MARGIN_TOP, 90);
        writeMetric(LayoutID.SO_TITLE_HEIGHT, 80);

        // Body
        writeMetric(LayoutID.SO_BODY_SIDE_MARGIN, 20);
        writeMetric(LayoutID.SO_CLOSE_BUTTON_SIZE, 80);
        writeMetric(LayoutID.SO_BODY_BOTTOM_MARGIN, 90);

        // ---------------------------------------------------------------------
        // Stream

        // Content
        writeMetric(LayoutID.STREAM_BODY_WIDTH, 660);
        writeMetric(LayoutID.STREAM_CONTENT_BORDER_WIDTH, 1);
        writeMetric(LayoutID.STREAM_CONTENT_PADDING, 10);
        writeMetric(LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN, 20);

        // ---------------------------------------------------------------------
        // Flip

        writeMetric(LayoutID.FLIP_VERTICAL_MARGIN, 57);
        writeMetric(LayoutID.FLIP_SIDE_MARGIN, 20);
        writeMetric(LayoutID.FLIP_BODY_WIDTH, 680);
        writeMetric(LayoutID.FLIP_BODY_HEIGHT, 1020);

        // ---------------------------------------------------------------------
        // Video
        writeMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN, 30);
        writeMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN, 20);
        writeMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE, 32);

        writeMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_TOP_MARGIN, 20);
        writeMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_RIGHT_MARGIN, 21);
        writeMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_TEXT_SIZE, 26);

        writeMetric(LayoutID.SPLASH_AUDIO_CONTROL_WIDTH, 180);
        writeMetric(LayoutID.SPLASH_AUDIO_CONTROL_HEIGHT, 100);
        writeMetric(LayoutID.STREAM_AUDIO_CONTROL_WIDTH, 90);
        writeMetric(LayoutID.STREAM_AUDIO_CONTROL_HEIGHT, 60);

        writeMetric(LayoutID.SPLASH_REPLAY_MARGIN_TOP, 380);
        writeMetric(LayoutID.SPLASH_REPLAY_SIZE, 110);

        // ---------------------------------------------------------------------
        // AppCard
        writeMetric(LayoutID.SPLASH_APPCARD_TEXT_AREA_WIDTH, 400);
	writeMetric(LayoutID.SPLASH_APPCARD_APPNAME_TOP_MARGIN, 30);
	writeMetric(LayoutID.SPLASH_APPCARD_APPNAME_LEFT_MARGIN, 30);
	writeMetric(LayoutID.SPLASH_APPCARD_APPNAME_TEXT_SIZE, 28);
	writeMetric(LayoutID.SPLASH_APPCARD_APPDESC_TEXT_SIZE, 26);

	writeMetric(LayoutID.STREAM_APPCARD_CARD_HEIGHT, 160);
	writeMetric(LayoutID.STREAM_APPCARD_TEXT_AREA_WIDTH, 382);
	writeMetric(LayoutID.STREAM_APPCARD_APPNAME_TOP_MARGIN, 20);
	writeMetric(LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN, 30);
	writeMetric(LayoutID.STREAM_APPCARD_APPNAME_TEXT_SIZE, 28);
	writeMetric(LayoutID.STREAM_APPCARD_APPDESC_TEXT_SIZE, 26);

        // ----------------------------------------------------------------------
        // Banner
        writeMetric(LayoutID.BANNER_WIDTH, 720);
        writeMetric(LayoutID.BANNER_HEIGHT, 140);
        writeMetric(LayoutID.BANNER_VIDEO_MARGIN, 10);
        writeMetric(LayoutID.BANNER_VIDEO_PADDING, 1);
        writeMetric(LayoutID.BANNER_VIDEO_WIDTH, 212);
        writeMetric(LayoutID.BANNER_VIDEO_HEIGHT, 118);
        writeMetric(LayoutID.STREAM_VIDEO_SYNCHCARD_HEIGHT, 100);

        // -------------------------------------------------------------------
        // Brand card
        writeMetric(LayoutID.STREAM_VBRANDCARD_WIDTH, 330);
        writeMetric(LayoutID.STREAM_BRANDCARD_CARD_HEIGHT, 120);
        writeMetric(LayoutID.STREAM_BRANDCARD_ICON_SIZE, 90);
        writeMetric(LayoutID.STREAM_BRANDCARD_TEXT_WIDTH, 510);
        writeMetric(LayoutID.STREAM_BRANDCARD_TEXT_SIZE, 28);
        writeMetric(LayoutID.STREAM_BRANDCARD_ICON_LEFT_MARGIN, 20);
        writeMetric(LayoutID.STREAM_BRANDCARD_TEXT_LEFT_MARGIN, 130);

        // -------------------------------------------------------------------
        // Splash Video Rotation
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH, 600);
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT, 340);
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 300);
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 430);
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_DONE_WIDTH, 80);
        writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_DONE_HEIGHT, 140);

        // -------------------------------------------------------------------
        // Common synchcard layout
        writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
        writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
        writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);

        // The MO and SO body heights written here only feed the scaling pass, because updateLayout
        // recomputes them from the scaled body and card heights; the FLIP ones keep their scaled
        // reference value.
        writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
        writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
        writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);

        writeMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT, 850);
        writeMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
        writeMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);

        writeMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT, 170);
        writeMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
        writeMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);

        // -------------------------------------------------------------------
        // Splash image gamecard layout
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 326);

        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH, 640);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 76);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_MARGIN_BOTTOM, 20);

        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH, 640);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 130);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_MARGIN_BOTTOM, 96);

        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 70);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 70);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN, 20);

        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 510);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN, 12);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_MARGIN, 14);

        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 30);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 28);
        writeMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE, 26);

        // Overrides for screens near 3:5 run after the defaults, so they win; ids not listed keep
        // the defaults above. For example, MO_PAGE_INDEX_HEIGHT drops from 130 to 102.
        if (mRatio == LayoutRatio.RATIO_167) {
            writeMetric(LayoutID.MO_TITLE_MARGIN_TOP, 30);
            writeMetric(LayoutID.MO_PAGE_INDEX_HEIGHT, 102);
            writeMetric(LayoutID.MO_BODY_SIDE_MARGIN, 30);
            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);
            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 400);
            writeMetric(LayoutID.FLIP_VERTICAL_MARGIN, 18);

            writeMetric(LayoutID.SO_TITLE_MARGIN_TOP, 51);
            writeMetric(LayoutID.SO_BODY_BOTTOM_MARGIN, 51);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 170);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT, 855);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT, 850);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 850);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 855);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 850);
        } else if (mRatio == LayoutRatio.RATIO_16) {
            writeMetric(LayoutID.MO_TITLE_MARGIN_TOP, 50);
            writeMetric(LayoutID.MO_TITLE_HEIGHT, 0);
            writeMetric(LayoutID.MO_PAGE_INDEX_HEIGHT, 112);
            writeMetric(LayoutID.MO_BODY_SIDE_MARGIN, 30);
            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 290);
            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 340);
            writeMetric(LayoutID.FLIP_VERTICAL_MARGIN, 12);
            writeMetric(LayoutID.FLIP_SIDE_MARGIN, 43);
            writeMetric(LayoutID.FLIP_BODY_WIDTH, 634);
            writeMetric(LayoutID.FLIP_BODY_HEIGHT, 950);

            writeMetric(LayoutID.SO_TITLE_MARGIN_TOP, 26);
            writeMetric(LayoutID.SO_BODY_BOTTOM_MARGIN, 26);

            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT, 165);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT, 170);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 158);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT, 785);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT, 780);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 792);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 165);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 170);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 785);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 580);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 792);
        } else if (mRatio == LayoutRatio.RATIO_15) {
            writeMetric(LayoutID.MO_TITLE_MARGIN_TOP, 20);
            writeMetric(LayoutID.MO_TITLE_HEIGHT, 0);
            writeMetric(LayoutID.MO_PAGE_INDEX_HEIGHT, 100);
            writeMetric(LayoutID.MO_BODY_SIDE_MARGIN, 40);

            writeMetric(LayoutID.SO_TITLE_HEIGHT, 74);
            writeMetric(LayoutID.SO_CLOSE_BUTTON_SIZE, 74);
            writeMetric(LayoutID.SO_TITLE_MARGIN_TOP, 30);
            writeMetric(LayoutID.SO_BODY_BOTTOM_MARGIN, 30);
            writeMetric(LayoutID.SO_BODY_SIDE_MARGIN, 45);

            writeMetric(LayoutID.FLIP_VERTICAL_MARGIN, 17);
            writeMetric(LayoutID.FLIP_SIDE_MARGIN, 60);
            writeMetric(LayoutID.FLIP_BODY_WIDTH, 600);
            writeMetric(LayoutID.FLIP_BODY_HEIGHT, 900);

            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN, 282);
            writeMetric(LayoutID.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN, 302);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT, 160);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT, 158);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT, 150);

            writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, 740);
            writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, 742);
            writeMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT, 750);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT, 160);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT, 158);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT, 150);

            writeMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT, 740);
            writeMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT, 742);
            writeMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT, 750);
        }
    }

    /**
     * Turns reference values into device pixels in place, so it must run once after each reset; a
     * second run would scale the values again. Plain sizes go through scaleMetric and text sizes
     * through scaleTextMetric, and body sizes are computed near the end from parts that are
     * already scaled.
     */
    private void updateLayout() {
        // Screen size is stored as measured portrait pixels, not scaled, because the derived body
        // sizes below subtract scaled parts from it.
        writeMetric(LayoutID.SCREEN_WIDTH, mScreenWidth);
        writeMetric(LayoutID.SCREEN_HEIGHT, mScreenHeight);

        // Title
        scaleMetric(LayoutID.MO_TITLE_MARGIN_TOP);
        scaleMetric(LayoutID.MO_TITLE_HEIGHT);

        // Close button
        scaleMetric(LayoutID.MO_CLOSE_BUTTON_SIZE);

        // Body
        scaleMetric(LayoutID.MO_BODY_SIDE_MARGIN);

        // Page index
        scaleMetric(LayoutID.MO_PAGE_INDEX_HEIGHT);
        scaleMetric(LayoutID.MO_PAGE_INDEX_ICON_SIZE);
        scaleMetric(LayoutID.MO_PAGE_INDEX_ICON_MARGIN);

        // SO
        scaleMetric(LayoutID.SO_TITLE_MARGIN_TOP);
        scaleMetric(LayoutID.SO_TITLE_HEIGHT);
        scaleMetric(LayoutID.SO_CLOSE_BUTTON_SIZE);
        scaleMetric(LayoutID.SO_BODY_SIDE_MARGIN);
        scaleMetric(LayoutID.SO_BODY_BOTTOM_MARGIN);

        // Splash video countdown
        scaleMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_TOP_MARGIN);
        scaleMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        // Text sizes go through scaleTextMetric, which depends on density and the tablet flag
        // rather than only on the width ratio.
        scaleTextMetric(LayoutID.SPLASH_VIDEO_COUNTDOWN_TEXT_SIZE);

        // Stream video countdown
        scaleMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_TOP_MARGIN);
        scaleMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_RIGHT_MARGIN);
        scaleTextMetric(LayoutID.STREAM_VIDEO_COUNTDOWN_TEXT_SIZE);

        // Stream content
        scaleMetric(LayoutID.STREAM_CONTENT_BORDER_WIDTH);
        scaleMetric(LayoutID.STREAM_BODY_WIDTH);
        scaleMetric(LayoutID.STREAM_CONTENT_PADDING);
        scaleMetric(LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        scaleMetric(LayoutID.STREAM_AUDIO_CONTROL_WIDTH);
        scaleMetric(LayoutID.STREAM_AUDIO_CONTROL_HEIGHT);
        scaleMetric(LayoutID.SPLASH_AUDIO_CONTROL_WIDTH);
        scaleMetric(LayoutID.SPLASH_AUDIO_CONTROL_HEIGHT);

        scaleMetric(LayoutID.SPLASH_REPLAY_MARGIN_TOP);
        scaleMetric(LayoutID.SPLASH_REPLAY_SIZE);

        scaleMetric(LayoutID.STREAM_VIDEO_SYNCHCARD_HEIGHT);

        // Banner
        scaleMetric(LayoutID.BANNER_WIDTH);
        scaleMetric(LayoutID.BANNER_HEIGHT);
        scaleMetric(LayoutID.BANNER_VIDEO_MARGIN);
        scaleMetric(LayoutID.BANNER_VIDEO_PADDING);
        scaleMetric(LayoutID.BANNER_VIDEO_WIDTH);
        scaleMetric(LayoutID.BANNER_VIDEO_HEIGHT);

        // Card layout
        scaleMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT);
        // The MO and SO body heights scaled in this group are overwritten by the derived values
        // below; the FLIP ones keep the result of this scaling.
        scaleMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT);
        scaleMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_BODY_HEIGHT);

        scaleMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        scaleMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        scaleMetric(LayoutID.FLIP_VIDEO_SYNCHCARD_CARD_HEIGHT);

        scaleMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT);
        scaleMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT);
        scaleMetric(LayoutID.FLIP_VIDEO_APPCARD_BODY_HEIGHT);

        scaleMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT);
        scaleMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT);
        scaleMetric(LayoutID.FLIP_VIDEO_APPCARD_CARD_HEIGHT);

	// AppCard
	scaleMetric(LayoutID.STREAM_APPCARD_CARD_HEIGHT);
	scaleMetric(LayoutID.STREAM_APPCARD_TEXT_AREA_WIDTH);
	scaleMetric(LayoutID.STREAM_APPCARD_APPNAME_TOP_MARGIN);
	scaleMetric(LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);
	scaleTextMetric(LayoutID.STREAM_APPCARD_APPNAME_TEXT_SIZE);
	scaleTextMetric(LayoutID.STREAM_APPCARD_APPDESC_TEXT_SIZE);

	scaleMetric(LayoutID.SPLASH_APPCARD_TEXT_AREA_WIDTH);
	scaleMetric(LayoutID.SPLASH_APPCARD_APPNAME_TOP_MARGIN);
	scaleMetric(LayoutID.SPLASH_APPCARD_APPNAME_LEFT_MARGIN);
	scaleTextMetric(LayoutID.SPLASH_APPCARD_APPNAME_TEXT_SIZE);
	scaleTextMetric(LayoutID.SPLASH_APPCARD_APPDESC_TEXT_SIZE);

        // Brand card
        scaleMetric(LayoutID.STREAM_BRANDCARD_CARD_HEIGHT);
        scaleMetric(LayoutID.STREAM_BRANDCARD_ICON_SIZE);
        scaleMetric(LayoutID.STREAM_BRANDCARD_TEXT_WIDTH);
        scaleMetric(LayoutID.STREAM_BRANDCARD_ICON_LEFT_MARGIN);
        scaleMetric(LayoutID.STREAM_BRANDCARD_TEXT_LEFT_MARGIN);
        scaleTextMetric(LayoutID.STREAM_BRANDCARD_TEXT_SIZE);
        scaleMetric(LayoutID.STREAM_VBRANDCARD_WIDTH);

        // Splash video rotation
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_WIDTH);
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_HEIGHT);
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_SMALL_VIDEO_TOP_MARGIN);
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_BIG_VIDEO_TOP_MARGIN);
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_DONE_WIDTH);
        scaleMetric(LayoutID.SPLASH_VIDEO_ROTATE_DONE_HEIGHT);

	// Flip
        scaleMetric(LayoutID.FLIP_VERTICAL_MARGIN);
        scaleMetric(LayoutID.FLIP_SIDE_MARGIN);
        scaleMetric(LayoutID.FLIP_BODY_WIDTH);
        scaleMetric(LayoutID.FLIP_BODY_HEIGHT);

        // Derived metrics
        int moBodyHeight = readMetric(LayoutID.SCREEN_HEIGHT) - readMetric(LayoutID.MO_TITLE_MARGIN_TOP) - readMetric(LayoutID.MO_TITLE_HEIGHT) - readMetric(LayoutID.MO_PAGE_INDEX_HEIGHT);
        // Body height is what remains of the screen after the scaled title margin, title and page
        // index. For example, 1080x1920 in RATIO_178 gives 1920 - 75 - 120 - 195 = 1530.
        writeMetric(LayoutID.MO_BODY_HEIGHT, moBodyHeight);

        // SO uses a bottom margin instead of a page index; the same example gives 1920 - 135 - 120
        // - 135 = 1530.
        int soBodyHeight = readMetric(LayoutID.SCREEN_HEIGHT) - readMetric(LayoutID.SO_TITLE_MARGIN_TOP) - readMetric(LayoutID.SO_TITLE_HEIGHT) - readMetric(LayoutID.SO_BODY_BOTTOM_MARGIN);
        writeMetric(LayoutID.SO_BODY_HEIGHT, soBodyHeight);

        // Width minus the scaled side margin on both sides, e.g. 1080 - 2 * 30 = 1020.
        int moBodyWidth = readMetric(LayoutID.SCREEN_WIDTH) - (readMetric(LayoutID.MO_BODY_SIDE_MARGIN) * 2);
        writeMetric(LayoutID.MO_BODY_WIDTH, moBodyWidth);

        int soBodyWidth = readMetric(LayoutID.SCREEN_WIDTH) - (readMetric(LayoutID.SO_BODY_SIDE_MARGIN) * 2);
        writeMetric(LayoutID.SO_BODY_WIDTH, soBodyWidth);

        // Reads MO_BODY_HEIGHT, so it must follow the write above. With a card height of 170
        // scaled to 255, the example leaves 1530 - 255 = 1275.
        int moAppCardBodyHeight = readMetric(LayoutID.MO_BODY_HEIGHT) - readMetric(LayoutID.MO_VIDEO_APPCARD_CARD_HEIGHT);
        writeMetric(LayoutID.MO_VIDEO_APPCARD_BODY_HEIGHT, moAppCardBodyHeight);

        int soAppCardBodyHeight = readMetric(LayoutID.SO_BODY_HEIGHT) - readMetric(LayoutID.SO_VIDEO_APPCARD_CARD_HEIGHT);
        writeMetric(LayoutID.SO_VIDEO_APPCARD_BODY_HEIGHT, soAppCardBodyHeight);

        // Same subtraction as for the app card, but using the video synch card height; the two
        // results match whenever the card heights match, as they do in the defaults.
        int moSynchCardBodyHeight = readMetric(LayoutID.MO_BODY_HEIGHT) - readMetric(LayoutID.MO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        writeMetric(LayoutID.MO_VIDEO_SYNCHCARD_BODY_HEIGHT, moSynchCardBodyHeight);

        int soSynchCardBodyHeight = readMetric(LayoutID.SO_BODY_HEIGHT) - readMetric(LayoutID.SO_VIDEO_SYNCHCARD_CARD_HEIGHT);
        writeMetric(LayoutID.SO_VIDEO_SYNCHCARD_BODY_HEIGHT, soSynchCardBodyHeight);

        // Splash image gamecard layout
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_MASK_HEIGHT);

        // No derived metric reads the gamecard values, so scaling them after the derivations
        // leaves the derived results unchanged.
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INSTALL_MARGIN_BOTTOM);

        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_INFO_AREA_MARGIN_BOTTOM);

        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN);

        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN);
        scaleMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_MARGIN);

        scaleTextMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE);
        scaleTextMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE);
        scaleTextMetric(LayoutID.SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE);
    }

    /**
     * Public, so a caller can recompute for new display values; it overwrites each field it sets
     * and then rebuilds the whole table through reset and updateLayout. A zero width gives an
     * infinite screen ratio, which the BigDecimal constructor rejects with a
     * NumberFormatException.
     */
    public void init(float logicalDensity, int screenWidth, int screenHeight) {

        mLogicalDensity = logicalDensity;

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;

        // Always lay out in portrait: the shorter side is the width
        if (screenWidth > screenHeight) {
            mScreenHeight = screenWidth;
            mScreenWidth = screenHeight;
        }

        // Scaling depends only on the portrait width, e.g. 1080 / 720 = 1.5. The height affects
        // just the ratio bucket and the derived body heights.
        mScalingRatio = (double) mScreenWidth / REF_SCREEN_WIDTH;
        // The tablet flag is fixed here for the whole table and switches scaleTextMetric to its
        // tablet branch.
        mIsTablet = DeviceCapability.isTablet();

        double screenRatio = (double) mScreenHeight / mScreenWidth;
        // Rounds to two decimals, half up, before bucketing. So 1920 / 1080 = 1.7777... becomes
        // 1.78 and lands in RATIO_178, and 1200 / 720 = 1.6666... becomes 1.67 for RATIO_167.
        screenRatio = new BigDecimal(screenRatio).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        // Checked from tallest down, so each bucket is a lower bound: 1280 / 800 = 1.6 gives
        // RATIO_16, and 960 / 640 = 1.5 falls to RATIO_15.
        if (screenRatio >= 1.78f) { // >= 16:9
            mRatio = LayoutRatio.RATIO_178;
        } else if (screenRatio >= 1.67f) { // 3:5
            mRatio = LayoutRatio.RATIO_167;
        } else if (screenRatio >= 1.6) {  // 10:16
            mRatio = LayoutRatio.RATIO_16;
        } else {
            mRatio = LayoutRatio.RATIO_15;
        }

        // reset must follow the bucket choice because its overrides depend on mRatio, and
        // updateLayout must follow reset because it scales what reset wrote.
        reset();
        updateLayout();
    }

    /**
     * Values are final pixel sizes once init has run reset and updateLayout.
     */
    public int getMetric(LayoutID id) {
        return readMetric(id);
    }

    /**
     * Applies the same round-down rule as scaleMetric to a caller's own reference value, e.g. 45
     * at ratio 0.75 gives floor(33.75) = 33.
     */
    public int applyScaling(int value) {
        return (int) Math.floor((double) value * mScalingRatio);
    }

    /**
     * A null id throws NullPointerException from ordinal().
     */
    private int readMetric(LayoutID id) {
        return mLayoutMetrics[id.ordinal()];
    }

    private void writeMetric(LayoutID id, int value) {
        mLayoutMetrics[id.ordinal()] = value;
    };

    /**
     * Rounds down, so fractions are dropped: 57 at ratio 1.5 is 85.5 and becomes 85, while 80
     * gives exactly 120.
     */
    private void scaleMetric(LayoutID id) {
        int oldValue = mLayoutMetrics[id.ordinal()];
        int newValue = (int) Math.floor((double)oldValue * mScalingRatio);
        mLayoutMetrics[id.ordinal()] = newValue;
    };

    /**
     * Unlike scaleMetric, this ignores the width ratio except on narrow phones, and instead treats
     * half the reference value as a density-independent size.
     */
    private void scaleTextMetric(LayoutID id) {
        int oldValue = mLayoutMetrics[id.ordinal()];

        // On tablets the reference size is halved and then doubled, which gives back the reference
        // value; 28 stays 28 whatever the width.
        if (mIsTablet) {
            int newValue = (int) Math.floor(((float)oldValue / 2.f) * 2.f);
            mLayoutMetrics[id.ordinal()] = newValue;
        } else {
            // On phones at least as wide as the reference, half the reference size is multiplied
            // by density, e.g. 28 at density 3.0 gives 14 * 3 = 42.
            if (mScalingRatio >= 1) {
                int newValue = (int) Math.floor(((float)oldValue / 2.f) * mLogicalDensity);
                mLayoutMetrics[id.ordinal()] = newValue;
            } else {
                // For narrower phones the shrink is softened by averaging toward 1 twice. Ratio
                // 0.75 gives 1.75 / 2 = 0.875, then (1 + 0.875) / 2 = 0.9375, so 28 at density 1.5
                // gives floor(14 * 1.5 * 0.9375) = floor(19.6875) = 19.
                double adjustRatio = (mScalingRatio + 1) / 2;
                adjustRatio = (1 + adjustRatio) / 2;
                int newValue = (int) Math.floor(((float)oldValue / 2.f) * mLogicalDensity * adjustRatio);
                mLayoutMetrics[id.ordinal()] = newValue;
            }
        }
    };

    /**
     * Returns the bucket chosen by the last init; it is RATIO_178 until then.
     */
    public LayoutRatio getRatio() {
        return mRatio;
    }

    /**
     * Walks every slot in ordinal order and pairs each value with its LayoutID name, after a
     * header line carrying the density and scaling ratio.
     */
    private void dumpLayout() {
        L.d("Dump layout metrics (dpi = %f, scale = %f):", mLogicalDensity, mScalingRatio);
        for (int i=0; i<mLayoutMetrics.length; ++i) {
            LayoutID id = LayoutID.values()[i];
            L.d("  - %s = %d", id.toString(), readMetric(id));
        }
    }
}
