/*
 * Computes pixel sizes for a portrait splash image and its game card, picked by screen aspect
 * ratio and scaled to the device width. getInstance builds the single instance from an Activity's
 * display metrics. init then makes width the shorter side, picks a LayoutRatio bucket, loads base
 * values for a 720-pixel-wide reference in reset, and scales them in place in updateLayout.
 * Callers read results through getMetric, and applyScaling scales any other length by the same
 * width ratio. The metrics array is shared state, so reset must run before updateLayout, or values
 * are scaled twice or not at all.
 */
package com.torrobex.sdk.manager;

import static com.torrobex.sdk.manager.PortraitGameLayoutManager.LayoutRatio.*;
import static com.torrobex.sdk.manager.PortraitGameLayoutManager.PortraitGameLayoutID.*;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;

import java.math.BigDecimal;

public class PortraitGameLayoutManager {

  /**
   * Base values in reset are sized for this width; mScalingRatio is the actual short side divided
   * by it.
   */
  private static final int REF_SCREEN_WIDTH = 720;
  private static final LayoutRatio DEFAULT_LAYOUT_RATIO = LayoutRatio.RATIO_178;
  private static final int DEFAULT_SCREEN_WIDTH = REF_SCREEN_WIDTH;
  private static final int DEFAULT_SCREEN_HEIGHT = 1280;
  private static final float DEFAULT_LOGICAL_DENSITY = 1.0f;
  private static final double DEFAULT_SCALING_RATIO = 1;

  /**
   * Buckets of height over width rounded to two places: 1.78 and above is RATIO_178, 1.67 up to
   * that is RATIO_167, 1.60 up to that is RATIO_16, and anything below 1.60 is RATIO_15.
   */
  public static enum LayoutRatio {
    RATIO_178,
    RATIO_167,
    RATIO_16,
    RATIO_15
  }

  /**
   * Each constant's ordinal is its slot in mLayoutMetrics, and the array is sized from
   * values().length, so adding a constant also needs matching entries in reset and updateLayout.
   */
  public static enum PortraitGameLayoutID {
    SPLASH_IMAGE_BODY_WIDTH,
    SPLASH_IMAGE_BODY_HEIGHT,
    SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT,
    SPLASH_IMAGE_GAMECARD_MASK_HEIGHT,
    SPLASH_IMAGE_GAMECARD_CLOSE_SIZE,
    SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT,
    SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT,
    SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH,
    SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT,
    SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN,
    SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH,
    SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN,
    SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE,
    SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE,
    SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE
  }

  private LayoutRatio mRatio = DEFAULT_LAYOUT_RATIO;
  private float mLogicalDensity = DEFAULT_LOGICAL_DENSITY;
  private int mScreenWidth = DEFAULT_SCREEN_WIDTH;
  private int mScreenHeight = DEFAULT_SCREEN_HEIGHT;
  private double mScalingRatio = DEFAULT_SCALING_RATIO;
  /**
   * One int per PortraitGameLayoutID, indexed by ordinal; it holds base values after reset and
   * scaled pixel values after updateLayout.
   */
  private int mLayoutMetrics[] = null;
  private boolean mIsTablet = false;

  private static PortraitGameLayoutManager mInstance = null;

  private PortraitGameLayoutManager() {
    mLayoutMetrics = new int[PortraitGameLayoutID.values().length];
  }

  /**
   * Only the first call reads the activity's display metrics, so a null activity throws there.
   * Later calls return the cached instance and ignore their argument. The lock stops two threads
   * from both creating it.
   */
  public static synchronized PortraitGameLayoutManager getInstance(Activity activity) {
    if (null == mInstance) {
      mInstance = new PortraitGameLayoutManager();
      DisplayMetrics dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
      mInstance.init(dm.density, dm.widthPixels, dm.heightPixels);
    }
    return mInstance;
  }

