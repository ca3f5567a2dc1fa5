/*
 * Dispatches messages inside the process by publish and subscribe. Each receiver registers once;
 * the message types it lists are read at that moment and stored as a set of enum ordinals.
 * sendMessage reads the int under TYPE from the bundle and passes the bundle to every registered
 * receiver whose set contains it, so senders must store MessageType.ordinal() there. A receiver's
 * exception is logged and delivery goes on to the rest. There is no locking, and after fini the
 * receiver list is null, so later calls only log an error.
 */
package com.torrobex.sdk.core;

import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.torrobex.sdk.utility.L;

import java.util.ArrayList;
import java.util.List;

public class MessageCenter {

	/**
	 * getMessageList is called once, at registration; types it returns later are not seen.
	 */
	public interface IMessageReceiver {
		public void onMessage(Bundle bundle);
		public List<MessageType> getMessageList();
	}

	public static class MessageKey {
		public static final String TYPE = "type";

		public static final String GROUP = "group";

		public static final String NETWORK_TYPE = "network_type";
		public static final String DOWNLOAD_STRATEGY = "download_strategy";

		public static final String PLACEMENT = "placement";
		public static final String PLACE = "place";
		public static final String ADID = "adid";
		public static final String AD_EVENT_TYPE = "ad_event_type";
		public static final String EVENT_TYPE = "event_type";
		public static final String EVENT_PROPS = "event_props";
		public static final String RESPONSE = "response";
		public static final String DURATION = "duration";
		public static final String PERCENTAGE = "percentage";
		public static final String ENGAGED = "engaged";
		public static final String ASSET = "asset";
	}

	public static enum MessageType {
		UNKNOWN,
		SDK_INIT, SDK_FINI, SESSION_START, SESSION_END,
		DATA_SERVING_CFG_CHANGED, DATA_PH_CFG_CHANGED, DATA_ADLIST_CHANGED, DATA_ASSET_READY,
		TASK_BACKGROUND_FETCH, TASK_UNLOCK_REQUEST_POOL, TASK_ADPREVIEW,
		ACTIVE_PLACEMENT, DOWNLOAD_STRATEGY_CHANGED, AD_EVENT,
		AD_REQUEST, AD_FETCH, AD_REMOVE, VIDEO_VIEW, NETWORK_CHANGED,
		EVENT_TRACKING, CLEANUP
	}

	/**
	 * Registration order is delivery order.
	 */
	private List<ReceiverHolder> mReceivers = null;

	public MessageCenter() {
		mReceivers = new ArrayList<ReceiverHolder>();
	}

	public void init() {
	}

	public void fini() {
		mReceivers.clear();
		mReceivers = null;
	}

	/**
	 * A receiver already present, compared by identity, is not added twice.
	 */
	public void register(IMessageReceiver r) {
		if (r == null) {
			return;
		}

		try {
			for (ReceiverHolder rh : mReceivers) {
				if (rh.mReceiver == r) {
					return;
				}
			}

			mReceivers.add(new ReceiverHolder(r));
		}
		catch (Exception e) {
			L.e(e);
		}

		return;
	}

	public void unregister(IMessageReceiver r) {
		if (r == null) {
			return;
		}

		try {
			for (ReceiverHolder rh : mReceivers) {
				if (rh.mReceiver == r) {
					// Returning right after the removal keeps the for-each iterator from failing
					// on the changed list.
					mReceivers.remove(rh);
					return;
				}
			}
		}
		catch (Exception e) {
			L.e(e);
		}

		return;
	}

	public void sendMessage(Bundle bundle) {
		if (bundle == null) {
			return;
		}

		try {
			// A bundle without TYPE yields 0, the ordinal of UNKNOWN, so it reaches only receivers
			// that list UNKNOWN.
			int mt = bundle.getInt(MessageKey.TYPE);
			// A copy is walked, so a receiver may register or unregister while handling the message.
			for (ReceiverHolder rh : new ArrayList<ReceiverHolder>(mReceivers)) {
				// SparseBooleanArray.get returns false for an absent key, so unlisted types are
				// skipped.
				if (!rh.mAcceptMessages.get(mt)) {
					continue;
				}

				if (rh.mReceiver != null) {
					try {
						rh.mReceiver.onMessage(bundle);
					}
					catch (Exception e) {
						L.e(e);
					}
				}
			}
		}
		catch (Exception e) {
			L.e(e);
		}

		return;
	}

	class ReceiverHolder {

		public IMessageReceiver mReceiver;
		public SparseBooleanArray mAcceptMessages;

		public ReceiverHolder(IMessageReceiver r) {
			mReceiver = r;

			mAcceptMessages = new SparseBooleanArray();
			List<MessageType> l = mReceiver.getMessageList();
			if (l != null) {
				for (MessageType mt : l) {
					// Keys are enum ordinals, matching the int sendMessage reads from the bundle.
					mAcceptMessages.put(mt.ordinal(), true);
				}
			}
		}
	}
}
