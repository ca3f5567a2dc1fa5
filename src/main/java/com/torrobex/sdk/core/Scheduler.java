/*
 * Receives typed bundles from MessageCenter and replays each one as an Android Message on a
 * dedicated background thread, where it is dispatched by type to one of six event handlers. The
 * Scheduler builds and owns the shared collaborators (AdAPI, Downloader, Prefetcher,
 * MessageTracker, DownloadOptimizer) and a mutable AppStateHolder, and the handlers reach all of
 * these through the getters. The constructor first starts the thread, then queues tracker
 * initialisation ahead of any message, and then fills the dispatch table. The types returned by
 * getMessageList and the keys in that table have to cover the same set.
 */
package com.torrobex.sdk.core;

import static com.torrobex.sdk.core.MessageCenter.MessageType.*;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.SparseArray;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.StorageConfig;
import com.torrobex.sdk.core.MessageCenter.IMessageReceiver;
import com.torrobex.sdk.core.MessageCenter.MessageType;
import com.torrobex.sdk.debug.DebugEngine;
import com.torrobex.sdk.http.Downloader;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Status;
import com.torrobex.sdk.scheduler.ADEventHandler;
import com.torrobex.sdk.scheduler.APPEventHandler;
import com.torrobex.sdk.scheduler.DataEventHandler;
import com.torrobex.sdk.scheduler.NetworkEventHandler;
import com.torrobex.sdk.scheduler.SDKEventHandler;
import com.torrobex.sdk.scheduler.TrackingEventHandler;
import com.torrobex.sdk.track.MessageTracker;
import com.torrobex.sdk.ui.BitmapLoader;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.StorageUtility;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Acts as a single MessageCenter receiver and fans its messages out to per-area handlers, so each
 * message type is processed serially on SchedulerThread.
 */
public class Scheduler implements IMessageReceiver {
    public static interface IEventHandler {
        public void onMessage(Message msg);
    }

    public static interface IProfileReadyListener {
        public void onReady(ADProfile profile);
    }

    /**
     * Plain mutable holder with no synchronisation. The defaults are network type 0, BACKGROUND
     * state, and no active placement or group until a setter runs.
     */
    public static class AppStateHolder {
        public static enum AppState {
            UNKNOWN,
            FOREGROUND,
            BACKGROUND
        }

        private int mNetworkType = 0;
        private AppState mAppState = AppState.BACKGROUND;
        private String mActivePlacement = null;
        private String mActiveGroup = null;

        public void setNetworkType(int nt) {
            mNetworkType = nt;
        }

        public int getNetworkType() {
            return mNetworkType;
        }

        public void setAppState(AppState state) {
            mAppState = state;
        }

        public AppState getAppState() {
            return mAppState;
        }

        public String getActivePlacement() {
            return mActivePlacement;
        }

        public void setActivePlacement(String placement) {
            mActivePlacement = placement;
        }

        public String getActiveGroup() {
            return mActiveGroup;
        }

        public void setActiveGroup(String group) {
            mActiveGroup = group;
        }
    }

    /** dependencies **/
    private Context mContext = null;
    /**
     * Created once in the constructor and then shared by reference through getAppState, so every
     * handler sees the same state object.
     */
    private AppStateHolder mAppState = null;

    private MessageCenter mMessageCenter = null;
    private Downloader mDownloader = null;
    private DataManager mDataManager = null;
    private Prefetcher mPrefetcher = null;
    private AdAPI mAdAPI = null;
    private MessageTracker mMessageTracker = null;
    private DebugEngine mDebugger = null;

    private DownloadOptimizer mDownloadOptimizer = null;
    private BitmapLoader mBitmapLoader = null;

    // handlers
    private SparseArray<IEventHandler> mEventHandlers = null;

    /**
     * Bound to mThread's looper, so handleMessage and every posted Runnable run on SchedulerThread
     * in queue order.
     */
    private Handler mHandler = null;
    private HandlerThread mThread = null;

    // listener
    private IProfileReadyListener mProfileListener = null;

