/*
 * Process-wide SDK core, created once from the application context by getInstance. The constructor
 * builds the components in dependency order, registers DataManager, Scheduler, Dispatcher and
 * itself with MessageCenter, then announces SDK_INIT and the current network type. Most public
 * calls become a Bundle holding a MessageType ordinal plus optional keys, sent through
 * MessageCenter to the registered receivers. The others read settings from DataManager or hand out
 * shared components, and a small concurrent cache holds values such as the server time offset.
 */
package com.torrobex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.config.AdServingConfig;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.MessageCenter.IMessageReceiver;
import com.torrobex.sdk.core.MessageCenter.MessageType;
import com.torrobex.sdk.debug.DebugEngine;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.track.NetworkType;
import com.torrobex.sdk.ui.BitmapLoader;
import com.torrobex.sdk.ui.helper.AppStateHelper;
import com.torrobex.sdk.ui.helper.StreamMgr;
import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.StorageUtility;
import com.torrobex.sdk.utility.UpgradeHelper;

import org.acra.ACRA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK inside one process: builds and wires the message center, data, scheduler, dispatcher,
 * event processor, media and stream managers, and serves the views and helpers.
 */
public class I2WAPIImpl implements IMessageReceiver {
    /**
     * Format of the open splash placement names; getSplashProfiles fills in %d with 1, 2, 3 and so
     * on.
     */
    private static final String SPLASH_PLACEMENT = "MULTI_OFFER_%d";

    private static I2WAPIImpl mInstance = null;

    private Context mContext = null;
    private MessageCenter mMessageCenter = null;
    private DataManager mDataManager = null;
    private BitmapLoader mBitmapLoader = null;
    private Scheduler mScheduler = null;
    private Dispatcher mDispatcher = null;
    private EventProcessor mEventProcessor = null;
    private MediaController mMediaController = null;
    private StreamMgr mStreamMgr = null;
    private AppStateHelper mAppState = null;
    private DebugEngine mDebugger = null;
    private SplashAD.SplashAdListener mOngoingListener = null;
    /**
     * Concurrent, so puts and gets from different threads need no extra locking; ConcurrentHashMap
     * rejects null values, so putUICacheData must not be given null.
     */
    private Map<Integer, Object> mUICache = new ConcurrentHashMap<Integer, Object>();

