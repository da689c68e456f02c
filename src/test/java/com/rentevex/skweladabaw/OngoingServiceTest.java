/*
 * Robolectric tests for the ongoing class notification service. Cards come either from intent
 * extras or from the schedule JSON stored under CapacitorStorage at a faked local time. start
 * reuses one ServiceController, so successive commands reach the same service instance, and it
 * returns whatever notification is posted under the service's id. compact and expanded inflate the
 * two RemoteViews layouts so their text can be read. tearDown restores the default time zone
 * captured when the test instance was created.
 */
package com.rentevex.skweladabaw;

import static com.rentevex.skweladabaw.TestSupport.EVERY_DAY;
import static com.rentevex.skweladabaw.TestSupport.lesson;
import static com.rentevex.skweladabaw.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OngoingServiceTest {
    /**
     * Captured at construction so any change to the default zone made during a test is undone in
     * tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private ShadowNotificationManager notifications;
    private ServiceController<SkwelaOngoingService> service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private Notification start(Intent intent) {
        if (service == null) {
            // The first command creates the service; later ones only swap the intent, so service
            // state such as the stop flag carries over.
            service = Robolectric.buildService(SkwelaOngoingService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, 1);
        // Null when nothing is posted under the id, which the stop test relies on.
        return notifications.getNotification(SkwelaOngoingService.ONGOING_NOTIFICATION_ID);
    }

    private Intent action(String action) {
        return new Intent(context, SkwelaOngoingService.class).setAction(action);
    }

    private static View compact(Notification n) {
        // RemoteViews need a parent to inflate into; a bare FrameLayout suffices for reading texts
        // and clicking views.
        return n.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private static View expanded(Notification n) {
        return n.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    private void storeSchedule(String... lessons) {
        // Lessons are joined into a single JSON array string; with no arguments this stores "[]".
        TestSupport.store(context, "CapacitorStorage", "all_schedules_json", "[" + String.join(",", lessons) + "]");
    }

    @Test
    public void startWithClassExtrasPostsTheThemedCardWithShortcuts() {
        Notification n = start(action(SkwelaOngoingService.ACTION_START)
                .putExtra(SkwelaOngoingService.EXTRA_CURRENT_CLASS, "IT 101 • Programming")
                .putExtra(SkwelaOngoingService.EXTRA_CURRENT_ROOM, "B204")
                .putExtra(SkwelaOngoingService.EXTRA_CURRENT_TIME, "09:00 AM - 10:30 AM")
                .putExtra(SkwelaOngoingService.EXTRA_NEXT_CLASS, "CS 102 • Data Structures")
                .putExtra(SkwelaOngoingService.EXTRA_NEXT_TIME, "01:00 PM")
                .putExtra(SkwelaOngoingService.EXTRA_THEME_KEY, "emerald"));
        View small = compact(n);
        assertEquals("CURRENT CLASS", text(small, R.id.notif_current_badge));
        assertEquals("IT 101 • Programming", text(small, R.id.notif_current_subject));
        // Meta joins room and time range with " • ".
        assertEquals("B204 • 09:00 AM - 10:30 AM", text(small, R.id.notif_current_meta));
        assertEquals("CS 102 • Data Structures • 01:00 PM", text(small, R.id.notif_next_details));
        assertEquals(R.drawable.notification_card_bg_emerald, shadowOf(small.findViewById(R.id.notif_root).getBackground()).getCreatedFromResId());
        View big = expanded(n);
        assertEquals("IN SESSION", text(big, R.id.notif_expanded_status_badge));
        assertEquals("Starts at 01:00 PM", text(big, R.id.notif_expanded_next_time_label));
        // No next room extra is given, so the expanded card shows "Campus Room" before the time.
        assertEquals("Campus Room • 01:00 PM", text(big, R.id.notif_expanded_next_meta));

        String[][] shortcuts = {{"schedule", "notif_expanded_action_schedule"}, {"dcbus", "notif_expanded_action_bus"},
                {"tasks", "notif_expanded_action_tasks"}, {"chat", "notif_expanded_action_chat"}};
        for (String[] shortcut : shortcuts) {
            // View ids are resolved by name so each shortcut pair can be checked in one loop; each
            // click must launch MainActivity with the matching tab.
            big.findViewById(context.getResources().getIdentifier(shortcut[1], "id", context.getPackageName())).performClick();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(shortcut[0], opened.getStringExtra("target_tab"));
        }
        small.findViewById(R.id.notif_action_bus).performClick();
        assertEquals("dcbus", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("target_tab"));
    }

    @Test
    public void cardIsComputedFromTheStoredScheduleAtTheLocalTime() {
        // Stored out of time order, so the service must sort or search by time rather than take
        // the first entry.
        storeSchedule(lesson("CS 102", "Data Structures", "", "13:00", "14:00", EVERY_DAY),
                lesson("IT 101", "Programming", "B204", "09:00", "10:30", EVERY_DAY));
        // At 10:00, IT 101 (09:00 to 10:30) is running and CS 102 at 13:00 is next.
        TestSupport.setLocalTime(10, 0);
        View big = expanded(start(action(SkwelaOngoingService.ACTION_START)));
        assertEquals("IN SESSION", text(big, R.id.notif_expanded_status_badge));
        assertEquals("IT 101 • Programming", text(big, R.id.notif_expanded_current_subject));
        assertEquals("B204 • 09:00 AM - 10:30 AM", text(big, R.id.notif_expanded_current_meta));
        assertEquals("CS 102 • Data Structures", text(big, R.id.notif_expanded_next_subject));

        // At 11:00 nothing is running; CS 102 becomes the current slot as UPCOMING, and its empty
        // room shows as "Campus Room".
        TestSupport.setLocalTime(11, 0);
        big = expanded(start(action(SkwelaOngoingService.ACTION_UPDATE)));
        assertEquals("UPCOMING", text(big, R.id.notif_expanded_status_badge));
        assertEquals("Campus Room • Starts at 01:00 PM", text(big, R.id.notif_expanded_current_meta));

        // At 15:00 both lessons have ended, giving ALL DONE.
        TestSupport.setLocalTime(15, 0);
        big = expanded(start(action(SkwelaOngoingService.ACTION_UPDATE)));
        assertEquals("ALL DONE", text(big, R.id.notif_expanded_status_badge));

        // The only lesson now falls on the day from dayName(1), which the test expects is not
        // today, so the card shows DAY OFF.
        storeSchedule(lesson("IT 101", "Programming", "B204", "09:00", "10:30", TestSupport.dayName(1)));
        big = expanded(start(action(SkwelaOngoingService.ACTION_UPDATE)));
        assertEquals("DAY OFF", text(big, R.id.notif_expanded_status_badge));
        assertEquals("No Classes Scheduled Today", text(big, R.id.notif_expanded_current_subject));
    }

    @Test
    public void minuteTickRepostsOnlyAChangedCard() {
        storeSchedule(lesson("IT 101", "Programming", "B204", "09:00", "10:30", EVERY_DAY));
        TestSupport.setLocalTime(10, 0);
        Notification first = start(action(SkwelaOngoingService.ACTION_START));
        // A minute tick makes the service recompute the card from storage.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Notification ticked = notifications.getNotification(SkwelaOngoingService.ONGOING_NOTIFICATION_ID);
        assertEquals("IT 101 • Programming", text(compact(ticked), R.id.notif_current_subject));
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // A second tick with nothing changed must leave the very same Notification object in
        // place, proving the service skips reposting an identical card.
        assertSame(ticked, notifications.getNotification(SkwelaOngoingService.ONGOING_NOTIFICATION_ID));

        // BIO 3 (09:30 to 11:00) covers 10:00, so the next tick finds a different current class
        // and must repost.
        storeSchedule(lesson("BIO 3", "Biology", "L1", "09:30", "11:00", EVERY_DAY));
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BIO 3 • Biology", text(compact(notifications.getNotification(SkwelaOngoingService.ONGOING_NOTIFICATION_ID)), R.id.notif_current_subject));
    }

    @Test
    public void stopRemovesTheCardAndLaterRefreshesPostNothing() {
        storeSchedule(lesson("IT 101", "Programming", "B204", "09:00", "10:30", EVERY_DAY));
        TestSupport.setLocalTime(10, 0);
        start(action(SkwelaOngoingService.ACTION_START));
        assertNull(start(action(SkwelaOngoingService.ACTION_STOP)));
        // Stopping persists an inactive flag; the test defaults to true so that a missing key
        // would fail.
        assertFalse(context.getSharedPreferences("skweladabaw_ongoing_service_prefs", Context.MODE_PRIVATE).getBoolean("pref_is_active", true));

        // Neither the widget update broadcast nor a direct background refresh may bring the card
        // back once stopped.
        context.sendBroadcast(new Intent(context, WidgetUpdateReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        SkwelaOngoingService.refreshNotificationFromBackground(context);
        assertNull(notifications.getNotification(SkwelaOngoingService.ONGOING_NOTIFICATION_ID));
    }
}
