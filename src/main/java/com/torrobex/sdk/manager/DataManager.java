/*
 * Keeps the SDK's ad-serving state: a serving config, a placement hierarchy, an ad list and a
 * per-group request history, each stored as a JSON metadata file and mirrored in memory, plus
 * preferences and per-ad stats in a DBHelper database. The constructor loads everything from disk.
 * Server responses arrive through setServingConfiguration, setPlacementHierarchy and setAdList,
 * which write the file first, replace the in-memory copy only after a successful write, and then
 * broadcast a change message through MessageCenter. setAdList and rebuildADProfile reconcile the
 * ad list with stored stats, so impressions and status survive list updates. Session start purges
 * deleted ads on a background thread, session end clears request times, and cleanup wipes disk,
 * database and memory, while a preview list saved by setPreviewProfile puts the next start into
 * preview mode.
 */
package com.torrobex.sdk.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.config.PrefetchConfig;
import com.torrobex.sdk.config.SDKConfig;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.MessageCenter.IMessageReceiver;
import com.torrobex.sdk.core.MessageCenter.MessageType;
import com.torrobex.sdk.database.DBHelper;
import com.torrobex.sdk.model.ADList;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADProfile.Assets;
import com.torrobex.sdk.model.ADProfile.Status;
import com.torrobex.sdk.model.ADStat;
import com.torrobex.sdk.model.PlacementGroup;
import com.torrobex.sdk.model.PlacementHierarchy;
import com.torrobex.sdk.model.RequestHistory;
import com.torrobex.sdk.ui.view.factory.ViewFactory;
import com.torrobex.sdk.utility.AssetsValidator;
import com.torrobex.sdk.utility.DeviceCapability;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.MetadataHelper;
import com.torrobex.sdk.utility.StorageUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives session and cleanup messages through IMessageReceiver; most public methods synchronize
 * on the instance, and the background thread in removeDeletedAds takes the same lock for its table
 * read.
 */
public class DataManager implements IMessageReceiver {
	public static final String METADATA_ADLIST = ".adlist";
	public static final String METADATA_PREIVE_ADLIST = ".padlist";
	public static final String METADATA_SERVING_CFG = ".serving_cfg";
	public static final String METADATA_PH_CFG = ".ph_cfg";
	public static final String METADATA_REQUEST_HISTORY = ".req_history";
	/**
	 * 3 * 24 * 3600 * 1000 = 259,200,000 ms, computed in int arithmetic, which fits;
	 * loadRequestHistory subtracts it from the current time to get its cutoff.
	 */
	private static final long RH_RETENTION_TIME = 3 * 24 * 3600 * 1000; // 3 day

	/**
	 * Integer keys for the DBHelper preference store; values are stored as strings, with flags
	 * written as "Y" or "N" and times as decimal longs.
	 */
	public static final int DEVICE_ID = 0;
	public static final int APP_ASSETS_OK = 1;
	public static final int REGISTED = 2;
	public static final int LAST_PREFETCH = 3;
	public static final int APP_VERSION = 4;
	public static final int APP_ASSETS_TIME = 5;
	public static final int APP_RESET_ASSETS = 6;
	public static final int OPEN_SPLASH_LAST_VIEW = 7;
	public static final int UPGRADE_VERSION = 8;
	public static final int SERVER_DELTA_TIME = 9;

	private Context mContext = null;
	private DBHelper mDBHelper = null;

	private boolean mIsTablet = false;
	private MessageCenter mMessageCenter = null;
	private SDKConfig mServingCfg = null;
	private PlacementHierarchy mPlacementHierarchy = null;

	private ADList mADList = null;
	private RequestHistory mRequestHistory = null;

	/**
	 * mProfiles groups profiles by placement group name, mAllProfiles keeps list order and
	 * mIDTable maps adid to profile; rebuildADProfile refills all three together, and they hold
	 * only profiles whose format this device can show.
	 */
	private ConcurrentHashMap<String, List<ADProfile>> mProfiles = null;
	private List<ADProfile> mAllProfiles = null;
	private SparseArray<ADProfile> mIDTable = null;
	/**
	 * Set when a preview list was loaded at start-up; while it is set, impressions and status
	 * changes stay in memory and setAdList ignores server lists.
	 */
	private boolean mPreviewMode = false;

	public static final String AD_EXPIRED_FILE_EXTENSION = ".time";

	private String mCrystalID = null;

	public DataManager(Context c, MessageCenter mc) {
		init(c, mc);
	}

