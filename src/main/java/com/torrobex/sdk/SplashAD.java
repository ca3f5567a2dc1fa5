package com.torrobex.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.ui.activity.SplashAdActivity;

import java.util.ArrayList;

/***
 * The SplashAD is to offer an AD view for the developer. The developer can
 * decide when the view will show. Please refer the API information below to
 * understand how to use the view. Notice that the AD activity must relied on
 * the preload ADProfile from SDK.
 */

public class SplashAD {
	
	public interface SplashAdListener {
		
		/**
		 * Calling this when AD is loaded successfully. 
		 */
		public void onLoaded();
		
		/**
		 * Calling this when AD is loaded failed.
		 */
		public void onLoadFailed();
		
		/**
		 * Calling this when AD is closed.
		 */
		public void onClosed();
	}
	
	/**
	 * The ordinal is sent as ACTIVITY_TYPE (SINGLE_OFFER 1, MULTI_OFFER 2), so reordering these
	 * values changes what SplashAdActivity receives.
	 */
	public enum ActivityType {
		UNKNOWN,
		SINGLE_OFFER,
		MULTI_OFFER
	}
	
	private Context mContext = null;
	private ActivityType mType = ActivityType.SINGLE_OFFER;
	private ArrayList<ADProfile> mProfiles = null;
	private ADProfile mProfile = null;
	private String mPlacement = null;
	
	private boolean mLoaded = false;
	private boolean mLoadFailed = false;
	
	private SplashAdListener mListener = null;
	
	/**
	 * Creates a SplashAD. The context should be an instance of activity.
	 */
	public SplashAD(Context context, ActivityType type) {
		mContext = context;
		mType = type;
	}
	
	/**
	 * If you want to get informed while AD is ready, set a SplashAdListener.
	 * 
	 * @param listener The listener will be notified when AD is ready.  
	 */
	public synchronized void setListener(SplashAdListener listener) {
		mListener = listener;
		// A listener set after loading has ended is told the result at once.
		if(mLoaded) {
			if(mLoadFailed) {
				mListener.onLoadFailed();
			} else {
				mListener.onLoaded();
			}
		}
	}
	
	/**
	 * Call this method before the SDK ready to notify the SplashAD load failed.
	 */
	public synchronized void setLoadFailed() {
		// This counts as loaded, so a later setListener still reports the failure.
		mLoaded = true;
		mLoadFailed = true;
		if(mListener != null) {
			mListener.onLoadFailed();
		}
	}
	
	/**
	 * The your activity can call this method after the SDK was initialized. The SDK will prepare the data fot SplashAD by calling this method. 
	 */
	public synchronized void setup(ArrayList<ADProfile> profiles) {
		mLoaded = true;
		mProfiles = profiles;
		if(mListener != null) {
			mListener.onLoaded();
		}
	}
	
	public synchronized void setup(ADProfile profile, String placement) {
		mLoaded = true;
		mProfile = profile;
		mPlacement = placement;
		if(mListener != null) {
			mListener.onLoaded();
		}
	}

	/**
	 * Shows the SplashAD once it is loaded. 
	 */
	public void show() {
		// Nothing happens until setup has run, nor after setLoadFailed. Only SINGLE_OFFER uses the
		// single profile. Every other type, UNKNOWN included, shows the profile list.
		if(mLoaded && !mLoadFailed) {
			// The listener is handed to the SDK before the activity is started.
			I2WAPIImpl.getInstance(mContext).setOngoingListener(mListener);
			
			if(mType == ActivityType.SINGLE_OFFER) {
				show(mProfile, mPlacement);
			} else {
				show(mProfiles);
			}
		}
	}
	
	private void show(ArrayList<ADProfile> profiles) {
		// An empty list starts no activity and reports the ad as closed at once.
		if(mProfiles.size()==0) {
			if(mListener != null) {
				mListener.onClosed();
			}
		} else {
			
	        Intent intent = new Intent();
	        intent.setClass(mContext, SplashAdActivity.class);
	        
	        Bundle b = new Bundle();
	        b.putInt("ACTIVITY_TYPE", ActivityType.MULTI_OFFER.ordinal());
	        b.putParcelableArrayList("PROFILES", mProfiles);
	        intent.putExtras(b);
	        
	        mContext.startActivity(intent);
	        
	        // The last view time is recorded only when an activity was actually started.
	        I2WAPIImpl.getInstance(mContext).setOpenSplashLastViewTime(System.currentTimeMillis());
		}
	}
	
	private void show(ADProfile profile, String placement) {
		
        Intent intent = new Intent();
        intent.setClass(mContext, SplashAdActivity.class);
        
        Bundle b = new Bundle();
        b.putInt("ACTIVITY_TYPE", ActivityType.SINGLE_OFFER.ordinal());
        b.putParcelable("PROFILE", profile);
        b.putString("PLACEMENT", placement);
        intent.putExtras(b);
        
        mContext.startActivity(intent);
        
        I2WAPIImpl.getInstance(mContext).setOpenSplashLastViewTime(System.currentTimeMillis());
	}
	
}
