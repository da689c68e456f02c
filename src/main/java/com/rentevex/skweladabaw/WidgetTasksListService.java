/*
 * Supplies the rows of a home-screen widget's task list, showing only tasks not yet completed. The
 * service creates a factory per request, and the factory reloads its list on creation and on each
 * data-change call. Loading filters out completed tasks and sorts the rest by their due-date
 * strings. Rows are then built by position with the current widget theme, and each row opens the
 * tasks tab when tapped.
 */
package com.rentevex.skweladabaw;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetTasksListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTasksListFactory(this.getApplicationContext(), intent);
    }

    static class WidgetTasksListFactory implements RemoteViewsFactory {
        private final Context mContext;
        private final int mAppWidgetId;
        private List<WidgetScheduleHelper.TaskWidgetItem> mItems = new ArrayList<>();

        public WidgetTasksListFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
            loadTasksData();
        }

        @Override
        public void onDataSetChanged() {
            loadTasksData();
        }

        private void loadTasksData() {
            // Empties the old list before the field is replaced with the newly built one.
            mItems.clear();
            List<WidgetScheduleHelper.TaskWidgetItem> all = WidgetScheduleHelper.getAllTaskItems(mContext);
            List<WidgetScheduleHelper.TaskWidgetItem> pending = new ArrayList<>();
            for (WidgetScheduleHelper.TaskWidgetItem t : all) {
                // Completed tasks are dropped, so the count reflects pending work only.
                if (!t.completed) {
                    pending.add(t);
                }
            }
            // Sort incomplete items ascending by due date
            Collections.sort(pending, new Comparator<WidgetScheduleHelper.TaskWidgetItem>() {
                @Override
                public int compare(WidgetScheduleHelper.TaskWidgetItem a, WidgetScheduleHelper.TaskWidgetItem b) {
                    // Dates are compared as plain strings, so order is chronological only for a
                    // year-first format; a null date becomes "9999" and sorts after any date whose
                    // year is lower, while an empty string sorts before every date.
                    String dateA = a.dueDate != null ? a.dueDate : "9999";
                    String dateB = b.dueDate != null ? b.dueDate : "9999";
                    return dateA.compareTo(dateB);
                }
            });
            mItems = pending;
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
            if (position < 0 || position >= mItems.size()) {
                return null;
            }

            WidgetScheduleHelper.TaskWidgetItem item = mItems.get(position);
            RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_tasks_list_item);
            WidgetScheduleHelper.WidgetTheme theme = WidgetScheduleHelper.getWidgetTheme(mContext);

            row.setInt(R.id.widget_task_item_root, "setBackgroundResource", theme.itemBgRes);

            // Priority "high" with no due date gives "HIGH"; a null priority gives "NORMAL", and a
            // non-empty due string d adds " • Due d".
            String headerStr = (item.priority != null ? item.priority.toUpperCase() : "NORMAL") +
                    (item.dueDate != null && !item.dueDate.isEmpty() ? " • Due " + item.dueDate : "");
            row.setTextViewText(R.id.widget_task_item_priority, headerStr);
            row.setTextColor(R.id.widget_task_item_priority, theme.textAccent);

            // A null title falls back to "Untitled Task" so the row never shows blank text.
            row.setTextViewText(R.id.widget_task_item_title, item.title != null ? item.title : "Untitled Task");
            row.setTextColor(R.id.widget_task_item_title, theme.textPrimary);

            // A missing course code reads "Academic Task"; notes are appended after a bullet only
            // when non-empty.
            String courseStr = (item.courseCode != null && !item.courseCode.isEmpty() ? item.courseCode : "Academic Task") +
                    (item.notes != null && !item.notes.isEmpty() ? " • " + item.notes : "");
            row.setTextViewText(R.id.widget_task_item_course, courseStr);
            row.setTextColor(R.id.widget_task_item_course, theme.textSecondary);

            // Add tap click behavior
            Intent fillInIntent = new Intent();
            // This extra is merged into the list's click template so the opened screen shows the
            // tasks tab.
            fillInIntent.putExtra("target_tab", "tasks");
            row.setOnClickFillInIntent(R.id.widget_task_item_root, fillInIntent);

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
            // The row position doubles as the item id, and ids are declared unstable below.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
