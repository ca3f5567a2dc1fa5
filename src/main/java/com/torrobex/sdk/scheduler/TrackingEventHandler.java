/*
 * Takes messages from the scheduler, keeps only event-tracking ones, and passes each one's event
 * type and JSON-string properties to the scheduler's tracker as a custom event.
 */
package com.torrobex.sdk.scheduler;

import android.os.Bundle;
import android.os.Message;

import com.torrobex.sdk.config.Config;
import com.torrobex.sdk.core.MessageCenter;
import com.torrobex.sdk.core.Scheduler;
import com.torrobex.sdk.utility.L;

import org.json.JSONObject;

public class TrackingEventHandler implements Scheduler.IEventHandler {

  private Scheduler mScheduler = null;

  public TrackingEventHandler(Scheduler scheduler) {

    mScheduler = scheduler;
  }

  @Override
  public void onMessage(Message msg) {

    Bundle b = msg.getData();
    // The stored int is used as an index into MessageType.values(), so senders must store the
    // ordinal; an out-of-range value throws here, outside onEvent's try.
    MessageCenter.MessageType mt = MessageCenter.MessageType.values()[b.getInt("type")];

    switch (mt) {
      case EVENT_TRACKING:
        onEvent(b);
        break;
      default:
        break;
    }
  }

  private void onEvent(Bundle b) {

    try {
      String type = b.getString("event_type");
      String propsStr = b.getString("event_props");
      // A parse failure lands in the catch, so the event is dropped and only logged when
      // Config.IDBG is set.
      JSONObject props = new JSONObject(propsStr);
      mScheduler.getTracker().trackCustomEvent(type, props);
    } catch(Exception e) {
      if(Config.IDBG) L.e(e);
    }
  }
}
