/*
 * Turns the received broadcast into a TASK_BACKGROUND_FETCH message for the SDK's message center,
 * creating the SDK singleton from the receiver's context if the process does not have one yet.
 */
package com.torrobex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrobex.sdk.core.I2WAPIImpl;
import com.torrobex.sdk.core.MessageCenter.MessageType;

/**
 * Receives the background fetch alarm and hands it to the SDK as TASK_BACKGROUND_FETCH.
 */
public class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        I2WAPIImpl.getInstance(context).sendMessage(MessageType.TASK_BACKGROUND_FETCH);
    }
}
