package com.torrobex.sdk.model;

/**
 * The trailing comments give each ordinal. Inserting or reordering constants shifts them.
 */
public enum PlacementType {
    UNKNOWN,       // 0
    MULTIOFFER,    // 1
    SPLASH,        // 2
    VIEW,          // 3
    STREAM,        // 4
    BANNER;        // 5

}