    /**
     * Field initialisers run before the constructor body, so these handlers receive a Scheduler
     * whose context, data manager and collaborators are still null. Their constructors must not
     * read them through the getters.
     */
    private SDKEventHandler mSDKHandler = new SDKEventHandler(this);
    private DataEventHandler mDataHandler = new DataEventHandler(this);
    private APPEventHandler mAppHandler = new APPEventHandler(this);
    private ADEventHandler mADHandler = new ADEventHandler(this);
    private NetworkEventHandler mNetworkHandler = new NetworkEventHandler(this);
    private TrackingEventHandler mTrackingHandler = new TrackingEventHandler(this);

    /**
     * Types to request from MessageCenter. Every entry here also has a key in initHandlers, and
     * any type missing from that table would be dropped silently by handleMessage.
     */
    private final MessageType[] ACCEPT_TYPES = new MessageType[] {
            SDK_INIT,
            SDK_FINI,
            SESSION_START,
            SESSION_END,

            DATA_ADLIST_CHANGED,
            DATA_SERVING_CFG_CHANGED,
            DATA_PH_CFG_CHANGED,
            DATA_ASSET_READY,
            ACTIVE_PLACEMENT,

            TASK_BACKGROUND_FETCH,
            TASK_ADPREVIEW,

            DOWNLOAD_STRATEGY_CHANGED,

            AD_EVENT,
            AD_REQUEST,
            AD_FETCH,
            AD_REMOVE,
            VIDEO_VIEW,

            NETWORK_CHANGED,

            EVENT_TRACKING,
    };

    public Scheduler(Context context, MessageCenter messageCenter, DataManager dataManager) {
        mContext = context;
        mMessageCenter = messageCenter;
        mDataManager = dataManager;
        mAppState = new AppStateHolder();

        mAdAPI = new AdAPI(context);

        // by default keep 10% of the available external storage free
        long reservedSpace = (long)Math.floor(StorageUtility.getExternalStorageAvailableByteSize()
                * 0.1F);
        // 50 MiB by default. When a serving config exists, both this cap and the 10% reserve are
        // replaced by its values.
        long maxStorageSpace = StorageConfig.DEFAULT_MAX_USAGE;
        // The serving config supplies both limits together. For example, with 2,000,000,000 bytes
        // available and no config, the reserve becomes 200,000,000 bytes and the cap stays at the
        // default.
        if (mDataManager.getServingConfg() != null) {
            reservedSpace = mDataManager.getServingConfg().getStoragePreservedSpace();
            maxStorageSpace = mDataManager.getServingConfg().getStorageMaxUsage();
        }

        mDownloader = new Downloader(reservedSpace, maxStorageSpace);

        mPrefetcher = new Prefetcher(this);
        mMessageTracker = new MessageTracker(this);
        mDownloadOptimizer = new DownloadOptimizer(this);

        // Background priority keeps the scheduler's message processing from competing with the UI
        // thread.
        mThread = new HandlerThread("SchedulerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // msg.what carries the MessageType ordinal set in onMessage. Types without a
                // registered handler fall through without any error.
                IEventHandler eh = mEventHandlers.get(msg.what);
                if (eh != null) {
                    eh.onMessage(msg);
                }
            }
        };

