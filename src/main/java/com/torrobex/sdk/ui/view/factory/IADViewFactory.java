/*
 * Lets a caller create an ad view for a given format and get the start, stop, click, mute, unmute
 * and replay events back through ADViewListener.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;

import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;

/**
 * Makes the ad view of one format for a container of the given placement type.
 */
public interface IADViewFactory {
    /**
     * Each format's nested ViewFactory just calls that format's constructor with these four
     * arguments.
     */
    ADView make(Activity activity, PlacementType type, ADProfile profile, ADViewListener listener);

    /**
     * What an ad view reports to its container.
     */
    interface ADViewListener {
        void onStart();
        void onStop();
        void onClick();
        void onMute();
        void onUnmute();
        void onReplay();
    }
}
