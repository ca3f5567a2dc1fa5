/*
 * A horizontal row of page indicator icons. init must run first: it creates one ImageView per
 * page, sized and spaced from LayoutManager metrics, and keeps the AssetsManager. updateView then
 * shows the white icon at the active index and the gray icon at every other index. setActiveIndex
 * and setPageCount both repaint through updateView.
 */
package com.torrobex.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrobex.sdk.manager.AssetsManager;
import com.torrobex.sdk.manager.LayoutManager;

public class PageIndexView extends LinearLayout {

    private ImageView[] mAdViews = null;
    private int mActiveIndex = 0;
    private int mRightMargin = 0;
    private int mIconSize = 0;
    private AssetsManager mAssetsManager = null;

    public PageIndexView(Context ctx) {
        super(ctx);
    }

    public PageIndexView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setPageCount(int count) {
        // Moves the highlight back to the first icon and repaints.
        mActiveIndex  = 0;
        updateView();
    }

    public void setActiveIndex(int index) {
        mActiveIndex = index;
        updateView();
    }

    public int getActiveIndex() {
        return mActiveIndex;
    }

    public void init(int count, AssetsManager assetsManager, LayoutManager layoutManager) {
        mAssetsManager = assetsManager;
        mRightMargin = layoutManager.getMetric(LayoutManager.LayoutID.MO_PAGE_INDEX_ICON_MARGIN);
        mIconSize = layoutManager.getMetric(LayoutManager.LayoutID.MO_PAGE_INDEX_ICON_SIZE);

        removeAllViews();

        mAdViews = new ImageView[count];
        for (int i = 0; i < count; i++) {
            mAdViews[i] = new ImageView(getContext());
            // addView gives the child LinearLayout default params, so the getLayoutParams casts
            // below are non-null.
            addView(mAdViews[i]);
            ((LayoutParams)mAdViews[i].getLayoutParams()).width = mIconSize;
            ((LayoutParams)mAdViews[i].getLayoutParams()).height = mIconSize;
            // The last icon gets no right margin, so the row ends without a trailing gap.
            if (i < count - 1) {
                ((LayoutParams)mAdViews[i].getLayoutParams()).rightMargin = mRightMargin;
            } else {
                ((LayoutParams)mAdViews[i].getLayoutParams()).rightMargin = 0;
            }
        }
    }

    public void updateView() {
        for (int i = 0; i < mAdViews.length; i++) {
            // An index outside 0 to count-1 leaves every icon gray: with count 3 and index 3, none
            // is white.
            if (i == mActiveIndex) {
                mAdViews[i].setImageDrawable(
                        mAssetsManager.getThemeDrawable("page_index_white.png"));
            } else {
                mAdViews[i].setImageDrawable(
                        mAssetsManager.getThemeDrawable("page_index_gray.png"));
            }
        }
    }
}
