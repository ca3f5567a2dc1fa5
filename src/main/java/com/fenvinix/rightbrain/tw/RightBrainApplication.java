/*
 * Initialises ACRA when the process starts, before any activity runs, so that I2WAPIImpl can later
 * attach its crash report sender to it.
 */
package com.fenvinix.rightbrain.tw;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts ACRA, which the SDK hands its crash report sender.
 */
@ReportsCrashes(formKey = "")
public class RightBrainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }
}
