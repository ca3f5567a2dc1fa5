/*
 * Shows an app ad: IMAGE1 at the body width on top, and below it a tappable card with the app name
 * on one line and the description on up to two lines. buildContent runs the base buildContent
 * first, then builds the image and the card and adds both to contentLayout. The card is placed by
 * a BELOW rule on the image's id. getContentHeight reports the scaled image height plus the card
 * height and the margins, so it has to keep matching what buildContent lays out.
 */
package com.torrobex.sdk.ui.view.factory;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrobex.sdk.manager.LayoutManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.ui.view.BorderImageView;
import com.torrobex.sdk.ui.view.BorderRelativeLayout;

public class StreamImageAppCardADView extends StreamADView {
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType type, ADProfile ad,
                ADViewListener listener) {
            return new StreamImageAppCardADView(activity, type, ad, listener);
        }
    }

    public StreamImageAppCardADView(Activity activity, PlacementType type, ADProfile ad,
            IADViewFactory.ADViewListener listener) {
        super(activity, type, ad, listener);
    }

    @Override
    protected void buildContent(RelativeLayout contentLayout) {
        // Unlike the plain image view, this runs the base content build first, and the image and
        // card are added to contentLayout after it.
        super.buildContent(contentLayout);

        RelativeLayout.LayoutParams imageViewParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                        this.getAssetHeight(ADProfile.AssetKey.IMAGE1));
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageViewParams.topMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN);

        mImage = new BorderImageView(mActivity);
        // VIEW_ID_CONTENT is the anchor for the card's BELOW rule, so both must change together.
        mImage.setId(VIEW_ID_CONTENT);
        mImage.setBackgroundColor(Color.WHITE);
        mImage.setScaleType(ImageView.ScaleType.FIT_XY);
        mImage.setLayoutParams(imageViewParams);
        mImage.setOnClickListener(mListener);

        this.loadImage(ADProfile.AssetKey.IMAGE1, mImage);

        // retrieve card layout
        RelativeLayout.LayoutParams cardLayoutParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH),
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT));
        cardLayoutParams.addRule(RelativeLayout.BELOW, VIEW_ID_CONTENT);
        cardLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mCardLayout = new BorderRelativeLayout(mActivity);
        mCardLayout.setLayoutParams(cardLayoutParams);
        // The card's background is a theme image that the touch listener swaps for a pressed image
        // and then back again.
        mCardLayout.setBackgroundDrawable(mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
        mCardLayout.setOnClickListener(mListener);
        // Returning true consumes every touch event, so the view's own click handling does not
        // run. ACTION_UP therefore restores the normal image and calls mListener.onClick itself.
        // ACTION_CANCEL only restores the image, so a cancelled press reports no click.
        mCardLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundDrawable(
                                mAssetsMgr.getThemeDrawable("btn_download_at.jpg"));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.setBackgroundDrawable(
                                mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundDrawable(
                                mAssetsMgr.getThemeDrawable("btn_download_nm.jpg"));
                        mListener.onClick(v);
                        break;
                }
                return true;
            }
        });

        // retrieve app info layout
        RelativeLayout.LayoutParams appInfoLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The info block is centred vertically in the card and indented by the app-name left
        // margin.
        appInfoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        appInfoLayoutParams.leftMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppInfoLayout = new LinearLayout(mActivity);
        mAppInfoLayout.setOrientation(LinearLayout.VERTICAL);
        mAppInfoLayout.setLayoutParams(appInfoLayoutParams);

        // retrieve app name text
        RelativeLayout.LayoutParams appNameParams =
                new RelativeLayout.LayoutParams(
                        mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_TEXT_AREA_WIDTH),
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        appNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appNameParams.leftMargin =
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_LEFT_MARGIN);

        mAppName = new TextView(mActivity);
        mAppName.setId(101);
        // The name is kept to one line and cut with an ellipsis at the end.
        mAppName.setSingleLine(true);
        mAppName.setEllipsize(TextUtils.TruncateAt.END);
        mAppName.setTextColor(Color.BLACK);
        mAppName.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPNAME_TEXT_SIZE));
        mAppName.setLayoutParams(appNameParams);

        // The cast expects APP_NAME to be stored as a text asset; any other asset type there
        // throws ClassCastException.
        ADProfile.TextAsset nameAsset =
                (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.APP_NAME);
        mAppName.setText(nameAsset.getText());

        // retrieve app description text
        mAppDesc = new TextView(mActivity);
        // The description may wrap to two lines before it is cut with an ellipsis.
        mAppDesc.setMaxLines(2);
        mAppDesc.setEllipsize(TextUtils.TruncateAt.END);
        mAppDesc.setTextColor(APP_DESCRIPTION_COLOR);
        mAppDesc.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_APPDESC_TEXT_SIZE));

        // The same cast applies to APP_DESCRIPTION, which must also be a text asset.
        ADProfile.TextAsset descAsset =
                (ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.APP_DESCRIPTION);
        mAppDesc.setText(descAsset.getText());

        // add views to containers
        mAppInfoLayout.addView(mAppName);
        mAppInfoLayout.addView(mAppDesc);
        mCardLayout.addView(mAppInfoLayout);

        contentLayout.addView(mImage);
        contentLayout.addView(mCardLayout);
    }

    /**
     * Returns the image height scaled to the body width, plus the card height, plus a margin above
     * and below: a body width of 720, a 360 x 180 asset, a card height of 120 and a margin of 20
     * give 360 + 120 + 40 = 520. Returns 0 when the asset reports both sides as 0.
     */
    @Override
    protected int getContentHeight() {
        int result = 0;

        ADProfile.ImageAsset imageAsset =
                (ADProfile.ImageAsset) mProfile.getAssets(ADProfile.AssetKey.IMAGE1);
        int msrcWidth = imageAsset.getWidth();
        int msrcHeight = imageAsset.getHeight();

        if (msrcWidth != 0 || msrcHeight != 0) {
            float ratio = (float) mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_BODY_WIDTH) / msrcWidth;
            result = (int) (msrcHeight * ratio) +
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_APPCARD_CARD_HEIGHT) +
                    mLayoutMgr.getMetric(LayoutManager.LayoutID.STREAM_CONTENT_VERTICAL_MAGRIN) * 2;
        }

        return result;
    }
}
