/*
 * Builds every ad format that ViewFactory has a factory for into a layout of a Robolectric
 * activity, and checks the view shown, a single start, and that clicks reach the listener. It then
 * covers game cards, unsupported formats, views missing assets or started out of order, video
 * surfaces and player errors, and layout ratios. profile() makes an ADProfile from JSON holding
 * every image, text, tag and video asset, and writes a 64x64 PNG for each image asset into the
 * creative folder. built() makes the view for the container that containerOf picks and builds it
 * into a fresh content view, while mStarts and mClicks count listener calls.
 */
package com.torrobex.sdk.ui.view.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.SdkTestSupport;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.manager.LandscapeLayoutManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.manager.PortraitGameLayoutManager;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Format;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.utility.StorageUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.AdServiceStandIn;

/**
 * Every format ViewFactory registers, built into a container with its creatives on disk.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFactoryTest {

    /**
     * Image asset keys; profile() writes a PNG for each one not named in leftOut.
     */
    private static final String[] IMAGES = { "image1", "image2", "image3", "endcard1", "endcard2", "endcard3",
            "cover", "icon", "icon1", "icon2", "icon3", "icon4", "app_icon", "main_image", "action_button" };
    /**
     * Text asset keys, each holding its own key as its text, so the game card's name reads
     * "app_name".
     */
    private static final String[] TEXTS = { "info", "app_name", "app_description", "title1", "desc1", "title2",
            "desc2", "title3", "desc3", "title4", "desc4" };

    private Activity mActivity;
    private int mStarts;
    private int mClicks;

    /**
     * Only onStart and onClick are counted; the other callbacks do nothing.
     */
    private final IADViewFactory.ADViewListener mListener = new IADViewFactory.ADViewListener() {
        public void onStart() { mStarts++; }
        public void onStop() { }
        public void onClick() { mClicks++; }
        public void onMute() { }
        public void onUnmute() { }
        public void onReplay() { }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.freshProcess();
        AdServiceStandIn.up = false;
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A profile of the format holding every asset, its images written where the Prefetcher puts them. */
    private ADProfile profile(int adid, Format format) throws Exception {
        // Both presentation times are 0 unless a caller passes its own effect setting.
        return profile(adid, format, new JSONObject().put("presentation_time1", 0).put("presentation_time2", 0));
    }

    /** The same, with these effect settings and without the assets named. */
    private ADProfile profile(int adid, Format format, JSONObject effect, String... leftOut) throws Exception {
        JSONObject assets = new JSONObject();
        for (String key : IMAGES) {
            // Width and height 64 match the bitmaps written after parsing.
            assets.put(key, new JSONObject().put("type", "image").put("url", "http://127.0.0.1:1/" + key + ".png")
                    .put("size", 1).put("width", 64).put("height", 64).put("updated_time", 1));
        }
        for (String key : TEXTS) {
            assets.put(key, new JSONObject().put("type", "text").put("text", key));
        }
        assets.put("tag", new JSONObject().put("type", "text").put("text", "<html><body>ad</body></html>"));
        assets.put("video", new JSONObject().put("type", "video").put("url", "http://127.0.0.1:1/v.mp4")
                .put("size", 1).put("width", 640).put("height", 360).put("duration", 9000).put("updated_time", 1));
        // JSONObject.remove ignores a key that isn't there, so a leftOut name outside the lists
        // has no effect.
        for (String key : leftOut) {
            assets.remove(key);
        }
        JSONObject json = new JSONObject().put("adid", adid).put("updated_time", 1).put("price_type", "CLASS1_CPM")
                .put("format", format.toString()).put("placement_group", "G").put("global_capped", false)
                .put("impression_setting", new JSONObject())
                .put("delivery_setting", new JSONObject().put("start_date", 1).put("end_date", 4100000000L)
                        .put("time_slots", "111111111111111111111111").put("impressions", 1))
                .put("action_setting", new JSONObject())
                .put("effect_setting", effect)
                .put("assets", assets);
        ADProfile p = ADProfile.parse(json);
        // Only image assets get a file. The video file is never written, and play() registers its
        // path with ShadowMediaPlayer instead.
        for (ADProfile.AssetKey key : p.getAssets().getAssetKeys()) {
            ADProfile.Asset a = p.getAssets(key);
            if (a instanceof ADProfile.ImageAsset) {
                android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).compress(
                        android.graphics.Bitmap.CompressFormat.PNG, 100,
                        new FileOutputStream(StorageUtility.getCreativeFolder() + ((ADProfile.ImageAsset) a).getFileName()));
            }
        }
        return p;
    }

    /**
     * Picks the container by the format's name first: any STREAM format goes in a stream and any
     * BANNER format in a banner. Landscape formats and the portrait game card take a splash, and
     * the rest a multi-offer. STREAM_VIDEO_SYNCHCARD, for example, gives STREAM before the
     * landscape check is made.
     */
    private static PlacementType containerOf(Format f) {
        String name = f.toString();
        if (name.startsWith("STREAM")) return PlacementType.STREAM;
        if (name.startsWith("BANNER")) return PlacementType.BANNER;
        if (Format.isLandScapeFormat(f) || f == Format.SPLASH_IMAGE_GAMECARD_PORTRAIT) return PlacementType.SPLASH;
        return PlacementType.MULTIOFFER;
    }

    /**
     * The checks run in this order, so SPLASH_WEBVIEW expects a WebView whatever hasVideoContent
     * says of it, every other video format expects a TextureView, and the rest expect an
     * ImageView.
     */
    private static Class<?> expectedView(Format f) {
        if (f == Format.SPLASH_WEBVIEW) return WebView.class;
        if (Format.hasVideoContent(f)) return TextureView.class;
        return ImageView.class;
    }

    /**
     * Searches depth-first, parent before children. A view matches when it is of the type and, if
     * a listener is given, carries that very object as its click listener. Gives null when nothing
     * matches.
     */
    private static View find(View root, Class<?> type, View.OnClickListener listener) {
        if (type.isInstance(root) && (listener == null || shadowOf(root).getOnClickListener() == listener)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), type, listener);
                if (v != null) return v;
            }
        }
        return null;
    }

    @Test
    public void everyRegisteredFormatBuildsStartsOnceAndReportsClicks() throws Exception {
        // Each built format takes the next ad id, so no two profiles share one.
        int adid = 1;
        for (Format format : Format.values()) {
            // Formats without a factory are skipped here; the unsupported-format test covers them.
            if (ViewFactory.getFactory(format) == null) {
                continue;
            }
            mStarts = 0;
            mClicks = 0;
            ADView view = built(profile(adid++, format));
            // built() set the layout as the content view, so the search runs from the window's
            // decor view.
            View layout = mActivity.getWindow().getDecorView();

            assertNotNull(format + " shows its " + expectedView(format).getSimpleName(),
                    find(layout, expectedView(format), null));
            assertTrue(format + " starts", view.start());
            // A second start returns false and must not call onStart again.
            assertFalse(view.start());
            assertEquals(format + " reports onStart once", 1, mStarts);
            // a web ad reports clicks through the links it follows, not a click listener
            if (format != Format.SPLASH_WEBVIEW) {
                // The clickable view is the one carrying the ADView's own mListener, not the
                // test's listener, and clicking it must still reach onClick once.
                View clickable = find(layout, View.class, view.mListener);
                assertNotNull(format + " has a clickable ad", clickable);
                clickable.performClick();
                assertEquals(format + " reports the click", 1, mClicks);
            }
            // Stopped before the next format's layout replaces this one.
            view.stop();
        }
    }

    @Test
    public void gameCardsShowTheAppAndAnInstallButtonThatReportsTheClick() throws Exception {
        for (Format format : new Format[] { Format.SPLASH_IMAGE_GAMECARD_PORTRAIT, Format.SPLASH_IMAGE_GAMECARD_LANDSCAPE }) {
            mClicks = 0;
            // Built straight into a detached RelativeLayout with a splash container; the window
            // plays no part here.
            ADView view = ViewFactory.getFactory(format).make(mActivity, PlacementType.SPLASH, profile(50, format), mListener);
            RelativeLayout layout = new RelativeLayout(mActivity);
            view.build(layout);
            // The first TextView in the tree carries the app_name text asset.
            android.widget.TextView name = (android.widget.TextView) find(layout, android.widget.TextView.class, null);
            assertEquals("app_name", name.getText().toString());
            // the install button, then the close button
            List<View> buttons = new java.util.ArrayList<View>();
            // Only direct children of the layout are scanned, in child order, so the install
            // button is the first ImageButton found.
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof ImageButton) buttons.add(layout.getChildAt(i));
            }
            assertEquals(2, buttons.size());
            buttons.get(0).performClick();
            assertEquals(1, mClicks);
        }
    }

    @Test
    public void unregisteredFormatsAreNotSupportedAndDataManagerLeavesTheirAdsOut() throws Exception {
        // The support set is indexed by Format ordinal: SPLASH_VIDEO_ROTATE and UNKNOWN are off,
        // and SPLASH_IMAGE is on.
        assertFalse(ViewFactory.getSupportFormat().get(Format.SPLASH_VIDEO_ROTATE.ordinal()));
        assertFalse(ViewFactory.getSupportFormat().get(Format.UNKNOWN.ordinal()));
        assertTrue(ViewFactory.getSupportFormat().get(Format.SPLASH_IMAGE.ordinal()));

        DataManager dm = new DataManager(mActivity, new MessageCenter());
        JSONArray items = new JSONArray().put(profile(7, Format.SPLASH_IMAGE).getJSON())
                .put(profile(8, Format.SPLASH_VIDEO_ROTATE).getJSON());
        // Both ads come in one list of count 2, and only the one whose format is supported can be
        // looked up afterwards.
        dm.setAdList(new JSONObject().put("count", 2).put("items", items));
        assertNotNull(dm.getADProfile(7));
        assertNull(dm.getADProfile(8));
    }

    /** The profile's view, built into a fresh content view. */
    private ADView built(ADProfile profile) {
        ADView view = ViewFactory.getFactory(profile.getFormat()).make(mActivity, containerOf(profile.getFormat()), profile, mListener);
        if (view instanceof StreamADView) {
            // as InstreamADView hands its row over
            ((StreamADView) view).setTransientProperties(
                    new com.torrobex.sdk.ui.helper.StreamHelper.TransientProperties("list", 3, 1));
        }
        RelativeLayout layout = new RelativeLayout(mActivity);
        // The layout is attached to the activity before build, so find() can reach it from the
        // decor view.
        mActivity.setContentView(layout);
        view.build(layout);
        return view;
    }

    /** Plays the profile's video through the view's player, as the view's start does. */
    private void play(ADView view, ADProfile profile) {
        // The path only keys the media info below, whose 9000 ms matches the asset's duration.
        String path = StorageUtility.getCreativeFolder() + ((ADProfile.VideoAsset) profile.getAssets(ADProfile.AssetKey.VIDEO)).getFileName();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(9000, 0));
        // The main looper is idled right after, so the callbacks the shadow player posted run
        // before the caller goes on.
        view.mMediaPlayer.playVideo(view.mPlayerToken, profile, null, 0f, path, false, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the video, ticks it to 3 s and back to 1 s, then cancels it. */
    private void playAndRewind(StreamVideoSynchCardADView view, ADProfile profile) {
        play(view, profile);
        // Ticking to 3000 ms and then back to 1000 ms is the rewind, and both ticks must be
        // handled.
        assertTrue(view.onAnimationTick(3000));
        assertTrue(view.onAnimationTick(1000));
        view.mMediaPlayer.cancelVideo(view.mPlayerToken);
    }

    /** Starts the animation and lets its timer run past a 2 ms display time. */
    private static void runPastDisplayTime(ADView animation) throws InterruptedException {
        assertTrue(animation.start());
        // Lets 50 ms pass in real time, then advances the main looper by 1 s so the posted display
        // and transition steps run.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        animation.stop();
    }

    @Test
    public void viewsLackingAssetsStartedEarlyRewoundOrReplayedKeepRunning() throws Exception {
        // no frame images: the display time passes with nothing to show
        ADView animation = built(profile(70, Format.SPLASH_ANIMATION,
                new JSONObject().put("display_time", 1).put("transition_time", 1), "image1", "image2", "image3"));
        runPastDisplayTime(animation);
        // the cover is optional
        built(profile(71, Format.SPLASH_VIDEO_APPCARD, new JSONObject(), "cover"));

        // the video rewinds before its first card is due
        ADProfile synch = profile(72, Format.STREAM_VIDEO_SYNCHCARD, new JSONObject().put("presentation_time1", 5000));
        StreamVideoSynchCardADView view = (StreamVideoSynchCardADView) built(synch);
        // The video is stopped before any play, then played and rewound while the first card is
        // due only at 5000 ms.
        view.onVideoStop();
        playAndRewind(view, synch);

        // started before they are built, which the base class lets pass
        for (Format format : new Format[] { Format.SPLASH_ANIMATION, Format.STREAM_ANIMATION, Format.STREAM_ANIMATION_VBRANDCARD }) {
            // Each view is made and started without build(), then run past its display time.
            runPastDisplayTime(ViewFactory.getFactory(format).make(mActivity, containerOf(format),
                    profile(73, format, new JSONObject().put("display_time", 1).put("transition_time", 1)), mListener));
        }

        // synch cards with no end card start, stop and rewind
        VideoSynchcardADView cardless = (VideoSynchcardADView) built(profile(74, Format.SPLASH_VIDEO_SYNCHCARD,
                new JSONObject(), "endcard1", "endcard2", "endcard3"));
        // Card start and stop with no end card at all must pass without error.
        cardless.onVideoStart();
        cardless.onVideoStop();
        ADProfile streamProfile = profile(75, Format.STREAM_VIDEO_SYNCHCARD, new JSONObject(), "endcard1", "endcard2", "endcard3");
        StreamVideoSynchCardADView streamCardless = (StreamVideoSynchCardADView) built(streamProfile);
        streamCardless.onVideoStart();
        streamCardless.onVideoStop();
        playAndRewind(streamCardless, streamProfile);

        // a replay after the last card's flip, with the first card due later: the white backing is hidden again
        ADProfile twoCards = profile(76, Format.SPLASH_VIDEO_SYNCHCARD,
                new JSONObject().put("presentation_time1", 1000).put("presentation_time2", 2000), "endcard3");
        VideoSynchcardADView flipped = (VideoSynchcardADView) built(twoCards);
        play(flipped, twoCards);
        // 1500 ms passes the first card's 1000 ms and 2500 ms passes the second's 2000 ms, so the
        // last card has flipped.
        assertTrue(flipped.onAnimationTick(1500));
        assertTrue(flipped.onAnimationTick(2500));
        // The content frame's first child is the RelativeLayout that built() set.
        ViewGroup layout = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        View white = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The white backing is taken as the last direct child whose class is exactly View, not
            // a subclass.
            if (layout.getChildAt(i).getClass() == View.class) white = layout.getChildAt(i);
        }
        assertEquals(View.VISIBLE, white.getVisibility());
        flipped.onVideoStart();
        // Replaying before the first card is due hides the backing again.
        assertEquals(View.INVISIBLE, white.getVisibility());
        flipped.mMediaPlayer.cancelVideo(flipped.mPlayerToken);
    }

    @Test
    public void videoSurfacesAreReleasedWithTheirTextureAndUnreadableVideosReportAnError() throws Exception {
        int adid = 80;
        for (Format format : new Format[] { Format.SPLASH_VIDEO_ENDCARD, Format.STREAM_VIDEO_SYNCHCARD }) {
            ADView view = built(profile(adid++, format));
            TextureView texture = (TextureView) find(mActivity.getWindow().getDecorView(), TextureView.class, null);
            // A SurfaceTexture is handed to the texture's listener as if a 64x64 surface came up,
            // so the view makes its Surface. Destroying it must release that Surface and clear the
            // availability flag.
            SurfaceTexture st = new SurfaceTexture(0);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 64, 64);
            // Video splash views keep the surface in VideoView, and stream views keep it in
            // StreamADView.
            Surface surface = view instanceof VideoView ? ((VideoView) view).mSurface : ((StreamADView) view).mSurface;
            assertTrue(texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(st));
            assertFalse(format + " releases its surface", surface.isValid());
            assertFalse(view instanceof VideoView ? ((VideoView) view).mIsSurfaceTextureAvailable
                    : ((StreamVideoADView) view).mIsSurfaceTextureAvailable);
        }

        final int[] errors = new int[1];
        MediaController player = new MediaController(mActivity);
        // The path names no file. The error listener must have been called once by the time
        // playVideo returns, with no looper idling, and token t must be left not playing.
        player.playVideo("t", profile(90, Format.SPLASH_VIDEO_ENDCARD), null, 0f, "/nowhere/v.mp4", false, null, null,
                new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        errors[0]++;
                        return true;
                    }
                });
        assertEquals(1, errors[0]);
        assertFalse(player.isPlaying("t"));
    }

    @Test
    public void sixteenByTenScreensTakeTheirOwnLayoutAndGameCardCloseButtonsScale() throws Exception {
        LayoutManager portrait = LayoutManager.getInstance(mActivity);
        LandscapeLayoutManager landscape = LandscapeLayoutManager.getInstance(mActivity);
        PortraitGameLayoutManager game = PortraitGameLayoutManager.getInstance(mActivity);
        try {
            // 1200x1920 portrait and 2560x1600 landscape are both 1.6 to 1 (1920/1200 = 2560/1600
            // = 1.6), so all three managers pick RATIO_16.
            portrait.init(2f, 1200, 1920);
            landscape.init(2f, 2560, 1600);
            game.init(2f, 1200, 1920);
            assertEquals(LayoutManager.LayoutRatio.RATIO_16, portrait.getRatio());
            assertEquals(LandscapeLayoutManager.LayoutRatio.RATIO_16, landscape.getRatio());
            assertEquals(PortraitGameLayoutManager.LayoutRatio.RATIO_16, game.getRatio());

            // A 1920x1080 landscape screen at density 2 gives the game card close button a width
            // of 165.
            landscape.init(2f, 1920, 1080);
            assertEquals(165, landscape.getMetric(LandscapeLayoutManager.LandscapeLayoutID.SO_LANDSCAPE_SPLASH_IMAGE_GAMECARD_CLOSE_WIDTH));
        } finally {
            // Whatever the assertions do, the three managers are put back on the activity's own
            // display metrics, so code after this test doesn't see the sizes set here.
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            portrait.init(dm.density, dm.widthPixels, dm.heightPixels);
            landscape.init(dm.density, dm.widthPixels, dm.heightPixels);
            game.init(dm.density, dm.widthPixels, dm.heightPixels);
        }
    }
}