    public static synchronized I2WAPIImpl getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept, not the caller's, so a passed activity is not held
            // for the life of the process; later calls ignore their context argument.
            mInstance = new I2WAPIImpl(context.getApplicationContext());
        }
        return mInstance;
    }

    private I2WAPIImpl(Context context) {
        mContext = context;
        DeviceCapability.init(mContext);
        StorageUtility.getMetadataFolder();
        mMessageCenter = new MessageCenter();
        mMessageCenter.init();
        // Each component from here on is given the ones built before it, so this order must be
        // kept: DataManager, then Scheduler, then Dispatcher and EventProcessor.
        mDataManager = new DataManager(mContext, mMessageCenter);
        // The upgrade check runs as soon as DataManager exists and before any other component
        // reads from it.
        new UpgradeHelper(mDataManager).checkUpgrade();
        mBitmapLoader = new BitmapLoader();
        mScheduler = new Scheduler(mContext, mMessageCenter, mDataManager);
        mDispatcher = new Dispatcher(mScheduler, mDataManager, mBitmapLoader);
        mEventProcessor = new EventProcessor(mDataManager, mMessageCenter);
        // Needs mEventProcessor and mDataManager already built, since it copies the stored
        // tracking guard time into the processor.
        updateTrackingGuardTime();
        mMediaController = new MediaController(mContext);
        mStreamMgr = new StreamMgr();

        // Registration comes after all construction, so no message reaches a half-built component.
        // This object itself receives DATA_SERVING_CFG_CHANGED so it can refresh the tracking
        // guard time.
        mMessageCenter.register(mDataManager);
        mMessageCenter.register(mScheduler);
        mMessageCenter.register(mDispatcher);
        mMessageCenter.register(this);

        // Routes crash reports through CrashReportSender when the host app has initialised ACRA;
        // without ACRA the SDK goes on unchanged.
        try {
            ACRA.getErrorReporter().setReportSender(new CrashReportSender(mContext));
        } catch (IllegalStateException e) {
            // the app did not start ACRA
        }
        // Seeds the cache so that getServerBasedTime applies the stored offset from the start.
        putUICacheData(DataManager.SERVER_DELTA_TIME, mDataManager.getServerDeltaTime());

        // SDK_INIT is sent first, then the initial network state. The receiver below repeats the
        // network message on every connectivity broadcast and is never unregistered in this code.
        sendMessage(MessageType.SDK_INIT);
        sendNetworkChanged();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendNetworkChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void sendNetworkChanged() {
        Bundle b = new Bundle();
        // The ordinal is the message's type key, so reordering MessageType would change what each
        // number means to receivers.
        b.putInt(MessageCenter.MessageKey.TYPE, MessageType.NETWORK_CHANGED.ordinal());
        b.putInt(MessageCenter.MessageKey.NETWORK_TYPE, getNetworkType());
        mMessageCenter.sendMessage(b);
    }

    private int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as NT_NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NT_NONE;
        }
        // Any non-mobile connection, such as Ethernet, is reported as NT_WIFI.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.NT_WIFI;
        }
        // LTE and NR map to NT_4G, the listed older subtypes to NT_2G, and every other subtype,
        // unknown codes included, to NT_3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NT_4G;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.NT_2G;
            default:
                return NetworkType.NT_3G;
        }
    }

    private void updateTrackingGuardTime() {
        SDKConfig cfg = mDataManager.getServingConfg();
        // When either the serving config or its tracking section is absent, the processor's
        // current guard time is left as it is.
        if (cfg != null && cfg.getTrackingConfig() != null) {
            mEventProcessor.setTrackingGuardTime(cfg.getTrackingConfig().getTrackingGuardTime());
        }
    }

    public void sendMessage(MessageType type) {
        Bundle b = new Bundle();
        b.putInt(MessageCenter.MessageKey.TYPE, type.ordinal());
        mMessageCenter.sendMessage(b);
    }

    public void trackEvent(String eventType) {
        Bundle b = new Bundle();
        b.putInt(MessageCenter.MessageKey.TYPE, MessageType.EVENT_TRACKING.ordinal());
        b.putString(MessageCenter.MessageKey.EVENT_TYPE, eventType);
        // Events tracked from the app side carry an empty JSON object as their properties.
        b.putString(MessageCenter.MessageKey.EVENT_PROPS, "{}");
        mMessageCenter.sendMessage(b);
    }

    public synchronized void setDebug(boolean debug) {
        // Enabling twice, or disabling when already off, does nothing; synchronized so two callers
        // cannot start two engines.
        if (debug && mDebugger == null) {
            mDebugger = new DebugEngine(mContext, mDataManager, mScheduler);
            mScheduler.setDebugger(mDebugger);
            mDebugger.start();
        } else if (!debug && mDebugger != null) {
            mDebugger.shutdown();
            mScheduler.setDebugger(null);
            mDebugger = null;
        }
    }

    /**
     * Removes the SDK's data and creatives, then starts again from an empty store and syncs anew.
     */
    public void cleanUp() {
        sendMessage(MessageType.CLEANUP);
        mStreamMgr.reset();
        mEventProcessor.reset();
        // The upgrade check runs again, as in the constructor, so the emptied store gets the same
        // preparation as a first start.
        new UpgradeHelper(mDataManager).checkUpgrade();
        sendMessage(MessageType.SDK_INIT);
    }

    private synchronized AppStateHelper getAppState() {
        // Created lazily on the first resume or pause. Its callbacks turn session open and close
        // into SESSION_START and SESSION_END messages, the latter carrying the duration.
        if (mAppState == null) {
            mAppState = new AppStateHelper(new AppStateHelper.AppLifeCycleCallback() {
                @Override
                public void onSessionOpen() {
                    sendMessage(MessageType.SESSION_START);
                }

                @Override
                public void onSessionClose(int duration) {
                    Bundle b = new Bundle();
                    b.putInt(MessageCenter.MessageKey.TYPE, MessageType.SESSION_END.ordinal());
                    b.putInt(MessageCenter.MessageKey.DURATION, duration);
                    mMessageCenter.sendMessage(b);
                }
            });
        }
        return mAppState;
    }

    public void onActivityResume() {
        getAppState().onActivityResume();
    }

    public void onActivityPause() {
        getAppState().onActivityPause();
    }

    /**
     * The READY profiles for the open splash pages MULTI_OFFER_1, MULTI_OFFER_2, ..., or null when
     * serving is off, the theme is not ready or the open splash guard time is still running.
     */
    public ArrayList<ADProfile> getSplashProfiles() {
        SDKConfig cfg = mDataManager.getServingConfg();
        // isAdServing is checked first, which also makes sure cfg is non-null before
        // getOpenSplashGuardTime is read. Example: with a guard of 3600000 and a last view 1000000
        // ms ago, the difference is below the guard and null is returned.
        if (!isAdServing() || !mDataManager.isAssetsReady()
                || System.currentTimeMillis() - mDataManager.getOpenSplashLastView() < cfg.getOpenSplashGuardTime()) {
            return null;
        }
        ArrayList<ADProfile> profiles = new ArrayList<ADProfile>();
        // Walks MULTI_OFFER_1, MULTI_OFFER_2 and on until a name has no placement group, so
        // numbering must have no gaps: with groups for 1, 2 and 4, page 4 is never asked. Pages
        // for which the dispatcher returns nothing are skipped, so the list can be empty but not
        // null.
        for (int i = 1; mDataManager.getPlacementGroupByPlacementName(String.format(SPLASH_PLACEMENT, i)) != null; i++) {
            ADProfile p = mDispatcher.requestADProfile(String.format(SPLASH_PLACEMENT, i), 0);
            if (p != null) {
                profiles.add(p);
            }
        }
        return profiles;
    }

    public void emitEvent(int adid, String placement, String key, String source, com.torrobex.sdk.track.MessageType type) {
        // Unlike the other tracking calls, this goes straight to EventProcessor on the calling
        // thread instead of through MessageCenter.
        mEventProcessor.process(adid, placement, key, source, type);
    }

    public void trackVideoView(int adid, int engagedTime, int engagedPercentage, boolean audible) {
        Bundle b = new Bundle();
        b.putInt(MessageCenter.MessageKey.TYPE, MessageType.VIDEO_VIEW.ordinal());
        b.putInt(MessageCenter.MessageKey.ADID, adid);
        b.putInt(MessageCenter.MessageKey.DURATION, engagedTime);
        b.putInt(MessageCenter.MessageKey.PERCENTAGE, engagedPercentage);
        b.putBoolean(MessageCenter.MessageKey.ENGAGED, audible);
        mMessageCenter.sendMessage(b);
    }

    public void setActivePlacement(String placement) {
        Bundle b = new Bundle();
        b.putInt(MessageCenter.MessageKey.TYPE, MessageType.ACTIVE_PLACEMENT.ordinal());
        b.putString(MessageCenter.MessageKey.PLACEMENT, placement);
        mMessageCenter.sendMessage(b);
    }

    public MediaController getMediaPlayer() {
        return mMediaController;
    }

    public Dispatcher getDispatcher() {
        return mDispatcher;
    }

    public StreamMgr getStreamManager() {
        return mStreamMgr;
    }

    public BitmapLoader getBitmapLoader() {
        return mBitmapLoader;
    }

    public void setOngoingListener(SplashAD.SplashAdListener listener) {
        mOngoingListener = listener;
    }

    public SplashAD.SplashAdListener getADListener() {
        return mOngoingListener;
    }

    public void setOpenSplashLastViewTime(long ms) {
        mDataManager.setOpenSplashLastView(ms);
    }

    public void putUICacheData(int key, Object value) {
        mUICache.put(key, value);
    }

    public long getServerBasedTime() {
        Object delta = mUICache.get(DataManager.SERVER_DELTA_TIME);
        // Local time plus the cached offset: with an offset of -2000, a local reading of 10000
        // gives 8000. With no cached value the local clock is used as is, and a value that is not
        // a Long makes the cast throw.
        return System.currentTimeMillis() + (delta == null ? 0 : (Long) delta);
    }

    public boolean isAdServing() {
        // Returns false rather than throwing while no serving config is loaded.
        return mDataManager.getServingConfg() != null && mDataManager.getServingConfg().isAdServing();
    }

    public int getServingFreq(String placement) {
        SDKConfig cfg = mDataManager.getServingConfg();
        // Falls back to AdServingConfig's defaults, 7 here and 2 below, when no serving config is
        // loaded.
        return cfg == null ? AdServingConfig.DEFAULT_STREAM_SERVING_FREQ : cfg.getStreamServingFreq();
    }

    public int getMinServingPos(String placement) {
        SDKConfig cfg = mDataManager.getServingConfg();
        return cfg == null ? AdServingConfig.DEFAULT_STREAM_SERVING_MIN_POS : cfg.getStreamServingMinPos();
    }

    @Override
    public void onMessage(Bundle b) {
        // Runs for DATA_SERVING_CFG_CHANGED, the only type listed in getMessageList, so each new
        // serving config updates the event processor's guard time.
        updateTrackingGuardTime();
    }

    @Override
    public List<MessageType> getMessageList() {
        return Arrays.asList(MessageType.DATA_SERVING_CFG_CHANGED);
    }
}
