/*
 * Integer codes for the device's connection type, with checks for availability and speed and a
 * printable name for each code.
 */
package com.torrobex.sdk.track;

public class NetworkType {

    public static final int NT_UNKNOWN = 0;
    public static final int NT_NONE = 1;
    public static final int NT_WIFI = 2;
    public static final int NT_2G = 3;
    public static final int NT_3G = 4;
    public static final int NT_4G = 5;

    /**
     * Only NT_UNKNOWN and NT_NONE count as unavailable.
     */
    public static boolean isNetworkAvailable(int networkType) {
        return (networkType == NT_UNKNOWN || networkType == NT_NONE) ? false : true;
    }

    /**
     * Anything other than NT_WIFI and NT_4G counts as slow, including NT_UNKNOWN and NT_NONE.
     */
    public static boolean isSlowNetwork(int networkType) {
        return (networkType == NT_WIFI || networkType == NT_4G) ? false : true;
    }

    /**
     * NT_UNKNOWN and any unlisted value fall through to "UNKNOWN".
     */
    public static String toString(int networkType) {
        String typeName = "UNKNOWN";
        switch (networkType) {
            case NT_2G:
                typeName = "2G";
                break;
            case NT_3G:
                typeName = "3G";
                break;
            case NT_4G:
                typeName = "4G";
                break;
            case NT_WIFI:
                typeName = "WIFI";
                break;
            case NT_NONE:
                typeName = "NONE";
                break;
        }
        return typeName;
    }
}