	private void init(Context c, MessageCenter mc) {
		mContext = c;
		mMessageCenter = mc;
		mIsTablet = DeviceCapability.isTablet();
		mDBHelper = new DBHelper(mContext);
		mAllProfiles = new LinkedList<ADProfile>();
		mProfiles = new ConcurrentHashMap<String, List<ADProfile>>();
		mIDTable = new SparseArray<ADProfile>();
		mCrystalID = MetadataHelper.getCrystalId(mContext);

		// The device ID is written only when no value is stored, so it is generated once and then
		// kept across starts.
		if (getPreference(DEVICE_ID, null) == null) {
			insertPreference(DEVICE_ID, MetadataHelper.GetDeviceID());
		}

		// Check clean asset flag
		if (getPreference(APP_RESET_ASSETS, "N").equals("Y")) {
			insertPreference(APP_ASSETS_OK, "N");
			insertPreference(APP_ASSETS_TIME, "0");
			insertPreference(APP_RESET_ASSETS, "N");
			this.removeAssets();
		}

		// Each loader reads its own metadata file and leaves its field as it was (null on a first
		// start or after resetMemory) when the file is missing or fails to parse;
		// loadRequestHistory instead falls back to an empty history.
		loadServingCfg();
		loadPlacementHierarchy();
		loadAdList();
		loadRequestHistory();
		if (Config.IDBG) {
			dumpADData();
		}
	}

	/**
	 * Debug-only dump; it reads mRequestHistory without a null check, so it has to run after
	 * loadRequestHistory, which never leaves that field null.
	 */
	private void dumpADData() {
		L.d("------ Dump ADData ------");
		if (mServingCfg != null) {
			mServingCfg.dump();
		}
		L.d("Dump ADProfiles:");
		for (String group : mProfiles.keySet()) {
			L.d("Group[%s] :", group);
			for (ADProfile p : mProfiles.get(group)) {
				L.d("  - AD[%d][%s][%d][%d][%s]",
						p.getADID(),
						p.getFormat().toString(),
						p.getImpressions(),
						p.getLastViewTime(),
						p.getStatus());
			}
		}

		L.d("Dump ad request history");
		for (String group : mRequestHistory.getGroups()) {
			RequestHistory.GroupHistory gh = mRequestHistory.getGroupHistory(group);
			L.d(String.format("  [%s] :", group));
			L.d(gh.toString());
		}
		L.d("---------------------");
	}

	/**
	 * Video formats are rejected outright when TextureView isn't available; otherwise the
	 * ViewFactory support table, indexed by the format's ordinal, decides.
	 */
	private boolean isFormatSupported(ADProfile p) {
		if (!DeviceCapability.isTextureViewSupported() && ADProfile.Format.hasVideoContent(p.getFormat())) {
			return false;
		}
		return ViewFactory.getSupportFormat().get(p.getFormat().ordinal());
	}

	/**
	 * Fills the three lookup structures from mADList, skipping unsupported formats, then overlays
	 * stored impressions, last view time and status from the database. The overlay comes after the
	 * fill, so database state wins over what the parsed list carried; stats whose adid isn't in
	 * mIDTable are skipped.
	 */
	private void rebuildADProfile() {
		mProfiles.clear();
		mIDTable.clear();
		mAllProfiles.clear();
		ADProfile p;
		if (mADList != null && mADList.getProfiles() != null) {
			for (int i = 0; i < mADList.getProfiles().size(); ++i) {
				p = mADList.getProfiles().get(i);
				if (isFormatSupported(p)) {
					mAllProfiles.add(p);
					String group = p.getPlacementGroup();
					if (!mProfiles.containsKey(group)) {
						mProfiles.put(group, new LinkedList<ADProfile>());
					}
					mProfiles.get(group).add(p);
					mIDTable.put(p.getADID(), p);
				}
			}
		}

		List<ADStat> stats = mDBHelper.getADState();
		for (ADStat stat : stats) {
			p = mIDTable.get(stat.getAdID());
			if (p != null) {
				p.setImpressions(stat.getImpressions());
				p.setLastViewTime(stat.getLastViewTime());
				// The stored state is an ordinal of ADProfile.Status, as written by
				// updateProfileStatus and setAdList.
				p.setStatus(ADProfile.Status.values()[stat.getState()]);
			}
		}
	}

	public List<ADStat> getAdStats() {
		return mDBHelper.getADState();
	}

	public List<ADProfile> getAllProfiles() {
		return mAllProfiles;
	}

	public PlacementHierarchy getPlacementHierarchy() {
		return mPlacementHierarchy;
	}