        // Posted before any message can be enqueued through this handler, so tracker
        // initialisation runs on SchedulerThread ahead of every dispatched message.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMessageTracker.init();
            }
        });

        // Runs last, after the handler is live. handleMessage reads mEventHandlers, so this table
        // has to exist before any message is delivered.
        initHandlers();
    }

    private void initHandlers() {
        // Keys are enum ordinals, so reordering the MessageType constants stays consistent only
        // while both sides use ordinal(). Several types share one handler, which then switches on
        // msg.what itself.
        mEventHandlers = new SparseArray<IEventHandler>();

        mEventHandlers.put(SDK_INIT.ordinal(), mSDKHandler);
        mEventHandlers.put(SDK_FINI.ordinal(), mSDKHandler);
        mEventHandlers.put(TASK_ADPREVIEW.ordinal(), mSDKHandler);

        mEventHandlers.put(SESSION_START.ordinal(), mAppHandler);
        mEventHandlers.put(SESSION_END.ordinal(), mAppHandler);
        mEventHandlers.put(TASK_BACKGROUND_FETCH.ordinal(), mAppHandler);

        mEventHandlers.put(DATA_ADLIST_CHANGED.ordinal(), mDataHandler);
        mEventHandlers.put(DATA_SERVING_CFG_CHANGED.ordinal(), mDataHandler);
        mEventHandlers.put(DATA_PH_CFG_CHANGED.ordinal(), mDataHandler);
        mEventHandlers.put(DATA_ASSET_READY.ordinal(), mDataHandler);
        mEventHandlers.put(ACTIVE_PLACEMENT.ordinal(), mDataHandler);

        mEventHandlers.put(AD_EVENT.ordinal(), mADHandler);
        mEventHandlers.put(AD_REQUEST.ordinal(), mADHandler);
        mEventHandlers.put(AD_FETCH.ordinal(), mADHandler);
        mEventHandlers.put(AD_REMOVE.ordinal(), mADHandler);
        mEventHandlers.put(VIDEO_VIEW.ordinal(), mADHandler);

        mEventHandlers.put(NETWORK_CHANGED.ordinal(), mNetworkHandler);
        mEventHandlers.put(DOWNLOAD_STRATEGY_CHANGED.ordinal(), mNetworkHandler);

        mEventHandlers.put(EVENT_TRACKING.ordinal(), mTrackingHandler);
    }

    public void setProfileListener(IProfileReadyListener listener) {
        mProfileListener = listener;
    }

    public Context getContext() {
        return mContext;
    }

    public AppStateHolder getAppState() {
        return mAppState;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public MessageCenter getMessageCenter() {
        return mMessageCenter;
    }

    public DataManager getDataManager() {
        return mDataManager;
    }

    public AdAPI getAdAPI() {
        return mAdAPI;
    }

    public Downloader getDownloader() {
        return mDownloader;
    }

    public DownloadOptimizer getDownloadOptimizer() {
        return mDownloadOptimizer;
    }

    public MessageTracker getTracker() {
        return mMessageTracker;
    }

    public Prefetcher getPrefetcher() {
        return mPrefetcher;
    }

    /**
     * The tracker receives the same instance, so later setDebugger calls replace it in both
     * places.
     */
    public void setDebugger(DebugEngine debugger) {
        mDebugger = debugger;
        mMessageTracker.setDebugger(mDebugger);
    }

    public DebugEngine getDebugger() {
        return mDebugger;
    }

    /**
     * Delegates to the ad handler, which holds the per-group request counts.
     */
    public int getRequestHistory(String group) {
        return mADHandler.getRequestHistory(group);
    }

    public void checkSDK() {
        mSDKHandler.checkSDK();
    }

    /**
     * Re-registers the background fetch through the app handler on the calling thread, not through
     * the message queue.
     */
    public void refreshBackgroundFetch() {
        mAppHandler.registerBackgroundFetch();
    }

    public void updateAdList() {
        mAppHandler.updateAdList();
    }

    public Map<String, Integer> getFullRequestHistory() {
        return mADHandler.getFullRequestHistory();
    }

    /**
     * Runs on the caller's thread. It marks the profile READY in DataManager first, records the
     * fetch with the tracker, and only then notifies the optional listener. A null listener means
     * the notification step is skipped.
     */
    public void onProfileReady(ADProfile profile) {
        if (Config.IDBG) {
            L.w(String.format("Profile[%d][%s][%s] is ready", profile.getADID(),
                    profile.getPriceType(), profile.getPlacementGroup()));
        }

        mDataManager.updateProfileStatus(profile, Status.READY);
        mMessageTracker.trackAdFetch(profile.getADID());

        if (mProfileListener != null) {
            mProfileListener.onReady(profile);
        }
    }

    @Override
    public void onMessage(Bundle b) {
        // The bundle's "type" int becomes msg.what, so senders must store the MessageType ordinal
        // under that key. Message.obtain takes a pooled Message already targeted at mHandler.
        Message msg = Message.obtain(mHandler, b.getInt("type"));
        // The whole bundle is attached so handlers can read their payload through msg.getData().
        msg.setData(b);
        msg.sendToTarget();
    }

    @Override
    public List<MessageType> getMessageList() {
        // Arrays.asList returns a fixed-size view backed by ACCEPT_TYPES. Callers cannot add or
        // remove types, and set would write through to the array.
        return Arrays.asList(ACCEPT_TYPES);
    }
}
