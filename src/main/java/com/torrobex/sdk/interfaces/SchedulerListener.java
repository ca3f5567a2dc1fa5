/*
 * Callbacks that track work on an ADProfile: its start, progress for each URL, prefetch
 * completion, overall completion, and failure with a numeric type.
 */
package com.torrobex.sdk.interfaces;

import com.torrobex.sdk.model.ADProfile;

public interface SchedulerListener {
    void onStart(ADProfile adProfile);
    void onCompleted(ADProfile adProfile);
    void onProgress(ADProfile adProfile, String url);
    void onFailed(ADProfile adProfile, int failType);
    void onPrefetchCompleted(ADProfile adProfile, String url);
}
