/*
 * Static registry that maps each ADProfile.Format ordinal to the factory that builds its ADView,
 * filled once in the static initializer for splash, stream and banner formats. getFactory looks a
 * format up by its ordinal and returns null for any format without an entry. The supported-format
 * set is derived from the same keys after registration, so adding a put to the initializer also
 * marks that format as supported.
 */
package com.torrobex.sdk.ui.view.factory;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.model.ADProfile;

public class ViewFactory {
    /**
     * Keyed by enum ordinal; both put and get use ordinal, so keys stay consistent even if the
     * enum order changes.
     */
    private static SparseArray<IADViewFactory> mViewFactory = null;

    private static SparseBooleanArray mSupportedFormats = null;

    static {
        // Each format gets one fresh factory instance; a second put with the same ordinal would
        // replace the first.
        mViewFactory = new SparseArray<IADViewFactory>();

        // splash
        mViewFactory.put(ADProfile.Format.SPLASH_IMAGE.ordinal(), new ImageADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_IMAGE_GAMECARD_PORTRAIT.ordinal(),
                new ImageGameCardPortraitADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_IMAGE_GAMECARD_LANDSCAPE.ordinal(),
                new ImageGameCardLandscapeADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_ANIMATION.ordinal(), new AnimationADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_VIDEO_STICKER.ordinal(), new VideoStickerADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_VIDEO_ENDCARD.ordinal(), new VideoEndcardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_VIDEO_SYNCHCARD.ordinal(),
                new VideoSynchcardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_VIDEO_APPCARD.ordinal(),
                new VideoAppCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_VIDEO_GAMECARD_LANDSCAPE.ordinal(),
                new VideoGameCardLandscapeADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.SPLASH_WEBVIEW.ordinal(), new WebADView.ViewFactory());

        // stream
        mViewFactory.put(ADProfile.Format.STREAM_IMAGE.ordinal(), new StreamImageADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_IMAGE_BRANDCARD.ordinal(),
                new StreamImageBrandCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_IMAGE_APPCARD.ordinal(),
                new StreamImageAppCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_ANIMATION.ordinal(), new StreamAnimationADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_ANIMATION_BRANDCARD.ordinal(),
                new StreamAnimationBrandCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_ANIMATION_APPCARD.ordinal(),
                new StreamAnimationAppCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_ANIMATION_VBRANDCARD.ordinal(),
                new StreamAnimationVBrandCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_VIDEO_APPCARD.ordinal(),new StreamVideoAppCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_VIDEO_BRANDCARD.ordinal(),
                new StreamVideoBrandCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_VIDEO_SYNCHCARD.ordinal(),
                new StreamVideoSynchCardADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.STREAM_VIDEO_PULLDOWN.ordinal(),
                new StreamVideoPullDownADView.ViewFactory());

        // banner
        mViewFactory.put(ADProfile.Format.BANNER_IMAGE.ordinal(), new BannerImageADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.BANNER_ANIMATION.ordinal(), new BannerAnimationADView.ViewFactory());
        mViewFactory.put(ADProfile.Format.BANNER_VIDEO_SYNCHCARD.ordinal(),
                new BannerVideoSynchcardADView.ViewFactory());

        // Built only after every put: each registered ordinal maps to true, and unregistered
        // formats are absent, so SparseBooleanArray.get returns its default false for them.
        mSupportedFormats = new SparseBooleanArray();
        for (int i = 0; i < mViewFactory.size(); i++) {
            mSupportedFormats.put(mViewFactory.keyAt(i), true);
        }
    }

    /**
     * Returns null for a format with no registered factory.
     */
    public static IADViewFactory getFactory(ADProfile.Format format) {
        return mViewFactory.get(format.ordinal());
    }

    /**
     * Returns the same array instance on every call, with true for each registered ordinal.
     */
    public static SparseBooleanArray getSupportFormat() {
        return mSupportedFormats;
    }

}
