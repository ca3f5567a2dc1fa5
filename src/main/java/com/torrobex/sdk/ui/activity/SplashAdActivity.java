/*
 * Hosts splash ads by passing each lifecycle callback to an IAdActivity chosen once in onCreate.
 */
package com.torrobex.sdk.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrobex.sdk.SplashAD;

/**
 * The activity that shows splash ads. Its body is an impl chosen by the ACTIVITY_TYPE extra:
 * several offers on pages, or a single offer.
 */
public class SplashAdActivity extends FragmentActivity {

    public interface IAdActivity {
        void onCreate(Bundle savedInstanceState);
        void onStart();
        void onResume();
        void onPause();
        void onBackPressed();
        void onSaveInstanceState(Bundle outState);
    }

    private IAdActivity mImpl = null;

    /**
     * Returns the impl once onCreate has run, and null before.
     */
    public IAdActivity getImpl() {
        return mImpl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The impl comes first: restored fragments ask for it while super.onCreate attaches them.
        int type = getIntent().getIntExtra("ACTIVITY_TYPE", SplashAD.ActivityType.MULTI_OFFER.ordinal());
        if (type == SplashAD.ActivityType.SINGLE_OFFER.ordinal()) {
            mImpl = new SingleOfferActivityImpl(this);
        } else {
            mImpl = new MultiOfferActivityImpl(this);
        }
        super.onCreate(savedInstanceState);
        // The impl builds its views after super.onCreate, once the activity and any restored
        // fragments are set up.
        mImpl.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mImpl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mImpl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImpl.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the impl alone decides whether back closes the activity.
        mImpl.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The impl adds its state after the framework's own, into the same bundle.
        mImpl.onSaveInstanceState(outState);
    }
}
