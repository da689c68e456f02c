/*
 * Widget provider for the large schedule widget. Updates go through WidgetScheduleHelper, and
 * updateAppWidget applies the large-layout views it builds for one id.
 */
package com.rentevex.skweladabaw;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class ScheduleLargeWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Refreshes every widget and arms the next class-boundary alarm.
        WidgetScheduleHelper.evaluateAndUpdateAllWidgets(context);
    }

    /**
     * Sends the new views first, then reloads widget_large_list, because a collection's rows are
     * refreshed separately from the RemoteViews update.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        appWidgetManager.updateAppWidget(appWidgetId, WidgetScheduleHelper.buildLargeWidgetViews(context, appWidgetId));
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_large_list);
    }
}
