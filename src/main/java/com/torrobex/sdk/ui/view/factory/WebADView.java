/*
 * Ad view that renders the profile's TAG text as HTML in a JavaScript-enabled WebView centred at
 * body size, with a spinner and a half-width horizontal bar below it shown while a page loads.
 * Every navigation the page attempts is intercepted: it is logged, reported to the listener as a
 * click, and opened by an external activity through ACTION_VIEW instead of inside the WebView. The
 * WebView subclass pauses itself when its window becomes GONE, resumes when it becomes VISIBLE,
 * and destroys itself if it is detached while paused.
 */
package com.torrobex.sdk.ui.view.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.utility.L;

import java.lang.reflect.Method;
import java.net.URLDecoder;

public class WebADView extends ADView {

    private ProgressBar mProgressBar = null;
    private ProgressBar mHorizontalProgressBar = null;

    /**
     * Registered in ViewFactory for SPLASH_WEBVIEW.
     */
    public static class ViewFactory implements IADViewFactory {
        @Override
        public ADView make(Activity activity, PlacementType placementType, ADProfile adProfile, IADViewFactory.ADViewListener listener) {
            return new WebADView(activity, placementType, adProfile, listener);
        }
    }

    public WebADView(Activity activity, PlacementType placementType, ADProfile adProfile, IADViewFactory.ADViewListener listener) {
        super(activity, placementType, adProfile, listener);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void build(RelativeLayout root) {
        super.build(root);

        int targetWidth = getBodyWidth();
        int targetHeight = getBodyHeight();

        RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(targetWidth, targetHeight);
        rParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The TAG asset's text is the HTML markup loaded into the WebView below.
        String tag = ((ADProfile.TextAsset) mProfile.getAssets(ADProfile.AssetKey.TAG)).getText();

        WebView wv = new MyWebView(mActivity);
        // Overview mode together with a wide viewport lays the page out at its declared viewport
        // width and scales it to fit the view.
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.setWebViewClient(new MyWebViewClient());
        wv.setWebChromeClient(new MyWebChromeClient());
        wv.setLayoutParams(rParams);
        wv.getSettings().setJavaScriptEnabled(true);
        // A null base URL makes the page load as about:blank, so relative links in the tag do not
        // resolve against any host.
        wv.loadDataWithBaseURL(null, tag, "text/html", "utf-8", null);

        // Consumes only move events, so the page cannot be dragged or scrolled, while down and up
        // still reach the WebView and taps work.
        wv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        root.addView(wv);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mProgressBar = new ProgressBar(mActivity);
        // The horizontal bar anchors BELOW this id, so the two values must stay equal.
        mProgressBar.setId(10001);
        mProgressBar.setLayoutParams(progressParams);
        mProgressBar.setVisibility(View.GONE);
        root.addView(mProgressBar);

        // Half the body width, centred horizontally under the spinner.
        RelativeLayout.LayoutParams horizontalParams =
                new RelativeLayout.LayoutParams(getBodyWidth() / 2, RelativeLayout.LayoutParams.WRAP_CONTENT);
        horizontalParams.addRule(RelativeLayout.BELOW, 10001);
        horizontalParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mHorizontalProgressBar =
                new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);
        mHorizontalProgressBar.setLayoutParams(horizontalParams);
        mHorizontalProgressBar.setVisibility(View.GONE);
        mHorizontalProgressBar.setProgress(0);
        root.addView(mHorizontalProgressBar);
        
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // WebView progress runs from 0 to 100, which matches the bar's default maximum.
            mHorizontalProgressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // A decode failure is logged only when Config.IDBG is set, and it does not stop
                // the click or the redirect.
                L.w(String.format("%s",
                                URLDecoder.decode(url, "UTF-8"))
                        );
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
            mListener.onClick(view);
            WebADView.this.redirect(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Both bars are hidden on finish and shown on start, so they are visible only while a
            // load is in progress.
            mProgressBar.setVisibility(View.GONE);
            mHorizontalProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
            mHorizontalProgressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }
    }

    private class MyWebView extends WebView {

        /**
         * True after the window became GONE, until it becomes VISIBLE again.
         */
        private boolean mIsGone = false;

        public MyWebView(Context context) {
            super(context);
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);

            if (visibility == View.GONE) {
                try {
                    // onPause and onResume are looked up reflectively, and failures are ignored.
                    // Only this WebView pauses: pauseTimers would stop every WebView's timers in
                    // the process. resumeTimers below still acts on all of them.
                    Method method = WebView.class.getMethod("onPause");
                    method.invoke(this);
                } catch (Exception e) {
                }

                mIsGone = true;
            } else if (visibility == View.VISIBLE) {
                try {
                    Method method = WebView.class.getMethod("onResume");
                    method.invoke(this);
                } catch (Exception e) {

                }

                resumeTimers();

                mIsGone = false;
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Destroys only when detached while paused by a GONE window; a view detached while
            // visible is left as is.
            if (mIsGone) {
                try {
                    destroy();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Any failure to start the activity, such as no app handling the URI, is caught and logged
     * only in debug builds.
     */
    private void redirect(String url) {
        try {
            String targetUrl = url;
            if (url.indexOf("http") == -1) {
                targetUrl = "http://" + url;
            }

            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (Exception e) {
            if (Config.IDBG) {
                L.e(e);
            }
        }
    }


}
