/*
 * Turns tracking events into AD_EVENT messages when the ad's action setting has a trigger response
 * for them, and suppresses repeats of non-repeatable events. Events are grouped by the set string
 * into ActionProcessors, each bound to the profile looked up for the adid of the first call with
 * that set, and inside it by source and event type. A recorded event of the same source and type
 * is dropped if it comes back within the guard time (15 s by default); reset forgets all of this.
 */
package com.torrobex.sdk.core;

import android.os.Bundle;

import com.torrobex.sdk.manager.DataManager;
import com.torrobex.sdk.model.ADProfile;
import com.torrobex.sdk.track.MessageType;

import java.util.HashMap;
import java.util.Map;

public class EventProcessor {
    private static final long DEFAULT_TRACKING_GUARD_TIME = (15 * 1000);

    private DataManager mDataManager = null;
    private MessageCenter mMessageCenter = null;
    private Map<String, ActionProcessor> mProcessors = null;
    private long mTrackingGuardTime = DEFAULT_TRACKING_GUARD_TIME;

    public EventProcessor(DataManager dataManager, MessageCenter messageCenter) {
        mDataManager = dataManager;
        mMessageCenter = messageCenter;

        mProcessors = new HashMap<String, ActionProcessor>();
    }

    public void reset() {
        mProcessors.clear();
    }

    /**
     * Applies to existing processors too, since they read the value on each event; 0 lets every
     * repeat through.
     */
    public void setTrackingGuardTime(long ms) {
        mTrackingGuardTime = ms;
    }

    public void process(int adid, String posKey, String set, String source, MessageType type) {
      ActionProcessor processor = mProcessors.get(set);

      if(processor == null) {
          // A null profile is kept as is; that processor then records events but never sends any.
          ADProfile profile = mDataManager.getADProfile(adid);

          mProcessors.put(set, new ActionProcessor(profile));
      }

      mProcessors.get(set).process(posKey, source, type);
    }

    class ActionProcessor {
        private ADProfile mProfile = null;
        /**
         * For each source, the time in milliseconds at which each event type was last recorded.
         */
        private Map<String, Map<MessageType, Long>> mEventStatus = null;

        public ActionProcessor(ADProfile profile) {
            mProfile = profile;
            mEventStatus = new HashMap<String, Map<MessageType, Long>>();
        }

        public void process(String posKey, String source, MessageType type) {
            if(mEventStatus.get(source) == null) {
                mEventStatus.put(source, new HashMap<MessageType, Long>());
            }

            Map<MessageType, Long> s = mEventStatus.get(source);
            boolean repeatable = false;
            long now = System.currentTimeMillis();

            if(s.containsKey(type)) {
                long lasttime = s.get(type);

                // With the 15 000 ms default: recorded at t=10 000, a repeat at t=24 999 is
                // discarded, and one at t=25 000 goes through.
                if((now - lasttime) >= mTrackingGuardTime) {
                    // Send the event still, outdated event.
                } else {
                    // Just discard, we already send the event.
                    return;
                }
            }

            if(mProfile != null) {
                ADProfile.ActionSetting as = mProfile.getActionSetting();
                ADProfile.TriggerResponse tr = as.getTriggerResponse(source, type);

                if(tr != null) {
                    Bundle b = new Bundle();

                    b.putInt("type", MessageCenter.MessageType.AD_EVENT.ordinal());
                    b.putInt("ad_event_type", type.ordinal());
                    b.putInt("adid", mProfile.getADID());
                    b.putString("placement", posKey);
                    b.putParcelable("response", tr);

                    mMessageCenter.sendMessage(b);

                    // Repeatable events are never recorded, so each one is sent again.
                    repeatable = tr.isRepeatable();
                }
            }

            // NOTE: Cache the event status so we won't send a non-repeat event again.
            if(!repeatable) {
                // Events with no trigger response or no profile are recorded too, so the guard
                // applies to them as well.
                s.put(type, now);
            }
        }
    }
}