	public PrefetchConfig getPrefetchConfig() {
		return mServingCfg != null && mServingCfg.getPrefetchConfig() != null ? mServingCfg.getPrefetchConfig() : null;
	}

	public String getPreference(int name, String defaultValue) {
		return mDBHelper.getPreference(name, defaultValue);
	}

	public void insertPreference(int name, String value) {
		mDBHelper.insertPreference(name, value);
	}

	public synchronized boolean isRegistered() {
		String flag = mDBHelper.getPreference(REGISTED, "N");
		return flag.equals("Y");
	}

	public synchronized void setRegistered(boolean isRegisted) {
		mDBHelper.insertPreference(REGISTED, isRegisted ? "Y" : "N");
	}

	public synchronized String getAppVersion() {
		return mDBHelper.getPreference(APP_VERSION, "0.0.0");
	}

	public synchronized void setAppVersion(String version) {
		mDBHelper.insertPreference(APP_VERSION, version);
	}

	public synchronized String getUpgradeVersion() {
		return mDBHelper.getPreference(UPGRADE_VERSION, "0");
	}

	public synchronized void setUpgradeVersion(String version) {
		mDBHelper.insertPreference(UPGRADE_VERSION, version);
	}

	public synchronized void setOpenSplashLastView(long ts) {
		mDBHelper.insertPreference(OPEN_SPLASH_LAST_VIEW, String.valueOf(ts));
	}

	/**
	 * An unset preference reads as "0", so a device that never recorded a splash view gets 0.
	 */
	public synchronized long getOpenSplashLastView() {
		String ts = mDBHelper.getPreference(OPEN_SPLASH_LAST_VIEW, "0");
		return Long.parseLong(ts);
	}

	private synchronized void setServerDeltaTime(long deltaTime) {
		mDBHelper.insertPreference(SERVER_DELTA_TIME, String.valueOf(deltaTime));
	}

	public synchronized long getServerDeltaTime() {
		String ts = mDBHelper.getPreference(SERVER_DELTA_TIME, "0");
		return Long.parseLong(ts);
	}

	/**
	 * Example: if the ad list reported server time 1,000,500 while the local clock read 1,000,000,
	 * the stored delta is 500 and this returns local time plus 500.
	 */
	public synchronized long getServerBasedTime() {
		return System.currentTimeMillis() + getServerDeltaTime();
	}

	public synchronized ADProfile getADProfile(int adid) {
		return mIDTable.get(adid);
	}

