/*
 * Turns widget button broadcasts into changes of a stored day offset and redraws the widgets. When
 * the intent carries a widget ID, the offset is kept under a key suffixed with that ID and only
 * that widget is redrawn. Otherwise one shared key is used and every widget is re-evaluated.
 */
package com.rentevex.skweladabaw;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Interactive schedule widget navigation receiver.
 * Supports both global (unassigned) widgets and per-widget-ID widgets.
 * Handles click broadcast actions from the widgets, updates day offsets in SharedPreferences
 * and re-renders the affected widgets.
 */
public class WidgetActionReceiver extends BroadcastReceiver {
    private static final String TAG = "WidgetActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        String action = intent.getAction();
        // A missing extra yields INVALID_APPWIDGET_ID, which selects the shared-offset branch
        // below.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        Log.d(TAG, "Interactive widget action received: " + action + " for widgetId: " + appWidgetId);

        SharedPreferences prefs = context.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE);

        // In both branches, actions other than the three named ones are ignored.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Day offset stored per widget ID
            String keyOffset = "selected_day_offset_" + appWidgetId;

            if ("com.rentevex.skweladabaw.ACTION_WIDGET_NAVIGATE_DAY".equals(action)) {
                // A missing delta reads as 0, which rewrites the same offset and only redraws the
                // widget.
                int delta = intent.getIntExtra("delta", 0);
                int currentOffset = prefs.getInt(keyOffset, 0);
                int newOffset = currentOffset + delta;

                // Wrap day offsets around within -6 past days to +6 future days
                if (newOffset > 6) newOffset = -6;
                // Wrapping jumps to the opposite end rather than taking a remainder: 6 plus 1
                // becomes -6, -6 minus 1 becomes 6, and 0 plus 20 also becomes -6.
                if (newOffset < -6) newOffset = 6;

                prefs.edit().putInt(keyOffset, newOffset).apply();
                WidgetScheduleHelper.updateWidgetInstance(context, appWidgetId);
            } else if ("com.rentevex.skweladabaw.ACTION_WIDGET_TODAY".equals(action)) {
                prefs.edit().putInt(keyOffset, 0).apply();
                WidgetScheduleHelper.updateWidgetInstance(context, appWidgetId);
            } else if ("com.rentevex.skweladabaw.ACTION_WIDGET_REFRESH".equals(action)) {
                // Refresh keeps this widget's current offset, unlike the shared branch, where
                // refresh also resets it to 0.
                WidgetScheduleHelper.updateWidgetInstance(context, appWidgetId);
            }
        } else {
            // Global navigation when no widget ID is given
            if ("com.rentevex.skweladabaw.ACTION_WIDGET_NAVIGATE_DAY".equals(action)) {
                int delta = intent.getIntExtra("delta", 0);
                int currentOffset = prefs.getInt("selected_day_offset", 0);
                int newOffset = currentOffset + delta;
                // Same wrap rule as the per-widget branch, applied to the shared key.
                if (newOffset > 6) newOffset = -6;
                if (newOffset < -6) newOffset = 6;

                prefs.edit().putInt("selected_day_offset", newOffset).apply();
                WidgetScheduleHelper.evaluateAndUpdateAllWidgets(context);
            } else if ("com.rentevex.skweladabaw.ACTION_WIDGET_TODAY".equals(action) || "com.rentevex.skweladabaw.ACTION_WIDGET_REFRESH".equals(action)) {
                // Today and refresh both reset the shared offset to 0 before every widget is
                // re-evaluated.
                prefs.edit().putInt("selected_day_offset", 0).apply();
                WidgetScheduleHelper.evaluateAndUpdateAllWidgets(context);
            }
        }
    }
}
