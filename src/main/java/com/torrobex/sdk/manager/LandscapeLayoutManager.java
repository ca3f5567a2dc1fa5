/*
 * Computes pixel sizes for a landscape splash layout (screen, content area, video controls and a
 * game card) from the device's display, and serves them by enum key. A lazily created singleton
 * reads the display metrics once and passes them to init. init makes the longer side the width,
 * rounds width over height to two decimals and picks one of four aspect buckets, each with its own
 * reference width and scaling ratio. It then runs reset, which writes the reference values for the
 * 1280-wide base layout plus the bucket's overrides, and updateLayout, which swaps in the real
 * screen size and scales every other entry in place. Results live in an int array indexed by enum
 * ordinal and are read through getMetric, while applyScaling applies the same ratio to any caller
 * value.
 */
package com.torrobex.sdk.manager;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;

import java.math.BigDecimal;

public class LandscapeLayoutManager {
    /**
     * The DEFAULT_ values only hold until init runs; getInstance calls init on every new instance
     * before returning it, so its callers never see them.
     */
    private static final float DEFAULT_LOGICAL_DENSITY = 1.0f;
    private static final int DEFAULT_SCREEN_WIDTH = 1280;
    private static final int DEFAULT_SCREEN_HEIGHT = 720;
    /**
     * Reference width of the RATIO_178 layout. The other buckets divide by the literal widths
     * 1202, 1152 and 1080, which match the SCREEN_WIDTH values reset writes for them.
     */
    private static final int REF_SCREEN_WIDTH = 1280;
    private static final double DEFAULT_SCALING_RATIO = 1.0;
    private static final LayoutRatio DEFAULT_LAYOUT_RATIO = LayoutRatio.RATIO_178;

    /**
     * Created on the first getInstance call and never replaced, so later display changes take
     * effect only if init is called again.
     */
    private static LandscapeLayoutManager mInstance = null;

    /**
     * Buckets chosen in init from the rounded width/height: RATIO_178 for 1.78 and up, RATIO_167
     * from 1.67, RATIO_16 from 1.60, and RATIO_15 for anything lower, including a square screen at
     * 1.00.
     */
    public enum LayoutRatio {
        RATIO_178, RATIO_167, RATIO_16, RATIO_15
    }

    /**
     * Selects which override block reset applies; only init changes it.
     */
    private LayoutRatio mRatio = DEFAULT_LAYOUT_RATIO;
    private float mLogicalDensity = DEFAULT_LOGICAL_DENSITY;
    private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
    private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
    /**
     * Factor used by scaleMetric and applyScaling: the real longer side divided by the bucket's
     * reference width, e.g. 1920 / 1280 = 1.5.
     */
    private double mScalingRatio = DEFAULT_SCALING_RATIO;
    /**
     * Read from DeviceCapability on each init; when true, scaleTextMetric leaves text sizes at
     * their reference values.
     */
    private boolean mIsTablet;

    /**
     * One slot per LandscapeLayoutID, indexed by ordinal; all zeros until init fills it.
     */
    private int[] mLayoutMetrics = null;

    /**
     * Constants index mLayoutMetrics by ordinal, so reordering them is harmless. A new constant
     * stays 0 unless reset writes a base value for it and updateLayout scales it.
     */
    public enum LandscapeLayoutID {
        SCREEN_WIDTH,
        SCREEN_HEIGHT,

        SPLASH_AUDIO_CONTROL_WIDTH,
        SPLASH_AUDIO_CONTROL_HEIGHT,

        SO_LANDSCAPE_CONTENT_WIDTH,
        SO_LANDSCAPE_CONTENT_HEIGHT,

        SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_WIDTH,
        SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_HEIGHT,
        SO_LANDSCAPE_SPLASH_VIDEO_SIDE_MARGIN,
        SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_WIDTH,
        SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_HEIGHT,
        SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_WIDTH,
        SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_HEIGHT,
        SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH,
        SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT,
        SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN,
        SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_SIZE,
        SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_MARGIN_RIGHT,

        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_SIZE,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH,
        SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT,
    }

    /**
     * Sizing from values().length keeps the array in step with the enum; the private constructor
     * leaves creation to getInstance.
     */
    private LandscapeLayoutManager() {
        mLayoutMetrics = new int[LandscapeLayoutID.values().length];
    }

    /**
     * Synchronized, so two threads making the first call still build a single instance. Only the
     * first caller's activity is read; later activity arguments are ignored.
     */
    static public synchronized LandscapeLayoutManager getInstance(Activity activity) {
        if (mInstance == null) {
            DisplayMetrics dm = new DisplayMetrics();
            // Fills dm with the display's density and pixel size, which init takes as given.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mInstance = new LandscapeLayoutManager();
            mInstance.init(dm.density,
                    dm.widthPixels, dm.heightPixels);
        }
        return mInstance;
    }

