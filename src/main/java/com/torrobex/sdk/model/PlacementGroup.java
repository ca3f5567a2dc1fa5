/*
 * Builds a named group of placements that share one ad type, from JSON with name, type and
 * placements fields. parse reads the type once and gives it to every Placement it creates, so all
 * of a group's placements carry the group's type. contains then searches them by name.
 */
package com.torrobex.sdk.model;

import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacementGroup {
    private String mName = null;
    private ADType mType = null;
    private List<Placement> mPlacements = null;

    public PlacementGroup(ADType type, String name) {
        mPlacements = new ArrayList<Placement>();
        mType = type;
        mName = name;
    }

    /**
     * A missing field or bad entry throws and makes the whole group null rather than partial; an
     * unrecognised type string still yields a group, typed UNKNOWN.
     */
    public static PlacementGroup parse(JSONObject pgObj) {
        PlacementGroup group = null;

        try {
            String groupName = pgObj.getString("name");
            String typeStr = pgObj.getString("type");
            ADType type = ADType.parse(typeStr);
            group = new PlacementGroup(type, groupName);

            JSONArray pArr = pgObj.getJSONArray("placements");
            int placementCount = pArr.length();
            for (int i = 0; i < placementCount; i++) {
                group.addPlacement(new Placement(type, pArr.getString(i)));
            }
        } catch (Exception e) {
            L.e(e);
            group = null;
        }

        return group;
    }

    public String getName() {
        return mName;
    }

    public ADType getType() {
        return mType;
    }

    public List<Placement> getPlacements() {
        return mPlacements;
    }

    public void addPlacement(Placement p) {
        mPlacements.add(p);
    }

    /**
     * This is a linear search by exact, case-sensitive name; a null argument never matches.
     */
    public boolean contains(String placementName) {
        if (mPlacements != null) {
            for (Placement p : mPlacements) {
                if (p.getName().equals(placementName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
