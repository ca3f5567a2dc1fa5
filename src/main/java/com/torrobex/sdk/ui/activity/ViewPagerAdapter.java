/*
 * Supplies the pager with one SplashFragment per campaign, named MULTI_OFFER_1, MULTI_OFFER_2 and
 * so on by position. Fragments are cached by position in a soft-reference table, so getItem
 * returns the same instance while it survives. setCampaign copies the list and drops the cache.
 * Destroyed pages are also removed from the fragment manager, and returning POSITION_NONE makes
 * the pager rebuild every page on a data change.
 */
package com.torrobex.sdk.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.torrobex.sdk.interfaces.I2WAdEventDelegate;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.utility.SoftReferenceHashTable;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    private ADProfile mADProfile = null;
    private ArrayList<ADProfile> mCampaigns = null;

    public int nowIdx = 0;
    private SoftReferenceHashTable<Integer, Fragment> mFragmentCache =
            new SoftReferenceHashTable<Integer, Fragment>();

    /**
     * Linear search by ad id; returns null when no campaign matches.
     */
    public ADProfile getCampaign(int adId) {
        for (ADProfile profile : mCampaigns) {
            if (profile.getADID() == adId) {
                return profile;
            }
        }
        return null;
    }

    public ViewPagerAdapter(FragmentManager fm, I2WAdEventDelegate delegate,
            ArrayList<ADProfile> campaigns) {
        super(fm);
        this.setCampaign(campaigns);
    }

    @Override
    public Fragment getItem(int idx) {
        if (mFragmentCache.get(idx) != null) {
            return mFragmentCache.get(idx);
        } else {
            mADProfile = mCampaigns.get(idx);

            // create SplashFragment for each uniqueAd
            SplashFragment fragment = new SplashFragment();

            // initialize parameters
            fragment.init(mADProfile, String.format("MULTI_OFFER_%d", idx + 1), idx);

            mFragmentCache.put(idx, fragment);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        return mCampaigns.size();
    }

    public void setCampaign(ArrayList<ADProfile> campaigns) {
	    if (campaigns != null) {
            // A shallow copy, so later changes to the caller's list do not alter the page count; a
            // null list gives zero pages.
            mCampaigns = (ArrayList<ADProfile>) campaigns.clone();
        } else {
            mCampaigns = new ArrayList<ADProfile>();
        }
        mFragmentCache = new SoftReferenceHashTable<Integer, Fragment>();
    }

    @Override
    public void  destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        FragmentManager manager = ((Fragment) object).getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove((Fragment) object);
        // Allowing state loss keeps the commit from throwing when pages are destroyed after the
        // activity has saved its state.
        trans.commitAllowingStateLoss();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
