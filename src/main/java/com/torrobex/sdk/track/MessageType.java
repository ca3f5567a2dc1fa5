/*
 * Names the kinds of tracked messages, converts a type string to a constant without regard to
 * case, and gives each constant's lowercase name.
 */
package com.torrobex.sdk.track;

import java.util.Locale;

public enum MessageType {

    UNKNOWN,
    REGISTER,
    UPGRADE,
    OPEN,
    CLOSE,
    FETCH,
    IMPRESSION,
    CLICK,
    VIDEO_VIEW,
    REMOVE,
    MUTE,
    UNMUTE,
    REPLAY,
    AD_REQUEST;

    /**
     * A null or unmatched string makes valueOf throw, which is swallowed, so the result is
     * UNKNOWN.
     */
    public static MessageType parse(String type) {
        MessageType ret = UNKNOWN;
        try {
            ret = MessageType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
        }
        return ret;
    }

    public static String getCanonicalName(MessageType type) {
        return type.toString().toLowerCase(Locale.ROOT);
    }
}
