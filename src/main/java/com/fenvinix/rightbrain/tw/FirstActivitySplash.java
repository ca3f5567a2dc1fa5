/*
 * Shows a portrait, title-less splash screen whose background is decoded from the asset
 * splash.jpg, then hands over to MainActivity. onCreate builds the view, passes display metrics to
 * LayoutManager and initializes the I2WAPI singleton. onStart schedules dismissView, which fades
 * the image out; when the fade ends, I2WAPI.startAd is called and its done callback opens
 * MainActivity. The bitmap is kept in a field so onDestroy can recycle it.
 */
package com.fenvinix.rightbrain.tw;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.utility.L;

import java.io.IOException;
import java.io.InputStream;

public class FirstActivitySplash
extends Activity {
    /**
     * Stays null if the asset cannot be opened or decoded.
     */
    Bitmap splashBackground = null;

    /**
     * dismissView does nothing while this is null, as when onCreate fails before the lookup.
     */
    ImageView splash = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception, including one from the close in the finally below, is logged and
        // swallowed, so the activity keeps whatever was set up.
        try {
            L.d("Activity onCreate init,  %s", "..");

            // Must come before setContentView, since Android rejects window feature requests once
            // content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            setContentView(R.layout.first);

            DisplayMetrics dispMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dispMetrics);

            LayoutManager layoutManager = LayoutManager.getInstance(this);
            layoutManager.init(dispMetrics.density, dispMetrics.widthPixels, dispMetrics.heightPixels);

            this.splash = (ImageView) findViewById(R.id.splash);

            //set splash screen background image
            InputStream isSplash = null;
            try {
                isSplash = this.getAssets().open("splash.jpg");
                splashBackground = BitmapFactory.decodeStream(isSplash);
                this.splash.setBackgroundDrawable(new BitmapDrawable(splashBackground));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Null when open itself threw, leaving nothing to close.
                if (isSplash != null) {
                    isSplash.close();
                }
            }

            I2WAPI.getInstance().init(this);

            I2WAPI.getInstance().setDebug(true);
            I2WAPI.getInstance().registerGCM("");
            I2WAPI.getInstance().trackEvent("oncreate");

        } catch (Exception ex) {
            L.e("", ex);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every onStart, 10 ms after it returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissView();
            }
        }, 10);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips recycling when decoding never succeeded or the bitmap was already recycled.
        if(splashBackground != null && !splashBackground.isRecycled()) {
            splashBackground.recycle();
        }
    }

    private void dismissView() {
        if (this.splash != null) {
            Animation am = new AlphaAnimation(1.0f, 0.0f);
            am.setInterpolator(new AccelerateInterpolator());
            // Full opacity is held for 1000 ms, then fades over 1000 ms, so the image is gone
            // about 2000 ms after the animation starts.
            am.setStartOffset(1000);
            am.setDuration(1000);

            AnimationSet as = new AnimationSet(false);
            as.addAnimation(am);
            as.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view returns to full opacity when the animation ends,
                    // so it is hidden here.
                    splash.setVisibility(View.GONE);
                    I2WAPI.getInstance().startAd(new I2WAPI.OnAdFinishHandler() {
                        @Override
                        public void onDone() {
                            Intent intent = new Intent();
                            intent.setClass(FirstActivitySplash.this, MainActivity.class);
                            FirstActivitySplash.this.startActivity(intent);
                            // Removes the splash from the back stack, so Back from MainActivity
                            // does not return here.
                            FirstActivitySplash.this.finish();
                        }
                    });

                }
            });
            // Attaches rather than starts the set; it plays from the first frame drawn afterwards.
            this.splash.setAnimation(as);
        }

    }
}