	/**
	 * Wraps the single ad object into a one-item list {"count":1,"items":[o]}, saves it as the
	 * preview list and registers its adid in the database. The process then kills itself; the
	 * preview file is read by loadAdList during init, so preview mode begins with the next start.
	 * Any failure, such as a missing "adid", is swallowed.
	 */
	public synchronized void setPreviewProfile(JSONObject o) {
		try {
			JSONArray urls = new JSONArray();
			urls.put(o);
			JSONObject ajson = new JSONObject();
			ajson.put("count", 1);
			ajson.put("items", urls);

			boolean ok = this.saveMetadata(METADATA_PREIVE_ADLIST, ajson.toString());
			if (!ok)
				return;

			mDBHelper.insertAD(o.getInt("adid"));

			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch(Exception ex) {}
	}

	public synchronized void addImpression(int adid) {
		if (mPreviewMode) {
			return;
		}

		ADProfile p = mIDTable.get(adid);
		if (p != null) {
			long current = System.currentTimeMillis();
			long pts = p.getLastViewTime();
			long win = p.getSlidingWindow();
			// A zero window means the count is never reset here. Example: last view at 10,000 ms,
			// window 5,000, impression at 16,000: 15,000 < 16,000, so the count restarts from zero
			// before the increment; at 14,000 it keeps accumulating.
			if (win != 0 && pts + win < current) {
				p.setImpressions(0);
			}
			p.setLastViewTime(current);
			int impressions = p.increaseImpressionCount();
			// The new time and count are persisted so rebuildADProfile can restore them on the
			// next start or list change.
			mDBHelper.updateImpressionStat(adid, current, impressions);
		}
	}

	public synchronized ConcurrentHashMap<String, List<ADProfile>> getAllADProfile() {
		return mProfiles;
	}

	public synchronized boolean isAssetsReady() {
		// Anything other than a stored "Y", including no value at all, counts as not ready.
		String f = getPreference(APP_ASSETS_OK, null);
		return f != null && f.equals("Y");
	}

	public long getAssetTime() {
		String time = getPreference(APP_ASSETS_TIME, "0");
		return Long.parseLong(time);
	}

	/**
	 * A "Y" also clears a pending reset request; DATA_ASSET_READY is broadcast for any value of f,
	 * so listeners have to check isAssetsReady themselves.
	 */
	public synchronized void updateAssetStatus(String f, long ts) {
		insertPreference(APP_ASSETS_OK, f);
		insertPreference(APP_ASSETS_TIME, String.valueOf(ts));
		if (f.equals("Y")) {
			insertPreference(APP_RESET_ASSETS, "N");
		}

		Bundle b = new Bundle();
		b.putInt("type", MessageType.DATA_ASSET_READY.ordinal());
		mMessageCenter.sendMessage(b);
	}

	public synchronized void setResetAssetFlag() {
		insertPreference(APP_RESET_ASSETS, "Y");
	}

	/**
	 * In preview mode the new status stays in memory and ends with the process; otherwise its
	 * ordinal is also written to the database.
	 */
	public synchronized void updateProfileStatus(ADProfile adp, Status status) {
		if (mPreviewMode) {
			adp.setStatus(status);
		}
		else {
			adp.setStatus(status);
			mDBHelper.updateADState(adp.getADID(), status.ordinal());
		}
	}

	/**
	 * The metadata file's modification time serves as the last-fetch time, since saveMetadata
	 * rewrites the file whenever a config is saved. A missing file gives 0, so the test passes;
	 * abs() also triggers a reload when the clock has moved back by more than the threshold.
	 * Without a loaded config the default interval applies.
	 */
	public synchronized boolean needReloadCfg() {
		long lastUpdated = this.getMetadataUpdatedTime(METADATA_SERVING_CFG);
		long threshold = mServingCfg == null ? SDKConfig.DEFAULT_CHECK_INTERVAL : mServingCfg.getCheckInterval();
		return (Math.abs(System.currentTimeMillis() - lastUpdated) > threshold);
	}

	/**
	 * Reloads only when the serving config names a hierarchy URL and advertises a newer updated
	 * time than the stored hierarchy; with no stored hierarchy the local time is taken as 0.
	 */
	public synchronized boolean needReloadPH() {
		if (mServingCfg == null || mServingCfg.getPlacementHierarchyUrl() == null) {
			return false;
		}

		long updatedTime = mPlacementHierarchy == null ? 0 : mPlacementHierarchy.getUpdatedTime();
		return updatedTime < mServingCfg.getPlacementHierarchyUpdatedTime();
	}

	/**
	 * Never reloads in preview mode, when serving is off or without a base URL; otherwise applies
	 * the same file-age test as needReloadCfg with the list's own interval.
	 */
	public synchronized boolean needReloadAdList() {
		if (mPreviewMode || mServingCfg == null || !mServingCfg.isAdServing() || mServingCfg.getAdListBaseUrl() == null) {
			return false;
		}

		long lastUpdated = this.getMetadataUpdatedTime(METADATA_ADLIST);
		long threshold = mServingCfg == null ? 0 : mServingCfg.getAdListCheckInterval();
		return Math.abs(System.currentTimeMillis() - lastUpdated) > threshold;
	}

	public synchronized String getAdListUrl() {
		return mServingCfg == null ? null : mServingCfg.getAdListBaseUrl();
	}

	public synchronized String getPHUrl() {
		return mServingCfg == null ? null : mServingCfg.getPlacementHierarchyUrl();
	}

	private void loadPlacementHierarchy() {
		String content = loadMetdata(DataManager.METADATA_PH_CFG);
		if (content != null) {
			try {
				JSONObject jobj = new JSONObject(content);
				mPlacementHierarchy = PlacementHierarchy.parse(jobj);
			}
			catch(Exception ex) {
				if (Config.IDBG) {
					L.e(ex);
				}
			}
		}
	}

	/**
	 * The parsed hierarchy replaces the current one only after its JSON has been written, so
	 * memory and file agree; a null parse or a failed write keeps the old one and sends no
	 * DATA_PH_CFG_CHANGED.
	 */
	public synchronized void setPlacementHierarchy(JSONObject jobj) {
		try {
			PlacementHierarchy ph = PlacementHierarchy.parse(jobj);
			if (ph == null) {
				return;
			}

			boolean ok = this.saveMetadata(METADATA_PH_CFG, jobj.toString());
			if (ok) {
				mPlacementHierarchy = ph;
				if (mMessageCenter != null) {
					Bundle b = new Bundle();
					b.putInt("type", MessageType.DATA_PH_CFG_CHANGED.ordinal());
					mMessageCenter.sendMessage(b);
				}
			}
		}
		catch(Exception ex) {}
	}

	/**
	 * Tablets take the single tablet level; other devices map their DPI to a level through the
	 * config. Without a device level config the current level stays unchanged.
	 */
	private void updateDeviceLevel() {
		if (mServingCfg != null && mServingCfg.getDeviceLevelConfig() != null) {
			if (mIsTablet) {
				DeviceCapability.setDeviceLevel(mServingCfg.getDeviceLevelConfig().getTabletLevel());
			}
			else {
				int dpi = DeviceCapability.getDeviceDPI();
				int level = mServingCfg.getDeviceLevelConfig().getLevel(dpi);
				DeviceCapability.setDeviceLevel(level);
			}
		}
	}

	private void loadServingCfg() {
		String content = loadMetdata(DataManager.METADATA_SERVING_CFG);
		if (content != null) {
			try {
				JSONObject jobj = new JSONObject(content);
				mServingCfg = SDKConfig.parse(jobj);
				updateDeviceLevel();
			}
			catch(Exception ex) {
				if (Config.IDBG) {
					L.e(ex);
				}
			}
		}
	}

	/**
	 * Returns true only when the first config, or one with a different updated time, was written
	 * to disk and installed; an equal updated time counts as no change and leaves the file
	 * untouched.
	 */
	public synchronized boolean setServingConfiguration(JSONObject jobj) {
		boolean updated = false;
		try {
			SDKConfig cfg = SDKConfig.parse(jobj);
			if (cfg == null) return updated;
			if (mServingCfg == null || cfg.getUpdatedTime() != mServingCfg.getUpdatedTime()) {
				boolean ok =this.saveMetadata(METADATA_SERVING_CFG, jobj.toString());
				if (ok) {
					mServingCfg = cfg;
					updateDeviceLevel();
					if (mMessageCenter != null) {
						Bundle b = new Bundle();
						b.putInt("type", MessageType.DATA_SERVING_CFG_CHANGED.ordinal());
						mMessageCenter.sendMessage(b);
					}
					updated = true;
				}
			}
		}
		catch (Exception ex) {
			if (Config.IDBG) {
				L.e(ex);
			}
		}
		return updated;
	}

	public synchronized SDKConfig getServingConfg() {
		return mServingCfg;
	}

	public synchronized PlacementGroup getPlacementGroupByGroupName(String name) {
		return mPlacementHierarchy != null ? mPlacementHierarchy.findGroupByName(name) : null;
	}

	public synchronized PlacementGroup getPlacementGroupByPlacementName(String name) {
		return mPlacementHierarchy != null ? mPlacementHierarchy.findGroupByPlacement(name) : null;
	}

	/**
	 * A pending preview list takes priority, and in that case the regular list isn't read at all;
	 * deleting the preview file after loading means a later start falls back to the regular list.
	 */
	private void loadAdList() {
		String pcontent = loadMetdata(DataManager.METADATA_PREIVE_ADLIST);
		if (pcontent != null) {
			try {
				JSONObject jobj = new JSONObject(pcontent);
				mADList = ADList.parse(jobj);
				rebuildADProfile();
				// Set only after parsing and rebuilding succeed; on an exception the code falls
				// through and loads the regular list.
				mPreviewMode = true;
				removeMetadata(DataManager.METADATA_PREIVE_ADLIST);
			}
			catch(Exception ex) {
				if (Config.IDBG) {
					L.e(ex);
				}
			}
		}

		if (mPreviewMode) {
			if (Config.IDBG) {
				L.w("DataManager : Current is running in PREVIEW MODE");
			}
			return;
		}

		String content = loadMetdata(DataManager.METADATA_ADLIST);
		if (content != null) {
			try {
				JSONObject jobj = new JSONObject(content);
				mADList = ADList.parse(jobj);
				rebuildADProfile();

			}
			catch(Exception ex) {
				if (Config.IDBG) {
					L.e(ex);
				}
			}
		}
	}

	/**
	 * Steps run in order: parse, record the server clock offset, save the file, reconcile database
	 * rows against the previous list, then swap mADList and rebuild. Database changes come before
	 * rebuildADProfile because the rebuild copies status from the database. If the save fails
	 * nothing else changes, though the server delta has already been stored.
	 */
	public synchronized void setAdList(JSONObject jobj) {
		if (mPreviewMode) {
			return;
		}

		try {
			ADList adList = ADList.parse(jobj);
			if (adList == null){
				return;
			}

			// The delta is server time minus local time, also pushed to the UI cache under the
			// SERVER_DELTA_TIME key.
			setServerDeltaTime(adList.getServerTime() - System.currentTimeMillis());
			I2WAPIImpl.getInstance(mContext).putUICacheData(SERVER_DELTA_TIME, getServerDeltaTime());

			boolean ok = this.saveMetadata(METADATA_ADLIST, jobj.toString());
			if (ok) {
				// With no previous list in memory, every adid is passed to insertAD without
				// reconciling.
				if (mADList == null) {
					for (ADProfile p : adList.getProfiles()) {
						mDBHelper.insertAD(p.getADID());
					}
				}
				else {
					SparseBooleanArray existedStat = new SparseBooleanArray();
					for (ADStat stat : mDBHelper.getADState()) {
						existedStat.put(stat.getAdID(), true);
					}

					// liveAds indexes the incoming list; newAds starts as all of it and loses each
					// id that the old list held in a non-deleted state.
					SparseArray<ADProfile> newAds = new SparseArray<ADProfile>();
					SparseArray<ADProfile> liveAds = new SparseArray<ADProfile>();
					for (ADProfile p : adList.getProfiles()) {
						if (!existedStat.get(p.getADID())) {
							mDBHelper.insertAD(p.getADID());
						}
						liveAds.put(p.getADID(), p);

						// Assume all is new
						newAds.put(p.getADID(), p);
					}

					// Old profiles missing from the new list are marked deleted and appended to
					// it, so they stay known until removeDeletedAds purges them. Example: old
					// {1,2}, new {2,3}, ad 2 unchanged and ready: ad 1 is marked deleted and
					// carried over, ad 2 leaves newAds, ad 3 stays in it.
					for (ADProfile p : mADList.getProfiles()) {
						if (liveAds.get(p.getADID()) == null) {
							mDBHelper.updateADState(p.getADID(), Status.MARK_DELETED.ordinal());
							if (Config.IDBG) {
								L.w(String.format("Mark adid[%d] as deleted", p.getADID()));
							}
							adList.getProfiles().add(p);
						}
						else if (p.getStatus() != Status.MARK_DELETED) {
							newAds.remove(p.getADID()); // not new
							// check updated
							if (p.getUpdatedTime() < liveAds.get(p.getADID()).getUpdatedTime()) {
								mDBHelper.updateADState(p.getADID(), Status.MARK_DELETED.ordinal());
							}
							else if (p.getStatus() == Status.READY) {
								Assets a = p.getAssets();
								if (!AssetsValidator.isAssetsReady(a)) {
									if (Config.IDBG) {
										L.w("Mark NEED_CREATIVE AD[%d]", p.getADID());
									}
									mDBHelper.updateADState(p.getADID(), Status.NEED_CREATIVE.ordinal());
								}
							}
						}
					}

					// Ids still in newAds are passed to insertAD, including ids the old list held
					// as MARK_DELETED.
					int newAdSize = newAds.size();
					for (int i = 0; i < newAdSize; ++i) {
						mDBHelper.insertAD(newAds.valueAt(i).getADID());
						if (Config.IDBG) {
							L.w(String.format("Add adid[%d]", newAds.valueAt(i).getADID()));
						}
					}
				}
				mADList = adList;
				rebuildADProfile();

				// DATA_ADLIST_CHANGED is sent only after the swap and rebuild, so listeners see
				// the new profiles.
				if (mMessageCenter != null) {
					Bundle b = new Bundle();
					b.putInt("type", MessageType.DATA_ADLIST_CHANGED.ordinal());
					mMessageCenter.sendMessage(b);
				}
			}
		}
		catch(Exception ex) {
			if (Config.IDBG) {
				L.e(ex);
			}
		}
	}

	private void loadRequestHistory() {
		// Cutoff in seconds: with a current time of 300,000,000 ms, (300,000,000 - 259,200,000) /
		// 1000 = 40,800, which is passed to RequestHistory.parse.
		int dropTime = (int)Math.floor((System.currentTimeMillis() - RH_RETENTION_TIME) / 1000);
		String content = loadMetdata(DataManager.METADATA_REQUEST_HISTORY);
		if (content != null) {
			try {
				JSONObject jobj = new JSONObject(content);
				mRequestHistory = RequestHistory.parse(jobj, dropTime);
			} catch(Exception ex) {
				if (Config.IDBG) {
					L.e(ex);
				}
				// A corrupt file starts a new history, which the next flush writes over it.
				mRequestHistory = new RequestHistory();
			}

		}
		else {
			mRequestHistory = new RequestHistory();
		}
	}

	/**
	 * Counts added by bulkAddRequestHistory live only in memory until this writes them out; write
	 * failures are swallowed.
	 */
	public synchronized void flushRequestHistory() {
		if (mRequestHistory == null) {
			return;
		}

		try {
			JSONObject jobj = RequestHistory.toJson(mRequestHistory);
			if (jobj == null) return;
			saveMetadata(DataManager.METADATA_REQUEST_HISTORY, jobj.toString());
		} catch(Exception ex) {}
	}

	/**
	 * Returns 0 when there is no history or the group is unknown.
	 */
	public synchronized int getRequestHistory(String group) {
		if (mRequestHistory == null) {
			return 0;
		}

		RequestHistory.GroupHistory gh = mRequestHistory.getGroupHistory(group);
		if (gh == null) {
			return 0;
		}

		return gh == null ? 0 : gh.getTotalRequests();
	}

	public synchronized RequestHistory getFullRequestHistory() {
		return mRequestHistory == null ? null : mRequestHistory;
	}

	public synchronized boolean bulkAddRequestHistory(Map<String, Integer> history) {
		if (mRequestHistory == null || history == null) {
			return false;
		}

		long current = System.currentTimeMillis();
		// Counts are filed under the start of the current UTC day in seconds: for a current time
		// of 90,000,000 ms, 90,000,000 - 3,600,000 = 86,400,000, giving 86,400. Returns false when
		// there is no history or the map is null.
		int ts = (int)((current - current % (24*3600*1000)) / 1000);
		for (String group : history.keySet()) {
			int count = history.get(group);
			mRequestHistory.addCount(group, ts, count);
		}

		return true;
	}

	/**
	 * Starts a new thread and returns before any removal. Rows whose state is MARK_DELETED, and
	 * outside preview mode any row with no profile in mIDTable, are removed, and an AD_REMOVE
	 * message is sent with each adid. Removal and messages run outside the lock; any exception
	 * ends the pass silently.
	 */
	public synchronized void removeDeletedAds() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (Config.IDBG) {
					L.w("-------------- Start remove deleted Ads ---------------");
				}
				try {
					SparseBooleanArray deletedIDs = new SparseBooleanArray();
					SparseBooleanArray liveIDs = new SparseBooleanArray();
					// The ID table is read under the lock that setAdList holds while it refills it.
					synchronized (DataManager.this) {
						for (ADStat stat : mDBHelper.getADState()) {
							if (stat.getState() == Status.MARK_DELETED.ordinal()) {
								deletedIDs.put(stat.getAdID(), true);
							}
							else if (!mPreviewMode && mIDTable.get(stat.getAdID()) == null) {
								deletedIDs.put(stat.getAdID(), true);
							}
							else {
								liveIDs.put(stat.getAdID(), true);
							}
						}
					}

					int size = deletedIDs.size();
					for (int i = 0; i < size; ++i) {
						mDBHelper.removeAD(deletedIDs.keyAt(i));

						Bundle b = new Bundle();
						b.putInt("type", MessageType.AD_REMOVE.ordinal());
						b.putInt("adid", deletedIDs.keyAt(i));
						mMessageCenter.sendMessage(b);
					}

					if (Config.IDBG) {
						L.w("-------------- End remove deleted Ads ---------------");
					}
				}
				catch(Exception ex) {}
			}
		})).start();
	}

	/**
	 * Returns 0 when the file is missing or its time can't be read.
	 */
	private long getMetadataUpdatedTime(String name) {
		try {
			String path = StorageUtility.getMetadataFolder() + name;
			File f = new File(path);
			if (f.exists()) {
				return f.lastModified();
			}
		}
		catch(Exception ex) {
			if (Config.IDBG) {
				L.e(ex);
			}
		}
		return 0;
	}

	/**
	 * Overwrites the whole file and returns true only when write, flush and close all succeed.
	 * Paths are built by plain concatenation, so the metadata folder string is expected to end
	 * with a separator.
	 */
	private boolean saveMetadata(String name, String content) {
		boolean ok = false;
		try {
			String path = StorageUtility.getMetadataFolder() + name;
			BufferedWriter bw = new BufferedWriter(new FileWriter(path, false));
			try {
				bw.write(content);
				bw.flush();
			} finally {
				bw.close();
			}
			ok = true;
		}
		catch(Exception ex) {
			if (Config.IDBG) {
				L.e(ex);
			}
		}
		return ok;
	}

	/**
	 * Joins lines without their line breaks, which JSON content tolerates; returns null when the
	 * file is missing or reading fails, and callers treat null as nothing stored.
	 */
	public String loadMetdata(String name) {
		InputStreamReader ir = null;
		BufferedReader br = null;
		String ret = null;

		try{
			String path = StorageUtility.getMetadataFolder() + name;
			File f = new File(path);
			if (f.exists()) {
				StringBuilder sb = new StringBuilder("");
				ir = new InputStreamReader(new FileInputStream(f), "UTF8");
				br = new BufferedReader(ir);
				String line = br.readLine();
				while (line != null) {
					sb.append(line);
					line = br.readLine();
				}
				ret = sb.toString();
			}
		}
		catch(Exception ex) {
			if (Config.IDBG) {
				L.e(ex);
			}
		}
		finally {
			try {
				if (ir != null) ir.close();
				if (br != null) br.close();
			}
			catch (Exception ex){}
		}

		return ret;
	}

	public synchronized void removeAD(int adid) {
		mDBHelper.removeAD(adid);
	}

	private void removeMetadata(String name) {
		String path = StorageUtility.getMetadataFolder() + name;
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Runs on SESSION_END, so each profile's last request time is back at 0 when the next session
	 * starts.
	 */
	private synchronized void resetLastRequestTime() {
		if (mAllProfiles == null) {
			return;
		}

		for (ADProfile profile : mAllProfiles) {
			profile.setLastRequestTime(0);
		}
	}

	/**
	 * Deletes entries one level deep and keeps the folder itself; File.delete can't remove a
	 * non-empty subfolder.
	 */
	private void removeAssets() {
		String p = StorageUtility.getAssetsFolder();
		File path = new File(p);
		if(!path.exists()) return;

		for (String child : path.list())
		{
			File f = new File(p + child);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	private void removeCreatives() {
		String p = StorageUtility.getCreativeFolder();
		File path = new File(p);
		if(!path.exists()) return;

		for (String child : path.list())
		{
			File f = new File(p + child);
			if (f.exists()) {
				f.delete();
			}
		}

		// File.delete removes the folder only when it is empty.
		path.delete();
	}

	/**
	 * Resets the database and deletes the serving config, placement hierarchy, ad list and request
	 * history files; in-memory state is left to resetMemory.
	 */
	public synchronized void clearAllMetaDataAndDB() {
		if (mDBHelper != null) {
			mDBHelper.Reset();
		}
		removeMetadata(DataManager.METADATA_SERVING_CFG);
		removeMetadata(DataManager.METADATA_PH_CFG);
		removeMetadata(DataManager.METADATA_ADLIST);
		removeMetadata(DataManager.METADATA_REQUEST_HISTORY);
	}

	/**
	 * Drops all in-memory state, then runs init again, reloading from whatever files and database
	 * rows remain.
	 */
	public synchronized void reInit() {
		this.resetMemory();
		this.init(mContext, mMessageCenter);
	}

	/**
	 * Leaves the collections null; init must run again before methods that use mIDTable, mProfiles
	 * or mAllProfiles.
	 */
	private synchronized void resetMemory() {
		mServingCfg = null;
		mPlacementHierarchy = null;

		mADList = null;
		mRequestHistory = null;

		mProfiles = null;
		mAllProfiles = null;
		mIDTable = null;
	}

	/**
	 * Wipes metadata and database, then creative files, then memory; the collections stay null
	 * afterwards until reInit.
	 */
	private synchronized void cleanUp() {
		clearAllMetaDataAndDB();
		removeCreatives();
		resetMemory();
	}

	@Override
	public void onMessage(Bundle b) {
		// The message type arrives under "type" as an ordinal of MessageType.
		MessageType mt = MessageType.values()[b.getInt("type")];
		if (mt == MessageType.SESSION_START) {
			this.removeDeletedAds();
		}
		else if (mt == MessageType.SESSION_END) {
			this.resetLastRequestTime();
		}
		else if (mt == MessageType.CLEANUP) {
			if (Config.IDBG) {
				L.w("DataManager CleanUp !!!");
			}
			this.cleanUp();
		}
	}

	/**
	 * The three types onMessage acts on, handed out by getMessageList.
	 */
	private final MessageType[] ACCEPT_TYPES = {
			MessageType.SESSION_START,
			MessageType.SESSION_END,
			MessageType.CLEANUP
	};

	@Override
	public List<MessageType> getMessageList() {
		return Arrays.asList(ACCEPT_TYPES);
	}

	/**
	 * Read once during init.
	 */
	public String getCrystalID() {
		return mCrystalID;
	}

	public synchronized boolean isPreview() {
		return mPreviewMode;
	}
}
