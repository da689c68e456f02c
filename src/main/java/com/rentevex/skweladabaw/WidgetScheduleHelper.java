/*
 * Drives the app's home-screen widgets. It reads schedules, routines, tasks and a theme id from up
 * to three SharedPreferences files, builds the RemoteViews for each widget layout, and wires the
 * buttons to PendingIntents aimed at WidgetActionReceiver or MainActivity. The schedule layouts
 * keep the stored classes that fall on a given weekday (matchesDay), sort them by the start minute
 * from parseMinutes, and compare them with the device clock to find the current and next class.
 * evaluateAndUpdateAllWidgets redraws every widget through updateWidgetProvidersDirectly. It then
 * arms one AlarmManager broadcast for the next class end, the next class start or just after
 * midnight. The only per-widget state read here is the day offset stored under a key that contains
 * the widget id.
 */
package com.rentevex.skweladabaw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetScheduleHelper {
    private static final String TAG = "WidgetScheduleHelper";

    /**
     * Broadcast action for the previous and next day buttons of the large and medium widgets; the
     * builders send it with the target widget id and a delta of -1 or +1.
     */
    public static final String ACTION_WIDGET_NAVIGATE_DAY = "com.rentevex.skweladabaw.ACTION_WIDGET_NAVIGATE_DAY";
    /**
     * Broadcast action for every widget's refresh button. It is always built with delta 0, so the
     * intent carries no delta extra, only the widget id.
     */
    public static final String ACTION_WIDGET_REFRESH = "com.rentevex.skweladabaw.ACTION_WIDGET_REFRESH";
    /**
     * Broadcast action for the large widget's today button, also built with delta 0 and the widget
     * id.
     */
    public static final String ACTION_WIDGET_TODAY = "com.rentevex.skweladabaw.ACTION_WIDGET_TODAY";
    /**
     * Action on the alarm intent built in scheduleNextTransitionAlarm, delivered to
     * WidgetUpdateReceiver when the next schedule boundary is reached.
     */
    public static final String ACTION_SCHEDULE_WIDGET_UPDATE = "com.rentevex.skweladabaw.ACTION_SCHEDULE_WIDGET_UPDATE";

    /**
     * Widget-side preferences file. It is checked first for the schedule, routine and task lists
     * and the theme id, and last for the small tasks summary. Each widget's
     * selected_day_offset_<id> value is read only from this file.
     */
    public static final String PREFS_NAME = "SkwelaWidgetPrefs";

    // ==========================================
    // Intent / PendingIntent Builders
    // ==========================================

    /**
     * Builds a PendingIntent that calls WidgetActionReceiver to execute a widget action
     */
    public static PendingIntent getPendingIntentForAction(Context context, String action, int delta, int uniqueId) {
        // Passing INVALID_APPWIDGET_ID means the intent gets no widget id extra, and the id
        // segment of the data URI holds the invalid id.
        return getPendingIntentForWidgetAction(context, action, AppWidgetManager.INVALID_APPWIDGET_ID, delta, uniqueId);
    }

    /**
     * Builds a PendingIntent that calls WidgetActionReceiver with an explicit appWidgetId context
     */
    public static PendingIntent getPendingIntentForWidgetAction(Context context, String action, int appWidgetId, int delta, int uniqueId) {
        // Extras are added only when set, so the receiver has to read a missing widget id as
        // INVALID_APPWIDGET_ID and a missing delta as 0.
        Intent intent = new Intent(context, WidgetActionReceiver.class);
        // The action is what the receiver branches on, so it must match one of the ACTION_
        // constants above.
        intent.setAction(action);
        // The extra is skipped for an invalid id, so a receiver reading it must use
        // INVALID_APPWIDGET_ID as its default.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
        // A zero delta is left out, so today and refresh intents carry no delta extra at all.
        if (delta != 0) {
            intent.putExtra("delta", delta);
        }
        // Include uniqueId in data URI to guarantee PendingIntent cache uniqueness
        intent.setData(Uri.parse("skwelawidget://action/" + action + "/" + appWidgetId + "/" + delta + "/" + uniqueId));
        
        // The system ignores extras when it matches PendingIntents, so the data URI above is what
        // keeps two buttons apart, and uniqueId also serves as the request code. With
        // FLAG_UPDATE_CURRENT, a repeat call for the same URI reuses the existing PendingIntent
        // and replaces its extras. Example: the navigate action for widget 7 with delta -1 and
        // uniqueId 2071 gives a URI ending in /7/-1/2071.
        return PendingIntent.getBroadcast(
                context,
                uniqueId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Builds a PendingIntent that opens or brings forward the Skweladabaw MainActivity to a specific tab
     */
    public static PendingIntent getPendingIntentForTab(Context context, String targetTab, int uniqueId) {
        // Delegates with a null sub-action, so the URI has no ?action= part and no target_action
        // extra is set.
        return getPendingIntentForTab(context, targetTab, null, uniqueId);
    }

    /**
     * Builds a PendingIntent that opens or brings forward the Skweladabaw MainActivity to a specific tab and sub-action
     */
    public static PendingIntent getPendingIntentForTab(Context context, String targetTab, String targetAction, int uniqueId) {
        // The tab and the optional sub-action travel as the extras target_tab and target_action;
        // the data URI is only there to make the intent distinct.
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("target_tab", targetTab);
        // A null action is left out, which lets the plain tab shortcuts share this path with the
        // add buttons.
        if (targetAction != null) {
            mainIntent.putExtra("target_action", targetAction);
        }
        // Guarantee URI uniqueness by including uniqueId in the Intent data URI
        String uriStr = "skweladabaw://" + targetTab + (targetAction != null ? "?action=" + targetAction : "") + "#" + uniqueId;
        mainIntent.setData(Uri.parse(uriStr));
        // NEW_TASK is required because the launch starts outside any activity. CLEAR_TOP brings an
        // existing MainActivity forward by removing the activities above it in its task.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // This PendingIntent is immutable because no fill-in intent is merged into it, unlike the
        // list row templates built further down.
        return PendingIntent.getActivity(
                context,
                uniqueId,
                mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    // ==========================================
    // Shared Preferences & Schedule Parsing
    // ==========================================

    public static class ScheduleItem {
        /**
         * Falls back to the short key c when no id is stored, so for short-key data it equals
         * subjectCode.
         */
        public String id;
        public String subjectCode;
        public String subjectName;
        public String room;
        public String building;
        /**
         * startTime and endTime keep the stored text, in 24-hour form or with AM/PM. format12Hour
         * reformats them for display, and parseMinutes turns them into the minute fields below.
         */
        public String startTime;
        public String endTime;
        /**
         * Minutes since midnight, used for sorting and for the current and next checks. The value
         * is 0 when the text has no colon or its hour does not parse.
         */
        public int startMinutes;
        public int endMinutes;
        /**
         * Raw day entries such as full names, three-letter prefixes or codes like MWF. They are
         * interpreted only by matchesDay, never normalised on load.
         */
        public List<String> days = new ArrayList<>();
        /**
         * The parser in getAllScheduleItems overwrites this with reminderMinutes, then
         * reminder_minutes, then 10.
         */
        public int reminderMinutes = 10; // 10 minutes default reminder
    }

    // ==========================================
    // Routines & Tasks Models
    // ==========================================
    public static class RoutineItem {
        /**
         * Defaults to the item's array index as text when the JSON has no id.
         */
        public String id;
        public String title;
        public String time; // e.g. "07:00"
        public String dayOfWeek; // e.g. "Monday", "Everyday"
        /**
         * Only enabled routines count toward the routines widget's Active total.
         */
        public boolean enabled = true;
        public String notes;
        /**
         * Minutes since midnight parsed from time; 0 when it cannot be parsed.
         */
        public int timeMinutes;
    }

    /**
     * One entry of all_tasks_json. Only completed is used in this class, to count pending tasks
     * for the large tasks widget.
     */
    public static class TaskWidgetItem {
        public String id;
        public String title;
        public String dueDate;
        public String dueTime;
        public String priority;
        public String courseCode;
        /**
         * True when either completed or is_completed is true in the JSON.
         */
        public boolean completed;
        public String notes;
    }

    /**
     * Get all weekly schedule items, falling back from the widget store to the
     * Capacitor store and then the custom widget store.
     */
    public static List<ScheduleItem> getAllScheduleItems(Context context) {
        // A null context, or no non-blank JSON in any of the three files, gives an empty list,
        // never null.
        List<ScheduleItem> items = new ArrayList<>();
        if (context == null) return items;

        SharedPreferences widgetPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rawJson = widgetPrefs.getString("all_schedules_json", null);

        // The search moves to the next file only when the value is null or whitespace. A non-blank
        // but malformed value in an earlier file stops the search, and parsing it fails below.
        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            rawJson = capPrefs.getString("all_schedules_json", null);
        }

        // The third file is the last source tried; after it the list stays empty if nothing was
        // found.
        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences custPrefs = context.getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
            rawJson = custPrefs.getString("all_schedules_json", null);
        }

        // Parsing happens once, on whichever file supplied the first non-blank value; the files
        // are never merged.
        if (rawJson != null && !rawJson.trim().isEmpty()) {
            try {
                // The JSON must be an array of objects. An error stops the loop, but the items
                // already added are still returned, so a bad element halfway through yields a
                // partial list.
                JSONArray arr = new JSONArray(rawJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    ScheduleItem item = new ScheduleItem();
                    
                    // Each field reads the long key, then a one-letter key, then an empty string.
                    // optString returns the fallback when a key is missing, so both the long and
                    // the short format are read by the same lines and no field is left null.
                    item.id = obj.optString("id", obj.optString("c", ""));
                    item.subjectCode = obj.optString("subjectCode", obj.optString("c", ""));
                    item.subjectName = obj.optString("subjectName", obj.optString("n", ""));
                    item.room = obj.optString("room", obj.optString("r", ""));
                    item.building = obj.optString("building", obj.optString("b", ""));
                    item.startTime = obj.optString("startTime", obj.optString("s", ""));
                    item.endTime = obj.optString("endTime", obj.optString("e", ""));
                    // Example: startTime 1:30 PM gives 810 and endTime 14:45 gives 885. A missing
                    // time gives an empty string and therefore 0.
                    item.startMinutes = parseMinutes(item.startTime);
                    item.endMinutes = parseMinutes(item.endTime);
                    // reminderMinutes wins over reminder_minutes, and 10 is used if neither key is
                    // present.
                    item.reminderMinutes = obj.optInt("reminderMinutes", obj.optInt("reminder_minutes", 10));

                    // Parse Days
                    JSONArray daysArr = obj.optJSONArray("days");
                    // Days may be a JSON array under days or, failing that, under d.
                    if (daysArr == null) {
                        daysArr = obj.optJSONArray("d");
                    }
                    if (daysArr != null) {
                        for (int j = 0; j < daysArr.length(); j++) {
                            item.days.add(daysArr.optString(j));
                        }
                    } else {
                        // Otherwise days may be one comma-separated string: "Mon, Wed" becomes Mon
                        // and Wed after trimming. A code such as MWF has no comma, so it stays one
                        // entry and is resolved by the code tables in dayMatchesDayOfWeek.
                        String daysStr = obj.optString("days", obj.optString("d", ""));
                        if (!daysStr.isEmpty()) {
                            String[] daysSplit = daysStr.split(",");
                            for (String d : daysSplit) {
                                item.days.add(d.trim());
                            }
                        }
                    }
                    items.add(item);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing all schedules JSON", e);
            }
        }
        return items;
    }

    // ==========================================
    // Schedule Evaluation & Auto Refresh
    // ==========================================

    /**
     * Evaluate all active widget schedules states (Current Class, Next Class)
     * based on the system's current real-time clock.
     * Updates all widget layouts and schedules an alarm to trigger at the next boundary change.
     */
    public static void evaluateAndUpdateAllWidgets(Context context) {
        // Only today's classes decide the alarm time here, whatever day a widget happens to show.
        // The builder methods work out their own current and next class separately when they draw.
        if (context == null) return;

        List<ScheduleItem> allItems = getAllScheduleItems(context);

        Calendar cal = Calendar.getInstance();
        int todayDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String todayName = getDayName(todayDayOfWeek);
        // Seconds are dropped, so 09:59:40 counts as minute 599 and a class ending at 600 is still
        // current.
        int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        List<ScheduleItem> todayItems = new ArrayList<>();
        for (ScheduleItem item : allItems) {
            if (matchesDay(item.days, todayName)) {
                todayItems.add(item);
            }
        }
        // Sort ascending
        Collections.sort(todayItems, new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem a, ScheduleItem b) {
                // Sorting is by start minute only. Collections.sort is stable, so classes with the
                // same start keep their stored order.
                return Integer.compare(a.startMinutes, b.startMinutes);
            }
        });

        ScheduleItem currentClass = null;
        ScheduleItem nextClass = null;

        for (ScheduleItem item : todayItems) {
            // A class is current from its start minute up to, but not including, its end minute.
            // If several overlap now, the last one in sorted order wins, because each later match
            // overwrites the earlier one. nextClass keeps the first class that starts after now.
            // Example at 09:30 (570) with classes 08:00-10:00 and 10:00-11:00: the first is
            // current and the second is next.
            if (currentMinutes >= item.startMinutes && currentMinutes < item.endMinutes) {
                currentClass = item;
            } else if (currentMinutes < item.startMinutes && nextClass == null) {
                nextClass = item;
            }
        }

        // Determine the timestamp of the next boundary (class start/end)
        long nextTriggerTime;
        // The boundary is always the nearest change: the end of the running class, otherwise the
        // start of the next one, otherwise just after midnight. Example: a current class ending at
        // 600 gives a trigger at 10:00:00.000 on today's date.
        if (currentClass != null) {
            // Boundary is current class end
            nextTriggerTime = getTimestampForMinutesToday(cal, currentClass.endMinutes);
        } else if (nextClass != null) {
            // Boundary is next class start
            nextTriggerTime = getTimestampForMinutesToday(cal, nextClass.startMinutes);
        } else {
            // All classes today are finished. Next trigger at midnight tomorrow
            nextTriggerTime = getMidnightTomorrowTimestamp(cal);
        }

        // Perform direct widget UI refresh for all widget IDs of all providers
        updateWidgetProvidersDirectly(context);

        // Schedule next AlarmManager boundary refresh trigger
        if (nextTriggerTime > System.currentTimeMillis()) {
            // A trigger that is not in the future is skipped, and in that case this call sets no
            // new alarm.
            scheduleNextTransitionAlarm(context, nextTriggerTime);
        }
    }

    /**
     * Looks for the theme id in SkwelaWidgetPrefs app_theme_id, then CapacitorStorage
     * skweladabaw_theme, then CapacitorStorage app_theme_id, then SkwelaDabawWidgets app_theme_id.
     * The first non-blank value is used. The result is trimmed and lowercased, so " Dark " yields
     * dark. A null context or no value anywhere yields light.
     */
    public static String getActiveThemeId(Context context) {
        if (context == null) return "light";
        SharedPreferences widgetPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String themeId = widgetPrefs.getString("app_theme_id", null);

        // Inside CapacitorStorage, skweladabaw_theme is tried before app_theme_id, and a blank
        // value counts as missing.
        if (themeId == null || themeId.trim().isEmpty()) {
            SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            themeId = capPrefs.getString("skweladabaw_theme", null);
            if (themeId == null || themeId.trim().isEmpty()) {
                themeId = capPrefs.getString("app_theme_id", null);
            }
        }

        if (themeId == null || themeId.trim().isEmpty()) {
            SharedPreferences custPrefs = context.getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
            themeId = custPrefs.getString("app_theme_id", null);
        }

        if (themeId == null || themeId.trim().isEmpty()) {
            return "light";
        }
        // Lowercasing here is what lets getWidgetTheme compare against lowercase literals only.
        return themeId.toLowerCase().trim();
    }

    /**
     * Resolved palette for one theme. The *Res fields are drawable resource ids, applied through
     * setBackgroundResource. The other fields are ARGB colour ints, passed to setTextColor.
     */
    public static class WidgetTheme {
        public int cardBgRes;
        public int itemBgRes;
        public int btnBgRes;
        public int badgeBgRes;
        public int textPrimary;
        public int textSecondary;
        public int textAccent;
        public int badgeTextColor;
        public int btnTextColor;
    }

    /**
     * Builds a fresh palette on each call from the current theme id, so a theme change takes
     * effect the next time any widget is rebuilt.
     */
    public static WidgetTheme getWidgetTheme(Context context) {
        String theme = getActiveThemeId(context);
        WidgetTheme wt = new WidgetTheme();

        // dark and bw-dark share one palette. Every id not named in these branches, light
        // included, falls through to the final branch; an unknown id such as blue therefore gets
        // the light palette.
        if ("dark".equals(theme) || "bw-dark".equals(theme)) {
            wt.cardBgRes = R.drawable.widget_card_bg_dark;
            wt.itemBgRes = R.drawable.widget_item_bg_dark;
            wt.btnBgRes = R.drawable.widget_btn_bg_dark;
            wt.badgeBgRes = R.drawable.widget_badge_bg_dark;
            wt.textPrimary = Color.WHITE;
            wt.textSecondary = 0xFF8E8E93;
            wt.textAccent = 0xFF38BDF8;
            wt.badgeTextColor = 0xFF38BDF8;
            wt.btnTextColor = 0xFF93C5FD;
        } else if ("oled".equals(theme)) {
            wt.cardBgRes = R.drawable.widget_card_bg_oled;
            wt.itemBgRes = R.drawable.widget_item_bg_oled;
            wt.btnBgRes = R.drawable.widget_btn_bg_oled;
            wt.badgeBgRes = R.drawable.widget_badge_bg_oled;
            wt.textPrimary = Color.WHITE;
            wt.textSecondary = 0xFFA1A1AA;
            wt.textAccent = Color.WHITE;
            wt.badgeTextColor = Color.WHITE;
            wt.btnTextColor = Color.WHITE;
        } else if ("emerald".equals(theme)) {
            wt.cardBgRes = R.drawable.widget_card_bg_emerald;
            wt.itemBgRes = R.drawable.widget_item_bg_emerald;
            wt.btnBgRes = R.drawable.widget_btn_bg_emerald;
            wt.badgeBgRes = R.drawable.widget_badge_bg_emerald;
            wt.textPrimary = 0xFFECFDF5;
            wt.textSecondary = 0xFFA7F3D0;
            wt.textAccent = 0xFF10B981;
            wt.badgeTextColor = 0xFF10B981;
            wt.btnTextColor = 0xFF6EE7B7;
        } else if ("cyber".equals(theme)) {
            wt.cardBgRes = R.drawable.widget_card_bg_cyber;
            wt.itemBgRes = R.drawable.widget_item_bg_cyber;
            wt.btnBgRes = R.drawable.widget_btn_bg_cyber;
            wt.badgeBgRes = R.drawable.widget_badge_bg_cyber;
            wt.textPrimary = Color.WHITE;
            wt.textSecondary = 0xFF80DEEA;
            wt.textAccent = 0xFF00E5FF;
            wt.badgeTextColor = 0xFF00E5FF;
            wt.btnTextColor = 0xFF00E5FF;
        } else if ("violet".equals(theme)) {
            wt.cardBgRes = R.drawable.widget_card_bg_violet;
            wt.itemBgRes = R.drawable.widget_item_bg_violet;
            wt.btnBgRes = R.drawable.widget_btn_bg_violet;
            wt.badgeBgRes = R.drawable.widget_badge_bg_violet;
            wt.textPrimary = 0xFF1E1B4B;
            wt.textSecondary = 0xFF6D28D9;
            wt.textAccent = 0xFF7C3AED;
            wt.badgeTextColor = 0xFF7C3AED;
            wt.btnTextColor = 0xFF7C3AED;
        } else {
            // Default "light"
            wt.cardBgRes = R.drawable.widget_card_bg_light;
            wt.itemBgRes = R.drawable.widget_item_bg_light;
            wt.btnBgRes = R.drawable.widget_btn_bg_light;
            wt.badgeBgRes = R.drawable.widget_badge_bg_light;
            wt.textPrimary = Color.BLACK;
            wt.textSecondary = 0xFF6C6C70;
            wt.textAccent = 0xFF007AFF;
            wt.badgeTextColor = 0xFF007AFF;
            wt.btnTextColor = 0xFF007AFF;
        }

        return wt;
    }

    // ==========================================
    // RemoteViews Layout Factory Methods
    // ==========================================
    public static RemoteViews buildLargeWidgetViews(Context context, int appWidgetId) {
        // Builds the large schedule widget: a day label and navigation driven by the stored
        // offset, the class list supplied through a remote adapter, and the theme. Class data is
        // not read in this method; the list rows come from the adapter service.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_large);

        // Retrieve Day Offset for this specific widget instance
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String offsetKey = "selected_day_offset_" + appWidgetId;
        // The offset is read from selected_day_offset_<widgetId> and is 0 when absent. It is not
        // clamped here, so any stored integer is shown.
        int dayOffset = prefs.getInt(offsetKey, 0);

        Calendar selCal = Calendar.getInstance();
        // add on DAY_OF_YEAR carries over month and year ends, so an offset of 40 lands on the
        // right weekday forty days ahead.
        selCal.add(Calendar.DAY_OF_YEAR, dayOffset);
        int selectedDayOfWeek = selCal.get(Calendar.DAY_OF_WEEK);
        String selectedDayName = getDayName(selectedDayOfWeek);

        String dayLabel = "";
        boolean isToday = (dayOffset == 0);
        if (isToday) {
            dayLabel = "Today • " + selectedDayName;
        } else if (dayOffset == 1) {
            dayLabel = "Tomorrow • " + selectedDayName;
        } else if (dayOffset == -1) {
            dayLabel = "Yesterday • " + selectedDayName;
        } else {
            // Example: offset 3 on a Monday gives "Thursday • +3d". Offset -2 gives "Saturday •
            // -2d", where the minus sign comes from printing the int itself.
            dayLabel = selectedDayName + " • " + (dayOffset > 0 ? "+" : "") + dayOffset + "d";
        }
        views.setTextViewText(R.id.widget_large_day, dayLabel);

        // Setup root click pendingIntent
        views.setOnClickPendingIntent(R.id.widget_large_root, getPendingIntentForTab(context, "schedule", 1004));

        // Setup day navigation click events
        views.setOnClickPendingIntent(R.id.widget_btn_prev_day, getPendingIntentForWidgetAction(context, ACTION_WIDGET_NAVIGATE_DAY, appWidgetId, -1, appWidgetId * 10 + 2001));
        // Request codes are appWidgetId*10 plus a fixed base, so widget 7 gets 2071 to 2074 for
        // prev, next, today and refresh. The data URI also holds the action, id and delta, so the
        // four buttons resolve to distinct PendingIntents even where codes repeat.
        views.setOnClickPendingIntent(R.id.widget_btn_next_day, getPendingIntentForWidgetAction(context, ACTION_WIDGET_NAVIGATE_DAY, appWidgetId, 1, appWidgetId * 10 + 2002));
        views.setOnClickPendingIntent(R.id.widget_btn_today, getPendingIntentForWidgetAction(context, ACTION_WIDGET_TODAY, appWidgetId, 0, appWidgetId * 10 + 2003));
        views.setOnClickPendingIntent(R.id.widget_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, appWidgetId * 10 + 2004));

        // Setup quick action click events
        views.setOnClickPendingIntent(R.id.widget_large_btn_add, getPendingIntentForTab(context, "schedule", "schedule_add", 2008));
        // Add opens the schedule tab with target_action schedule_add, while the other shortcuts
        // only pick a tab. Their fixed codes appear in the URI fragment, which keeps them apart
        // from the root click that also targets the schedule tab.
        views.setOnClickPendingIntent(R.id.widget_large_btn_schedule, getPendingIntentForTab(context, "schedule", 2005));
        views.setOnClickPendingIntent(R.id.widget_large_btn_transit, getPendingIntentForTab(context, "jeep", 2006));
        views.setOnClickPendingIntent(R.id.widget_large_btn_tasks, getPendingIntentForTab(context, "tasks", 2007));

        // Set the Remote Adapter for the list view
        Intent serviceIntent = new Intent(context, WidgetScheduleListService.class);
        // The list service receives the widget id as an extra. The setData call below is needed
        // because extras alone do not make two service intents differ.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Makes the intent unique per widget instance
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_large_list, serviceIntent);
        // The host shows widget_large_empty in place of the list whenever the adapter reports no
        // rows.
        views.setEmptyView(R.id.widget_large_list, R.id.widget_large_empty);

        // Intent template click listener for individual list rows
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        clickIntentTemplate.putExtra("target_tab", "schedule");
        // Rows supply fill-in intents that are merged into this template, which is why it is
        // FLAG_MUTABLE; an immutable template could not take their extras. It has no data URI, so
        // it does not clash with the root click's code 1004.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(
                context,
                1004,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_large_list, clickPendingIntentTemplate);

        // Apply active theme colors
        WidgetTheme theme = getWidgetTheme(context);
        // Theme colours are applied after all content and intents are set. Backgrounds go through
        // the reflected setBackgroundResource call on each view.
        views.setInt(R.id.widget_large_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_large_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_large_badge, theme.badgeTextColor);
        
        views.setInt(R.id.widget_btn_prev_day, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_btn_prev_day, theme.btnTextColor);
        views.setInt(R.id.widget_btn_next_day, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_btn_next_day, theme.btnTextColor);
        
        views.setInt(R.id.widget_btn_today, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_btn_today, theme.textAccent);
        
        views.setInt(R.id.widget_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_btn_refresh, theme.btnTextColor);

        views.setInt(R.id.widget_large_btn_add, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_large_btn_add, theme.textAccent);
        
        views.setTextColor(R.id.widget_large_day, theme.textPrimary);
        views.setTextColor(R.id.widget_large_empty_title, theme.textPrimary);
        views.setTextColor(R.id.widget_large_empty_sub, theme.textSecondary);
        
        views.setInt(R.id.widget_large_btn_schedule, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_large_btn_schedule, theme.textAccent);
        
        // The transit button only gets a background here; its text colour stays as the layout
        // defines it.
        views.setInt(R.id.widget_large_btn_transit, "setBackgroundResource", theme.btnBgRes);
        views.setInt(R.id.widget_large_btn_tasks, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_large_btn_tasks, theme.textSecondary);

        return views;
    }

    public static RemoteViews buildMediumWidgetViews(Context context, int appWidgetId) {
        // Builds the medium widget. Unlike the large one, it filters and sorts the selected day's
        // classes itself, then picks one headline class and a follow-up line.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_medium);

        // Retrieve Day Offset for this specific widget instance
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String offsetKey = "selected_day_offset_" + appWidgetId;
        int dayOffset = prefs.getInt(offsetKey, 0);

        Calendar currentCal = Calendar.getInstance();
        // selCal is a clone, so shifting it by the offset leaves currentCal at the present moment
        // for the minute count below.
        Calendar selCal = (Calendar) currentCal.clone();
        selCal.add(Calendar.DAY_OF_YEAR, dayOffset);
        int selectedDayOfWeek = selCal.get(Calendar.DAY_OF_WEEK);
        String selectedDayName = getDayName(selectedDayOfWeek);
        boolean isToday = (dayOffset == 0);

        // The clock is only consulted when the selected day is today.
        int currentMinutes = currentCal.get(Calendar.HOUR_OF_DAY) * 60 + currentCal.get(Calendar.MINUTE);

        List<ScheduleItem> allItems = getAllScheduleItems(context);
        List<ScheduleItem> items = new ArrayList<>();
        for (ScheduleItem item : allItems) {
            // Filtering uses the selected day's name, not today's.
            if (matchesDay(item.days, selectedDayName)) {
                items.add(item);
            }
        }
        // Sort ascending
        Collections.sort(items, new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem a, ScheduleItem b) {
                return Integer.compare(a.startMinutes, b.startMinutes);
            }
        });

        // Setup root click
        views.setOnClickPendingIntent(R.id.widget_medium_root, getPendingIntentForTab(context, "schedule", 1003));

        // Buttons (Prev/Next/Refresh/Add)
        views.setOnClickPendingIntent(R.id.widget_medium_btn_prev, getPendingIntentForWidgetAction(context, ACTION_WIDGET_NAVIGATE_DAY, appWidgetId, -1, appWidgetId * 10 + 3001));
        // Codes follow the large widget's scheme with base 3001, so widget 7 gets 3071 to 3073.
        // The add button uses the fixed 3004, kept distinct by its URI fragment.
        views.setOnClickPendingIntent(R.id.widget_medium_btn_next, getPendingIntentForWidgetAction(context, ACTION_WIDGET_NAVIGATE_DAY, appWidgetId, 1, appWidgetId * 10 + 3002));
        views.setOnClickPendingIntent(R.id.widget_medium_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, appWidgetId * 10 + 3003));
        views.setOnClickPendingIntent(R.id.widget_medium_btn_add, getPendingIntentForTab(context, "schedule", "schedule_add", 3004));

        // Example: three Monday classes viewed on a Saturday with offset 2 read "3 classes
        // Monday". This text is overwritten below when the day has no classes.
        views.setTextViewText(R.id.widget_medium_count, items.size() + " classes " + (isToday ? "today" : selectedDayName));

        // Find current, next and remaining classes
        ScheduleItem currentClass = null;
        ScheduleItem nextClass = null;
        List<ScheduleItem> remainingToday = new ArrayList<>();

        if (isToday) {
            // For today, classes already over are dropped. The first future class becomes
            // nextClass and later future ones go to remainingToday in start order. The current
            // class is the last overlapping one, as in evaluateAndUpdateAllWidgets.
            for (ScheduleItem item : items) {
                if (currentMinutes >= item.startMinutes && currentMinutes < item.endMinutes) {
                    currentClass = item;
                } else if (currentMinutes < item.startMinutes) {
                    if (nextClass == null) {
                        nextClass = item;
                    } else {
                        remainingToday.add(item);
                    }
                }
            }
        } else {
            // Other selected day: everything is listed as upcoming
            if (!items.isEmpty()) {
                // On other days the clock is ignored: the first class heads the card and the rest
                // follow. As a result, the All done branch below can only be reached with classes
                // present when the selected day is today.
                nextClass = items.get(0);
                for (int i = 1; i < items.size(); i++) {
                    remainingToday.add(items.get(i));
                }
            }
        }

        if (isToday && currentClass != null) {
            views.setTextViewText(R.id.widget_medium_current_subject, currentClass.subjectCode + " • " + currentClass.subjectName);
            // An empty room shows as Campus. Items from getAllScheduleItems never have a null
            // room, because every field there falls back to an empty string.
            views.setTextViewText(R.id.widget_medium_current_meta, format12Hour(currentClass.startTime) + " - " + format12Hour(currentClass.endTime) + " • Room " + (currentClass.room.isEmpty() ? "Campus" : currentClass.room));
            
            if (nextClass != null) {
                views.setTextViewText(R.id.widget_medium_upcoming, "Next: " + nextClass.subjectCode + " • " + format12Hour(nextClass.startTime));
            } else {
                views.setTextViewText(R.id.widget_medium_upcoming, "Final class for today");
            }
        } else if (nextClass != null) {
            views.setTextViewText(R.id.widget_medium_current_subject, nextClass.subjectCode + " • " + nextClass.subjectName);
            views.setTextViewText(R.id.widget_medium_current_meta, format12Hour(nextClass.startTime) + " - " + format12Hour(nextClass.endTime) + " • Room " + (nextClass.room.isEmpty() ? "Campus" : nextClass.room));
            
            if (!remainingToday.isEmpty()) {
                // after is the class following the headline one: the second future class today, or
                // the second class of another day.
                ScheduleItem after = remainingToday.get(0);
                views.setTextViewText(R.id.widget_medium_upcoming, "Then: " + after.subjectCode + " • " + format12Hour(after.startTime));
            } else {
                views.setTextViewText(R.id.widget_medium_upcoming, isToday ? "Single class remaining today" : "Only class scheduled");
            }
        } else {
            if (!items.isEmpty()) {
                // Reached with classes only when today's classes have all ended; for example, four
                // classes that all ended before now read "4 classes completed".
                views.setTextViewText(R.id.widget_medium_current_subject, "All done for " + (isToday ? "today" : selectedDayName));
                views.setTextViewText(R.id.widget_medium_current_meta, items.size() + " classes completed");
                views.setTextViewText(R.id.widget_medium_upcoming, "Enjoy your free time");
            } else {
                // With no classes, the count line set earlier is replaced, giving for example
                // "Free Today" or "Sunday Off".
                views.setTextViewText(R.id.widget_medium_count, isToday ? "Free Today" : (selectedDayName + " Off"));
                views.setTextViewText(R.id.widget_medium_current_subject, "Bayani: All Clear Today");
                views.setTextViewText(R.id.widget_medium_current_meta, isToday ? "No classes scheduled • Enjoy your day off" : "Free day on " + selectedDayName);
                views.setTextViewText(R.id.widget_medium_upcoming, "Bayani Student Companion");
            }
        }

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        // The theme is applied after the text, with the same pattern as in the large widget.
        views.setInt(R.id.widget_medium_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_medium_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_medium_badge, theme.badgeTextColor);
        
        views.setInt(R.id.widget_medium_btn_prev, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_medium_btn_prev, theme.btnTextColor);
        views.setInt(R.id.widget_medium_btn_next, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_medium_btn_next, theme.btnTextColor);
        views.setInt(R.id.widget_medium_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_medium_btn_refresh, theme.btnTextColor);
        views.setInt(R.id.widget_medium_btn_add, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_medium_btn_add, theme.textAccent);
        
        views.setTextColor(R.id.widget_medium_count, theme.textSecondary);
        views.setTextColor(R.id.widget_medium_current_subject, theme.textPrimary);
        views.setTextColor(R.id.widget_medium_current_meta, theme.textSecondary);
        views.setTextColor(R.id.widget_medium_upcoming, theme.textAccent);

        return views;
    }

    public static RemoteViews buildSmallWidgetViews(Context context, int appWidgetId) {
        // Builds the small widget from today's classes only. There is no day offset, so
        // appWidgetId is used only for the refresh intent.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule_small);

        views.setOnClickPendingIntent(R.id.widget_small_root, getPendingIntentForTab(context, "schedule", 1002));
        // The refresh request code is the fixed 4001, but the data URI includes appWidgetId, so
        // each small widget still gets its own PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_small_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, 4001));

        Calendar cal = Calendar.getInstance();
        int todayDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String todayName = getDayName(todayDayOfWeek);
        int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        List<ScheduleItem> allItems = getAllScheduleItems(context);
        List<ScheduleItem> todayItems = new ArrayList<>();
        for (ScheduleItem item : allItems) {
            if (matchesDay(item.days, todayName)) {
                todayItems.add(item);
            }
        }
        Collections.sort(todayItems, new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem a, ScheduleItem b) {
                return Integer.compare(a.startMinutes, b.startMinutes);
            }
        });

        ScheduleItem currentClass = null;
        ScheduleItem nextClass = null;
        for (ScheduleItem item : todayItems) {
            // Same current and next rules as evaluateAndUpdateAllWidgets, so this card changes at
            // the same boundaries the alarm is set for.
            if (currentMinutes >= item.startMinutes && currentMinutes < item.endMinutes) {
                currentClass = item;
            } else if (currentMinutes < item.startMinutes && nextClass == null) {
                nextClass = item;
            }
        }

        if (currentClass != null) {
            views.setTextViewText(R.id.widget_small_badge, "ACTIVE NOW");
            // The active card shows the full time range; the next-class card below shows only the
            // start time.
            views.setTextViewText(R.id.widget_small_time, format12Hour(currentClass.startTime) + " - " + format12Hour(currentClass.endTime));
            views.setTextViewText(R.id.widget_small_subject, currentClass.subjectCode);
            views.setTextViewText(R.id.widget_small_room, "Room " + (currentClass.room.isEmpty() ? "Campus" : currentClass.room));
        } else if (nextClass != null) {
            views.setTextViewText(R.id.widget_small_badge, "NEXT CLASS");
            views.setTextViewText(R.id.widget_small_time, format12Hour(nextClass.startTime));
            views.setTextViewText(R.id.widget_small_subject, nextClass.subjectCode);
            views.setTextViewText(R.id.widget_small_room, "Room " + (nextClass.room.isEmpty() ? "Campus" : nextClass.room));
        } else if (!todayItems.isEmpty()) {
            // Classes exist today but none is running or still to come, so all of them have ended.
            views.setTextViewText(R.id.widget_small_badge, "DONE");
            views.setTextViewText(R.id.widget_small_time, "All Done");
            views.setTextViewText(R.id.widget_small_subject, "Classes finished");
            views.setTextViewText(R.id.widget_small_room, "Rest well!");
        } else {
            views.setTextViewText(R.id.widget_small_badge, "BAYANI");
            views.setTextViewText(R.id.widget_small_time, "All Clear");
            views.setTextViewText(R.id.widget_small_subject, "No classes today");
            views.setTextViewText(R.id.widget_small_room, "Tap to view timetable");
        }

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        views.setInt(R.id.widget_small_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_small_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_small_badge, theme.badgeTextColor);
        views.setInt(R.id.widget_small_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_small_btn_refresh, theme.btnTextColor);
        views.setTextColor(R.id.widget_small_time, theme.textAccent);
        views.setTextColor(R.id.widget_small_subject, theme.textPrimary);
        views.setTextColor(R.id.widget_small_room, theme.textSecondary);

        return views;
    }

    public static RemoteViews buildUnifiedWidgetViews(Context context, int appWidgetId) {
        // Builds the unified widget with the same today-only selection as the small one, plus a
        // class count and a line about what follows.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.skwela_widget_layout);

        views.setOnClickPendingIntent(R.id.skwela_widget_root, getPendingIntentForTab(context, "schedule", 1001));
        // The fixed code 1006 again relies on the data URI, which includes appWidgetId and the
        // refresh action, to keep each widget's refresh intent apart.
        views.setOnClickPendingIntent(R.id.skwela_widget_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, 1006));

        Calendar cal = Calendar.getInstance();
        int todayDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String todayName = getDayName(todayDayOfWeek);
        int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        List<ScheduleItem> allItems = getAllScheduleItems(context);
        List<ScheduleItem> todayItems = new ArrayList<>();
        for (ScheduleItem item : allItems) {
            if (matchesDay(item.days, todayName)) {
                todayItems.add(item);
            }
        }
        Collections.sort(todayItems, new Comparator<ScheduleItem>() {
            @Override
            public int compare(ScheduleItem a, ScheduleItem b) {
                return Integer.compare(a.startMinutes, b.startMinutes);
            }
        });

        ScheduleItem currentClass = null;
        ScheduleItem nextClass = null;
        for (ScheduleItem item : todayItems) {
            if (currentMinutes >= item.startMinutes && currentMinutes < item.endMinutes) {
                currentClass = item;
            } else if (currentMinutes < item.startMinutes && nextClass == null) {
                nextClass = item;
            }
        }

        // Counts every class that matches today, including ones already finished.
        views.setTextViewText(R.id.skwela_widget_count, todayItems.size() + " classes today");

        if (currentClass != null) {
            views.setTextViewText(R.id.widget_title, "CURRENT CLASS");
            views.setTextViewText(R.id.widget_current_class, currentClass.subjectCode + " • " + currentClass.subjectName);
            views.setTextViewText(R.id.skwela_widget_meta, format12Hour(currentClass.startTime) + " - " + format12Hour(currentClass.endTime) + " • Room " + (currentClass.room.isEmpty() ? "Campus" : currentClass.room));
            
            if (nextClass != null) {
                views.setTextViewText(R.id.widget_next_class, "Next: " + nextClass.subjectCode + " • " + format12Hour(nextClass.startTime));
            } else {
                views.setTextViewText(R.id.widget_next_class, "Last class of the day");
            }
        } else if (nextClass != null) {
            views.setTextViewText(R.id.widget_title, "NEXT CLASS");
            views.setTextViewText(R.id.widget_current_class, nextClass.subjectCode + " • " + nextClass.subjectName);
            views.setTextViewText(R.id.skwela_widget_meta, format12Hour(nextClass.startTime) + " - " + format12Hour(nextClass.endTime) + " • Room " + (nextClass.room.isEmpty() ? "Campus" : nextClass.room));
            // When no class is running, this line does not name any later class, even if more
            // follow the next one.
            views.setTextViewText(R.id.widget_next_class, "Upcoming today");
        } else if (!todayItems.isEmpty()) {
            views.setTextViewText(R.id.widget_title, "COMPLETED");
            views.setTextViewText(R.id.widget_current_class, "Classes Completed Today");
            views.setTextViewText(R.id.skwela_widget_meta, todayItems.size() + " classes finished");
            views.setTextViewText(R.id.widget_next_class, "Have a restful evening");
        } else {
            views.setTextViewText(R.id.widget_title, "BAYANI");
            views.setTextViewText(R.id.widget_current_class, "All Clear For Today");
            views.setTextViewText(R.id.skwela_widget_meta, "No classes scheduled today");
            views.setTextViewText(R.id.widget_next_class, "Bayani Student Companion");
        }

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        views.setInt(R.id.skwela_widget_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_title, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_title, theme.badgeTextColor);
        views.setTextColor(R.id.skwela_widget_count, theme.textSecondary);
        views.setInt(R.id.skwela_widget_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.skwela_widget_btn_refresh, theme.btnTextColor);
        views.setTextColor(R.id.widget_current_class, theme.textPrimary);
        views.setTextColor(R.id.skwela_widget_meta, theme.textSecondary);
        views.setTextColor(R.id.widget_next_class, theme.textAccent);

        return views;
    }

    /**
     * Build RemoteViews for the Tasks widget
     */
    public static RemoteViews buildTasksWidgetViews(Context context, int appWidgetId) {
        // Builds the small tasks widget from a prepared summary object with ready-made strings,
        // rather than from the task list used by the large tasks widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks);

        views.setOnClickPendingIntent(R.id.widget_tasks_root, getPendingIntentForTab(context, "tasks", 1005));
        views.setOnClickPendingIntent(R.id.widget_tasks_btn_add, getPendingIntentForTab(context, "tasks", "tasks_add", 5001));
        views.setOnClickPendingIntent(R.id.widget_tasks_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, 5002));

        // Retrieve widget data from preferences if available
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        // The lookup order differs from the other readers: CapacitorStorage first,
        // SkwelaDabawWidgets next, SkwelaWidgetPrefs last. Only a null value moves the search on,
        // so an empty string stops it and leaves the defaults.
        String widgetDataJson = prefs.getString("widget_tasks_data", null);
        
        if (widgetDataJson == null) {
            SharedPreferences custPrefs = context.getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
            widgetDataJson = custPrefs.getString("widget_tasks_data", null);
        }

        if (widgetDataJson == null) {
            SharedPreferences widgetPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            widgetDataJson = widgetPrefs.getString("widget_tasks_data", null);
        }

        String count = "0 Pending";
        String task1Item = "• All caught up!";
        String task1Sub = "Zero pending assignments";
        String task2Item = "";
        String task2Sub = "";

        // The defaults above describe the empty state and stay in place when nothing usable is
        // stored.
        if (widgetDataJson != null && !widgetDataJson.trim().isEmpty()) {
            try {
                // Only the constructor can throw here, since optString does not. The result is
                // either the parsed object with per-key defaults for missing keys, or every
                // default when the text is not a JSON object.
                JSONObject obj = new JSONObject(widgetDataJson);
                count = obj.optString("count", "0 Pending");
                task1Item = obj.optString("task1Item", "• All caught up!");
                task1Sub = obj.optString("task1Sub", "Zero pending assignments");
                task2Item = obj.optString("task2Item", "");
                task2Sub = obj.optString("task2Sub", "");
            } catch (Exception e) {
                // keep defaults
            }
        }

        views.setTextViewText(R.id.widget_tasks_count, count);
        views.setTextViewText(R.id.widget_task_item_1, task1Item);
        views.setTextViewText(R.id.widget_task_sub_1, task1Sub);
        views.setTextViewText(R.id.widget_task_item_2, task2Item != null ? task2Item : "");
        views.setTextViewText(R.id.widget_task_sub_2, task2Sub != null ? task2Sub : "");

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        views.setInt(R.id.widget_tasks_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_tasks_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_tasks_badge, theme.badgeTextColor);
        views.setTextColor(R.id.widget_tasks_count, theme.textSecondary);
        views.setInt(R.id.widget_tasks_btn_add, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_tasks_btn_add, theme.textAccent);
        views.setInt(R.id.widget_tasks_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_tasks_btn_refresh, theme.btnTextColor);
        views.setTextColor(R.id.widget_task_item_1, theme.textPrimary);
        views.setTextColor(R.id.widget_task_sub_1, theme.textAccent);
        views.setTextColor(R.id.widget_task_item_2, theme.textPrimary);
        views.setTextColor(R.id.widget_task_sub_2, theme.textSecondary);

        return views;
    }

    // ==========================================
    // Routines & Tasks Helpers
    // ==========================================
    public static List<RoutineItem> getAllRoutineItems(Context context) {
        // Same three-file lookup as getAllScheduleItems, on the key all_routines_json. Each
        // missing field gets a fixed default; for example, no time means 08:00 and a timeMinutes
        // of 480.
        List<RoutineItem> items = new ArrayList<>();
        if (context == null) return items;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rawJson = prefs.getString("all_routines_json", null);

        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            rawJson = capPrefs.getString("all_routines_json", null);
        }

        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences custPrefs = context.getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
            rawJson = custPrefs.getString("all_routines_json", null);
        }

        if (rawJson != null && !rawJson.trim().isEmpty()) {
            try {
                // A malformed array or a non-object element stops parsing, and routines already
                // read are kept.
                JSONArray arr = new JSONArray(rawJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    RoutineItem item = new RoutineItem();
                    // Fallbacks are fixed values rather than empty strings, so a routine is never
                    // shown without a title or time.
                    item.id = obj.optString("id", String.valueOf(i));
                    item.title = obj.optString("title", "Routine");
                    item.time = obj.optString("time", "08:00");
                    item.dayOfWeek = obj.optString("dayOfWeek", "Everyday");
                    item.enabled = obj.optBoolean("enabled", true);
                    item.notes = obj.optString("notes", "");
                    item.timeMinutes = parseMinutes(item.time);
                    items.add(item);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing all_routines_json", e);
            }
        }
        return items;
    }

    public static List<TaskWidgetItem> getAllTaskItems(Context context) {
        // Same three-file lookup, on all_tasks_json, with the same empty-list result for a null
        // context or no data.
        List<TaskWidgetItem> items = new ArrayList<>();
        if (context == null) return items;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String rawJson = prefs.getString("all_tasks_json", null);

        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences capPrefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
            rawJson = capPrefs.getString("all_tasks_json", null);
        }

        if (rawJson == null || rawJson.trim().isEmpty()) {
            SharedPreferences custPrefs = context.getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
            rawJson = custPrefs.getString("all_tasks_json", null);
        }

        if (rawJson != null && !rawJson.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(rawJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    TaskWidgetItem item = new TaskWidgetItem();
                    item.id = obj.optString("id", String.valueOf(i));
                    item.title = obj.optString("title", "Task");
                    item.dueDate = obj.optString("dueDate", "");
                    item.dueTime = obj.optString("dueTime", "");
                    item.priority = obj.optString("priority", "normal");
                    item.courseCode = obj.optString("courseCode", "");
                    // Either flag name counts, so data written with either key is read as
                    // completed.
                    item.completed = obj.optBoolean("completed", false) || obj.optBoolean("is_completed", false);
                    item.notes = obj.optString("notes", "");
                    items.add(item);
                }
            } catch (Exception e) {
                Log.w(TAG, "Error parsing all_tasks_json", e);
            }
        }
        return items;
    }

    public static RemoteViews buildRoutinesWidgetViews(Context context, int appWidgetId) {
        // Builds the routines widget. The header counts enabled routines, and the rows come from
        // WidgetRoutinesListService through a remote adapter.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_routines);

        views.setOnClickPendingIntent(R.id.widget_routines_root, getPendingIntentForTab(context, "schedule", 1006));
        // Add opens the schedule tab with target_action routines.
        views.setOnClickPendingIntent(R.id.widget_routines_btn_add, getPendingIntentForTab(context, "schedule", "routines", 6001));
        views.setOnClickPendingIntent(R.id.widget_routines_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, 6002));

        List<RoutineItem> allItems = getAllRoutineItems(context);
        int activeCount = 0;
        for (RoutineItem item : allItems) {
            if (item.enabled) activeCount++;
        }
        // Example: four routines with one disabled read "3 Active"; an empty or unreadable list
        // reads "0 Active".
        views.setTextViewText(R.id.widget_routines_count, activeCount + " Active");

        // Set up the Remote Adapter
        Intent serviceIntent = new Intent(context, WidgetRoutinesListService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_routines_list, serviceIntent);
        views.setEmptyView(R.id.widget_routines_list, R.id.widget_routines_empty);

        // Intent template
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        clickIntentTemplate.putExtra("target_tab", "schedule");
        // Code 1006 is also used by the root click above, but that intent carries a data URI and
        // this one does not, so they remain separate PendingIntents. FLAG_MUTABLE lets row fill-in
        // intents be merged in.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(
                context,
                1006,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_routines_list, clickPendingIntentTemplate);

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        views.setInt(R.id.widget_routines_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_routines_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_routines_badge, theme.badgeTextColor);
        views.setTextColor(R.id.widget_routines_count, theme.textSecondary);
        views.setInt(R.id.widget_routines_btn_add, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_routines_btn_add, theme.textAccent);
        views.setInt(R.id.widget_routines_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_routines_btn_refresh, theme.btnTextColor);
        views.setTextColor(R.id.widget_routines_empty_title, theme.textPrimary);
        views.setTextColor(R.id.widget_routines_empty_sub, theme.textSecondary);
        views.setTextColor(R.id.widget_routines_footer_brand, theme.textSecondary);

        return views;
    }

    public static RemoteViews buildTasksLargeWidgetViews(Context context, int appWidgetId) {
        // Builds the large tasks widget. Its header is counted from all_tasks_json, while the rows
        // come from WidgetTasksListService.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks_large);

        views.setOnClickPendingIntent(R.id.widget_tasks_large_root, getPendingIntentForTab(context, "tasks", 1007));
        views.setOnClickPendingIntent(R.id.widget_tasks_large_btn_add, getPendingIntentForTab(context, "tasks", "tasks_add", 7001));
        views.setOnClickPendingIntent(R.id.widget_tasks_large_btn_refresh, getPendingIntentForWidgetAction(context, ACTION_WIDGET_REFRESH, appWidgetId, 0, 7002));

        List<TaskWidgetItem> allItems = getAllTaskItems(context);
        // Example: five tasks with two completed give "3 Pending".
        int pendingCount = 0;
        for (TaskWidgetItem item : allItems) {
            if (!item.completed) pendingCount++;
        }
        views.setTextViewText(R.id.widget_tasks_large_count, pendingCount + " Pending");

        // Set up the Remote Adapter
        Intent serviceIntent = new Intent(context, WidgetTasksListService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_tasks_large_list, serviceIntent);
        views.setEmptyView(R.id.widget_tasks_large_list, R.id.widget_tasks_large_empty);

        // Intent template
        Intent clickIntentTemplate = new Intent(context, MainActivity.class);
        clickIntentTemplate.putExtra("target_tab", "tasks");
        // This template shares code 1007 with the root click but has no data URI, so the two stay
        // distinct. It must be mutable for row fill-ins.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(
                context,
                1007,
                clickIntentTemplate,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        views.setPendingIntentTemplate(R.id.widget_tasks_large_list, clickPendingIntentTemplate);

        // Apply active theme
        WidgetTheme theme = getWidgetTheme(context);
        views.setInt(R.id.widget_tasks_large_root, "setBackgroundResource", theme.cardBgRes);
        views.setInt(R.id.widget_tasks_large_badge, "setBackgroundResource", theme.badgeBgRes);
        views.setTextColor(R.id.widget_tasks_large_badge, theme.badgeTextColor);
        views.setTextColor(R.id.widget_tasks_large_count, theme.textSecondary);
        views.setInt(R.id.widget_tasks_large_btn_add, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_tasks_large_btn_add, theme.textAccent);
        views.setInt(R.id.widget_tasks_large_btn_refresh, "setBackgroundResource", theme.btnBgRes);
        views.setTextColor(R.id.widget_tasks_large_btn_refresh, theme.btnTextColor);
        views.setTextColor(R.id.widget_tasks_large_empty_title, theme.textPrimary);
        views.setTextColor(R.id.widget_tasks_large_empty_sub, theme.textSecondary);
        views.setTextColor(R.id.widget_tasks_large_footer_brand, theme.textSecondary);

        return views;
    }

    // ==========================================
    // Dynamic AppWidget Instance Update
    // ==========================================
    public static void updateWidgetInstance(Context context, int appWidgetId) {
        // Nothing is done for an invalid id. The provider is picked by a substring of its class
        // name. If the provider is unknown or the id has no info, every widget is refreshed
        // instead.
        if (context == null || appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // getAppWidgetInfo returns null for an id with no bound widget, and that leads to the
            // full refresh below.
            AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
            if (info != null && info.provider != null) {
                String className = info.provider.getClassName();
                // The check runs on the fully qualified provider class name, from top to bottom,
                // and the first match decides which provider redraws the widget.
                if (className.contains("ScheduleLargeWidgetProvider")) {
                    ScheduleLargeWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("ScheduleMediumWidgetProvider")) {
                    ScheduleMediumWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("ScheduleSmallWidgetProvider")) {
                    ScheduleSmallWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("SkwelaWidgetProvider")) {
                    SkwelaWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("TasksLargeWidgetProvider")) {
                    TasksLargeWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("TasksWidgetProvider")) {
                    TasksWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else if (className.contains("RoutinesWidgetProvider")) {
                    RoutinesWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
                } else {
                    updateWidgetProvidersDirectly(context);
                }
            } else {
                updateWidgetProvidersDirectly(context);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a caller gets no signal that the redraw
            // failed.
            Log.w(TAG, "Error updating specific widget instance: " + appWidgetId, e);
        }
    }

    /**
     * Asks AppWidgetManager for the placed ids of each of seven provider classes in turn and calls
     * that provider's updateAppWidget for each id. Everything sits in one try block, so an
     * exception while updating one provider skips every provider after it in this order.
     */
    public static void updateWidgetProvidersDirectly(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Skwela widgets (unified)
            ComponentName skwelaCn = new ComponentName(context, SkwelaWidgetProvider.class);
            int[] skwelaIds = appWidgetManager.getAppWidgetIds(skwelaCn);
            // An empty id array means no widget of this kind is placed, and the loop is skipped.
            if (skwelaIds != null && skwelaIds.length > 0) {
                for (int id : skwelaIds) {
                    SkwelaWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Small widgets
            ComponentName smallCn = new ComponentName(context, ScheduleSmallWidgetProvider.class);
            int[] smallIds = appWidgetManager.getAppWidgetIds(smallCn);
            if (smallIds != null && smallIds.length > 0) {
                for (int id : smallIds) {
                    ScheduleSmallWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Medium widgets
            ComponentName mediumCn = new ComponentName(context, ScheduleMediumWidgetProvider.class);
            int[] mediumIds = appWidgetManager.getAppWidgetIds(mediumCn);
            if (mediumIds != null && mediumIds.length > 0) {
                for (int id : mediumIds) {
                    ScheduleMediumWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Large widgets
            ComponentName largeCn = new ComponentName(context, ScheduleLargeWidgetProvider.class);
            int[] largeIds = appWidgetManager.getAppWidgetIds(largeCn);
            if (largeIds != null && largeIds.length > 0) {
                for (int id : largeIds) {
                    ScheduleLargeWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Tasks Large widgets
            ComponentName tasksLargeCn = new ComponentName(context, TasksLargeWidgetProvider.class);
            int[] tasksLargeIds = appWidgetManager.getAppWidgetIds(tasksLargeCn);
            if (tasksLargeIds != null && tasksLargeIds.length > 0) {
                for (int id : tasksLargeIds) {
                    TasksLargeWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Tasks widgets
            ComponentName tasksCn = new ComponentName(context, TasksWidgetProvider.class);
            int[] tasksIds = appWidgetManager.getAppWidgetIds(tasksCn);
            if (tasksIds != null && tasksIds.length > 0) {
                for (int id : tasksIds) {
                    TasksWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }

            // Routines widgets
            ComponentName routinesCn = new ComponentName(context, RoutinesWidgetProvider.class);
            int[] routinesIds = appWidgetManager.getAppWidgetIds(routinesCn);
            if (routinesIds != null && routinesIds.length > 0) {
                for (int id : routinesIds) {
                    RoutinesWidgetProvider.updateAppWidget(context, appWidgetManager, id);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error updating widget providers directly", e);
        }
    }

    // ==========================================
    // Alarms & Scheduling
    // ==========================================
    public static void scheduleNextTransitionAlarm(Context context, long timeMillis) {
        // Arms one wake-up alarm at timeMillis, in wall-clock time, that broadcasts
        // ACTION_SCHEDULE_WIDGET_UPDATE to WidgetUpdateReceiver.
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent intent = new Intent(context, WidgetUpdateReceiver.class);
            intent.setAction(ACTION_SCHEDULE_WIDGET_UPDATE);
            
            // The fixed code 9001 and the same intent make every call yield the same
            // PendingIntent, so AlarmManager replaces any pending alarm instead of adding another.
            // Only one boundary alarm exists at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context,
                    9001,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Schedule alarm respecting Android 12+ permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later without exact-alarm permission, the inexact call is
                // used, and the redraw may come some time after the class boundary.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
                } else {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
                }
            } else {
                // Below Android 12 no permission check is made before requesting an exact alarm.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
            }
            Log.d(TAG, "Scheduled next widget transition alarm for millis: " + timeMillis);
        } catch (Exception e) {
            // On any exception no alarm is set, and the widgets keep their last drawing until
            // something else updates them.
            Log.w(TAG, "Failed to schedule widget transition alarm", e);
        }
    }

    // ==========================================
    // Helpers
    // ==========================================

    public static String getDayName(int calendarDayOfWeek) {
        // Maps a Calendar weekday constant to the English name that matchesDay compares against;
        // any other value yields Monday.
        switch (calendarDayOfWeek) {
            case Calendar.SUNDAY: return "Sunday";
            case Calendar.MONDAY: return "Monday";
            case Calendar.TUESDAY: return "Tuesday";
            case Calendar.WEDNESDAY: return "Wednesday";
            case Calendar.THURSDAY: return "Thursday";
            case Calendar.FRIDAY: return "Friday";
            case Calendar.SATURDAY: return "Saturday";
            default: return "Monday";
        }
    }

    public static int getDayOfWeekFromName(String dayName) {
        // Case-insensitive, using the first three letters after trimming: "Thurs" gives THURSDAY.
        // "tu", "Everyday" and null match nothing and give MONDAY.
        if (dayName == null) return Calendar.MONDAY;
        String lower = dayName.trim().toLowerCase();
        if (lower.startsWith("sun")) return Calendar.SUNDAY;
        if (lower.startsWith("mon")) return Calendar.MONDAY;
        if (lower.startsWith("tue")) return Calendar.TUESDAY;
        if (lower.startsWith("wed")) return Calendar.WEDNESDAY;
        if (lower.startsWith("thu")) return Calendar.THURSDAY;
        if (lower.startsWith("fri")) return Calendar.FRIDAY;
        if (lower.startsWith("sat")) return Calendar.SATURDAY;
        return Calendar.MONDAY;
    }

    public static boolean matchesDay(List<String> classDays, String targetDayName) {
        // Returns false for a null or empty list or a null target. The target is turned into a
        // Calendar constant, and the class matches as soon as any non-blank entry matches that
        // day.
        if (classDays == null || targetDayName == null || classDays.isEmpty()) return false;
        int targetDay = getDayOfWeekFromName(targetDayName);
        
        for (String d : classDays) {
            // Blank and null entries are skipped rather than treated as failing the whole list.
            if (d == null || d.trim().isEmpty()) continue;
            if (dayMatchesDayOfWeek(d.trim(), targetDay, targetDayName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean dayMatchesDayOfWeek(String raw, int targetDay, String targetDayName) {
        // Both sides are uppercased, so entries match in any case. tPrefix3 is the target's first
        // three letters, WED for Wednesday; Math.min protects against target names shorter than
        // three.
        String upper = raw.toUpperCase().trim();
        String tUpper = targetDayName.toUpperCase().trim();
        String tPrefix3 = tUpper.substring(0, Math.min(3, tUpper.length()));

        // Exact or prefix match
        if (upper.equals(tUpper) || (upper.length() >= 3 && upper.startsWith(tPrefix3))) {
            // Example: WEDNESDAY, WED or WEDS match Wednesday here. MWF does not, and goes on to
            // the token check.
            return true;
        }

        // Tokenize and compare code chunks
        String[] tokens = upper.replace("-", " ").replace("/", " ").replace(",", " ").replace(";", " ").split("\\s+");
        // Separators -, /, comma and semicolon become spaces before the split, so "M/W/F" gives M,
        // W and F, and "TTH, S" gives TTH and S. A leading separator produces an empty first
        // token, which is skipped.
        for (String t : tokens) {
            if (t.isEmpty()) continue;
            if (t.equals(tUpper) || (t.length() >= 3 && t.startsWith(tPrefix3))) {
                return true;
            }
            // Per-day code tables. Some codes belong to several days: TTH matches Tuesday and
            // Thursday, SS matches Sunday and Saturday, and MTWTHF matches Monday through Friday.
            // A lone T means Tuesday and a lone S means Saturday, while TH and R mean Thursday.
            switch (targetDay) {
                case Calendar.SUNDAY:
                    if (t.equals("SU") || t.equals("SUN") || t.equals("SS")) return true;
                    break;
                case Calendar.MONDAY:
                    if (t.equals("M") || t.equals("MO") || t.equals("MON")) return true;
                    if (t.equals("MWF") || t.equals("MW") || t.equals("MF") || t.equals("MTH") || t.equals("MTWTHF") || t.equals("MTWHF")) return true;
                    break;
                case Calendar.TUESDAY:
                    if (t.equals("T") || t.equals("TU") || t.equals("TUE")) return true;
                    if (t.equals("TTH") || t.equals("TT") || t.equals("TF") || t.equals("MTWTHF") || t.equals("MTWHF")) return true;
                    break;
                case Calendar.WEDNESDAY:
                    if (t.equals("W") || t.equals("WE") || t.equals("WED")) return true;
                    if (t.equals("MWF") || t.equals("MW") || t.equals("WTH") || t.equals("WS") || t.equals("MTWTHF") || t.equals("MTWHF")) return true;
                    break;
                case Calendar.THURSDAY:
                    // Example: target Thursday with raw T/TH gives tokens T and TH. T is not in
                    // Thursday's table, TH is, so the result is true.
                    if (t.equals("TH") || t.equals("THU") || t.equals("R")) return true;
                    if (t.equals("TTH") || t.equals("TT") || t.equals("THS") || t.equals("MTH") || t.equals("WTH") || t.equals("MTWTHF") || t.equals("MTWHF")) return true;
                    break;
                case Calendar.FRIDAY:
                    if (t.equals("F") || t.equals("FR") || t.equals("FRI")) return true;
                    if (t.equals("MWF") || t.equals("FS") || t.equals("TF") || t.equals("MF") || t.equals("MTWTHF") || t.equals("MTWHF")) return true;
                    break;
                case Calendar.SATURDAY:
                    if (t.equals("S") || t.equals("SA") || t.equals("SAT")) return true;
                    if (t.equals("THS") || t.equals("FS") || t.equals("WS") || t.equals("SS")) return true;
                    break;
            }
        }
        // No whole-string, prefix, token or code match was found for the target day.
        return false;
    }

    public static int parseMinutes(String timeStr) {
        // Returns minutes since midnight. Input with no colon, or with an hour that is not a
        // number, yields 0, which sorts first and reads as midnight.
        if (timeStr == null || !timeStr.contains(":")) return 0;
        try {
            timeStr = timeStr.trim().toUpperCase();
            boolean isPm = timeStr.contains("PM");
            boolean isAm = timeStr.contains("AM");
            // AM and PM are removed before splitting. Only the first two colon fields are read, so
            // the seconds in 13:45:00 are ignored and the result is 825; non-digits in the minute
            // part are dropped.
            String clean = timeStr.replace("AM", "").replace("PM", "").trim();
            String[] parts = clean.split(":");
            if (parts.length < 2) return 0;
            int h = Integer.parseInt(parts[0].trim());
            String mStr = parts[1].replaceAll("[^0-9]", "");
            int m = mStr.isEmpty() ? 0 : Integer.parseInt(mStr);
            // 12-hour conversion: 1:30 PM gives 13*60+30 = 810, 12:15 AM gives 15, and 12:15 PM
            // stays 735. Hours are not range-checked, so 25:00 gives 1500.
            if (isPm && h < 12) h += 12;
            else if (isAm && h == 12) h = 0;
            return h * 60 + m;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String format12Hour(String timeStr) {
        // Returns an empty string for null or colon-less input, which the builders then show as a
        // blank time.
        if (timeStr == null || !timeStr.contains(":")) return "";
        try {
            String trimmed = timeStr.trim().toUpperCase();
            // Input already marked AM or PM is returned trimmed, in its original case, without
            // being rebuilt.
            if (trimmed.contains("AM") || trimmed.contains("PM")) {
                return timeStr.trim();
            }
            int totalMins = parseMinutes(timeStr);
            int h = totalMins / 60;
            int m = totalMins % 60;
            // Example: 13:05 gives 785; hour 13 is PM and becomes 01, so the result is 01:05 PM.
            // 00:30 becomes 12:30 AM. A value with a colon but an unparseable hour comes out as
            // 12:00 AM, because parseMinutes returned 0.
            String pm = h < 12 ? "AM" : "PM";
            h = h % 12;
            if (h == 0) h = 12;
            String hStr = h < 10 ? "0" + h : String.valueOf(h);
            String mStr = m < 10 ? "0" + m : String.valueOf(m);
            return hStr + ":" + mStr + " " + pm;
        } catch (Exception e) {
            return timeStr;
        }
    }

    private static long getTimestampForMinutesToday(Calendar baseCal, int targetMinutes) {
        // Works on a clone, so the caller's calendar is untouched. Example: 600 minutes sets
        // 10:00:00.000 on the calendar's date. Seconds and millis are zeroed so the alarm lands on
        // the minute boundary. Calendar is lenient by default, so values of 1440 or more roll into
        // the next day.
        Calendar cal = (Calendar) baseCal.clone();
        cal.set(Calendar.HOUR_OF_DAY, targetMinutes / 60);
        cal.set(Calendar.MINUTE, targetMinutes % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static long getMidnightTomorrowTimestamp(Calendar baseCal) {
        Calendar cal = (Calendar) baseCal.clone();
        // Adding a day to a clone, rather than setting a date, handles month and year ends, and
        // the time is then reset to just after 00:00 so anything run at that moment reads the new
        // date.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 10); // 10 seconds past midnight
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
