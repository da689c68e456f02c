/*
 * Robolectric tests for the floating overlay service. setUp seeds the shared preferences the
 * overlay reads and picks the dark theme. start grants or withholds the draw-over-apps permission
 * before starting the service. The tests then drive the window manager's views by index: 0 is the
 * dismiss target, 1 the bubble, 2 the card that a tap opens. settle runs delayed main-thread work
 * so that window additions and removals take effect before the assertions.
 */
package com.rentevex.skweladabaw;

import static com.rentevex.skweladabaw.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EagleOverlayServiceTest {
    private Context context;
    private ServiceController<EagleOverlayService> service;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Prefilled card data: a current class with time and room, a next class, 3 pending tasks,
        // and weather and heat index, all read back in the card assertions.
        context.getSharedPreferences(EagleOverlayService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("current_class", "IT 101 • Programming").putString("current_time", "09:00 AM")
                .putString("current_room", "B204").putString("next_class", "CS 102")
                .putInt("pending_tasks_count", 3).putString("next_task_title", "Lab report")
                .putString("next_task_due", "Dec 20").putString("weather_temp", "33°C").putString("heat_index", "41°C")
                .commit();
        // The theme lives in a separate preferences file; "dark" drives the dark drawables and the
        // white header text checked later.
        TestSupport.store(context, "SkwelaWidgetPrefs", "app_theme_id", "dark");
    }

    /** Starts the overlay as the app does, after the user's "display over other apps" grant (or without it). */
    private EagleOverlayService start(boolean granted) {
        // Must be set before the service starts, since start decides from it whether to add any
        // window at all.
        ShadowSettings.setCanDrawOverlays(granted);
        service = Robolectric.buildService(EagleOverlayService.class,
                new Intent(context, EagleOverlayService.class).setAction(EagleOverlayService.ACTION_START)).create().startCommand(0, 1);
        // The service's own window manager is shadowed so the test can list the overlay windows it
        // added.
        windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE));
        return service.get();
    }

    private void settle() {
        // Idles for one second of fake time so posted and delayed UI work runs, including
        // animations and window removals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events use the same timestamp, so a DOWN followed by an UP at the same point reads
        // as a tap, not a drag.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvents are pooled, so each one is returned after dispatch.
        event.recycle();
    }

    /** Taps the bubble and returns the card window it opens. */
    private View tapBubble() {
        View bubble = windows.getViews().get(1);
        touch(bubble, MotionEvent.ACTION_DOWN, 50, 50);
        touch(bubble, MotionEvent.ACTION_UP, 50, 50);
        settle();
        List<View> views = windows.getViews();
        // A tap adds exactly one window: dismiss target, bubble, then the card at index 2.
        assertEquals(3, views.size());
        return views.get(2);
    }

    @Test
    public void withoutTheOverlayGrantStartStopsAndAddsNoWindow() {
        EagleOverlayService overlay = start(false);
        // Without the grant, the service stops itself and adds nothing; windows is still read from
        // the shadow to prove that.
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        assertEquals(0, windows.getViews().size());
    }

    @Test
    public void startPostsTheNotificationAndAddsBubbleAndDismissTarget() {
        EagleOverlayService overlay = start(true);
        assertEquals(EagleOverlayService.OVERLAY_NOTIFICATION_ID, shadowOf(overlay).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Close Overlay", shadowOf(nm).getNotification(EagleOverlayService.OVERLAY_NOTIFICATION_ID).actions[0].title);
        List<View> views = windows.getViews();
        assertEquals(2, views.size());
        // The dismiss target is added hidden and appears only while dragging.
        assertEquals(View.GONE, views.get(0).getVisibility());
        assertEquals(R.id.bubble_root, views.get(1).getId());
    }

    @Test
    public void tappingTheBubbleOpensTheThemedCardWithItsTabsAndRefresh() {
        start(true);
        View card = tapBubble();
        assertEquals("CURRENT ONGOING CLASS", text(card, R.id.card_class_status_label));
        assertEquals("IT 101 • Programming", text(card, R.id.card_class_subject));
        // Time and room are joined with " • ".
        assertEquals("09:00 AM • B204", text(card, R.id.card_class_meta));
        // With a count of 3 the label is plural; the refresh below checks the singular form for 1.
        assertEquals("3 DEADLINES PENDING", text(card, R.id.card_task_status_label));
        assertEquals("Tasks (3)", text(card, R.id.card_tab_tasks));
        assertEquals("Heat: 41°C", text(card, R.id.card_weather_badge));
        assertEquals("33°C", text(card, R.id.card_weather_temp));
        assertEquals(R.drawable.widget_card_bg_dark, shadowOf(card.findViewById(R.id.card_root).getBackground()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((TextView) card.findViewById(R.id.card_header_title)).getCurrentTextColor());

        card.findViewById(R.id.card_tab_tasks).performClick();
        assertEquals(View.GONE, card.findViewById(R.id.card_classes_section).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.card_tasks_section).getVisibility());
        // The selected tab takes the themed button background, here the dark one.
        assertEquals(R.drawable.widget_btn_bg_dark, shadowOf(card.findViewById(R.id.card_tab_tasks).getBackground()).getCreatedFromResId());

        context.getSharedPreferences(EagleOverlayService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("pending_tasks_count", 1).remove("current_class").commit();
        card.findViewById(R.id.card_btn_refresh).performClick();
        assertEquals("1 DEADLINE PENDING", text(card, R.id.card_task_status_label));
        assertEquals("UPCOMING NEXT CLASS", text(card, R.id.card_class_status_label));
    }

    @Test
    public void shortcutOpensMainActivityOnItsTabAndCollapsesTheCard() {
        start(true);
        tapBubble().findViewById(R.id.card_action_bus).performClick();
        // Shortcuts launch MainActivity with a target_tab extra; the bus shortcut names "dcbus".
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("dcbus", opened.getStringExtra("target_tab"));
        settle();
        // After settling, the card window is gone and only dismiss target and bubble remain.
        assertEquals(2, windows.getViews().size());
    }

    @Test
    public void dragOntoTheDismissTargetOrStopEndsTheOverlay() {
        EagleOverlayService overlay = start(true);
        View dismiss = windows.getViews().get(0);
        View bubble = windows.getViews().get(1);
        touch(bubble, MotionEvent.ACTION_DOWN, 50, 50);
        int[] at = new int[2];
        dismiss.getLocationOnScreen(at);
        // Aims at the centre of the dismiss view in screen coordinates, e.g. a view at (100, 1800)
        // sized 200×200 gives (200, 1900).
        float x = at[0] + dismiss.getWidth() / 2f, y = at[1] + dismiss.getHeight() / 2f;
        touch(bubble, MotionEvent.ACTION_MOVE, x, y);
        touch(bubble, MotionEvent.ACTION_UP, x, y);
        settle();
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        // Destroying the service must remove every window it added.
        service.destroy();
        assertEquals(0, windows.getViews().size());

        overlay = start(true);
        tapBubble();
        // Reuses the controller, so the stop command reaches the same running service while its
        // card is open.
        service.withIntent(new Intent(context, EagleOverlayService.class).setAction(EagleOverlayService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        service.destroy();
        assertEquals(0, windows.getViews().size());
    }
}
