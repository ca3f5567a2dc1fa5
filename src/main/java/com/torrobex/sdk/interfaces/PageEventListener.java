/*
 * Callbacks for one page's activation, selection and scroll state, plus back-press and ad-close
 * handlers that return a boolean.
 */
package com.torrobex.sdk.interfaces;

public interface PageEventListener {
    void onActive();
    void onDeactive();
    void onPageSelected(int pageIndex);
    void onPageScrollStateChanged(int state);
    boolean onBackPressed();
    boolean onCloseAd();
}
