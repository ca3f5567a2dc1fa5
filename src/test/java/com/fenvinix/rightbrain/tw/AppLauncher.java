/*
 * Runs the whole app under Robolectric as one test. It starts AdServiceStandIn, marks external
 * storage as mounted and registers durations for the app's raw sounds. It then launches
 * FirstActivitySplash and follows each activity it starts, in order. Time passes through run,
 * which sleeps and advances the main looper together. Each screen is drawn into a bitmap and saved
 * as a PNG. If the first launch goes straight to MainActivity, the test waits until the SDK holds
 * three splash profiles and launches again. From there it expects SplashAdActivity, closes it,
 * then expects MainActivity and taps the title screen twice.
 */
package com.fenvinix.rightbrain.tw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.fenvinix.title.TitleScreenTest;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.ui.activity.SplashAdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.AdServiceStandIn;

/**
 * Starts the app as a person would see it, with Robolectric as the Android host: the stand-ins,
 * then FirstActivitySplash as the launcher starts it, in real time, starting each activity the
 * app asks for. A fresh install shows no ad on its first start, so the app is started a second
 * time once the SDK has its ads. Saves a PNG of each screen under target/screens. Run it with
 * mvn -B test -Dtest=AppLauncher (the host's part, kept with the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Relative to the working directory, which is the project root under Maven.
     */
    private static final File SCREENS = new File("target/screens");

    private static void say(String what) {
        System.out.println("[launcher] " + what);
    }

    /** Lets time pass as on a device: the main looper runs and the clock moves in real time. */
    private static void run(long ms) throws InterruptedException {
        // Moves the looper 20 ms at a time for each 20 ms of sleep. A request that is not a
        // multiple of 20 rounds up to the next step.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static void runUntil(String what, long ms, Callable<Boolean> done) throws Exception {
        // Checks before each 100 ms step and gives up only once more than the limit has passed. A
        // limit of 5000 allows about 51 steps.
        for (long t = 0; !done.call(); t += 100) {
            if (t > ms) {
                throw new AssertionError("gave up waiting for " + what);
            }
            run(100);
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (root.getWidth() == 0) {
            // not yet on screen: lay it out at the screen's size
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            // A laid-out view is needed, because a view with zero size cannot be drawn into a
            // bitmap.
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        // Native graphics mode makes this draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file.getPath() + " (" + activity.getClass().getSimpleName() + ")");
    }

    /** The activity the app started last, started as the system would. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each started activity can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", got " + intent);
        }
        say("starting " + expected.getSimpleName());
        // setup runs create, start, postCreate, resume and visible with the app's own intent.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static FirstActivitySplash startFromLauncher() throws Exception {
        say("starting FirstActivitySplash");
        ActivityController<FirstActivitySplash> controller = Robolectric.buildActivity(FirstActivitySplash.class)
                .create().start().postCreate(null).resume();
        FirstActivitySplash splash = controller.get();
        screenshot(splash, "1-splash");
        controller.visible();
        // The splash is finished once its view with id splash becomes GONE. The lambda can use
        // splash because it is effectively final in this method.
        runUntil("the splash to fade", 5000, () -> splash.findViewById(R.id.splash).getVisibility() == View.GONE);
        say("the splash faded out");
        return splash;
    }

    @Test
    public void run() throws Exception {
        say("ad service stand-in at " + AdServiceStandIn.start());
        // StorageUtility checks this state before using external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String res = "android.resource://" + MainActivity.class.getPackage().getName() + "/";
        // The registered durations are 2000 ms for title and 150 ms for effect, each with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(res + R.raw.title), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(res + R.raw.effect), new ShadowMediaPlayer.MediaInfo(150, 0));

        FirstActivitySplash splash = startFromLauncher();
        // peek leaves the intent in the queue, so follow can still take it when an ad was ready.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            say("no ad was ready yet on this fresh install: the app went on to MainActivity");
            // Takes the MainActivity intent off the queue before the second launch.
            shadowOf(splash).getNextStartedActivity();
            // The lambda needs a variable that is effectively final, and splash is reassigned just
            // below.
            final Activity first = splash;
            runUntil("the SDK's splash ads", 30000, () -> splashAdsReady(first));
            // looking served each ad once: let their serving guard time pass
            run(1200);
            say("the SDK has synced its ads; starting the app a second time");
            splash = startFromLauncher();
        }

        // The splash that was launched last must have started the ad activity.
        ActivityController<SplashAdActivity> ad = follow(splash, SplashAdActivity.class);
        run(1500);
        screenshot(ad.get(), "2-splash-ad");
        say("closing the splash ad");
        // Closes the ad the way the back key would, then ends its lifecycle.
        ad.get().onBackPressed();
        run(200);
        ad.pause().stop().destroy();

        // The next intent on the splash's queue must now be MainActivity, or the test fails.
        ActivityController<MainActivity> main = follow(splash, MainActivity.class);
        run(1500);
        screenshot(main.get(), "3-title");
        View screen = ((android.view.ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        say("the left arrow: entry 1, sound");
        // Taps five pixels inside the arrow's corner, in the coordinates TitleScreenTest gives.
        TitleScreenTest.tap(screen, TitleScreenTest.LEFT_X + 5, TitleScreenTest.ARROW_Y + 5);
        run(1000);
        screenshot(main.get(), "4-title-sound-on");
        say("the menu word: sound off");
        TitleScreenTest.tap(screen, TitleScreenTest.WORD_X + 5, TitleScreenTest.WORD_Y + 5);
        run(1000);
        screenshot(main.get(), "5-title-sound-off");
        main.pause().stop().destroy();
        say("done");
    }

    private static boolean splashAdsReady(Activity activity) {
        java.util.ArrayList<?> ads = I2WAPIImpl.getInstance(activity).getSplashProfiles();
        // Ready only when the SDK holds exactly three splash profiles. A null list or any other
        // count keeps runUntil waiting.
        return ads != null && ads.size() == 3;
    }
}