    /**
     * Restores every entry to its reference value before scaling. This is needed because
     * scaleMetric rewrites entries in place, so scaling twice without reset would compound. The
     * first block is the 1280x720 base. Each bucket block overrides only some geometry entries;
     * audio control, video close, skip-in, replay, skip-text margin and all text sizes keep their
     * base values in every bucket.
     */
    private void reset() {
        writeMetric(LandscapeLayoutID.SCREEN_WIDTH, 1280);
        writeMetric(LandscapeLayoutID.SCREEN_HEIGHT, 720);

        writeMetric(LandscapeLayoutID.SPLASH_AUDIO_CONTROL_WIDTH, 180);
        writeMetric(LandscapeLayoutID.SPLASH_AUDIO_CONTROL_HEIGHT, 100);

        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH, 1200);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT, 674);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_WIDTH, 90);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_HEIGHT, 90);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SIDE_MARGIN, 20);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_WIDTH, 170);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_HEIGHT, 60);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_WIDTH, 160);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_HEIGHT, 60);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH, 360);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT, 110);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN, 20);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_SIZE, 25);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_MARGIN_RIGHT, 46);

        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 180);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH, 360);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 110);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN, 30);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN, 20);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN, 10);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH, 720);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 140);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 100);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 100);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 570);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 32);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 30);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_SIZE, 30);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE, 30);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH, 110);
        writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT, 110);

        // SCREEN_WIDTH here mirrors the divisor init used for this bucket, though updateLayout
        // overwrites both screen entries with the real size right after.
        if (mRatio == LayoutRatio.RATIO_167) {
            writeMetric(LandscapeLayoutID.SCREEN_WIDTH, 1202);
            writeMetric(LandscapeLayoutID.SCREEN_HEIGHT, 720);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH, 1162);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT, 652);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH, 369);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT, 107);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN, 19);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 174);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH, 349);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 107);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN, 29);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN, 19);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN, 10);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH, 697);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 136);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 97);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 97);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 552);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH, 106);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT, 106);

        } else if (mRatio == LayoutRatio.RATIO_16) {
            writeMetric(LandscapeLayoutID.SCREEN_WIDTH, 1152);
            writeMetric(LandscapeLayoutID.SCREEN_HEIGHT, 720);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH, 1112);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT, 624);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH, 334);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT, 102);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN, 19);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 167);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH, 334);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 102);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN, 28);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN, 19);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN, 9);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH, 667);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 130);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 93);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 93);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 528);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH, 101);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT, 101);

        } else if (mRatio == LayoutRatio.RATIO_15) {
            writeMetric(LandscapeLayoutID.SCREEN_WIDTH, 1080);
            writeMetric(LandscapeLayoutID.SCREEN_HEIGHT, 720);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH, 1040);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT, 585);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT, 95);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH, 312);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN, 17);

            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 156);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH, 312);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 95);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN, 26);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN, 17);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN, 9);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH, 624);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 121);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 87);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 87);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 494);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH, 95);
            writeMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT, 95);
        }
    }

    /**
     * Must run after reset. The screen entries become the real pixel size, and each other ID is
     * transformed exactly once: geometry through scaleMetric, the five text sizes through
     * scaleTextMetric. At 1920x1080 (scale 1.5), content width 1200 becomes 1800 and content
     * height 674 becomes 1011.
     */
    private void updateLayout() {
        writeMetric(LandscapeLayoutID.SCREEN_WIDTH, mScreenWidth);
        writeMetric(LandscapeLayoutID.SCREEN_HEIGHT, mScreenHeight);

        scaleMetric(LandscapeLayoutID.SPLASH_AUDIO_CONTROL_WIDTH);
        scaleMetric(LandscapeLayoutID.SPLASH_AUDIO_CONTROL_HEIGHT);

        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_CONTENT_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_CLOSE_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SIDE_MARGIN);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIPIN_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_REPLAY_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_INSTALL_MARGIN);
        scaleTextMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_SIZE);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_VIDEO_SKIP_TEXT_MARGIN_RIGHT);

        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_MASK_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_SIDE_MARGIN);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_ICON_LEFT_MARGIN);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_LEFT_MARGIN);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT);
        scaleMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH);
        scaleTextMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE);
        scaleTextMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE);
        scaleTextMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_SIZE);
        scaleTextMetric(LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_APP_COMMENT_TEXT_SIZE);
    }

    /**
     * Public and callable again on the shared instance; every call recomputes the whole table,
     * because it ends with reset followed by updateLayout.
     */
    public void init(float density,
            int width, int height) {
        mLogicalDensity = density;
        mScreenWidth = width;
        mScreenHeight = height;

        // Makes width the longer side, so 1080x1920 is treated as 1920x1080; equal sides are left
        // as they are.
        if (width < height) {
            mScreenHeight = width;
            mScreenWidth = height;
        }

        // This is the RATIO_178 value; every other branch below replaces it.
        mScalingRatio = ((double) mScreenWidth) / REF_SCREEN_WIDTH;
        mIsTablet = DeviceCapability.isTablet();

        // A zero height makes this infinite, or NaN when both sides are zero, and new BigDecimal
        // then throws NumberFormatException.
        double screenRatio = ((double) mScreenWidth) / ((double) mScreenHeight);
        // Rounding decides borderline screens: 800x480 gives 1.6667, which on its own is below
        // 1.67f, but it rounds to 1.67 and lands in RATIO_167.
        screenRatio = new BigDecimal(screenRatio).
                setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        // 1.78f and 1.67f widen to slightly below the two-digit value (1.78f is about
        // 1.77999997), and 1.60 is a double, so a rounded ratio of exactly 1.78, 1.67 or 1.60
        // still lands in that bucket. For example, 1920x1080 gives 1.78, so RATIO_178 with scale
        // 1920 / 1280 = 1.5; 1024x600 gives 1.71, so RATIO_167 with scale 1024 / 1202 ≈ 0.852; 2560x1600 gives 1.60,
        // so RATIO_16 with scale 2560 / 1152 ≈ 2.22.
        if (screenRatio >= 1.78f) {
            // Keeps the 1280-based ratio from above; reset writes no overrides for this bucket.
            mRatio = LayoutRatio.RATIO_178;
        } else if (screenRatio >= 1.67f) {
            mRatio = LayoutRatio.RATIO_167;
            mScalingRatio = (double) mScreenWidth / (double) 1202;
        } else if (screenRatio >= 1.60) {
            mRatio = LayoutRatio.RATIO_16;
            mScalingRatio = (double) mScreenWidth / (double) 1152;
        } else {
            mRatio = LayoutRatio.RATIO_15;
            mScalingRatio = (double) mScreenWidth / (double) 1080;
        }

        // Order matters: reset writes reference values for the newly chosen mRatio, then
        // updateLayout scales them with the new mScalingRatio.
        reset();
        updateLayout();
    }

    /**
     * Returns the value from the last init; for the two screen entries this is the real landscape
     * pixel size.
     */
    public int getMetric(LandscapeLayoutID id) {
        return readMetric(id);
    }

    /**
     * Same rounding-down rule as scaleMetric, for values outside the table: 100 at scale 1.5 gives
     * 150, and at 1024/1202 ≈ 0.852 gives 85.
     */
    public int applyScaling(int value) {
        return (int) Math.floor((double) value * mScalingRatio);
    }

    private int readMetric(LandscapeLayoutID id) {
        return mLayoutMetrics[id.ordinal()];
    }

    private void writeMetric(LandscapeLayoutID id, int value) {
        mLayoutMetrics[id.ordinal()] = value;
    }

    /**
     * Rounds down, so RATIO_167 at 1024 wide turns content width 1162 into 1162 × 1024 / 1202 ≈
     * 989.92, stored as 989.
     */
    private void scaleMetric(LandscapeLayoutID id) {
        int oldValue = mLayoutMetrics[id.ordinal()];
        int newValue = (int) Math.floor(oldValue * mScalingRatio);
        mLayoutMetrics[id.ordinal()] = newValue;
    }

    /**
     * Text sizes never use mScalingRatio as a direct factor: half the reference value is
     * multiplied by the display density, and this is eased further when the layout shrinks.
     */
    private void scaleTextMetric(LandscapeLayoutID id) {
        int oldValue = mLayoutMetrics[id.ordinal()];
        if (mIsTablet) {
            // Halving then doubling gives back the stored value, e.g. 32 → 16.0 → 32, so with
            // mIsTablet set the reference text size is kept.
            int newValue = (int) Math.floor(((float) oldValue / 2.0f) * 2.0f);
            mLayoutMetrics[id.ordinal()] = newValue;
        } else {
            if (mScalingRatio >= 1.0) {
                // At scale 1 or above the scale itself is ignored: 32 at density 3.0 gives 16 ×
                // 3.0 = 48.
                int newValue = (int) Math.floor(((float) oldValue / 2.0f) * mLogicalDensity);
                mLayoutMetrics[id.ordinal()] = newValue;
            } else {
                // The two averages work out to (3 + scale) / 4, so text shrinks by only a quarter
                // of the layout's shrink. At scale 0.852 the factor is 0.963, and 32 at density
                // 1.5 gives floor(16 × 1.5 × 0.963) = 23.
                double adjustRatio = (mScalingRatio + 1.0) / 2.0;
                adjustRatio = (1.0 + adjustRatio) / 2.0;
                int newValue = (int) Math.floor(((float) oldValue / 2.0f) * mLogicalDensity * adjustRatio);
                mLayoutMetrics[id.ordinal()] = newValue;
            }
        }
    }

    /**
     * The bucket chosen by the last init, or RATIO_178 if init has not run.
     */
    public LayoutRatio getRatio() {
        return mRatio;
    }

    @SuppressWarnings("unused")
    private void dumpLayout() {
        L.d("Dump layout metrics (dpi = %f, scale = %f):", mLogicalDensity, mScalingRatio);
        for (int i = 0; i < mLayoutMetrics.length; i++) {
            LandscapeLayoutID id = LandscapeLayoutID.values()[i];
            L.d("  - %s = %d", id.toString(),
                    readMetric(id));
        }
    }

}
