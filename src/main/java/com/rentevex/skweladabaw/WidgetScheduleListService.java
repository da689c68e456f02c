/*
 * Supplies the rows of a home-screen widget's class schedule list for one chosen day. The service
 * gives each request a factory bound to a single widget id. The factory rebuilds its list when it
 * is created and whenever the host reports a data change. To build the list, it reads that
 * widget's day offset from shared preferences, works out the target weekday, keeps the matching
 * classes and sorts them by start minute. The host then reads the count and each row by position,
 * and every row is themed and tagged to open the schedule tab.
 */
package com.rentevex.skweladabaw;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * RemoteViewsService to populate the collection list for the schedule widget.
 */
public class WidgetScheduleListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent carries the widget id, so each widget gets its own factory with its own
        // stored day offset.
        return new WidgetScheduleListFactory(this.getApplicationContext(), intent);
    }

    static class WidgetScheduleListFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mAppWidgetId;
        private List<WidgetScheduleHelper.ScheduleItem> mItems = new ArrayList<>();

        public WidgetScheduleListFactory(Context context, Intent intent) {
            mContext = context;
            // If the extra is absent the id is INVALID_APPWIDGET_ID, so the preference key below
            // is built from that value instead of a real widget's.
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            loadScheduleData();
        }

        @Override
        public void onDataSetChanged() {
            loadScheduleData();
        }

        private void loadScheduleData() {
            SharedPreferences prefs = mContext.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE);
            // The key is per widget, so two widgets can show different days; a missing key gives
            // offset 0, meaning today.
            int dayOffset = prefs.getInt("selected_day_offset_" + mAppWidgetId, 0);

            Calendar now = Calendar.getInstance();
            Calendar targetCal = (Calendar) now.clone();
            // Adding to DAY_OF_YEAR rolls across month and year ends, and negative offsets go
            // back; for example offset 1 on a Saturday targets Sunday.
            targetCal.add(Calendar.DAY_OF_YEAR, dayOffset);
            int targetDayOfWeek = targetCal.get(Calendar.DAY_OF_WEEK);
            String targetDayName = WidgetScheduleHelper.getDayName(targetDayOfWeek);

            List<WidgetScheduleHelper.ScheduleItem> allParsed = WidgetScheduleHelper.getAllScheduleItems(mContext);
            List<WidgetScheduleHelper.ScheduleItem> targetDayClasses = new ArrayList<>();

            for (WidgetScheduleHelper.ScheduleItem item : allParsed) {
                // Days are matched by weekday name through the helper, not by the Calendar number.
                if (WidgetScheduleHelper.matchesDay(item.days, targetDayName)) {
                    targetDayClasses.add(item);
                }
            }

            // Sort items ascending by start time
            Collections.sort(targetDayClasses, new Comparator<WidgetScheduleHelper.ScheduleItem>() {
                @Override
                public int compare(WidgetScheduleHelper.ScheduleItem a, WidgetScheduleHelper.ScheduleItem b) {
                    // Integer.compare avoids subtraction overflow, and Collections.sort is stable,
                    // so classes with the same start keep their parsed order.
                    return Integer.compare(a.startMinutes, b.startMinutes);
                }
            });

            // The field is pointed at a freshly built list rather than refilled.
            mItems = targetDayClasses;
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
            // Guards against a position past the current list, for example after a reload returned
            // fewer classes.
            if (position < 0 || position >= mItems.size()) {
                return null;
            }

            WidgetScheduleHelper.ScheduleItem item = mItems.get(position);
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_schedule_list_item);
            // The theme is read for every row, so a theme change shows the next time rows are
            // built.
            WidgetScheduleHelper.WidgetTheme theme = WidgetScheduleHelper.getWidgetTheme(mContext);

            row.setInt(R.id.widget_item_root, "setBackgroundResource", theme.itemBgRes);

            String timeStr = WidgetScheduleHelper.format12Hour(item.startTime) + " - " + WidgetScheduleHelper.format12Hour(item.endTime);
            row.setTextViewText(R.id.widget_item_time, timeStr);
            row.setTextColor(R.id.widget_item_time, theme.textAccent);

            // A code "CS101" with name "Algorithms" gives "CS101 • Algorithms"; a null or empty
            // code leaves only the name.
            String titleStr = (item.subjectCode != null && !item.subjectCode.isEmpty() ? item.subjectCode + " • " : "") + item.subjectName;
            row.setTextViewText(R.id.widget_item_title, titleStr);
            row.setTextColor(R.id.widget_item_title, theme.textPrimary);

            // A missing room reads "Room Campus"; the building is appended only when non-empty,
            // e.g. "Room 204 • Main".
            String roomStr = "Room " + (item.room != null && !item.room.isEmpty() ? item.room : "Campus") +
                    (item.building != null && !item.building.isEmpty() ? " • " + item.building : "");
            row.setTextViewText(R.id.widget_item_room, roomStr);
            row.setTextColor(R.id.widget_item_room, theme.textSecondary);

            // Add tap click behavior
            Intent fillInIntent = new Intent();
            // This extra is merged into the click template set on the list, telling the opened
            // screen to show the schedule tab.
            fillInIntent.putExtra("target_tab", "schedule");
            row.setOnClickFillInIntent(R.id.widget_item_root, fillInIntent);

            return row;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
