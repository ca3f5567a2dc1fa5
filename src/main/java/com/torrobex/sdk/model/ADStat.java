/*
 * Holds the per-ad statistics: ad id, last view time, impression count and state. The id is fixed
 * at construction, while the other three values can be updated through setters.
 */
package com.torrobex.sdk.model;

public class ADStat {
    private int mAdID = -1;
    private long mLastViewTime = 0;
    private int mImpressions = 0;
    /**
     * State is kept as a raw int and is not range-checked.
     */
    private int mState = 0;

    public ADStat(int adid, long lastView, int imps, int state) {
        mAdID = adid;
        mLastViewTime = lastView;
        mImpressions = imps;
        mState = state;
    }

    public int getAdID() {
        return mAdID;
    }

    public long getLastViewTime() {
        return mLastViewTime;
    }

    public void setLastViewTime(long time) {
        mLastViewTime = time;
    }

    public int getImpressions() {
        return mImpressions;
    }

    public void setImpressions(int impressions) {
        mImpressions = impressions;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }
}
