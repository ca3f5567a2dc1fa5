/*
 * Keeps an optional WebSocket link to the debug server named in the serving config. Over it, it
 * sends a login record and trace events, and answers server commands with snapshots of ad stats,
 * creative files, request history and stored config. Every send runs as a task on one
 * single-thread executor, and each task first calls checkInitialized, which blocks while a connect
 * is in flight. Tasks therefore run in submission order and wait for the socket. mInitializing,
 * mSocket and mInitLock are shared between the executor thread and the HTTP client's callback
 * thread.
 */
package com.torrobex.sdk.debug;

import android.content.Context;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADStat;
import com.torrobex.sdk.model.RequestHistory;
import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;
import com.torrobex.sdk.utility.StorageUtility;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the connect callback, the incoming-text handler and the pong handler for
 * its own socket.
 */
public class DebugEngine implements AsyncHttpClient.WebSocketConnectCallback, WebSocket.StringCallback,
        WebSocket.PongCallback {
    private static final String DEBUG_PROTOCOL = "torrobex";
    /**
     * Set under mInitLock when a connect is issued and cleared in onCompleted; while it is true,
     * checkInitialized blocks on mInitLock.
     */
    private boolean mInitializing = false;
    /**
     * Non-null only after a successful connect and until shutdown; checkInitialized reports null
     * as not connected, so tasks then drop their message.
     */
    private WebSocket mSocket = null;
    /**
     * A single worker thread, so queued tasks never overlap, and one task waiting in
     * checkInitialized holds back every task queued behind it.
     */
    private ExecutorService mExecutor = null;
    private Context mContext = null;
    private DataManager mDataMgr = null;
    private Scheduler mScheduler = null;
    private String mDeviceID = null;
    private Object mInitLock = null;

    public DebugEngine(Context context, DataManager dataMgr, Scheduler scheduler) {
        mContext = context;
        mDataMgr = dataMgr;
        mScheduler = scheduler;
        // Read once here; messages built later all reuse this value.
        mDeviceID = mDataMgr.getPreference(DataManager.DEVICE_ID, null);
        mInitLock = new Object();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    public void start() {
        SDKConfig sdkConfig = mDataMgr.getServingConfg();
        // With no config or no debug server address, start does nothing and every later task finds
        // no socket.
        if (sdkConfig != null && sdkConfig.getDebugServer() != null) {
            final String debugServer = sdkConfig.getDebugServer();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // If an earlier connect succeeded, no second socket is opened; if one is still
                    // in flight, this first waits for its result.
                    if (checkInitialized() == true) {
                        return;
                    }
                    synchronized (mInitLock) {
                        // Set before the asynchronous connect so that tasks queued later on the
                        // executor block in checkInitialized until onCompleted clears it.
                        mInitializing = true;

                        if (Config.IDBG) {
                            L.w(String.format("Connecting to debug server [%s][protocol = %s]", debugServer, DEBUG_PROTOCOL));
                        }

                        // Returns at once; the outcome arrives in onCompleted on the client's
                        // thread, not on the executor.
                        AsyncHttpClient.getDefaultInstance().websocket(
                            new AsyncHttpGet(debugServer), DEBUG_PROTOCOL, DebugEngine.this);
                    }
                }
            });
        }
    }

    /**
     * After this, queued and later tasks see a null socket and skip sending, and a later start can
     * connect again.
     */
    public void shutdown() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        // Holding mInitLock here cannot deadlock with a waiter, because wait() in checkInitialized
        // releases the lock.
        synchronized (mInitLock) {
            mInitializing = false;
            // On failure mSocket stays null, so the woken tasks find no socket and drop their
            // messages.
            if (ex != null) {
                L.e(ex);
                mInitLock.notifyAll();
                return;
            }
            if (Config.IDBG) {
                L.w("Debug server connected");
            }
            mSocket = webSocket;
            // Handlers are attached before the waiting tasks are released.
            mSocket.setStringCallback(this);
            mSocket.setPongCallback(this);

            mInitLock.notifyAll();
            // Only enqueues the login task, so nothing is sent while the lock is held; the login
            // runs after any tasks already in the queue.
            login();
        }
    }

    /**
     * Returns true only when a socket is set once any pending connect has finished; an interrupted
     * wait falls into the catch and gives false.
     */
    private boolean checkInitialized() {
        try {
            synchronized (mInitLock) {
                if (mInitializing == true) {
                    // Releases mInitLock so onCompleted can take it, clear the flag and notify.
                    mInitLock.wait();
                }
            }
            return (mSocket != null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The login record is the only message keyed "device_id"; command replies carry the id under
     * "uid".
     */
    private void login() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject message = new JSONObject();
                    message.put("device_id", mDeviceID);
                    message.put("type", "login");
                    message.put("ot", 0);
                    message.put("level", DeviceCapability.getDeviceLevel());
                    message.put("dpi", DeviceCapability.getDeviceDPI());
                    message.put("screen_width", DeviceCapability.getScreenWidth());
                    message.put("screen_height", DeviceCapability.getScreenHeight());
                    message.put("cr", MetadataHelper.GetCarrier(mContext));
                    message.put("dm", MetadataHelper.GetDeviceModel());
                    message.put("mf", MetadataHelper.GetDeviceManufacturer());
                    message.put("max_storage", StorageUtility.getExternalStorageAvailableByteSize());
                    message.put("asset_storage", StorageUtility.getStorageAvailableByteSize(StorageUtility.getAssetsFolder()));
                    message.put("creative_storage", StorageUtility.getStorageAvailableByteSize(StorageUtility.getCreativeFolder()));
                    mSocket.send(message.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * Each call queues one "event" message; its time is taken when the task runs, which can be
     * later than the call if a connect is pending.
     */
    public void trace(final String log) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject message = new JSONObject();
                    message.put("device_id", mDeviceID);
                    message.put("type", "event");
                    message.put("message", log);
                    message.put("time", System.currentTimeMillis());
                    mSocket.send(message.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * All four reply builders share one header: type "client-reply" plus the echoed command and
     * replyTo, so the server can match a reply to its request.
     */
    private void onUpdateDatabase(final String command, final String replyTo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("uid", mDeviceID);
                    msgObj.put("type", "client-reply");
                    msgObj.put("command", command);
                    msgObj.put("replyTo", replyTo);

                    JSONArray message = new JSONArray();
                    List<ADStat> stats = mDataMgr.getAdStats();
                    if (stats != null) {
                        for (ADStat s : stats) {
                            JSONObject sObj = new JSONObject();
                            sObj.put("adid", s.getAdID());
                            sObj.put("last_view", s.getLastViewTime());
                            sObj.put("impressions", s.getImpressions());
                            // The stored state is an index into ADProfile.Status; for example,
                            // state 0 is sent as the name of the first constant. Any exception
                            // while building drops the whole reply.
                            sObj.put("state", ADProfile.Status.values()[s.getState()].toString());
                            message.put(sObj);
                        }
                    }

                    msgObj.put("message", message);
                    mSocket.send(msgObj.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * Lists only the direct entries of the creative folder with size and modified time; if
     * external storage is not ready or the folder is missing, an empty array is sent.
     */
    private void onUpdateStorage(final String command, final String replyTo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("uid", mDeviceID);
                    msgObj.put("type", "client-reply");
                    msgObj.put("command", command);
                    msgObj.put("replyTo", replyTo);

                    JSONObject fileObject = null;
                    JSONArray files = new JSONArray();

                    if (StorageUtility.isExternalStorageReady()) {
                        File creativeFolderFile = new File(StorageUtility.getCreativeFolder());
                        if (creativeFolderFile.exists()) {
                            for (File file : creativeFolderFile.listFiles()) {
                                fileObject = new JSONObject();
                                fileObject.put("name", file.getName());
                                fileObject.put("size", file.length());
                                fileObject.put("updated_time", file.lastModified());
                                files.put(fileObject);
                            }
                        }
                    }

                    msgObj.put("message", files);
                    mSocket.send(msgObj.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * Both "stored" (from DataManager) and "pending" (from the Scheduler's per-key counts) are
     * always present, as empty objects when the source returns null.
     */
    private void onUpdateRequestHistory(final String command, final String replyTo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("uid", mDeviceID);
                    msgObj.put("type", "client-reply");
                    msgObj.put("command", command);
                    msgObj.put("replyTo", replyTo);

                    JSONObject message = new JSONObject();
                    RequestHistory storedRH = mDataMgr.getFullRequestHistory();
                    if (storedRH != null) {
                        message.put("stored", RequestHistory.toJson(storedRH));
                    } else {
                        message.put("stored", new JSONObject());
                    }
                    Map<String, Integer> pendingRH = mScheduler.getFullRequestHistory();
                    if (pendingRH != null) {
                        JSONObject rh = new JSONObject();
                        for (String s : pendingRH.keySet()) {
                            rh.put(s, pendingRH.get(s));
                        }
                        message.put("pending", rh);
                    } else {
                        message.put("pending", new JSONObject());
                    }
                    msgObj.put("message", message);
                    mSocket.send(msgObj.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * Each stored file is parsed as a JSON object; a missing file leaves its key out, while text
     * that does not parse throws and no reply is sent.
     */
    private void onUpdateConfiguration(final String command, final String replyTo) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkInitialized() == false) {
                    return;
                }
                try {
                    JSONObject msgObj = new JSONObject();
                    msgObj.put("uid", mDeviceID);
                    msgObj.put("type", "client-reply");
                    msgObj.put("command", command);
                    msgObj.put("replyTo", replyTo);

                    JSONObject message = new JSONObject();
                    String servingCfg = mDataMgr.loadMetdata(".serving_cfg");
                    String phCfg = mDataMgr.loadMetdata(".ph_cfg");
                    String adList = mDataMgr.loadMetdata(".adlist");

                    if (servingCfg != null) {
                        message.put("serving_cfg", new JSONObject(servingCfg));
                    }
                    if (phCfg != null) {
                        message.put("ph_cfg", new JSONObject(phCfg));
                    }
                    if (adList != null) {
                        message.put("ad_list", new JSONObject(adList));
                    }
                    msgObj.put("message", message);
                    mSocket.send(msgObj.toString());
                } catch (Exception e) {
                    if (Config.IDBG) {
                        L.e(e);
                    }
                }
            }
        });
    }

    /**
     * Runs on the client's thread. The keys type, message and replyTo are all required, since
     * getString throws on a missing key and the frame is then ignored. Replies are only queued,
     * but cleanup runs directly on this thread. Unknown commands and types other than "command"
     * get no reply.
     */
    @Override
    public void onStringAvailable(String s) {
        try {
            // Logged whether or not Config.IDBG is set, unlike the other log calls here.
            L.w("String available : " + s);

            JSONObject msg = new JSONObject(s);
            String type = msg.getString("type");
            String command = msg.getString("message");
            String replyTo = msg.getString("replyTo");

            if (type.equals("command")) {
                if (command.equals("database")) {
                    onUpdateDatabase(command, replyTo);
                } else if (command.equals("storage")) {
                    onUpdateStorage(command, replyTo);
                } else if (command.equals("request_history")) {
                    onUpdateRequestHistory(command, replyTo);
                } else if (command.equals("configuration")) {
                    onUpdateConfiguration(command, replyTo);
                } else if (command.equals("cleanup")) {
                    I2WAPI.cleanUp(mContext);
                }
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }

    @Override
    public void onPongReceived(String s) {
        if (Config.IDBG) {
            L.w("Receive pong message : " + s);
        }
    }
}
