/*
 * Builds the single-offer splash screen in code: a black full-screen root, a centered body sized
 * from LayoutManager metrics, and a themed close button at the top right. The ad's format-specific
 * view is built into the body. The ad view's playback events go to the SDK as tracking messages
 * for this ad and placement, and the host activity's lifecycle starts and stops the ad view.
 * onCreate must run first, since every other callback uses the mADView it creates.
 */
package com.torrobex.sdk.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torrobex.sdk.I2WAPI;
import com.torrobex.sdk.SplashAD;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.ui.view.factory.ADView;
import com.torrobex.sdk.ui.view.factory.IADViewFactory;
import com.torrobex.sdk.ui.view.factory.ViewFactory;
import com.torrobex.sdk.utility.UIToolkit;

/**
 * Full-screen body of the splash activity for one ad, the PROFILE extra shown for the PLACEMENT
 * extra, with a close button.
 */
public class SingleOfferActivityImpl implements SplashAdActivity.IAdActivity {

    private FragmentActivity mActivity = null;
    private ADProfile mProfile = null;
    private String mPlacement = null;
    private ADView mADView = null;
    private boolean mIsClosed = false;

    public SingleOfferActivityImpl(FragmentActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which is why this comes first.
        mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The PROFILE extra is required: without it the getFormat call below throws.
        mProfile = mActivity.getIntent().getParcelableExtra("PROFILE");
        mPlacement = mActivity.getIntent().getStringExtra("PLACEMENT");

        LayoutManager lm = LayoutManager.getInstance(mActivity);
        AssetsManager am = AssetsManager.getInstance(mActivity);

        RelativeLayout root = new RelativeLayout(mActivity);
        root.setBackgroundColor(Color.BLACK);

        RelativeLayout body = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams bodyParams = new RelativeLayout.LayoutParams(
                lm.getMetric(LayoutManager.LayoutID.SO_BODY_WIDTH),
                lm.getMetric(LayoutManager.LayoutID.SO_BODY_HEIGHT));
        bodyParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The body starts below the title strip, at its top margin plus its height, leaving room
        // for the close button placed at that same top margin.
        bodyParams.topMargin = lm.getMetric(LayoutManager.LayoutID.SO_TITLE_MARGIN_TOP)
                + lm.getMetric(LayoutManager.LayoutID.SO_TITLE_HEIGHT);
        body.setLayoutParams(bodyParams);
        root.addView(body);

        // The factory is chosen by the ad's format, and the listener maps view callbacks to
        // tracking messages; stopping emits nothing.
        mADView = ViewFactory.getFactory(mProfile.getFormat()).make(mActivity, PlacementType.SPLASH, mProfile,
                new IADViewFactory.ADViewListener() {
                    @Override
                    public void onStart() {
                        emit(MessageType.IMPRESSION);
                    }

                    @Override
                    public void onStop() {
                    }

                    @Override
                    public void onClick() {
                        emit(MessageType.CLICK);
                    }

                    @Override
                    public void onMute() {
                        emit(MessageType.MUTE);
                    }

                    @Override
                    public void onUnmute() {
                        emit(MessageType.UNMUTE);
                    }

                    @Override
                    public void onReplay() {
                        emit(MessageType.REPLAY);
                    }
                });
        mADView.build(body);

        int closeSize = lm.getMetric(LayoutManager.LayoutID.SO_CLOSE_BUTTON_SIZE);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.topMargin = lm.getMetric(LayoutManager.LayoutID.SO_TITLE_MARGIN_TOP);
        ImageButton close = new ImageButton(mActivity);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setScaleType(ImageView.ScaleType.FIT_XY);
        close.setLayoutParams(closeParams);
        // The button shows the normal theme image and switches to the pressed one on touch through
        // the feedback listener.
        close.setImageDrawable(am.getThemeDrawable("btn_close_nm.png"));
        close.setOnTouchListener(UIToolkit.buildButtonTouchFeedback(
                am.getThemeDrawable("btn_close_at.png"), am.getThemeDrawable("btn_close_nm.png")));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        root.addView(close);

        mActivity.setContentView(root);
    }

    private void emit(MessageType type) {
        // Each event carries the ad id both as an int and as a string, the placement from the
        // intent, and a fixed "*" argument.
        I2WAPIImpl.getInstance(mActivity).emitEvent(mProfile.getADID(), mPlacement,
                String.valueOf(mProfile.getADID()), "*", type);
    }

    @Override
    public void onStart() {
        mADView.start();
    }

    @Override
    public void onResume() {
        I2WAPI.onActivityResume(mActivity.getApplicationContext());
    }

    @Override
    public void onPause() {
        // The ad view is stopped on pause and started again in onStart when the activity comes
        // back.
        mADView.stop();
        I2WAPI.onActivityPause(mActivity.getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // When the ad view locks the back key, back presses are ignored and the screen stays open.
        if (!mADView.isLockOnBackpress()) {
            closeActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    private void closeActivity() {
        // The flag makes closing happen once, so a back press and a close tap together still
        // notify the listener a single time and finish once.
        if (!mIsClosed) {
            mIsClosed = true;
            SplashAD.SplashAdListener listener = I2WAPIImpl.getInstance(mActivity).getADListener();
            if (listener != null) {
                listener.onClosed();
            }
            mActivity.finish();
        }
    }
}
