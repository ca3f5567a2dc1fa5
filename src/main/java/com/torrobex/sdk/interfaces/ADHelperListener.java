/*
 * Callbacks reporting that an ad for a slot loaded, or failed with a code.
 */
package com.torrobex.sdk.interfaces;

import com.torrobex.sdk.model.ADProfile;

public interface ADHelperListener {
    void onADLoaded(String slotID, ADProfile adProfile);
    void onFailed(ADProfile adProfile, int failType);
}