  /**
   * Writes the RATIO_178 values first, then every other bucket overwrites all fifteen, so
   * RATIO_178 needs no branch of its own.
   */
  private void reset() {
    setLayoutMetric(SPLASH_IMAGE_BODY_WIDTH, 680);
    setLayoutMetric(SPLASH_IMAGE_BODY_HEIGHT, 1220);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT, 1100);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 180);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_CLOSE_SIZE, 110);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 120);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 150);

    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 100);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 100);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN, 30);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 490);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN, 30);

    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 32);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 30);
    setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE, 30);

    if (RATIO_167 == mRatio) {
      setLayoutMetric(SPLASH_IMAGE_BODY_WIDTH, 646);
      setLayoutMetric(SPLASH_IMAGE_BODY_HEIGHT, 1160);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT, 1045);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 171);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_CLOSE_SIZE, 105);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 114);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 143);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 95);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 95);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN, 29);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 466);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN, 29);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 30);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 29);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE, 29);
    } else if (RATIO_16 == mRatio) {
      setLayoutMetric(SPLASH_IMAGE_BODY_WIDTH, 624);
      setLayoutMetric(SPLASH_IMAGE_BODY_HEIGHT, 1120);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT, 1009);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 165);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_CLOSE_SIZE, 100);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 110);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 138);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 92);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 92);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN, 28);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 450);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN, 28);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 29);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 28);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE, 28);
    } else if (RATIO_15 == mRatio) {
      setLayoutMetric(SPLASH_IMAGE_BODY_WIDTH, 584);
      setLayoutMetric(SPLASH_IMAGE_BODY_HEIGHT, 1048);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT, 944);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_MASK_HEIGHT, 155);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_CLOSE_SIZE, 94);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT, 103);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT, 129);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH, 86);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT, 86);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN, 26);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH, 421);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN, 26);

      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE, 27);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE, 26);
      setLayoutMetric(SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE, 26);
    }
  }

  /**
   * Lengths scale linearly with width. The three text sizes go through scaleTextSize instead,
   * which applies tablet and density rules.
   */
  private void updateLayout() {
    scaleMetric(SPLASH_IMAGE_BODY_WIDTH);
    scaleMetric(SPLASH_IMAGE_BODY_HEIGHT);
    scaleMetric(SPLASH_IMAGE_GAMECARD_IMAGE_HEIGHT);
    scaleMetric(SPLASH_IMAGE_GAMECARD_MASK_HEIGHT);
    scaleMetric(SPLASH_IMAGE_GAMECARD_CLOSE_SIZE);
    scaleMetric(SPLASH_IMAGE_GAMECARD_INSTALL_HEIGHT);
    scaleMetric(SPLASH_IMAGE_GAMECARD_INFO_AREA_HEIGHT);

    scaleMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_WIDTH);
    scaleMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_HEIGHT);
    scaleMetric(SPLASH_IMAGE_GAMECARD_APP_ICON_SIDE_MARGIN);
    scaleMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_WIDTH);
    scaleMetric(SPLASH_IMAGE_GAMECARD_APP_INFO_TEXT_MARGIN);

    scaleTextSize(SPLASH_IMAGE_GAMECARD_APP_NAME_TEXT_SIZE);
    scaleTextSize(SPLASH_IMAGE_GAMECARD_APP_DESC_TEXT_SIZE);
    scaleTextSize(SPLASH_IMAGE_GAMECARD_APP_COMMENT_TITLE_TEXT_SIZE);
  }

  /**
   * Calling this again re-runs reset, so scaling restarts from the base values instead of
   * compounding on already scaled ones.
   */
  public void init(float density, int width, int height) {
    mLogicalDensity = density;
    mScreenWidth = width;
    mScreenHeight = height;

    // Landscape metrics are swapped so width is always the shorter side and the ratio below is
    // never under 1.
    if (width > height) {
      mScreenHeight = width;
      mScreenWidth = height;
    }

    // A 1080-wide screen gives 1.5, and a 540-wide screen gives 0.75.
    mScalingRatio = (double) mScreenWidth / (double) REF_SCREEN_WIDTH;

    mIsTablet = DeviceCapability.isTablet();

    double screenRatio = (double) mScreenHeight / (double) mScreenWidth;
    // Rounding happens before bucketing, so 1920/1080 = 1.7777 becomes 1.78 and lands in RATIO_178
    // rather than RATIO_167. 1280/800 = 1.6 gives RATIO_16, and 1024/768 = 1.33 gives RATIO_15.
    screenRatio = new BigDecimal(screenRatio).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    if (screenRatio >= 1.78f) {
      mRatio = RATIO_178;
    } else if (screenRatio >= 1.67f) {
      mRatio = RATIO_167;
    } else if (screenRatio >= 1.60) {
      mRatio = RATIO_16;
    } else {
      mRatio = RATIO_15;
    }

    reset();
    updateLayout();
  }

  public int getMetric(PortraitGameLayoutID id) {
    return getLayoutMetric(id);
  }

  /**
   * Uses the same floor as scaleMetric, so 100 at ratio 1.5 gives 150 and 33 at ratio 0.75 gives
   * 24, not 25.
   */
  public int applyScaling(int len) {
    return (int) Math.floor(len * mScalingRatio);
  }

  private int getLayoutMetric(PortraitGameLayoutID id) {
    return mLayoutMetrics[id.ordinal()];
  }

  private void setLayoutMetric(PortraitGameLayoutID id, int value) {
    mLayoutMetrics[id.ordinal()] = value;
  }

  /**
   * Floors rather than rounds, so a result never exceeds the exact scaled value; 680 at ratio 1.5
   * gives 1020.
   */
  private void scaleMetric(PortraitGameLayoutID id) {
    int oldValue = mLayoutMetrics[id.ordinal()];
    int newValue = (int) Math.floor(oldValue * mScalingRatio);
    mLayoutMetrics[id.ordinal()] = newValue;
  }

  /**
   * Each text size is half its base value times a factor. On tablets the factor is a fixed 2, so
   * the base value comes back unchanged (32 stays 32), whatever the density or width.
   */
  private void scaleTextSize(PortraitGameLayoutID id) {
    int oldValue = mLayoutMetrics[id.ordinal()];
    if (mIsTablet) {
      int newValue = (int) Math.floor((oldValue / 2f) * 2);
      mLayoutMetrics[id.ordinal()] = newValue;
    } else if (mScalingRatio >= 1) {
      int newValue = (int) Math.floor((oldValue / 2f) * mLogicalDensity);
      mLayoutMetrics[id.ordinal()] = newValue;
    } else {
      // The two steps move a small width ratio three quarters of the way toward 1. For example,
      // 0.75 becomes 0.875 and then 0.9375, so 32 at density 1.5 gives 16 * 1.5 * 0.9375 = 22.5,
      // floored to 22.
      double adjustRatio = (mScalingRatio + 1) / 2f; // to slow down the shrinking ratio
      adjustRatio = (1 + adjustRatio) / 2f; // to slow down the shrinking ratio
      int newValue = (int) Math.floor((oldValue / 2f) * mLogicalDensity * adjustRatio);
      mLayoutMetrics[id.ordinal()] = newValue;
    }
  }

  /**
   * Returns the bucket chosen by the last init; an instance from getInstance has always been
   * through init.
   */
  public LayoutRatio getRatio() {
    return mRatio;
  }

  /**
   * Logs density and scaling ratio, then every metric by enum name in ordinal order, showing
   * values as they are now, whether base or scaled.
   */
  private void dumpLayout() {
    L.d("Dump layout metrics (dpi = %f, scale = %f):", mLogicalDensity, mScalingRatio);
    for (int i = 0; i < mLayoutMetrics.length; ++i) {
      PortraitGameLayoutID id = PortraitGameLayoutID.values()[i];
      L.d("  - %s = %d", id.toString(), getLayoutMetric(id));
    }
  }
}
