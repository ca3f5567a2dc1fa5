/*
 * Two static helpers for image views: a touch listener that swaps an ImageButton's background
 * between two drawables while it is pressed, and an image loader that queues a bitmap request on
 * the shared BitmapLoader from I2WAPIImpl. The loader sets the background on the UI thread. It
 * stores the caller's tag on the view before queueing and checks it again when the bitmap arrives,
 * so a view re-tagged for a later image ignores the earlier result.
 */
package com.torrobex.sdk.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.ui.BitmapLoader;

public class UIToolkit {
    /**
     * The view given to the listener must be an ImageButton, because it is cast without a check.
     */
    public static View.OnTouchListener buildButtonTouchFeedback(final Drawable interactive, final Drawable ordinary) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageButton) view).setBackgroundDrawable(interactive);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageButton) view).setBackgroundDrawable(ordinary);
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs after the background swap.
                return false;
            }
        };
    }

    public static void loadImage(final Activity activity, final String imageUrl,
            final ImageView imageView, final String tag, final boolean anim) {
        // If any argument is null, nothing is queued and the view is left untouched.
        if (null != activity && null != imageUrl && null != imageView && null != tag) {
            // Setting the tag before queueing marks this request as the latest one for the view.
            imageView.setTag(tag);
            I2WAPIImpl.getInstance(activity).getBitmapLoader().enqueue(new BitmapLoader.BitmapCommand() {
                @Override
                public void setDefaultBitmap() {
                    // Until a bitmap arrives, the background is cleared to transparent.
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                }

                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    if (null != activity) {
                        final BitmapDrawable bd = new BitmapDrawable(bitmap);
                        // The drawable is built on the calling thread, and only the view update is
                        // posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null == imageView) {
                                    return;
                                }
                                // The bitmap is applied only while the view's tag still equals
                                // this request's tag. A null or recycled bitmap is skipped.
                                if (imageView.getTag().equals(tag)
                                        && null != bitmap && !bitmap.isRecycled()) {
                                    imageView.setBackgroundDrawable(bd);
                                    if (anim) {
                                        // The image fades in from fully transparent to opaque over
                                        // 500 ms.
                                        AlphaAnimation am = new AlphaAnimation(0.0f, 1.0f);
                                        am.setDuration(500);
                                        imageView.setAnimation(am);
                                        am.start();
                                    }
                                }
                            }
                        });
                    }
                }

                @Override
                public String getTag() {
                    // The tag and URL reach the loader only through these two getters.
                    return tag;
                }

                @Override
                public String getAbsPath() {
                    return imageUrl;
                }
            });
        }
    }
}
