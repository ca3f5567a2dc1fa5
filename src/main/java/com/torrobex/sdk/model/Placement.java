/*
 * Pairs an ad type with a placement name, both stored as given and without setters.
 */
package com.torrobex.sdk.model;

public class Placement {
    private String mName = null;
    private ADType mType = null;

    public Placement(ADType type, String name) {
        mType = type;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public ADType getType() {
        return mType;
    }
}
