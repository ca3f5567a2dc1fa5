/*
 * Lists the ad types; parse maps a name to its constant, ignoring case, and gives UNKNOWN for null
 * or unmatched input.
 */
package com.torrobex.sdk.model;

import java.util.Locale;

public enum ADType {
    UNKNOWN,
    SPLASH,
    STREAM,
    BANNER;

    public static ADType parse(String type) {
        ADType adType = UNKNOWN;

        try {
            adType = ADType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            adType = UNKNOWN;
        }

        return adType;
    }
}
