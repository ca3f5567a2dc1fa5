/*
 * Sets up a full-screen portrait window, installs the KeyCodePerformer view as its content and
 * starts MainControl on a separate thread named GameThread, so the game loop blocks that thread
 * rather than the UI thread. Resume and pause are reported to I2WAPI for session tracking. Destroy
 * stops the view, which ends the game thread at its next frame flush.
 */
package com.fenvinix.rightbrain.tw;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.fenvinix.title.KeyCodePerformer;
import com.fenvinix.title.MainControl;
import com.torrobex.sdk.I2WAPI;

/**
 * The game's activity: full screen, portrait, showing the KeyCodePerformer screen while
 * MainControl runs the game's screens on their own thread.
 */
public class MainActivity extends Activity {

    KeyCodePerformer performer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the platform throws if they
        // come after.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        performer = new KeyCodePerformer(this);
        setContentView(performer);
        new Thread(new MainControl(performer), "GameThread").start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        I2WAPI.onActivityResume(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();
        I2WAPI.onActivityPause(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        performer.stop();
    }
}
