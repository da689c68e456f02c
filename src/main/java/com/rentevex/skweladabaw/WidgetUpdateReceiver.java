/*
 * Reacts to any broadcast it receives by re-evaluating every schedule widget and then refreshing
 * the ongoing notification. The action is only logged and does not change what runs.
 */
package com.rentevex.skweladabaw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver that refreshes all widgets and the ongoing notification.
 */
public class WidgetUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetUpdateReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context neither refresh can run, so the broadcast is ignored.
        if (context == null) {
            return;
        }
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "Received widget update broadcast with action: " + action);
        try {
            // If this call throws, the notification refresh is skipped and the error is only
            // logged, so the receiver itself never fails.
            WidgetScheduleHelper.evaluateAndUpdateAllWidgets(context);
            // Refresh the ongoing notification as well
            SkwelaOngoingService.refreshNotificationFromBackground(context);
        } catch (Exception e) {
            Log.w(TAG, "Error executing widget evaluation in receiver", e);
        }
    }
}
