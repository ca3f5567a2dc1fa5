/*
 * A RelativeLayout slot that shows one stream ad at a position within a page. initProperties binds
 * the placement, page key, profile and transient props, and stamps the time of use. On the first
 * call it builds a StreamADView into the slot. The ad view's callbacks are turned into tracking
 * events. Callers find a slot by page key and position, and can read the last-used time kept by
 * initProperties and touch.
 */
package com.torrobex.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.model.PlacementType;
import com.torrobex.sdk.track.MessageType;
import com.torrobex.sdk.ui.helper.StreamHelper;
import com.torrobex.sdk.ui.view.factory.IADViewFactory;
import com.torrobex.sdk.ui.view.factory.StreamADView;
import com.torrobex.sdk.ui.view.factory.ViewFactory;
import com.torrobex.sdk.utility.L;

public class InstreamADView extends RelativeLayout {

    private String mPlacement = null;
    private String mKey = null;
    /**
     * Milliseconds of the last initProperties or touch call.
     */
    private long mLeastUsedTime = 0;

    private ADProfile mProfile = null;
    private StreamHelper.TransientProperties mProps = null;

    private Activity mActivity = null;
    private StreamADView mADView = null;

    public InstreamADView(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity)context;
    }

    public void stop() {
        if (null != mADView) {
            // Logs only when stop returns true and the debug flag is on. mProfile and mProps were
            // set by the same initProperties call that created mADView.
            if (mADView.stop() && Config.IDBG) {
                L.w(String.format("StreamView Stop[%d][p_%d]",
                        mProfile.getADID(),
                        mProps.getPosition()));
            }
        }
    }

    public void start() {
        if (null != mADView) {
            if (mADView.start() && Config.IDBG) {
                L.w(String.format("StreamView Start[%d][p_%d]",
                        mProfile.getADID(),
                        mProps.getPosition()));
            }
        }
    }

    public void initProperties(String placement,
            String key,
            ADProfile profile,
            StreamHelper.TransientProperties props) {
        if (null != mActivity) {
            mPlacement = placement;
            mKey = key;
            mProfile = profile;
            mProps = props;
            mLeastUsedTime = System.currentTimeMillis();

            // The ad view is built only once. Later calls rebind the fields above, but
            // setTransientProperties is not called again on the existing view.
            if (null == mADView) {
                IADViewFactory factory = ViewFactory.getFactory(profile.getFormat());
                if (null != factory) {
                    // The factory for this format must return a StreamADView, or the cast throws
                    // ClassCastException.
                    mADView = (StreamADView)factory.make(mActivity,
                            PlacementType.STREAM,
                            mProfile,
                            mADListener);
                    mADView.setTransientProperties(props);
                    mADView.build(this);
                }
            }
        }
    }

    private IADViewFactory.ADViewListener mADListener = new IADViewFactory.ADViewListener() {

        @Override
        public void onStart() {
            emitEvent(MessageType.IMPRESSION);
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onClick() {
            emitEvent(MessageType.CLICK);
        }

        @Override
        public void onMute() {
            emitEvent(MessageType.MUTE);
        }

        @Override
        public void onUnmute() {
            emitEvent(MessageType.UNMUTE);
        }

        // Unlike FlipADView, a replay sends no event here.
        @Override
        public void onReplay() {
        }
    };

    private void emitEvent(MessageType  type) {
        if (null != mProfile) {
            I2WAPIImpl api = I2WAPIImpl.getInstance(mActivity);
            // The event key comes from the props, not from mKey.
            api.emitEvent(mProfile.getADID(),
                    mPlacement,
                    mProps.getKey(),
                    "*",
                    type);
        }
    }

    public ADProfile getProfile() {
        return mProfile;
    }

    public StreamHelper.TransientProperties getProps() {
        return mProps;
    }

    public long getLeastUsedTime() {
        return mLeastUsedTime;
    }

    public void touch() {
        mLeastUsedTime = System.currentTimeMillis();
    }

    public String getKey() {
        return mKey;
    }

    /**
     * key must be non-null. Both the key and the exact position must match: key "a" at position 3
     * matches only a view bound to "a" with props position 3.
     */
    public boolean isMatchPageKey(String key, int position) {
        return key.equals(mKey)
                && position == mProps.getPosition();
    }

    /**
     * The range is inclusive. For start 2 and end 5, position 5 counts as visible and position 6
     * does not.
     */
    public boolean isVisible(String key, int startPosition, int endPosition) {
        int pos = mProps.getPosition();
        return key.equals(mKey)
                && pos >= startPosition
                && pos <= endPosition;
    }

    /**
     * Stops playback but keeps the children and bindings, so the slot can be reused.
     */
    public void reset() {
        if (null != mADView) {
            mADView.stop();
        }
    }

    /**
     * Stops the ad, then removes all children. A failure during removal is logged only in debug
     * builds.
     */
    public void destroy() {
        if (null != mADView) {
            mADView.stop();
        }

        if (null != mActivity) {
            try {
                this.removeAllViews();
            } catch (Exception e) {
                if (Config.IDBG) {
                    L.e(e);
                }
            }
        }
    }
}
