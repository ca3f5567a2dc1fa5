/*
 * Picks which ad profile to serve for a placement request. updateAdProfiles splits the profile
 * list into CPD roadblocks (each kept with its placement group), CPH roadblocks and ordinary
 * profiles bucketed by placement group. getMatchedProfile then tries a CPD roadblock for place 1,
 * a CPH roadblock for stream places up to 3, and otherwise the least recently viewed ordinary
 * profile of the placement's group that passes the status, interval, download and guard checks. A
 * roadblock history map shared by these methods records which roadblock keys have already been
 * served, and any recorded key blocks that roadblock type from then on. getMatchedProfile returns
 * null until updateAdProfiles has received a non-null list and hierarchy.
 */
package com.torrobex.sdk.core;

import com.torrobex.sdk.config.AdServingConfig;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.ADType;
import com.torrobex.sdk.model.PlacementGroup;
import com.torrobex.sdk.model.PlacementHierarchy;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Matcher {

	/**
	 * CPH roadblocks in input order; the first active one wins, whatever its placement group.
	 */
	private List<ADProfile> mCPHs = null;
	/**
	 * CPD roadblocks with the placement group they were loaded under; only those matching the
	 * requested group are considered.
	 */
	private List<CPDHolder> mCPDs = null;
	/**
	 * Ordinary (neither CPD nor CPH) profiles keyed by placement group name.
	 */
	private Map<String, List<ADProfile>> mProfiles = null;
	private PlacementHierarchy mPlacementHierarchy = null;
	private boolean mIsPreview = false;
	/**
	 * Keys are a request key or placement name suffixed with "_CPD" or "_CPH", mapped to the time
	 * they were recorded; isActive checks only that a key is present, not its time.
	 */
	private Map<String, Long> mRoadblockHistory = null;
	private AdServingConfig mServingConfig = null;

	public Matcher(boolean isPreview) {
		mRoadblockHistory = new HashMap<String, Long>();
		mIsPreview = isPreview;
	}

	synchronized public void onSessionStart() {
	}

	synchronized public void onSessionEnd() {
	}

	/**
	 * The three collections are reset before the null check, so a null list or hierarchy clears
	 * every profile but keeps the previous hierarchy and serving config.
	 */
	synchronized public void updateAdProfiles(List<ADProfile> profiles, PlacementHierarchy ph, AdServingConfig servingConfig) {
		mCPHs = new LinkedList<ADProfile>();
		mCPDs = new LinkedList<CPDHolder>();
		mProfiles = new HashMap<String, List<ADProfile>>();

		if (profiles == null || ph == null) {
			return;
		}

		mPlacementHierarchy = ph;
		mServingConfig = servingConfig;

		String group = null;
		List<ADProfile> l = null;

		for (ADProfile p : profiles) {
			if (isCPD(p)) {
				mCPDs.add(new CPDHolder(p, p.getPlacementGroup()));
			} else if (isCPH(p)) {
				mCPHs.add(p);
			} else {
				group = p.getPlacementGroup();
				if (!mProfiles.containsKey(group)) {
					mProfiles.put(group, new LinkedList<ADProfile>());
				}

				l = mProfiles.get(group);
				l.add(p);
			}
		}

		return;
	}

	/**
	 * Records under the placement name rather than a request key; price types other than CPD and
	 * CPH are ignored.
	 */
	synchronized public void updateRoadblockHistory(long now, ADProfile profile, String placement) {
		if (profile.getPriceType() == ADProfile.PriceType.CPD) {
			mRoadblockHistory.put(placement + "_CPD", now);
		}
		else if (profile.getPriceType() == ADProfile.PriceType.CPH) {
			mRoadblockHistory.put(placement + "_CPH", now);
		}
	}

	synchronized public ADProfile getMatchedProfile(long now, String key, String placement, int place, boolean onlyDownloaded) {
		if (mPlacementHierarchy == null) {
			return null;
		}

		PlacementGroup group = mPlacementHierarchy.findGroupByPlacement(placement);
		ADType adty = group.getType();
		ADProfile ad = null;

		// Place 1 may be served by a CPD roadblock.
		if (place == 1) {
			String CPD_KEY = key + "_CPD";
			for (CPDHolder cpd : mCPDs) {
				if (!cpd.mGroup.equals(group.getName())) {
					continue;
				}
				if (isActive(cpd.mProfile, CPD_KEY, now)) {
					// The CPD is marked as served only when it is downloaded and the group
					// streams; otherwise the same CPD keeps being returned for this key.
					if (isDownloaded(cpd.mProfile) && adty == ADType.STREAM) {
						mRoadblockHistory.put(CPD_KEY, now);
					}
					return cpd.mProfile;
				}
			}
		}

		// Stream places up to 3 may be served by a CPH roadblock.
		if ((adty == ADType.STREAM) && (place <= 3)) {
			String CPH_KEY = key + "_CPH";
			for (ADProfile cph : mCPHs) {
				if (isActive(cph, CPH_KEY, now)) {
					// Only a downloaded CPH is recorded, so one not yet ready can still be
					// returned on later requests.
					if (isDownloaded(cph)) {
						mRoadblockHistory.put(CPH_KEY, now);
					}
					return cph;
				}
			}
		}

		List<ADProfile> candicates = mProfiles.get(group.getName());
		if (candicates != null) {
			for (ADProfile p : candicates) {
				if (p.getStatus() == ADProfile.Status.MARK_DELETED) {
					continue;
				}

				if (!p.isInDeliverInterval(now)) {
					continue;
				}

				if (onlyDownloaded && !isDownloaded(p)) {
					continue;
				}

				if (isInGuardTime(p, now)) {
					continue;
				}

				// Strict comparison keeps the earlier profile on equal view times, so ties go to
				// list order.
				if (ad == null || ad.getLastViewTime() > p.getLastViewTime()) {
					ad = p;
				}
			}
		}

		if (ad != null) {
			// This stamp is what isInGuardTime measures from on the next request for the same
			// profile.
			ad.setLastRequestTime(now);
		}

		return ad;
	}

	private boolean isCPD(ADProfile p) {
		return (p.getPriceType() == ADProfile.PriceType.CPD);
	}

	private boolean isCPH(ADProfile p) {
		return (p.getPriceType() == ADProfile.PriceType.CPH);
	}

	private boolean isDownloaded(ADProfile p) {
		return (p.getStatus() == ADProfile.Status.READY);
	}

	private boolean isActive(ADProfile profile, String keyOfRoadblockHistory, long now) {
		if (profile.getStatus() == ADProfile.Status.MARK_DELETED) {
			return false;
		}

		if (!profile.isInDeliverInterval(now)) {
			return false;
		}

		// Date.getHours gives the hour of now in the device's default time zone, which selects the
		// hourly slot.
		Date date = new Date(now);
		if (!profile.getTimeSlot(date.getHours())) {
			return false;
		}

		if (mRoadblockHistory.containsKey(keyOfRoadblockHistory)) {
			return false;
		}

		return true;
	}

	/**
	 * Preview mode skips both checks. With a guard time of 30000, a last request at 100000 and now
	 * 120000, 20000 < 30000 so the profile is held back; past that, within the sliding window
	 * after the last view it is held back once impressions reach the frequency cap.
	 */
	private boolean isInGuardTime(ADProfile p, long now) {
		if (mIsPreview == true) {
			return false;
		}

		long ggt = mServingConfig.getServingGuardTime(p.getPlacementGroup());
		if (now - p.getLastRequestTime() < ggt) {
			return true;
		}

		if (p.getLastViewTime() + p.getSlidingWindow() > now) {
			return (p.getImpressions() >= p.getFreqCap());
		}

		return false;
	}

	private class CPDHolder {
		public ADProfile mProfile = null;
		public String mGroup = null;

		public CPDHolder(ADProfile p, String g) {
			mProfile = p;
			mGroup = g;
		}
	}
}
