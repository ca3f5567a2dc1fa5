/*
 * Loads image drawables from files in the storage assets folder through a lazily created
 * singleton. Decoded bitmaps are kept in an LRU cache sized to one eighth of the VM heap limit.
 * getThemeDrawable returns a new Drawable on each call, but every one wraps the same cached
 * Bitmap. A cache miss, or a recycled bitmap, makes it decode the file again. Nine-patch files are
 * detected by their embedded chunk and wrapped as NinePatchDrawable. On API 10 and below,
 * clearCache recycles the bitmap, so drawables already returned for that name share a recycled
 * bitmap.
 */
package com.torrobex.sdk.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

public class AssetsManager {

    public static final String ASSET_BUTTON_CLOSE_NORMAL = "btn_close_nm.png";
    public static final String ASSET_BUTTON_CLOSE_ACTIVE = "btn_close_at.png";
    public static final String ASSET_LANDSCAPE_BUTTON_CLOSE_NORMAL = "btn_landscape_close_nm.png";
    public static final String ASSET_LANDSCAPE_BUTTON_CLOSE_ACTIVE = "btn_landscape_close_at.png";
    public static final String ASSET_PORTRAIT_IMAGE_GAMECARD_BUTTON_CLOSE_NORMAL = "btn_protrait_image_gamecard_close_nm.png";
    public static final String ASSET_PORTRAIT_IMAGE_GAMECARD_BUTTON_CLOSE_ACTIVE = "btn_protrait_image_gamecard_close_at.png";

    public static final String ASSET_BUTTON_PLAY_NORMAL = "btn_play_nm.png";
    public static final String ASSET_BUTTON_PLAY_ACTIVE = "btn_play_at.png";
    public static final String ASSET_LANDSCAPE_BUTTON_PLAY_NORMAL = "btn_landscape_replay_nm.png";
    public static final String ASSET_LANDSCAPE_BUTTON_PLAY_ACTIVE = "btn_landscape_replay_at.png";
    public static final String ASSET_LANDSCAPE_BUTTON_SKIPIN_NORMAL = "btn_landscape_skip_in.png";
    public static final String ASSET_LANDSCAPE_BUTTON_INSTALL_NORMAL = "btn_landscape_video_install_android_nm.png";
    public static final String ASSET_LANDSCAPE_BUTTON_INSTALL_ACTIVE = "btn_landscape_video_install_android_at.png";
    public static final String ASSET_LANDSCAPE_BUTTON_IMAGE_GAMECARD_INSTALL_NORMAL = "btn_landscape_image_gamecard_install_android_nm.png";
    public static final String ASSET_LANDSCAPE_BUTTON_IMAGE_GAMECARD_INSTALL_ACTIVE = "btn_landscape_image_gamecard_install_android_at.png";

    public static final String ASSET_MASK = "bg_mask.9.png";
    public static final String ASSET_STREAM_BACKGROUND = "img_bg.9.png";
    public static final String ASSET_BUTTON_STREAM_AUDIO_ON = "btn_audio_on.png";
    public static final String ASSET_BUTTON_STREAM_AUDIO_OFF = "btn_audio_off.png";
    public static final String ASSET_BUTTON_STREAM_DOWNLOAD_NORMAL = "btn_download_nm.jpg";
    public static final String ASSET_BUTTON_STREAM_DOWNLOAD_ACTIVE = "btn_download_at.jpg";

    public static final String ASSET_BUTTON_SPLASH_AUDIO_ON = "splash_btn_audio_on.png";
    public static final String ASSET_BUTTON_SPLASH_AUDIO_OFF = "splash_btn_audio_off.png";
    public static final String ASSET_BUTTON_SPLASH_DOWNLOAD_NORMAL = "splash_btn_download_nm.jpg";
    public static final String ASSET_BUTTON_SPLASH_DOWNLOAD_ACTIVE = "splash_btn_download_at.jpg";

    public static final String ASSET_BUTTON_IMAGE_GAMECARD_INSTALL_NORMAL = "btn_protrait_image_gamecard_android_nm.png";
    public static final String ASSET_BUTTON_IMAGE_GAMECARD_INSTALL_ACTIVE = "btn_protrait_image_gamecard_android_at.png";
    public static final String ASSET_IMAGE_GAMECARD_MASK = "image_gamecard_mask.9.png";
    public static final String ASSET_LANDSCAPE_IMAGE_GAMECARD_MASK = "image_landscape_gamecard_mask.9.png";

