/*
 * Builds JSON tracking messages for app lifecycle, ad, video-view, custom and ad-request events,
 * and hands them to a KinesisRecorder, which saves them under a private app directory. Messages
 * tracked before init() finds a tracking config are held in memory and replayed once the recorder
 * exists. The first saved record with no flush pending posts a deferred flush on the scheduler's
 * handler. After the flush interval, that flush records one summary of the ad-request counts kept
 * per placement and place. It then submits all records on a single-thread executor and clears the
 * pending flag. In preview mode, messages reach the debugger but are never stored.
 */
package com.torrobex.sdk.track;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseIntArray;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.config.TrackingConfig;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.debug.DebugEngine;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTracker {

    /**
     * Passed as the authenticated-role argument of the Cognito credentials provider; the role from
     * the tracking config fills the unauthenticated-role slot.
     */
    private static final String DUMMY_AUTH_ROLE = "DUMMY_ROLE";
    /**
     * Name of the private app directory that the recorder keeps saved records in.
     */
    private static final String EVENT_FOLDER = "I2WEVENTS";

    /**
     * Delay between the first unsent record and submission, used until init or
     * updateTrackingConfig reads the configured value.
     */
    private static final long DEFAULT_FLUSH_INTERVAL = 60000L;
    /**
     * Minimum duration, in the unit trackVideoView receives, for a video view to be recorded.
     */
    private static final long DEFAULT_EFFECTIVE_VIDEO_VIEW = 3000L;

    private Scheduler mScheduler = null;
    private DebugEngine mDebugger = null;
    /**
     * Sent as the version in every message built here.
     */
    private int mMsgVersion = 3;
    /**
     * Filled lazily by checkDefaultProperties; while the data manager has no value it stays null
     * and is looked up again for the next message.
     */
    private String mDeviceID = null;
    private int mNetworkType = NetworkType.NT_UNKNOWN;
    private String mCrystalID = null;
    private String mStreamName = null;
    /**
     * True from the moment a deferred flush is posted until the submit task finishes; with the
     * tracker's monitor it keeps at most one flush pending.
     */
    private boolean mWaitFlushing = false;
    private long mFlushInterval = DEFAULT_FLUSH_INTERVAL;
    private long mEffectiveVideoView = DEFAULT_EFFECTIVE_VIDEO_VIEW;
    private KinesisRecorder mRecorder = null;
    private ExecutorService mExecutor = null;
    /**
     * Holds messages while the recorder is null; flushBuffererMessage replaces it with an empty
     * list after replaying them.
     */
    private List<String> mBufferedMessages = null;
    /**
     * Placement to per-place request counts, kept only in memory until flushAdRequest; fini sets
     * it to null.
     */
    private Map<String, RequestStat> mRequestStat = null;

    /**
     * Runs on the scheduler's handler. The ad-request summary is recorded while mWaitFlushing is
     * still true, so its putRecord posts no second flush and the summary goes out with this batch.
     * Submission is then moved off the handler thread.
     */
    private Runnable mDeferFlushing = new Runnable() {
        @Override
        public void run() {
            flushAdRequest();
            mExecutor.execute(mSubmitRecords);
        }
    };

    private Runnable mSubmitRecords = new Runnable() {
        @Override
        public void run() {
            // Holding the tracker's monitor keeps putRecord from saving a record or reading the
            // flag while records are being submitted.
            synchronized (MessageTracker.this) {
                if (Config.IDBG) {
                    L.w("Flushing messages");
                }
                try {
                    mRecorder.submitAllRecords();
                } catch (Exception e) {
                }
                // Cleared even when submission throws, so the next saved record schedules a new
                // flush.
                mWaitFlushing = false;
            }
        }
    };

    /**
     * Only stores the scheduler; no recorder exists until init, so messages tracked before then
     * are buffered.
     */
    public MessageTracker(Scheduler scheduler) {
        mScheduler = scheduler;
        mBufferedMessages = new LinkedList<>();
        mRequestStat = new HashMap<>();
    }

    /**
     * Returns at once when a recorder already exists. When no tracking config is served yet, the
     * recorder stays null, messages keep buffering, and init can be called again. A region string
     * that is not a Regions constant name makes Regions.valueOf throw.
     */
    public void init() {
        if (mRecorder != null) {
            return;
        }
        SDKConfig cfg = mScheduler.getDataManager().getServingConfg();
        if (cfg == null || cfg.getTrackingConfig() == null) {
            return;
        }
        TrackingConfig trackingCfg = cfg.getTrackingConfig();
        CognitoCachingCredentialsProvider cp =
                new CognitoCachingCredentialsProvider(
                        mScheduler.getContext(),
                        trackingCfg.getID(),
                        trackingCfg.getPool(),
                        trackingCfg.getRole(),
                        DUMMY_AUTH_ROLE,
                        Regions.valueOf(trackingCfg.getRegion()));
        mStreamName = trackingCfg.getStream();
        mFlushInterval = trackingCfg.getFlushInterval();
        mEffectiveVideoView = trackingCfg.getEffectiveViewTime();
        mRecorder = new KinesisRecorder(
                mScheduler.getContext().getDir(EVENT_FOLDER, Context.MODE_PRIVATE),
                Regions.AP_NORTHEAST_1,
                cp);
        mExecutor = Executors.newSingleThreadExecutor();
        // Must follow creation of the recorder and setting of the stream name, since the replay
        // saves through both.
        flushBuffererMessage();
    }

    public void fini() {
        if (mRequestStat != null) {
            // Records the pending ad-request counts while the recorder still exists. Any flush
            // this posts is removed just below.
            flushAdRequest();
            mRequestStat = null;
        }
        // A flush still posted would run on the fields cleared below.
        if (mScheduler != null && mScheduler.getHandler() != null) {
            mScheduler.getHandler().removeCallbacks(mDeferFlushing);
        }
        if (mExecutor != null) {
            try {
                mExecutor.shutdownNow();
            } catch (Exception e) {
            }
            mExecutor = null;
        }
        if (mRecorder != null) {
            mRecorder = null;
        }
        mScheduler = null;
    }

    /**
     * Refreshes only the flush interval and the video-view threshold. The stream and credentials
     * stay as init set them, and a flush already posted keeps its old delay.
     */
    public void updateTrackingConfig() {
        SDKConfig cfg = mScheduler.getDataManager().getServingConfg();
        if (cfg == null || cfg.getTrackingConfig() == null) {
            return;
        }
        TrackingConfig trackingCfg = cfg.getTrackingConfig();
        mFlushInterval = trackingCfg.getFlushInterval();
        mEffectiveVideoView = trackingCfg.getEffectiveViewTime();
    }

    public void setDebugger(final DebugEngine debugger) {
        mDebugger = debugger;
    }

    public void setNetworkType(int nt) {
        mNetworkType = nt;
    }

    private void log(String msg) {
        if (Config.IDBG) {
            L.d(String.format("[TRACKER] %s", msg));
        }
    }

    /**
     * Every message passes through here. The debugger sees it even in preview mode, where it is
     * neither stored nor buffered.
     */
    private synchronized void putRecord(String msg) {
        if (mDebugger != null) {
            mDebugger.trace(msg);
        }
        if (mScheduler.getDataManager() != null && mScheduler.getDataManager().isPreview()) {
            return;
        }
        if (mRecorder == null) {
            mBufferedMessages.add(msg);
            return;
        }
        try {
            mRecorder.saveRecord(msg.getBytes("UTF-8"), mStreamName);
            // Only the first record after a flush posts one; later records join it. Example: with
            // a 60000 interval, records at 0, 10000 and 50000 are all submitted by one flush at
            // 60000.
            if (!mWaitFlushing) {
                mWaitFlushing = true;
                mScheduler.getHandler().postDelayed(mDeferFlushing, mFlushInterval);
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Runs only from init, after the recorder and stream are set. A message that fails to save is
     * logged and skipped. A flush is scheduled only if something was buffered, and the list is
     * then replaced with an empty one.
     */
    private synchronized void flushBuffererMessage() {
        for (String msg : mBufferedMessages) {
            try {
                mRecorder.saveRecord(msg.getBytes("UTF-8"), mStreamName);
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
        }
        if (mBufferedMessages.size() > 0) {
            mWaitFlushing = true;
            mScheduler.getHandler().postDelayed(mDeferFlushing, mFlushInterval);
        }
        mBufferedMessages = new LinkedList<>();
    }

    /**
     * Reads the server delta time from the data manager for every message, so each header carries
     * the current offset.
     */
    private MessageBuilder obtainMessageBuilder(MessageType type, MessageCategory category) {
        checkDefaultProperties();
        return new MessageBuilder(mDeviceID,
                mMsgVersion,
                type,
                mNetworkType,
                mScheduler.getDataManager().getServerDeltaTime(),
                category,
                mCrystalID);
    }

    /**
     * Same as the enum overload but takes a free-form type name; custom events use it.
     */
    private MessageBuilder obtainMessageBuilder(String type, MessageCategory category) {
        checkDefaultProperties();
        return new MessageBuilder(mDeviceID,
                mMsgVersion,
                type,
                mNetworkType,
                mScheduler.getDataManager().getServerDeltaTime(),
                category,
                mCrystalID);
    }

    /**
     * A lookup that returns null leaves the field null, so it is retried on the next message.
     */
    private void checkDefaultProperties() {
        if (mDeviceID == null) {
            mDeviceID = mScheduler.getDataManager().getPreference(DataManager.DEVICE_ID, null);
        }
        if (mCrystalID == null) {
            mCrystalID = mScheduler.getDataManager().getCrystalID();
        }
    }

    /**
     * Carries the same device and app fields as trackUpgrade and differs only in message type; the
     * carrier is left out when none is reported.
     */
    public void trackRegister() {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.REGISTER, MessageCategory.APP);
            mb.AddProperty(MessageProperty.OS_TYPE, 0);
            mb.AddProperty(MessageProperty.OS_VERSION, MetadataHelper.GetOSVersion());
            mb.AddProperty(MessageProperty.DEVICE_MODEL, MetadataHelper.GetDeviceModel());
            mb.AddProperty(MessageProperty.MANUFACTURER, MetadataHelper.GetDeviceManufacturer());
            mb.AddProperty(MessageProperty.APP_VERSION,
                    MetadataHelper.GetAppVersionName(mScheduler.getContext()));
            mb.AddProperty(MessageProperty.SDK_VERSION, MetadataHelper.GetSDKVersion());
            String carrier = MetadataHelper.GetCarrier(mScheduler.getContext());
            if (carrier != null) {
                mb.AddProperty(MessageProperty.CARRIER, carrier);
            }
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public void trackUpgrade() {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.UPGRADE, MessageCategory.APP);
            mb.AddProperty(MessageProperty.OS_TYPE, 0);
            mb.AddProperty(MessageProperty.OS_VERSION, MetadataHelper.GetOSVersion());
            mb.AddProperty(MessageProperty.DEVICE_MODEL, MetadataHelper.GetDeviceModel());
            mb.AddProperty(MessageProperty.MANUFACTURER, MetadataHelper.GetDeviceManufacturer());
            mb.AddProperty(MessageProperty.APP_VERSION,
                    MetadataHelper.GetAppVersionName(mScheduler.getContext()));
            mb.AddProperty(MessageProperty.SDK_VERSION, MetadataHelper.GetSDKVersion());
            String carrier = MetadataHelper.GetCarrier(mScheduler.getContext());
            if (carrier != null) {
                mb.AddProperty(MessageProperty.CARRIER, carrier);
            }
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Uses only the passive provider's last known fix. If that lookup fails or has no fix, the
     * error is logged and the message is still sent without coordinates.
     */
    public void trackSessionOpen() {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.OPEN, MessageCategory.APP);
            try {
                LocationManager lm = (LocationManager) mScheduler.getContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                Location location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (location != null) {
                    mb.AddProperty(MessageProperty.LONGITUDE, location.getLongitude());
                    mb.AddProperty(MessageProperty.LATITUDE, location.getLatitude());
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * The duration is recorded as given; no threshold applies here, unlike video views.
     */
    public void trackSessionClose(int duration) {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.CLOSE, MessageCategory.APP);
            mb.AddProperty(MessageProperty.DURATION, duration);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * The caller picks the ad message type, so one method builds any ad event that carries an item
     * ID and a placement.
     */
    public void trackAdEvent(int itemID, MessageType type, String placement) {
        try {
            MessageBuilder mb = obtainMessageBuilder(type, MessageCategory.AD);
            mb.AddProperty(MessageProperty.ITEM_ID, itemID);
            mb.AddProperty(MessageProperty.PLACEMENT, placement);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public void trackAdFetch(int itemID) {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.FETCH, MessageCategory.AD);
            mb.AddProperty(MessageProperty.ITEM_ID, itemID);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    public void trackAdRemove(int itemID) {
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.REMOVE, MessageCategory.AD);
            mb.AddProperty(MessageProperty.ITEM_ID, itemID);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Views shorter than mEffectiveVideoView are dropped before any message is built. Example:
     * with the default 3000, a duration of 2999 is dropped and 3000 is recorded.
     */
    public void trackVideoView(int itemID, int duration, int percentage, boolean engaged) {
        if (duration < mEffectiveVideoView) {
            return;
        }
        try {
            MessageBuilder mb = obtainMessageBuilder(MessageType.VIDEO_VIEW, MessageCategory.AD);
            mb.AddProperty(MessageProperty.ITEM_ID, itemID);
            mb.AddProperty(MessageProperty.DURATION, duration);
            mb.AddProperty(MessageProperty.PERCENTAGE, percentage);
            mb.AddProperty(MessageProperty.ENGAGED, engaged);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Hands the caller's JSON properties to the builder as a whole and uses the caller's type
     * string as the message type.
     */
    public void trackCustomEvent(String type, JSONObject props) {
        try {
            MessageBuilder mb = obtainMessageBuilder(type, MessageCategory.CUSTOM);
            mb.SetProperties(props);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (JSONException e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Counts one request in memory only; nothing is recorded until the next flush. Example: "home"
     * requested at place 2 twice and at place 5 once is later sent as {"home":{"2":2,"5":1}}.
     */
    public void trackAdRequest(String placement, int place) {
        RequestStat rs = mRequestStat.get(placement);
        if (rs == null) {
            mRequestStat.put(placement, new RequestStat());
            rs = mRequestStat.get(placement);
        }
        rs.add(place, 1);
    }

    private void flushAdRequest() {
        // When no requests were counted since the last flush, no message is sent.
        if (mRequestStat.size() == 0) {
            return;
        }
        try {
            JSONObject requests = new JSONObject();
            for (String placement : mRequestStat.keySet()) {
                RequestStat rs = mRequestStat.get(placement);
                requests.put(placement, rs.getStat());
            }
            // The counts are cleared before the message is built, so requests tracked afterwards
            // start a new summary.
            mRequestStat.clear();
            MessageBuilder mb = obtainMessageBuilder(MessageType.AD_REQUEST, MessageCategory.ADREQ);
            mb.AddProperty(MessageProperty.REQUESTS, requests);
            JSONObject msg = mb.Build();
            putRecord(msg.toString());
            log(msg.toString());
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    /**
     * Request counts for one placement, keyed by place number.
     */
    private class RequestStat {
        private SparseIntArray mCount = new SparseIntArray();

        public RequestStat() {
        }

        public void add(int place, int count) {
            // SparseIntArray.get returns 0 for an absent key, so the first add stores the count as
            // it is.
            if (mCount.get(place) == 0) {
                mCount.put(place, count);
            } else {
                mCount.put(place, mCount.get(place) + count);
            }
        }

        /**
         * Returns null when nothing was counted; otherwise returns each place, as a string key,
         * mapped to its count.
         */
        public JSONObject getStat() {
            int size = mCount.size();
            try {
                if (size > 0) {
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < size; i++) {
                        int place = mCount.keyAt(i);
                        object.put(String.valueOf(place), mCount.valueAt(i));
                    }
                    return object;
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            return null;
        }
    }
}
