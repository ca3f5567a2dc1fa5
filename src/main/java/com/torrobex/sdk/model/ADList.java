/*
 * Parses a server ad list JSON object holding count, items and an optional server_time, and can
 * filter one before parsing. filterADList works on a copy made by re-parsing the input's string,
 * so the caller's object is never changed. From that copy it drops ads whose wildcard click
 * trigger names an installed package. parse builds an ADList from such an object. Both paths share
 * getValidADProfile, so an item counts only if it parses and reports itself valid.
 */
package com.torrobex.sdk.model;

import android.content.Context;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.debug.DebugEngine;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.utility.L;
import com.torrobex.sdk.utility.PackageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADList {

    private static final String ATTR_SERVER_TIME = "server_time";
    private static final String ATTR_COUNT = "count";
    private static final String ATTR_ITEMS = "items";

    private long mServerTime = 0;
    private int mCount = 0;
    private List<ADProfile> mProfiles = new ArrayList<ADProfile>();

    private ADList() {
    }

    public static JSONObject filterADList(Context context, DebugEngine debugger, JSONObject serverADList) {
        boolean hasFilter = false;
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(serverADList.toString());
            // Only the count field drives the work; with a count of 0 or less the copy is returned
            // as it is.
            int cnt = result.getInt(ATTR_COUNT);

            if (cnt > 0) {
                JSONArray oriItems = result.getJSONArray(ATTR_ITEMS);
                JSONArray newItems = new JSONArray();
                ADProfile p = null;
                String packageName = null;
                JSONObject adObj;

                // The loop runs up to count, not the array length; a count larger than the items
                // array makes getJSONObject throw, and the unfiltered copy is returned.
                for (int i = 0; i < cnt; i++) {
                    adObj = oriItems.getJSONObject(i);
                    p = ADList.getValidADProfile(adObj);

                    if (p != null) {
                        int adId = p.getADID();

                        // The package name comes only from the CLICK trigger of the "*" trigger
                        // setting; when either is absent the name stays null and is still passed
                        // to isPackageInstalled.
                        if (p.getActionSetting().getTriggerSetting("*") != null) {
                            if (p.getActionSetting().getTriggerSetting("*").getTrigger(MessageType.CLICK) != null) {
                                packageName = p.getActionSetting().getTriggerSetting("*").getTrigger(MessageType.CLICK).getPackageName();
                            } else {
                                packageName = null;
                            }
                        } else {
                            packageName = null;
                        }

                        if (PackageHelper.isPackageInstalled(context, packageName)) {
                            if (Config.IDBG && debugger != null) {
                                debugger.trace(String.format("filter installed AD[%d] ", adId));
                            }

                            hasFilter = true;
                        } else {
                            newItems.put(adObj);
                        }
                    }
                }

                // Items and count are replaced only when at least one ad was filtered as
                // installed; otherwise the copy keeps all its original items, invalid ones
                // included. E.g. three valid items with one installed give count 2.
                if (hasFilter) {
                    result.remove(ATTR_ITEMS);
                    result.put(ATTR_ITEMS, newItems);
                    result.put(ATTR_COUNT, newItems.length());
                }

                if (Config.IDBG) {
                    L.d("dump oriCount[%d] newCount[%d] ", cnt, newItems.length());

                    if (Config.IDBG && debugger != null) {
                        debugger.trace(String.format("dump ADList oriCount[%d] newCount[%d] ", cnt, newItems.length()));
                    }
                }
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }

        return result;
    }

    /**
     * Returns null on any JSON failure. mCount keeps the server's count, so getCount can be larger
     * than getProfiles().size() when items are skipped as invalid.
     */
    public static ADList parse(JSONObject obj) {
        ADList list = null;
        try {
            list = new ADList();
            list.mCount = obj.getInt(ATTR_COUNT);
            if (obj.has(ATTR_SERVER_TIME)) {
                list.mServerTime = obj.getLong(ATTR_SERVER_TIME);
            }

            JSONArray items = obj.getJSONArray(ATTR_ITEMS);

            for (int i = 0; i < list.mCount; i++) {
                ADProfile p = ADList.getValidADProfile(items.getJSONObject(i));

                if (p != null) {
                    list.mProfiles.add(p);
                }
            }
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
            list = null;
        }
        return list;
    }

    /**
     * Null when ADProfile.parse yields null or the parsed profile reports itself invalid.
     */
    private static ADProfile getValidADProfile(JSONObject obj) {
        ADProfile p = ADProfile.parse(obj);
        return p == null || !p.isValid() ? null : p;
    }

    public int getCount() {
        return mCount;
    }

    public List<ADProfile> getProfiles() {
        return mProfiles;
    }

    /**
     * A missing or zero server_time falls back to the device clock in milliseconds.
     */
    public long getServerTime() {
        return mServerTime != 0 ? mServerTime : System.currentTimeMillis();
    }
}
