/*
 * Recovers the saved app state on a broadcast and, only when that succeeds, passes the intent's
 * time-zone extra to listeners of the time-zone-changed event, then saves the notifier's state.
 */
package com.veltato.foodlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.foodlog.data.EventSignaller;
import app.foodlog.data.StateHelper;

public class FLBroadcastReceiver extends BroadcastReceiver {
    public static final String TIME_ZONE_KEY = "time-zone";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (StateHelper.getInstance(context).recoverState()) {
            EventSignaller notifier = EventSignaller.getInstance(context);
            // Pass the broadcast's time zone on to event 21
            notifier.notifyListeners(EventSignaller.EVENT_TZ_CHANGED, intent.getStringExtra(TIME_ZONE_KEY));
            notifier.saveState();
        }
    }
}
