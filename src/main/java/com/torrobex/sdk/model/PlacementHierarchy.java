/*
 * Holds the placement groups parsed from JSON with updated_time and groups fields, and answers
 * lookups by group name or by placement name. parse skips any group that PlacementGroup.parse
 * rejects. It returns null only when the top-level fields are missing or malformed. Each lookup
 * walks the groups in list order and returns the first match, so when two groups share a name or a
 * placement, the earlier one wins.
 */
package com.torrobex.sdk.model;

import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementHierarchy {
    private static final String ATTR_UPDATED_TIME = "updated_time";
    private static final String ATTR_GROUPS = "groups";

    private List<PlacementGroup> mPlacementGroups = null;
    private long mUpdatedTime;

    public PlacementHierarchy() {
        mPlacementGroups = new ArrayList<PlacementGroup>();
        mUpdatedTime = 0;
    }

    public static PlacementHierarchy parse(JSONObject obj) {
        PlacementHierarchy hierarchy = null;

        try {
            hierarchy = new PlacementHierarchy();
            // updated_time is required here; without it the whole hierarchy is null, even if its
            // groups are fine.
            hierarchy.mUpdatedTime = obj.getLong(ATTR_UPDATED_TIME);

            JSONArray groups = obj.getJSONArray(ATTR_GROUPS);
            int groupCount = groups.length();
            for (int i = 0; i < groupCount; i += 1) {
                JSONObject pgObj = groups.getJSONObject(i);
                PlacementGroup pg = PlacementGroup.parse(pgObj);

                if (pg != null) {
                    hierarchy.addGroup(pg);
                }
            }
        } catch (Exception e) {
            L.e(e);
            hierarchy = null;
        }

        return hierarchy;
    }

    public long getUpdatedTime() {
        return mUpdatedTime;
    }

    public List<PlacementGroup> getPlacementGroups() {
        return mPlacementGroups;
    }

    public void addGroup(PlacementGroup pg) {
        mPlacementGroups.add(pg);
    }

    public PlacementGroup findGroupByName(String groupName) {
        if (mPlacementGroups != null) {
            for (PlacementGroup pg : mPlacementGroups) {
                if (pg.getName().equals(groupName)) {
                    return pg;
                }
            }
        }

        return null;
    }

    /**
     * Delegates to PlacementGroup.contains for each group and gives null when no group holds the
     * placement.
     */
    public PlacementGroup findGroupByPlacement(String placementName) {
        if (mPlacementGroups != null) {
            for (PlacementGroup pg : mPlacementGroups) {
                if (pg.contains(placementName)) {
                    return pg;
                }
            }
        }

        return null;
    }

    /**
     * Returns UNKNOWN when no group matches, so a missing group looks the same as a group whose
     * type string was unrecognised.
     */
    public ADType getADTypeByGroup(String groupName) {
        ADType type = ADType.UNKNOWN;

        if (mPlacementGroups != null) {
            for (PlacementGroup pg : mPlacementGroups) {
                if (pg.getName().equals(groupName)) {
                    type = pg.getType();
                    break;
                }
            }
        }

        return type;
    }
}
