/*
 * Supplies the rows for a widget's routine list. The factory rebuilds its list on creation and
 * whenever the host reports changed data. It keeps enabled routines for today's weekday or marked
 * Everyday or Daily, falls back to all enabled routines when none match, and sorts them by minute
 * of day. getViewAt then builds one row per item, styled with the current widget theme and
 * carrying a fill-in intent that routes taps to the schedule tab.
 */
package com.rentevex.skweladabaw;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter service supplying the routine rows shown in the widget collection views.
 */
public class WidgetRoutinesListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // One factory is made per bind intent, and it reads the widget ID from that intent.
        return new WidgetRoutinesListFactory(getApplicationContext(), intent);
    }

    static class WidgetRoutinesListFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mAppWidgetId;
        private List<WidgetScheduleHelper.RoutineItem> mItems = new ArrayList<>();

        public WidgetRoutinesListFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            loadRoutinesData();
        }

        @Override
        public void onDataSetChanged() {
            loadRoutinesData();
        }

        /**
         * Called from both onCreate and onDataSetChanged; onDataSetChanged is where the widget
         * framework allows this kind of loading to run synchronously.
         */
        private void loadRoutinesData() {
            mItems.clear();
            java.util.Calendar cal = java.util.Calendar.getInstance();
            int dayOfWeek = cal.get(java.util.Calendar.DAY_OF_WEEK);
            String todayName = WidgetScheduleHelper.getDayName(dayOfWeek);

            List<WidgetScheduleHelper.RoutineItem> all = WidgetScheduleHelper.getAllRoutineItems(mContext);
            List<WidgetScheduleHelper.RoutineItem> filtered = new ArrayList<>();
            for (WidgetScheduleHelper.RoutineItem r : all) {
                // Filter enabled routines matching current day of week or marked as 'Everyday'/'Daily'
                if (r.enabled) {
                    // The day match compares getDayName's result with the routine's day text
                    // ignoring case, so text that differs only in capitalisation still matches.
                    if (todayName.equalsIgnoreCase(r.dayOfWeek) || "Everyday".equalsIgnoreCase(r.dayOfWeek) || "Daily".equalsIgnoreCase(r.dayOfWeek)) {
                        filtered.add(r);
                    }
                }
            }

            // Fallback: If no routines match today, display all enabled routines
            if (filtered.isEmpty()) {
                // With no match, every enabled routine is shown instead, so the list is empty only
                // when no routine is enabled.
                for (WidgetScheduleHelper.RoutineItem r : all) {
                    if (r.enabled) {
                        filtered.add(r);
                    }
                }
            }

            // Order routines chronologically by time
            java.util.Collections.sort(filtered, new Comparator<WidgetScheduleHelper.RoutineItem>() {
                @Override
                public int compare(WidgetScheduleHelper.RoutineItem a, WidgetScheduleHelper.RoutineItem b) {
                    // Ascending by timeMinutes. Collections.sort is stable, so routines at the
                    // same minute keep the order getAllRoutineItems returned.
                    return Integer.compare(a.timeMinutes, b.timeMinutes);
                }
            });

            // The sorted list replaces mItems, so getCount and getViewAt see the new rows after
            // this returns.
            mItems = filtered;
        }

        @Override
        public void onDestroy() {
            mItems.clear();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // An index outside the list returns null, for which the host shows its loading view.
            if (position < 0 || position >= mItems.size()) return null;
            WidgetScheduleHelper.RoutineItem item = mItems.get(position);
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_routines_list_item);

            // The theme is read for each row, so a theme change appears once the rows are rebuilt.
            WidgetScheduleHelper.WidgetTheme theme = WidgetScheduleHelper.getWidgetTheme(mContext);
            row.setInt(R.id.widget_routine_item_root, "setBackgroundResource", theme.itemBgRes);

            String timeFormatted = WidgetScheduleHelper.format12Hour(item.time);
            row.setTextViewText(R.id.widget_routine_item_time, timeFormatted);
            row.setTextColor(R.id.widget_routine_item_time, theme.textAccent);

            row.setTextViewText(R.id.widget_routine_item_title, item.title);
            row.setTextColor(R.id.widget_routine_item_title, theme.textPrimary);

            // Example: day "Monday" with notes "Bring ID" gives "Monday • Bring ID"; null or empty
            // notes give "Monday • Routine Alert".
            String statusStr = item.dayOfWeek + (item.notes != null && !item.notes.isEmpty() ? " • " + item.notes : " • Routine Alert");
            row.setTextViewText(R.id.widget_routine_item_status, statusStr);
            row.setTextColor(R.id.widget_routine_item_status, theme.textSecondary);

            Intent fillInIntent = new Intent();
            fillInIntent.putExtra("target_tab", "schedule"); // Route clicking inside the collection view to Schedule Tab
            // The fill-in extras are merged into the click template set on the collection, so each
            // row only needs to supply target_tab.
            row.setOnClickFillInIntent(R.id.widget_routine_item_root, fillInIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null asks the host to use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as IDs, and hasStableIds returning false tells the host not to rely
            // on them across reloads.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