    public static final String ASSET_MASK_TOP = "mask_top_.9.png";
    public static final String ASSET_MASK_BOTTOM = "mask_bottom_.9.png";

    public static final String ASSET_FLIP_PADDING = "apple_daily_cover.jpg";
    public static final String ASSET_TOPBAR_16 = "ddad_topbar.jpg";
    public static final String ASSET_TOPBAR_167 = "ddad_topbar.167.jpg";
    public static final String ASSET_TOPBAR_15 = "ddad_topbar.15.jpg";
    public static final String ASSET_TOPBAR_178 = "ddad_topbar.178.jpg";

    public static final String ASSET_PAGE_INDEX_INACTIVE = "page_index_gray.png";
    public static final String ASSET_PAGE_INDEX_ACTIVE = "page_index_white.png";

    static final int GOLDEN_WIDTH = 768;
    static final int GOLDEN_HEIGHT = 1280;

    /**
     * Set on the first getInstance call and returned unchanged after that.
     */
    private static AssetsManager mInstance = null;

    /**
     * The activity argument is never read; only the assets folder path and the cache are set up.
     */
    private AssetsManager(Activity activity) {
        mAssetsRoot = StorageUtility.getAssetsFolder();

        /* Set the memory capacity of LRU cache */
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        final int cacheSize = maxMemory / 8;

        mCache = new LruCache<String, DrawableHolder>(cacheSize) {

            @Override
            protected int sizeOf(String key, DrawableHolder value) {
                // The result must be in bytes to match the budget. A 768-pixel-wide bitmap at 4
                // bytes per pixel has 3,072 row bytes, so 1,280 rows count as 3,932,164 bytes with
                // the extra 4.
                return value.mBitmap.getRowBytes() * value.mBitmap.getHeight() + 4;
            }
        };
    }

    /**
     * Later calls return the existing instance whatever activity they pass.
     */
    public static AssetsManager getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new AssetsManager(activity);
        }

        return mInstance;
    }

    /**
     * Instance initializers run before the constructor body, so these null defaults do not
     * overwrite what the constructor assigns. getThemeDrawable joins this path directly to the
     * name, so the path must end with a separator.
     */
    private String mAssetsRoot = null;
    private LruCache<String, DrawableHolder> mCache = null;

    /**
     * Keeps the nine-patch flag next to the bitmap, so a cache hit can choose the drawable type
     * without inspecting the chunk again.
     */
    class DrawableHolder {

        public DrawableHolder(boolean isNinePatch, Bitmap bitmap) {
            mIsNinePatch = isNinePatch;
            mBitmap = bitmap;
        }

        public boolean mIsNinePatch;
        public Bitmap mBitmap;
    }

    /**
     * Removing a name that is not cached does nothing.
     */
    public void clearCache(String name) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && null != mCache.get(name)) {
            mCache.get(name).mBitmap.recycle();
        }

        mCache.remove(name);
    }

    public Drawable getThemeDrawable(String name) {

        Drawable result = null;
        DrawableHolder holder = mCache.get(name);

        // A recycled bitmap cannot be drawn, so its stale entry is removed and the file is decoded
        // again below.
        if (null == holder || holder.mBitmap.isRecycled()) {
            clearCache(name);
        } else {
            if (holder.mIsNinePatch) {
                // The chunk is read again from the cached bitmap, and the empty Rect gives zero
                // padding.
                result = new NinePatchDrawable(holder.mBitmap, holder.mBitmap.getNinePatchChunk(), new Rect(), null);
            } else {
                // This constructor takes no Resources, so no display-density scaling is applied.
                result = new BitmapDrawable(holder.mBitmap);
            }

            return result;
        }

        try {

            // decodeFile returns null for a missing or undecodable file. The next line then throws
            // a NullPointerException, which is caught below, so the method returns null and caches
            // nothing.
            Bitmap bmp = BitmapFactory.decodeFile(mAssetsRoot + name);
            byte[] chunk = bmp.getNinePatchChunk();
            // A null chunk, as in plain PNG or JPEG files, fails this check and leads to a
            // BitmapDrawable.
            boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);

            if (isNinePatch) {
                result = new NinePatchDrawable(bmp, chunk, new Rect(), null);
            } else {
                result = new BitmapDrawable(bmp);
            }

            // The entry is added only after a successful decode. put measures it with sizeOf and
            // may evict the least recently used entries.
            mCache.put(name, new DrawableHolder(isNinePatch, bmp));

        } catch (Exception e) {
            // The error is logged and null is returned.
            L.e(e);
        }

        return result;
    }
}
