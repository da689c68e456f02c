/*
 * Checks each home screen widget as a launcher would see it. Each test writes JSON into the
 * SharedPreferences files the web app uses, and places widgets through ShadowAppWidgetManager so
 * their providers receive APPWIDGET_UPDATE. It then reads back the text, colours and list rows
 * that the providers and RemoteViewsServices render. setUp pins the local time at 10:00 by
 * shifting the default time zone, which fixes which class is current or next; tearDown restores
 * the zone. List rows come from a fresh factory on every read, so they reflect whatever is stored
 * at that moment, per-widget day offsets included.
 */
package com.rentevex.skweladabaw;

import static com.rentevex.skweladabaw.TestSupport.EVERY_DAY;
import static com.rentevex.skweladabaw.TestSupport.lesson;
import static com.rentevex.skweladabaw.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Saved before setUp shifts the zone, for tearDown to restore.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    /**
     * Shadow of the application's AppWidgetManager; it creates the widget views and hands back the
     * views providers have updated.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        // At 10:00 the stored week has MATH 1 over, IT 101 under way and CS 102 still to come.
        TestSupport.setLocalTime(10, 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private void storeSchedule(String... lessons) {
        // Lessons are joined into one JSON array under the key the schedule widgets read from
        // CapacitorStorage.
        TestSupport.store(context, "CapacitorStorage", "all_schedules_json", "[" + String.join(",", lessons) + "]");
    }

    private void storeWeek() {
        // Lessons are stored out of time order to show that the widgets sort by start time; CS 102
        // has an empty room.
        storeSchedule(lesson("CS 102", "Data Structures", "", "13:00", "14:00", EVERY_DAY),
                lesson("IT 101", "Programming", "B204", "09:00", "10:30", EVERY_DAY),
                lesson("MATH 1", "Algebra", "A101", "07:00", "08:00", EVERY_DAY));
    }

    /** Places a widget as the launcher does: binds it to its provider info, then sends APPWIDGET_UPDATE. */
    private int place(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // createWidget inflates the layout, but the provider only renders once APPWIDGET_UPDATE
        // reaches it. So the id is first bound to a provider info, then the broadcast is sent
        // straight to that provider component and delivered by idling the main looper.
        int id = widgets.createWidget(provider, layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        widgets.addBoundWidget(id, info);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private View click(int widgetId, int viewId) {
        // The click's broadcast is delivered by idling; the view is then fetched again so the
        // caller sees what the provider rendered in response.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    /** The rows the launcher would show for a list widget's service. */
    private List<View> rows(Class<? extends RemoteViewsService> service, int widgetId) {
        // Builds a new service and factory on each call and passes the widget id the way the
        // launcher's intent carries it; onCreate has to run before getCount and getViewAt.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Applying each row's RemoteViews into a throwaway parent gives a real View whose
            // TextViews can be read.
            rows.add(row.apply(context, new FrameLayout(context)));
        }
        return rows;
    }

    /**
     * Reads one TextView per row, in the order the factory returns rows.
     */
    private List<String> titles(Class<? extends RemoteViewsService> service, int widgetId, int titleId) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(service, widgetId)) {
            titles.add(text(row, titleId));
        }
        return titles;
    }

    private List<String> scheduleTitles(int widgetId) {
        return titles(WidgetScheduleListService.class, widgetId, R.id.widget_item_title);
    }

    @Test
    public void scheduleWidgetsShowTheCurrentAndNextClass() {
        storeWeek();
        View unified = widgets.getViewFor(place(SkwelaWidgetProvider.class, R.layout.skwela_widget_layout));
        // IT 101 runs 09:00 to 10:30, so at 10:00 it is current; the next class is the first one
        // starting later, CS 102 at 13:00 shown as 01:00 PM, and the count covers all three
        // lessons of the day.
        assertEquals("CURRENT CLASS", text(unified, R.id.widget_title));
        assertEquals("IT 101 • Programming", text(unified, R.id.widget_current_class));
        assertEquals("09:00 AM - 10:30 AM • Room B204", text(unified, R.id.skwela_widget_meta));
        assertEquals("Next: CS 102 • 01:00 PM", text(unified, R.id.widget_next_class));
        assertEquals("3 classes today", text(unified, R.id.skwela_widget_count));

        View small = widgets.getViewFor(place(ScheduleSmallWidgetProvider.class, R.layout.widget_schedule_small));
        // The small widget shows only the current class's code and room under an ACTIVE NOW badge.
        assertEquals("ACTIVE NOW", text(small, R.id.widget_small_badge));
        assertEquals("IT 101", text(small, R.id.widget_small_subject));
        assertEquals("Room B204", text(small, R.id.widget_small_room));

        View medium = widgets.getViewFor(place(ScheduleMediumWidgetProvider.class, R.layout.widget_schedule_medium));
        assertEquals("IT 101 • Programming", text(medium, R.id.widget_medium_current_subject));
        assertEquals("Next: CS 102 • 01:00 PM", text(medium, R.id.widget_medium_upcoming));

        int large = place(ScheduleLargeWidgetProvider.class, R.layout.widget_schedule_large);
        // The large widget lists the whole day in start order, whatever order the stored JSON
        // holds.
        assertEquals("Today • " + TestSupport.dayName(0), text(widgets.getViewFor(large), R.id.widget_large_day));
        assertEquals(List.of("MATH 1 • Algebra", "IT 101 • Programming", "CS 102 • Data Structures"), scheduleTitles(large));
        View first = rows(WidgetScheduleListService.class, large).get(0);
        assertEquals("07:00 AM - 08:00 AM", text(first, R.id.widget_item_time));
        assertEquals("Room A101", text(first, R.id.widget_item_room));
    }

    @Test
    public void scheduleWidgetsShowAllClearOnAFreeDay() {
        // The only lesson falls on tomorrow's weekday, so every widget size shows today as free
        // and the large list has no rows.
        storeSchedule(lesson("IT 101", "Programming", "B204", "09:00", "10:30", TestSupport.dayName(1)));
        View unified = widgets.getViewFor(place(SkwelaWidgetProvider.class, R.layout.skwela_widget_layout));
        assertEquals("All Clear For Today", text(unified, R.id.widget_current_class));
        View small = widgets.getViewFor(place(ScheduleSmallWidgetProvider.class, R.layout.widget_schedule_small));
        assertEquals("All Clear", text(small, R.id.widget_small_time));
        View medium = widgets.getViewFor(place(ScheduleMediumWidgetProvider.class, R.layout.widget_schedule_medium));
        assertEquals("Free Today", text(medium, R.id.widget_medium_count));
        assertEquals("Bayani: All Clear Today", text(medium, R.id.widget_medium_current_subject));
        assertEquals(List.of(), scheduleTitles(place(ScheduleLargeWidgetProvider.class, R.layout.widget_schedule_large)));
    }

    @Test
    public void combinedDayCodesShowTheClassOnEachOfItsDays() {
        // MTH stands for Monday and Thursday, TT for Tuesday and Thursday, WS for Wednesday and
        // Saturday, and SS for Saturday and Sunday; no code covers Friday.
        storeSchedule(lesson("A", "Mon/Thu", "", "07:00", "08:00", "MTH"),
                lesson("B", "Tue/Thu", "", "08:00", "09:00", "TT"),
                lesson("C", "Wed/Sat", "", "09:00", "10:00", "WS"),
                lesson("D", "Sat/Sun", "", "10:00", "11:00", "SS"));
        int large = place(ScheduleLargeWidgetProvider.class, R.layout.widget_schedule_large);
        Map<String, List<String>> week = new HashMap<>();
        for (int offset = 0; offset < 7; offset++) {
            // Writing the offset straight into the per-widget key and rebuilding the factory shows
            // each of the next seven days without clicking; keying the map by day name makes the
            // checks independent of today's weekday.
            context.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE).edit()
                    .putInt("selected_day_offset_" + large, offset).commit();
            week.put(TestSupport.dayName(offset), scheduleTitles(large));
        }
        assertEquals(List.of("A • Mon/Thu"), week.get("Monday"));
        assertEquals(List.of("B • Tue/Thu"), week.get("Tuesday"));
        assertEquals(List.of("C • Wed/Sat"), week.get("Wednesday"));
        // Thursday holds two lessons, listed by start time with 07:00 before 08:00.
        assertEquals(List.of("A • Mon/Thu", "B • Tue/Thu"), week.get("Thursday"));
        assertEquals(List.of(), week.get("Friday"));
        assertEquals(List.of("C • Wed/Sat", "D • Sat/Sun"), week.get("Saturday"));
        assertEquals(List.of("D • Sat/Sun"), week.get("Sunday"));
    }

    @Test
    public void tasksWidgetsShowTheStoredAndPendingTasks() {
        // The small tasks widget shows preformatted fields from widget_tasks_data; the second slot
        // has no stored item and renders as an empty string.
        TestSupport.store(context, "CapacitorStorage", "widget_tasks_data",
                "{\"count\":\"2 Pending\",\"task1Item\":\"• Essay\",\"task1Sub\":\"Due today\"}");
        View tasks = widgets.getViewFor(place(TasksWidgetProvider.class, R.layout.widget_tasks));
        assertEquals("2 Pending", text(tasks, R.id.widget_tasks_count));
        assertEquals("• Essay", text(tasks, R.id.widget_task_item_1));
        assertEquals("Due today", text(tasks, R.id.widget_task_sub_1));
        assertEquals("", text(tasks, R.id.widget_task_item_2));

        // The large list reads all_tasks_json instead, and the completed task is left out, leaving
        // two rows.
        TestSupport.store(context, "CapacitorStorage", "all_tasks_json", "["
                + "{\"title\":\"Lab report\",\"dueDate\":\"2026-12-20\",\"priority\":\"high\",\"courseCode\":\"CS 102\"},"
                + "{\"title\":\"Old quiz\",\"dueDate\":\"2026-12-01\",\"completed\":true},"
                + "{\"title\":\"Essay\",\"dueDate\":\"2026-12-18\",\"notes\":\"500 words\"}]");
        int large = place(TasksLargeWidgetProvider.class, R.layout.widget_tasks_large);
        assertEquals("2 Pending", text(widgets.getViewFor(large), R.id.widget_tasks_large_count));
        List<View> rows = rows(WidgetTasksListService.class, large);
        assertEquals(2, rows.size());
        // Essay comes first even though Lab report is high priority, so the earlier due date
        // leads. Having no priority or course code, Essay shows NORMAL and Academic Task, with its
        // notes appended.
        assertEquals("Essay", text(rows.get(0), R.id.widget_task_item_title));
        assertEquals("NORMAL • Due 2026-12-18", text(rows.get(0), R.id.widget_task_item_priority));
        assertEquals("Academic Task • 500 words", text(rows.get(0), R.id.widget_task_item_course));
        assertEquals("Lab report", text(rows.get(1), R.id.widget_task_item_title));
    }

    @Test
    public void routinesWidgetListsTodaysEnabledRoutinesElseAllEnabled() {
        String today = TestSupport.dayName(0), tomorrow = TestSupport.dayName(1);
        // Gym is set for today, Read is Daily, Laundry is for tomorrow and Off is disabled.
        TestSupport.store(context, "CapacitorStorage", "all_routines_json", "["
                + "{\"title\":\"Gym\",\"time\":\"18:00\",\"dayOfWeek\":\"" + today + "\"},"
                + "{\"title\":\"Read\",\"time\":\"06:30\",\"dayOfWeek\":\"Daily\"},"
                + "{\"title\":\"Laundry\",\"time\":\"09:00\",\"dayOfWeek\":\"" + tomorrow + "\"},"
                + "{\"title\":\"Off\",\"time\":\"07:00\",\"dayOfWeek\":\"Everyday\",\"enabled\":false}]");
        int id = place(RoutinesWidgetProvider.class, R.layout.widget_routines);
        // The count covers the three enabled routines whatever their day. The list holds only
        // those due today, Daily ones included, ordered by time so Read at 06:30 precedes Gym at
        // 18:00.
        assertEquals("3 Active", text(widgets.getViewFor(id), R.id.widget_routines_count));
        assertEquals(List.of("Read", "Gym"), titles(WidgetRoutinesListService.class, id, R.id.widget_routine_item_title));
        View first = rows(WidgetRoutinesListService.class, id).get(0);
        assertEquals("06:30 AM", text(first, R.id.widget_routine_item_time));
        assertEquals("Daily • Routine Alert", text(first, R.id.widget_routine_item_status));

        // With nothing enabled for today the list falls back to every enabled routine, and the
        // disabled one still stays out.
        TestSupport.store(context, "CapacitorStorage", "all_routines_json", "["
                + "{\"title\":\"Laundry\",\"time\":\"09:00\",\"dayOfWeek\":\"" + tomorrow + "\"},"
                + "{\"title\":\"Off\",\"time\":\"07:00\",\"dayOfWeek\":\"" + tomorrow + "\",\"enabled\":false}]");
        assertEquals(List.of("Laundry"), titles(WidgetRoutinesListService.class, id, R.id.widget_routine_item_title));
    }

    @Test
    public void dayButtonsMoveOneWidgetAndItsListAndWrap() {
        storeSchedule(lesson("IT 101", "Programming", "B204", "09:00", "10:30", TestSupport.dayName(0)),
                lesson("PE 1", "Swimming", "Pool", "08:00", "09:00", TestSupport.dayName(1)));
        int large = place(ScheduleLargeWidgetProvider.class, R.layout.widget_schedule_large);
        // A second widget of the same provider shows that a day button changes only the widget
        // that was clicked.
        int other = place(ScheduleLargeWidgetProvider.class, R.layout.widget_schedule_large);

        // Next moves this widget's offset from 0 to 1, labelled Tomorrow; the other widget keeps
        // today and its own list.
        View view = click(large, R.id.widget_btn_next_day);
        assertEquals("Tomorrow • " + TestSupport.dayName(1), text(view, R.id.widget_large_day));
        assertEquals(List.of("PE 1 • Swimming"), scheduleTitles(large));
        assertEquals("Today • " + TestSupport.dayName(0), text(widgets.getViewFor(other), R.id.widget_large_day));
        assertEquals(List.of("IT 101 • Programming"), scheduleTitles(other));

        // Today puts the offset back to 0 and the list back to today's lesson.
        view = click(large, R.id.widget_btn_today);
        assertEquals("Today • " + TestSupport.dayName(0), text(view, R.id.widget_large_day));
        assertEquals(List.of("IT 101 • Programming"), scheduleTitles(large));

        // Starting at -6, Prev wraps to +6 and Next from +6 wraps back to -6, so offsets stay
        // within six days either way; days past tomorrow are labelled with the weekday and a
        // signed day count.
        context.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE).edit()
                .putInt("selected_day_offset_" + large, -6).commit();
        view = click(large, R.id.widget_btn_prev_day);
        assertEquals(TestSupport.dayName(6) + " • +6d", text(view, R.id.widget_large_day));
        view = click(large, R.id.widget_btn_next_day);
        assertEquals(TestSupport.dayName(-6) + " • -6d", text(view, R.id.widget_large_day));
    }

    @Test
    public void refreshRerendersAndAnUnassignedBroadcastRefreshesEveryWidget() {
        storeWeek();
        int small = place(ScheduleSmallWidgetProvider.class, R.layout.widget_schedule_small);
        int unified = place(SkwelaWidgetProvider.class, R.layout.skwela_widget_layout);
        // The new schedule is stored after both widgets rendered; refreshing the small widget
        // rerenders it alone, so the unified widget still shows the old current class.
        storeSchedule(lesson("BIO 3", "Biology", "L1", "09:30", "11:00", EVERY_DAY));
        assertEquals("BIO 3", text(click(small, R.id.widget_small_btn_refresh), R.id.widget_small_subject));
        assertEquals("IT 101 • Programming", text(widgets.getViewFor(unified), R.id.widget_current_class));

        // A navigate broadcast with no widget id stores its delta under the plain
        // selected_day_offset key and rerenders the unified widget too. BIO 3 runs every day, so
        // it shows whichever day that offset selects.
        context.sendBroadcast(new Intent(context, WidgetActionReceiver.class)
                .setAction(WidgetScheduleHelper.ACTION_WIDGET_NAVIGATE_DAY).putExtra("delta", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, context.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE).getInt("selected_day_offset", 0));
        assertEquals("BIO 3 • Biology", text(widgets.getViewFor(unified), R.id.widget_current_class));
    }

    @Test
    public void classBoundaryAlarmRefreshesTheWidgets() {
        storeWeek();
        int unified = place(SkwelaWidgetProvider.class, R.layout.skwela_widget_layout);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Placing the unified widget schedules an alarm for 10:30 today, the end of the class in
        // progress at 10:00.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 10);
        end.set(Calendar.MINUTE, 30);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        assertEquals(end.getTimeInMillis(), alarm.getTriggerAtMs());

        // Firing that alarm after changing the schedule shows that the alarm path rerenders the
        // widget from the newly stored data.
        storeSchedule(lesson("BIO 3", "Biology", "L1", "09:30", "11:00", EVERY_DAY));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BIO 3 • Biology", text(widgets.getViewFor(unified), R.id.widget_current_class));
    }

    @Test
    public void storedThemeChangesBackgroundsAndTextColours() {
        storeWeek();
        // A theme stored in the widget prefs selects the dark card drawable and white text.
        TestSupport.store(context, "SkwelaWidgetPrefs", "app_theme_id", "Dark");
        View dark = widgets.getViewFor(place(SkwelaWidgetProvider.class, R.layout.skwela_widget_layout));
        assertEquals(R.drawable.widget_card_bg_dark, shadowOf(dark.findViewById(R.id.skwela_widget_root).getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((android.widget.TextView) dark.findViewById(R.id.widget_current_class)).getCurrentTextColor());

        // A blank widget theme falls through to the web app's stored theme, here violet, which
        // sets its own card drawable and subject text colour.
        TestSupport.store(context, "SkwelaWidgetPrefs", "app_theme_id", " ");
        TestSupport.store(context, "CapacitorStorage", "skweladabaw_theme", "violet");
        View violet = widgets.getViewFor(place(ScheduleSmallWidgetProvider.class, R.layout.widget_schedule_small));
        assertEquals(R.drawable.widget_card_bg_violet, shadowOf(violet.findViewById(R.id.widget_small_root).getBackground()).getCreatedFromResId());
        assertEquals(0xFF1E1B4B, ((android.widget.TextView) violet.findViewById(R.id.widget_small_subject)).getCurrentTextColor());
    }
}
