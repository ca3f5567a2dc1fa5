/*
 * Operations for the current page index, touch and ad start or close events, turning view-pager
 * paging on and off, and registering listeners per page.
 */
package com.torrobex.sdk.interfaces;

public interface I2WAdEventDelegate {
    int getActivePageIndex();
    void onTouchDown();
    void onTouchUp();
    void onDisableViewPager();
    void onEnableViewPager();
    void onStartAd();
    void onCloseAd();
    void onClickRotateVideo();
    void setOnPageEventListener(int pageIndex, PageEventListener listener);
}
