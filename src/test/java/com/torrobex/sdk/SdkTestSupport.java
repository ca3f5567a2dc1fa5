/*
 * Shared helpers for the SDK tests. freshProcess starts AdServiceStandIn, marks external storage
 * mounted and nulls the static singletons through reflection, so each test's application builds
 * its own SDK. dataManager and drainScheduler reach private fields of the I2WAPIImpl singleton, so
 * they only work once init has created it. waitFor is the loop that all the waits go through: it
 * alternates idling the main looper, checking a condition, sleeping in real time and advancing the
 * looper clock, until the condition holds or a wall-clock timeout passes.
 */
package com.torrobex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torrobex.sdk.core.I2WAPIImpl;

import java.util.concurrent.Callable;

import standin.AdServiceStandIn;

/**
 * Test helpers: a fresh SDK process for each test against the ad service stand-in, and waiting
 * while the main looper runs.
 */
public class SdkTestSupport {

    /** Starts the stand-in and forgets the SDK singletons of an earlier test's application. */
    public static String freshProcess() throws Exception {
        // The service's base address is passed back to the caller unchanged.
        String base = AdServiceStandIn.start();
        // Robolectric reports whatever external storage state is set here. The SDK's metadata and
        // creative files go to storage, so it is marked mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.lang.reflect.Field old = I2WAPIImpl.class.getDeclaredField("mInstance");
        old.setAccessible(true);
        // The old instance has to be read before it is cleared, because after that the reference
        // is gone.
        if (old.get(null) != null) {
            // the earlier process's debug connection ends with it
            ((I2WAPIImpl) old.get(null)).setDebug(false);
        }
        // Nulling each static mInstance makes the next getInstance build a new object for the
        // current test's application.
        clear(I2WAPIImpl.class, "mInstance");
        clear(I2WAPI.class, "mInstance");
        clear(com.torrobex.sdk.manager.LayoutManager.class, "mInstance");
        clear(com.torrobex.sdk.manager.AssetsManager.class, "mInstance");
        return base;
    }

    /** The SDK's DataManager in this process. */
    public static com.torrobex.sdk.manager.DataManager dataManager() throws Exception {
        java.lang.reflect.Field f = I2WAPIImpl.class.getDeclaredField("mDataManager");
        f.setAccessible(true);
        // getInstance(null) is used only to reach the instance that init already made, and its
        // private mDataManager is read from it.
        return (com.torrobex.sdk.manager.DataManager) f.get(I2WAPIImpl.getInstance(null));
    }

    /** Waits until the SDK has the placement hierarchy and the stand-in's ads of these ids READY. */
    public static void waitForReady(final int... adids) throws Exception {
        waitFor("the ads READY", 20000, () -> {
            // Nothing counts as ready before the placement hierarchy exists. With no ids given,
            // the hierarchy alone is enough.
            if (dataManager().getPlacementHierarchy() == null) return false;
            for (int adid : adids) {
                com.torrobex.sdk.model.ADProfile p = dataManager().getADProfile(adid);
                // A missing profile and one in any other status both keep the wait going.
                if (p == null || p.getStatus() != com.torrobex.sdk.model.ADProfile.Status.READY) return false;
            }
            return true;
        });
    }

    /** Waits until the SDK's scheduler thread has handled what was sent to it so far. */
    public static void drainScheduler() throws Exception {
        java.lang.reflect.Field f = I2WAPIImpl.class.getDeclaredField("mScheduler");
        f.setAccessible(true);
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        ((com.torrobex.sdk.core.Scheduler) f.get(I2WAPIImpl.getInstance(null))).getHandler().post(done::countDown);
        waitFor("the scheduler", 5000, () -> done.getCount() == 0);
    }

    private static void clear(Class<?> c, String field) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // The field is static, so both the receiver and the new value are null.
        f.set(null, null);
    }

    /**
     * Runs the main looper and the clock (which delayed posts on every looper go by) until the
     * condition holds, failing after timeoutMs.
     */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not the looper clock that idleFor moves.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs whatever is due on the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds at the last
            // round still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Real sleep gives background threads time to run. Advancing the clock 50 ms then
            // brings delayed posts due, so a 5000 ms timeout allows at most about 100 rounds.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }
}
