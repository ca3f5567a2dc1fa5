/*
 * Counts requests per group and per integer time key, and round-trips those counts through JSON
 * shaped as {group: {time: count}}. Each group name maps to a GroupHistory, whose SparseIntArray
 * maps times to counts. parse drops entries older than dropTime on load, addCount adds new counts,
 * and toJson writes them back, leaving out groups with no entries.
 */
package com.torrobex.sdk.model;

import android.util.SparseIntArray;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.utility.L;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RequestHistory {
    private Map<String, GroupHistory> mGroups = null;

    public RequestHistory() {
        mGroups = new HashMap<String, GroupHistory>();
    }

    /**
     * A group whose entries fail to parse is left out. A top-level value that is not an object
     * throws, and then the whole result is null.
     */
    public static RequestHistory parse(JSONObject obj, int dropTime) {
        RequestHistory rh = null;

        try {
            rh = new RequestHistory();
            String s = null;
            Iterator<String> itr = obj.keys();

            while (itr.hasNext()) {
                s = itr.next();
                GroupHistory h = GroupHistory.parse(obj.getJSONObject(s), dropTime);
                if (h != null) {
                    rh.mGroups.put(s, h);
                }
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            rh = null;
        }

        return rh;
    }

    /**
     * Returns null for a null history; groups that serialise to null, meaning empty ones, are
     * omitted, so a history with no counts becomes an empty object.
     */
    public static JSONObject toJson(RequestHistory rh) {
        JSONObject object = null;

        try {
            if (rh == null) {
                object = null;
            } else {
                object = new JSONObject();
                if (rh.mGroups != null) {
                    for (String group : rh.mGroups.keySet()) {
                        GroupHistory gh = rh.mGroups.get(group);

                        if (gh != null) {
                            JSONObject subObj = GroupHistory.toJson(gh);

                            if (subObj != null) {
                                object.put(group, subObj);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            object = null;
        }

        return object;
    }

    /**
     * Returns the map's live key view, so removing a key from it removes that group.
     */
    public Set<String> getGroups() {
        return mGroups == null ? null : mGroups.keySet();
    }

    public GroupHistory getGroupHistory(String group) {
        return mGroups == null ? null : mGroups.get(group);
    }

    /**
     * Creates the group's history on first use, then adds to any count already stored at that
     * time; e.g. addCount("g", 100, 2) called twice leaves g at {100: 4}.
     */
    public void addCount(String group, int time, int count) {
        if (mGroups != null) {
            if (!mGroups.containsKey(group)) {
                mGroups.put(group, new GroupHistory());
            }

            mGroups.get(group).add(time, count);
        }
    }

    public static class GroupHistory {
        private SparseIntArray mStats = null;

        public GroupHistory() {
            mStats = new SparseIntArray();
        }

        /**
         * Each key must parse as an int, or the whole group becomes null. Times below dropTime are
         * discarded: with dropTime 100, key "99" is dropped and "100" kept.
         */
        public static GroupHistory parse(JSONObject obj, int dropTime) {
            GroupHistory history = null;

            try {
                history = new GroupHistory();
                String s = null;
                int time = 0;
                Iterator<String> itr = obj.keys();

                while (itr.hasNext()) {
                    s = itr.next();
                    time = Integer.parseInt(s);

                    if (time >= dropTime) {
                        history.mStats.put(time, obj.getInt(s));
                    }
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
                history = null;
            }
            return history;
        }

        public static JSONObject toJson(GroupHistory gh) {
            JSONObject object = null;

            try {
                // An empty history serialises to null rather than {}, which the outer toJson uses
                // to skip the group.
                if (gh == null || gh.mStats == null || gh.mStats.size() == 0) {
                    object = null;
                } else {
                    object = new JSONObject();

                    int time = 0;
                    int count = 0;

                    for (int i = 0; i < gh.mStats.size(); i++) {
                        time = gh.mStats.keyAt(i);
                        count = gh.mStats.valueAt(i);
                        object.put(String.valueOf(time), count);
                    }
                }
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
                object = null;
            }

            return object;
        }

        public void add(int time, int count) {
            // SparseIntArray.get returns 0 for an absent key, so the first add for a time simply
            // stores count.
            int prevCount = mStats.get(time);
            mStats.put(time, prevCount + count);
        }

        /**
         * Sums every stored count, whatever its time; entries dropped by parse are not included.
         */
        public int getTotalRequests() {
            int count = 0;

            if (mStats != null) {
                for (int i = 0; i < mStats.size(); i++) {
                    count += mStats.valueAt(i);
                }
            }

            return count;
        }

        @Override
        public String toString() {
            if (mStats != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("[");

                for (int i = 0; i < mStats.size(); i++) {
                    sb.append(String.format("{%d : %d}", mStats.keyAt(i), mStats.valueAt(i)));
                }

                sb.append("]");
                return sb.toString();
            }

            return "";
        }
    }
}
