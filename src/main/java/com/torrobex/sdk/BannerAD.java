/*
 * Shows one banner ad inside a transparent RelativeLayout sized from LayoutManager's banner
 * metrics. updateView() stores the profile and placement, makes a new time-based key and clears
 * old children. It builds an ADView from a factory chosen by the profile's format and then tells
 * the listener the ad is ready. The view's start and click callbacks send impression and click
 * events that share that key. The host's onStart/onStop are passed to the view once one exists.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MediaController;
import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.ui.view.factory.ADView;
import com.torrobex.sdk.ui.view.factory.IADViewFactory;
import com.torrobex.sdk.ui.view.factory.ViewFactory;

public class BannerAD extends RelativeLayout {
	
	public interface BannerAdListener {
		
		/**
		 * Calling this when AD is ready. 
		 */
		public void onADReady();
	}
	
	private Activity mActivity = null;
	private ADProfile mProfile = null;
	private String mPlacement = null;
	private String mKey = null;
	private ADView mADView = null;
	private BannerAdListener mListener = null;
	
	private LayoutManager mLayoutMgr = null;
	
	private MediaController mMediaControl = null;
	
    public BannerAD(Context context, MediaController ctrl) {
        super(context);
        
        // The context is cast, so it must be an Activity or construction throws
        // ClassCastException.
        mActivity = (Activity) context;
        mMediaControl = ctrl;
        
        init();
    }
    
    private void init() {
    	mLayoutMgr = LayoutManager.getInstance(mActivity);
    	setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * If you want to get informed while AD is ready, set a BannerAdListener.
     * 
     * @param listener The listener will be notified when AD is ready.  
     */
    public void setAdListener(BannerAdListener listener) {
    	// A listener set after a profile has arrived is notified at once, so it does not miss the
    	// ready call.
    	mListener = listener;
    	if(mProfile != null) {
    		mListener.onADReady();
    	}
    }

    /**
     * Update the AD view.
     * 
     * @param profile The ad profile for showing.
     * @param placement The ad placement id.
     */
    public void updateView(ADProfile profile, String placement) {    	
    	mProfile = profile;
    	mPlacement = placement;
    	
    	// Key from the current time, tying the impression and click events of this one ad display
    	// together.
    	mKey = String.valueOf(System.currentTimeMillis());
    	
    	LayoutParams params = new LayoutParams(mLayoutMgr.getMetric(LayoutManager.LayoutID.BANNER_WIDTH), mLayoutMgr.getMetric(LayoutManager.LayoutID.BANNER_HEIGHT));
    	setLayoutParams(params);

		// Drops the previous ad view so only the new one is shown.
		removeAllViews();
		
    	mADView = ViewFactory
				.getFactory(mProfile.getFormat())
				.make(mActivity, PlacementType.BANNER, mProfile,
						new IADViewFactory.ADViewListener() {

							@Override
							public void onStart() {
								onADStart();
							}

							@Override
							public void onStop() {
								onADStop();
							}

							@Override
							public void onClick() {
								onADClick();
							}

							@Override
							public void onMute() { }

							@Override
							public void onUnmute() { }
							
							@Override
							public void onReplay() { }
						});
    			
		// The factory can return null; the banner then stays empty, yet the listener below is
		// still told it is ready.
		if (mADView != null) {
			mADView.setMediaPlayer(mMediaControl);
			mADView.build(this);
		}

		invalidate();
		
		if(mListener != null) {
			mListener.onADReady();
		}
    }
    
    private void onADStart() {
		// Sends an impression each time the ad view reports a start.
		I2WAPIImpl.getInstance(mActivity).emitEvent(mProfile.getADID(), mPlacement, mKey, "*", MessageType.IMPRESSION);
    }
    
    private void onADStop() {
    	
    }
    
    private void onADClick() {
    	if(mActivity != null && mProfile != null) {
			I2WAPIImpl.getInstance(mActivity).emitEvent(mProfile.getADID(), mPlacement, mKey, "*", MessageType.CLICK);
		}
    }
    
    /**
     * Does nothing until updateView has built a view.
     */
    public void onStart() {
    	if(mActivity != null && mProfile != null && mADView != null) {
    		mADView.start();
    	}
    }
    
    public void onStop() {
    	if(mActivity != null && mProfile != null && mADView != null) {
	    	mADView.stop();
    	}
    }
}
