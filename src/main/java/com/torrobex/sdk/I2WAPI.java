/*
 * Singleton front end that the app calls. init builds I2WAPIImpl; the other instance calls forward
 * to it only after init has run and otherwise do nothing. startAd asks the implementation for
 * splash profiles and drives a SplashAD, sending either its close or its load failure into a
 * single onDone on the main thread. The static life-cycle calls get I2WAPIImpl from the given
 * context themselves, so they work even before init.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.model.ADProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The SDK's public face for the app: start-up, debugging, event tracking, the open splash ad and
 * the activity life cycle.
 */
public class I2WAPI {

    public interface OnAdFinishHandler {
        public void onDone();
    }

    private static I2WAPI mInstance = null;

    /**
     * Weak, so the SDK does not keep the activity alive after it finishes; startAd then gets null
     * and skips the ad.
     */
    private WeakReference<Activity> mActivity = null;
    private I2WAPIImpl mImpl = null;
    private String mSenderID = null;

    public static synchronized I2WAPI getInstance() {
        if (mInstance == null) {
            mInstance = new I2WAPI();
        }
        return mInstance;
    }

    /**
     * Starts the SDK. An activity passed here is kept, weakly, to start the splash ad from.
     */
    public void init(Context context) {
        if (context instanceof Activity) {
            // An application context leaves mActivity as it was, so startAd can show ads only
            // after init has been called with an activity.
            mActivity = new WeakReference<Activity>((Activity) context);
        }
        mImpl = I2WAPIImpl.getInstance(context);
    }

    public void setDebug(boolean debug) {
        if (mImpl != null) {
            mImpl.setDebug(debug);
        }
    }

    /**
     * Keeps the push sender id; no push service is part of this build.
     */
    public void registerGCM(String senderID) {
        mSenderID = senderID;
    }

    public void trackEvent(String eventType) {
        if (mImpl != null) {
            mImpl.trackEvent(eventType);
        }
    }

    /**
     * Shows the ready open-splash ads, then calls handler.onDone() once, on the main thread. When
     * no ad can be shown, the SDK not started among the reasons, onDone runs at once.
     */
    public void startAd(final OnAdFinishHandler handler) {
        Activity activity = mActivity == null ? null : mActivity.get();
        // The short-circuit keeps getSplashProfiles from running when there is no activity to show
        // an ad in or the SDK is not started.
        ArrayList<ADProfile> profiles = (activity == null || mImpl == null) ? null : mImpl.getSplashProfiles();
        if (profiles == null || profiles.isEmpty()) {
            handler.onDone();
            return;
        }

        SplashAD ad = new SplashAD(activity, SplashAD.ActivityType.MULTI_OFFER);
        ad.setListener(new SplashAD.SplashAdListener() {
            // Guards against both onLoadFailed and onClosed firing: whichever comes first posts
            // onDone, and later calls are dropped.
            private boolean mDone = false;

            @Override
            public void onLoaded() {
            }

            @Override
            public void onLoadFailed() {
                done();
            }

            @Override
            public void onClosed() {
                done();
            }

            // synchronized so that two callbacks racing on different threads still post only once;
            // posting to the main looper puts onDone on the UI thread whatever thread called.
            private synchronized void done() {
                if (!mDone) {
                    mDone = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onDone();
                        }
                    });
                }
            }
        });
        ad.setup(profiles);
        ad.show();
    }

    public static void cleanUp(Context context) {
        I2WAPIImpl.getInstance(context).cleanUp();
    }

    public static void onActivityPause(Context context) {
        I2WAPIImpl.getInstance(context).onActivityPause();
    }

    public static void onActivityResume(Context context) {
        I2WAPIImpl.getInstance(context).onActivityResume();
    }
}
