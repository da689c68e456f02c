/*
 * Runs a foreground service that keeps a draggable floating bubble over other apps and, when the
 * bubble is tapped, expands a card of weather, class and task summaries read from a shared
 * preferences file. onStartCommand promotes the service to the foreground, marks it active in
 * preferences and builds three overlay windows: the bubble, a drop target for dismissing it, and a
 * card that is attached only while expanded. The bubble's touch listener tells a tap from a drag,
 * snaps dragged bubbles to an edge and stops the service when the bubble is dropped on the target.
 * The card's listeners collapse it or open MainActivity on a chosen tab. A main-thread handler
 * refreshes the open card every 30 seconds, and onDestroy removes every window, animation and the
 * notification.
 */
package com.rentevex.skweladabaw;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

/**
 * Every callback here (service lifecycle, view listeners, animators and the main-looper handler)
 * runs on the main thread, so the plain instance flags below are read and written without locking.
 */
public class EagleOverlayService extends Service {

    /**
     * Fetched once in onCreate and used for every add, update and remove of the three overlay
     * windows.
     */
    private WindowManager windowManager;
    /**
     * The three views are null until initOverlayViews inflates them and are nulled again in
     * onDestroy; the card is inflated up front but attached to the window manager only while
     * expanded.
     */
    private View bubbleView;
    private View cardView;
    private View dismissView;
    
    /**
     * Kept as fields because drag, snap and expand code mutate x and y in place and then push them
     * with updateViewLayout.
     */
    private WindowManager.LayoutParams bubbleParams;
    private WindowManager.LayoutParams cardParams;
    private WindowManager.LayoutParams dismissParams;

    /**
     * True only between a successful expandCardView and the next collapseCardView; it gates both
     * the periodic refresh and ACTION_UPDATE_DATA so hidden cards are not refreshed.
     */
    private boolean isCardExpanded = false;
    /**
     * Written by checkDismissProximity during a drag and read on finger lift to decide whether the
     * bubble was dropped on the target.
     */
    private boolean isNearDismiss = false;
    /**
     * Stamped by collapseCardView; a tap within 250 ms of a collapse is ignored so one touch
     * cannot close and reopen the card.
     */
    private long lastCollapseTime = 0L;
    /**
     * Remembers the chosen tab so applyThemeToOverlay can style the active tab even after a
     * content refresh re-runs the theme pass.
     */
    private boolean isTasksTabSelected = false;

    /**
     * Held so a new snap or onDestroy can cancel a snap still in flight instead of two animators
     * writing bubbleParams.x at once.
     */
    private ValueAnimator activeSnapAnimator;
    private Vibrator vibrator;

    /**
     * Static so other components can ask through isRunning() whether the overlay is up; set true
     * after foreground promotion and false first thing in onDestroy.
     */
    private static volatile boolean sIsRunning = false;

    /**
     * One preferences file carries both the active flag and all the card's data keys read in
     * updateCardContent.
     */
    public static final String PREFS_NAME = "skweladabaw_eagle_overlay_prefs";
    /**
     * Persisted true on start and false on destroy; onTaskRemoved reads it to decide whether to
     * restart the service.
     */
    public static final String PREF_IS_ACTIVE = "pref_is_active";
    
    /**
     * Any action other than stop or update, including a null intent, runs the full start path in
     * onStartCommand.
     */
    public static final String ACTION_START = "com.rentevex.skweladabaw.START_EAGLE_OVERLAY";
    public static final String ACTION_STOP = "com.rentevex.skweladabaw.STOP_EAGLE_OVERLAY";
    public static final String ACTION_UPDATE_DATA = "com.rentevex.skweladabaw.UPDATE_EAGLE_OVERLAY_DATA";
    
    /**
     * The same id is used for startForeground, the fallback notify and the final cancel, so all
     * three address one notification.
     */
    public static final int OVERLAY_NOTIFICATION_ID = 88801;
    public static final String OVERLAY_CHANNEL_ID = "skweladabaw_eagle_overlay";

    public static boolean isRunning() {
        return sIsRunning;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The window manager must exist before any overlay work; initOverlayViews and
        // getDisplayMetrics rely on it.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Created here, before any start command, because the channel must exist before the
        // foreground notification is posted on Android 8 and later.
        createNotificationChannel();
        // This first post is replaced in onStartCommand; the runnable only re-posts itself while
        // sIsRunning is true, so it ends quietly if the service never starts.
        autoUpdateHandler.postDelayed(autoUpdateRunnable, AUTO_UPDATE_INTERVAL_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A null intent reaches here when the system restarts this sticky service, and it falls
        // through to the full start path.
        if (intent != null) {
            String action = intent.getAction();
            // Returning START_NOT_STICKY keeps the system from recreating a service the user chose
            // to close.
            if (ACTION_STOP.equals(action)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Only refreshes an open card; it neither builds views nor posts the notification, so
            // it does nothing visible while the card is collapsed.
            if (ACTION_UPDATE_DATA.equals(action)) {
                if (isCardExpanded && cardView != null) {
                    updateCardContent();
                }
                return START_STICKY;
            }
        }

        // Without the draw-over-apps permission the overlay windows cannot be added, so the
        // service stops before touching the window manager.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Foreground promotion comes before the active flag and the views, so a started service is
        // never left running in the background without its notification.
        startForegroundNotification();
        sIsRunning = true;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // apply() writes asynchronously; the flag is what onTaskRemoved later reads to decide on a
        // restart.
        prefs.edit().putBoolean(PREF_IS_ACTIVE, true).apply();

        // Initialize Windows
        initOverlayViews();
        
        // Loop live updates
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        // Removing before posting keeps exactly one refresh pending, even after repeated start
        // commands and the post made in onCreate.
        autoUpdateHandler.postDelayed(autoUpdateRunnable, AUTO_UPDATE_INTERVAL_MS);

        // Sticky so the system recreates the service after killing it; the recreated call arrives
        // with a null intent and rebuilds the overlay.
        return START_STICKY;
    }

    private void startForegroundNotification() {
        // SINGLE_TOP reuses MainActivity when it is already on top; NEW_TASK is needed because the
        // notification launches it from outside any activity.
        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 here and 1 for the stop intent keep the two pending intents distinct;
        // FLAG_IMMUTABLE prevents senders from altering the intent.
        PendingIntent openAppPending = PendingIntent.getActivity(
                this,
                0,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Tapping the notification's close action sends ACTION_STOP back to this service, which
        // onStartCommand turns into stopSelf.
        Intent stopIntent = new Intent(this, EagleOverlayService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(
                this,
                1,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing keeps the notification from being swiped away while the service is in the
        // foreground; low priority keeps it quiet.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, OVERLAY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_eagle_buddy)
                .setContentTitle("SkwelaDabaw Eagle Companion")
                .setContentText("Floating overlay is active • Tap to open app")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openAppPending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close Overlay", stopPending);

        Notification notification = builder.build();
        // Three layers of fallback: a typed start, an untyped start, and finally a plain
        // notification so the close action stays reachable even if foreground promotion is
        // refused.
        try {
            // Android 14 and later expect a declared foreground service type, so special use is
            // tried first and an untyped start is the inner fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    startForeground(OVERLAY_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                } catch (Exception e) {
                    // Fallback if starting with the SPECIAL_USE type fails
                    startForeground(OVERLAY_NOTIFICATION_ID, notification);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 to 13 the typed overload is called with no type flags.
                startForeground(OVERLAY_NOTIFICATION_ID, notification, 0);
            } else {
                startForeground(OVERLAY_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // Fallback: just post the notification if foreground promotion fails
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Reached only if every startForeground call threw; the service then runs unpromoted
            // but still shows the same notification id.
            if (nm != null) {
                nm.notify(OVERLAY_NOTIFICATION_ID, notification);
            }
        }
    }

    /**
     * Builds the bubble, dismiss target and card windows; the early return makes repeated start
     * commands harmless once the bubble is attached.
     */
    private void initOverlayViews() {
        // Prevent view duplication or wrong initialization
        if (bubbleView != null && bubbleView.isAttachedToWindow()) return;
        
        // Any leftovers not attached as a live bubble are removed before inflating fresh views, so
        // stale windows never stack up.
        if (windowManager != null) {
            if (cardView != null && cardView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(cardView); } catch (Exception e) {}
            }
            if (bubbleView != null && bubbleView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(bubbleView); } catch (Exception e) {}
            }
            if (dismissView != null && dismissView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(dismissView); } catch (Exception e) {}
            }
        }
        
        // Cleared so nothing below works with a detached view from an earlier attempt.
        cardView = null;
        bubbleView = null;
        dismissView = null;

        // Android 8 and later require the application overlay type for windows drawn over other
        // apps; older versions use the phone type.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        LayoutInflater inflater = LayoutInflater.from(this);

        // 1. Bubble Params
        bubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT
        );
        // Top-start gravity makes x and y plain pixel offsets from the top-left corner, which the
        // drag, snap and card placement arithmetic all assume.
        bubbleParams.gravity = Gravity.TOP | Gravity.START;
        // Not focusable so keys and back presses still reach the app underneath; no-limits lets
        // the bubble be dragged partly past screen edges.
        bubbleParams.x = dpToPx(12);
        bubbleParams.y = dpToPx(160);

        // 2. Inflate Bubble
        bubbleView = inflater.inflate(R.layout.eagle_overlay_bubble, null);

        // 3. Dismiss Target Overlay Params
        dismissParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
        // With bottom gravity, y counts upward from the bottom edge, so the target sits 75 dp
        // above the bottom, horizontally centred.
        dismissParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The target window is not touchable, so touches over it pass through to whatever lies
        // beneath instead of being swallowed.
        dismissParams.y = dpToPx(75);

        // 4. Inflate Dismiss Target view
        dismissView = inflater.inflate(R.layout.eagle_overlay_dismiss, null);
        // Starts hidden; showDismissTarget reveals it at the start of each touch on the bubble.
        dismissView.setVisibility(View.GONE);

        // 5. Card Params
        cardParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        // Not touch-modal lets touches outside the card reach other windows, while
        // watch-outside-touch still delivers them to the card as ACTION_OUTSIDE, which collapses
        // it.
        cardParams.gravity = Gravity.TOP | Gravity.START;

        // 6. Inflate Card
        cardView = inflater.inflate(R.layout.eagle_overlay_card, null);
        // Listeners and theme are set once at inflation; later refreshes change text and colours
        // but never rewire listeners.
        setupCardListeners();
        applyThemeToOverlay();

        // Add to Window Manager
        try {
            // Add dismiss view and bubble view to window
            windowManager.addView(dismissView, dismissParams);
            windowManager.addView(bubbleView, bubbleParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Attached after the views are added; a failed addView is only logged, and the listener is
        // still installed.
        setupBubbleTouchListener();
    }

    private void setupBubbleTouchListener() {
        // The listener's own fields capture the bubble and finger position at ACTION_DOWN so each
        // move is computed as an offset from the start rather than accumulated.
        bubbleView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime;
            private boolean isDragMoved = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Raw coordinates are screen-based, unlike getX/getY which are relative to the
                    // view that moves with the finger.
                    case MotionEvent.ACTION_DOWN:
                        initialX = bubbleParams.x;
                        initialY = bubbleParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchStartTime = System.currentTimeMillis();
                        isDragMoved = false;
                        // Proximity is reset on every press so a previous drag's state cannot turn
                        // a new tap into a dismiss.
                        isNearDismiss = false;

                        // The target appears on every press, even a tap, and is hidden again on
                        // lift.
                        showDismissTarget();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - initialTouchX;
                        float deltaY = event.getRawY() - initialTouchY;

                        // Drag threshold
                        if (Math.hypot(deltaX, deltaY) > dpToPx(8)) {
                            isDragMoved = true;
                        }

                        // The bubble follows the finger exactly: start position plus total finger
                        // offset, truncated to whole pixels.
                        bubbleParams.x = initialX + (int) deltaX;
                        bubbleParams.y = initialY + (int) deltaY;

                        try {
                            if (bubbleView != null && bubbleView.isAttachedToWindow()) {
                                windowManager.updateViewLayout(bubbleView, bubbleParams);
                            }
                        } catch (Exception e) {}

                        // Measured from the finger, not the bubble centre, so the drop zone tracks
                        // where the user is pointing.
                        checkDismissProximity(event.getRawX(), event.getRawY());
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Hidden before any branch so the target fades out whether the gesture
                        // ends as a dismiss, tap or drag.
                        hideDismissTarget();

                        // Dropping here ends the whole service; the short vibration confirms it
                        // before the shrink animation starts.
                        if (isNearDismiss) {
                            // Bubble dropped into Dismiss Target!
                            vibrate(60);
                            animateBubbleIntoDismissAndStop();
                            return true;
                        }

                        long touchDuration = System.currentTimeMillis() - touchStartTime;
                        float totalDistance = (float) Math.hypot(event.getRawX() - initialTouchX, event.getRawY() - initialTouchY);

                        // A gesture still counts as a tap if it never passed 8 dp, or if it ended
                        // under 10 dp from the start within 300 ms; for example a 9 dp wobble
                        // lasting 200 ms is a tap, while a 9 dp move lasting 400 ms snaps instead.
                        // A tap while the card is open first delivers ACTION_OUTSIDE to the card,
                        // which collapses it and stamps lastCollapseTime; the 250 ms check then
                        // keeps this lift from reopening it.
                        if (!isDragMoved || (totalDistance < dpToPx(10) && touchDuration < 300)) {
                            // Clicked or tapped! ONLY toggle if it wasn't just collapsed to prevent double-touch re-open
                            if (System.currentTimeMillis() - lastCollapseTime > 250) {
                                toggleCardView();
                            }
                        } else {
                            // Snap to screen edge
                            snapBubbleToEdge();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Resets alpha and scale before animating so the fade-in always starts from the same small,
     * transparent state, even mid-way through a hide.
     */
    private void showDismissTarget() {
        if (dismissView != null) {
            dismissView.setVisibility(View.VISIBLE);
            dismissView.setAlpha(0f);
            dismissView.setScaleX(0.7f);
            dismissView.setScaleY(0.7f);
            dismissView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(180)
                    .start();
        }
    }

    /**
     * Visibility goes to GONE only at the end of the fade, and scale is reset to 1 so the next
     * proximity animation starts from normal size.
     */
    private void hideDismissTarget() {
        if (dismissView != null) {
            dismissView.animate()
                    .alpha(0f)
                    .scaleX(0.7f)
                    .scaleY(0.7f)
                    .setDuration(180)
                    .withEndAction(() -> {
                        if (dismissView != null) {
                            dismissView.setVisibility(View.GONE);
                            dismissView.setScaleX(1f);
                            dismissView.setScaleY(1f);
                        }
                    }).start();
        }
    }

    /**
     * Returns early while the target is hidden or not yet laid out, which also skips the check
     * before the show animation has made it visible.
     */
    private void checkDismissProximity(float rawX, float rawY) {
        if (dismissView == null || dismissView.getVisibility() != View.VISIBLE) return;

        // Screen location matches the raw touch coordinates passed in, so both points share one
        // coordinate space.
        int[] dismissLoc = new int[2];
        dismissView.getLocationOnScreen(dismissLoc);

        float dismissCenterX = dismissLoc[0] + dismissView.getWidth() / 2f;
        float dismissCenterY = dismissLoc[1] + dismissView.getHeight() / 2f;

        // Example: a target centred at (540, 2000) and a finger at (540, 1800) are 200 px apart;
        // at density 2.75 the 110 dp radius is 302 px, so this counts as near.
        float dist = (float) Math.hypot(rawX - dismissCenterX, rawY - dismissCenterY);

        // Proximity radius threshold
        boolean near = dist < dpToPx(110);
        // Vibration and the enlarge animation fire only on entering the zone, and the shrink only
        // on leaving, so staying inside does not repeat them.
        if (near && !isNearDismiss) {
            isNearDismiss = true;
            vibrate(40);
            dismissView.animate().scaleX(1.35f).scaleY(1.35f).setDuration(150).start();
        } else if (!near && isNearDismiss) {
            isNearDismiss = false;
            dismissView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }

    /**
     * stopSelf runs from the animation's end action so the shrink is visible; onDestroy then
     * removes the windows.
     */
    private void animateBubbleIntoDismissAndStop() {
        if (bubbleView != null) {
            bubbleView.animate()
                    .scaleX(0.1f)
                    .scaleY(0.1f)
                    .alpha(0f)
                    .setDuration(220)
                    .withEndAction(() -> stopSelf())
                    .start();
        } else {
            stopSelf();
        }
    }

    /**
     * Called only after a drag; moves the bubble horizontally to the nearer side and clamps its
     * vertical position.
     */
    private void snapBubbleToEdge() {
        DisplayMetrics metrics = getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Before the first layout width and height are 0, so a 58 dp default size is used.
        int bubbleWidth = bubbleView.getWidth() > 0 ? bubbleView.getWidth() : dpToPx(58);
        int bubbleHeight = bubbleView.getHeight() > 0 ? bubbleView.getHeight() : dpToPx(58);
        int margin = dpToPx(8);

        int bubbleCenterX = bubbleParams.x + bubbleWidth / 2;
        int targetX;
        // Example on a 1080 px wide screen at density 2.75: a 159 px bubble at x = 600 has centre
        // 679, which is past 540, so it snaps right to 1080 - 159 - 22 = 899.
        if (bubbleCenterX < screenWidth / 2) {
            targetX = margin; // Snap to Left
        } else {
            targetX = screenWidth - bubbleWidth - margin; // Snap to Right
        }

        // Restrict Y coordinate within top and bottom bounds (safe area)
        int minY = dpToPx(36);
        // Keeps the bubble at least 36 dp from the top and 64 dp above the bottom; on a screen too
        // short for both, the later max check wins.
        int maxY = screenHeight - bubbleHeight - dpToPx(64);

        // The clamped y is written now but only reaches the window on the animator's first
        // updateViewLayout.
        if (bubbleParams.y < minY) bubbleParams.y = minY;
        if (bubbleParams.y > maxY) bubbleParams.y = maxY;

        // Cancelling stops an earlier snap so the old and new animators do not alternate writes to
        // bubbleParams.x.
        if (activeSnapAnimator != null) {
            activeSnapAnimator.cancel();
        }

        // Animates only x from the current position to the edge, with a decelerating ease over 250
        // ms.
        ValueAnimator animator = ValueAnimator.ofInt(bubbleParams.x, targetX);
        activeSnapAnimator = animator;
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.addUpdateListener(animation -> {
            bubbleParams.x = (int) animation.getAnimatedValue();
            try {
                // Guarded because the service may be tearing down mid-animation; an update on a
                // detached view is skipped.
                if (bubbleView != null && bubbleView.isAttachedToWindow()) {
                    windowManager.updateViewLayout(bubbleView, bubbleParams);
                }
            } catch (Exception e) {}
        });
        animator.start();
    }

    private void toggleCardView() {
        if (isCardExpanded) {
            collapseCardView();
        } else {
            expandCardView();
        }
    }

    private void expandCardView() {
        if (cardView == null) return;
        // Second guard against reopening right after a collapse, applied even when expand is
        // reached by another path.
        if (System.currentTimeMillis() - lastCollapseTime < 250) return;
        
        // Content is refreshed before the card is shown so it never appears with stale text.
        updateCardContent();

        DisplayMetrics metrics = getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Card width is 336 dp, but never wider than the screen minus 20 dp; on a 320 dp wide
        // screen it becomes 300 dp.
        int cardWidth = Math.min(dpToPx(336), screenWidth - dpToPx(20));
        // Falls back to 58 dp when the bubble has not been measured yet, matching
        // snapBubbleToEdge.
        int bubbleWidth = bubbleView != null && bubbleView.getWidth() > 0 ? bubbleView.getWidth() : dpToPx(58);
        int bubbleHeight = bubbleView != null && bubbleView.getHeight() > 0 ? bubbleView.getHeight() : dpToPx(58);

        // Align Card dynamically relative to bubble location:
        int bubbleCenterX = bubbleParams.x + bubbleWidth / 2;
        int targetCardX;
        // Example on a 1080 px screen at density 3: the card is min(1008, 1020) = 1008 px; a
        // right-snapped 174 px bubble at x = 882 has centre 969, so targetCardX = min(1080 - 1008
        // - 30, 882 + 174 - 1008) = min(42, 48) = 42.
        if (bubbleCenterX < screenWidth / 2) {
            // Bubble is snapped to Left. Align card left edge to bubble left edge, or slightly inside screen
            targetCardX = Math.max(dpToPx(10), bubbleParams.x);
        } else {
            // Bubble is snapped to Right. Align card right edge to bubble right edge!
            targetCardX = Math.min(screenWidth - cardWidth - dpToPx(10), (bubbleParams.x + bubbleWidth) - cardWidth);
        }
        // The final clamp keeps at least 10 dp on both sides whatever branch chose the target; in
        // the example above max(30, min(42, 42)) gives 42.
        cardParams.x = Math.max(dpToPx(10), Math.min(targetCardX, screenWidth - cardWidth - dpToPx(10)));
        // Width is fixed explicitly while height stays wrap-content.
        cardParams.width = cardWidth;

        // Dynamic vertical placement:
        int estimatedCardHeight = dpToPx(330);
        // Prefers below the bubble when it fits with 16 dp to spare, then above it when that
        // leaves 32 dp at the top, else roughly centred but never higher than 36 dp.
        if (bubbleParams.y + bubbleHeight + estimatedCardHeight + dpToPx(16) <= screenHeight) {
            // Place below bubble
            cardParams.y = bubbleParams.y + bubbleHeight + dpToPx(8);
        } else if (bubbleParams.y - estimatedCardHeight - dpToPx(8) >= dpToPx(32)) {
            // Place above bubble (if there's enough space)
            cardParams.y = bubbleParams.y - estimatedCardHeight - dpToPx(8);
        } else {
            // Default middle center
            cardParams.y = Math.max(dpToPx(36), (screenHeight - estimatedCardHeight) / 2);
        }

        // Show animated card
        try {
            // Cancelling any running animation stops a collapse fade still playing on this view
            // before it is shown again.
            cardView.animate().cancel();
            cardView.setVisibility(View.VISIBLE);
            cardView.setAlpha(0f);
            cardView.setScaleX(0.88f);
            cardView.setScaleY(0.88f);
            
            // Added on first expand and after each collapse, which removes it; updated in place
            // only if it is still attached.
            if (!cardView.isAttachedToWindow()) {
                windowManager.addView(cardView, cardParams);
            } else {
                windowManager.updateViewLayout(cardView, cardParams);
            }

            cardView.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(190)
                    .setInterpolator(new DecelerateInterpolator(1.5f))
                    .start();

            // Set only after the add or update succeeds; if either throws, the card counts as
            // closed.
            isCardExpanded = true;
        } catch (Exception e) {}
    }

    /**
     * Safe to call repeatedly: an outside touch and the close button can both fire for one
     * interaction, and later calls return at once.
     */
    private void collapseCardView() {
        if (!isCardExpanded || cardView == null) return;
        // The flag and timestamp change before the animation, so a tap arriving during the 150 ms
        // fade already sees the card as closed.
        isCardExpanded = false;
        lastCollapseTime = System.currentTimeMillis();

        try {
            cardView.animate().cancel();
            // The window is removed only after the fade; an attached but invisible card would
            // otherwise keep intercepting touches.
            cardView.animate()
                    .alpha(0f)
                    .scaleX(0.88f)
                    .scaleY(0.88f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        try {
                            if (cardView != null && cardView.isAttachedToWindow()) {
                                // removeView here is asynchronous, unlike the removeViewImmediate
                                // calls in setup and teardown.
                                windowManager.removeView(cardView);
                            }
                        } catch (Exception ignored) {}
                    })
                    .start();
        } catch (Exception e) {
            // If starting the animation throws, the card is removed at once so it never stays on
            // screen while marked closed.
            try {
                if (cardView != null && cardView.isAttachedToWindow()) {
                    windowManager.removeView(cardView);
                }
            } catch (Exception inner) {}
        }
    }

    /**
     * Wired once per inflated card; every lookup is null-checked so a layout missing a view simply
     * loses that action.
     */
    private void setupCardListeners() {
        // Collapse card if the user taps anywhere outside the card (watched by FLAG_WATCH_OUTSIDE_TOUCH)
        cardView.setOnTouchListener((v, event) -> {
            // Outside touches are delivered only because the card window sets
            // FLAG_WATCH_OUTSIDE_TOUCH; touches inside are left to child views.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                collapseCardView();
                return true;
            }
            return false;
        });

        // Close/Refresh buttons
        TextView btnClose = cardView.findViewById(R.id.card_btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> collapseCardView());
        }

        TextView btnRefresh = cardView.findViewById(R.id.card_btn_refresh);
        if (btnRefresh != null) {
            // The spin is decorative; the refresh itself rereads preferences right away.
            btnRefresh.setOnClickListener(v -> {
                vibrate(25);
                btnRefresh.animate().rotationBy(360f).setDuration(400).start();
                updateCardContent();
            });
        }

        // Tabs
        TextView tabClasses = cardView.findViewById(R.id.card_tab_classes);
        TextView tabTasks = cardView.findViewById(R.id.card_tab_tasks);
        View sectionClasses = cardView.findViewById(R.id.card_classes_section);
        View sectionTasks = cardView.findViewById(R.id.card_tasks_section);

        // Both tabs must exist before either listener is attached; each tab toggles the two
        // sections and then reapplies the theme so the active-tab colours follow.
        if (tabClasses != null && tabTasks != null) {
            tabClasses.setOnClickListener(v -> {
                isTasksTabSelected = false;
                if (sectionClasses != null) sectionClasses.setVisibility(View.VISIBLE);
                if (sectionTasks != null) sectionTasks.setVisibility(View.GONE);
                applyThemeToOverlay();
            });

            tabTasks.setOnClickListener(v -> {
                isTasksTabSelected = true;
                if (sectionClasses != null) sectionClasses.setVisibility(View.GONE);
                if (sectionTasks != null) sectionTasks.setVisibility(View.VISIBLE);
                applyThemeToOverlay();
            });
        }

        // Weather container click -> open app
        View weatherContainer = cardView.findViewById(R.id.card_weather_container);
        // Each shortcut collapses the card before launching so it does not stay floating over the
        // app.
        if (weatherContainer != null) {
            weatherContainer.setOnClickListener(v -> {
                collapseCardView();
                startApp("weather", null);
            });
        }

        // Class / Schedule section click -> open app
        if (sectionClasses != null) {
            // The same section view is both the tab content and a tap target that opens the
            // matching app tab.
            sectionClasses.setOnClickListener(v -> {
                collapseCardView();
                startApp("schedule", null);
            });
        }

        // Tasks section click -> open app
        if (sectionTasks != null) {
            sectionTasks.setOnClickListener(v -> {
                collapseCardView();
                startApp("tasks", null);
            });
        }

        // QuickAction shortcuts
        Button btnOpenApp = cardView.findViewById(R.id.card_btn_open_app);
        if (btnOpenApp != null) {
            btnOpenApp.setOnClickListener(v -> {
                collapseCardView();
                // Null for both arguments opens MainActivity with no extras.
                startApp(null, null);
            });
        }

        TextView actionTimetable = cardView.findViewById(R.id.card_action_timetable);
        if (actionTimetable != null) {
            actionTimetable.setOnClickListener(v -> {
                collapseCardView();
                startApp("schedule", null);
            });
        }

        TextView actionBus = cardView.findViewById(R.id.card_action_bus);
        if (actionBus != null) {
            actionBus.setOnClickListener(v -> {
                collapseCardView();
                startApp("dcbus", null);
            });
        }

        TextView actionTasks = cardView.findViewById(R.id.card_action_tasks);
        if (actionTasks != null) {
            actionTasks.setOnClickListener(v -> {
                collapseCardView();
                startApp("tasks", null);
            });
        }
    }

    /**
     * Reads the latest values from the preferences file and fills the card's text views; views
     * missing from the layout are skipped.
     */
    private void updateCardContent() {
        if (cardView == null) return;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Weather
        String weatherTemp = prefs.getString("weather_temp", "31°C");
        // Missing weather keys fall back to built-in placeholder text, so the weather row is never
        // blank.
        String weatherCond = prefs.getString("weather_condition", "Davao City • Partly Cloudy");
        String heatIndex = prefs.getString("heat_index", "Heat: 36°C");

        // Class
        String currentClass = prefs.getString("current_class", null);
        String currentRoom = prefs.getString("current_room", null);
        String currentTime = prefs.getString("current_time", null);
        String nextClass = prefs.getString("next_class", null);
        String nextRoom = prefs.getString("next_room", null);
        String nextTime = prefs.getString("next_time", null);

        // Tasks
        int pendingTasks = prefs.getInt("pending_tasks_count", 0);
        String nextTaskTitle = prefs.getString("next_task_title", null);
        String nextTaskDue = prefs.getString("next_task_due", null);

        // 1. Weather updates
        TextView tvTemp = cardView.findViewById(R.id.card_weather_temp);
        TextView tvCond = cardView.findViewById(R.id.card_weather_cond);
        TextView tvBadge = cardView.findViewById(R.id.card_weather_badge);

        if (tvTemp != null) tvTemp.setText(weatherTemp);
        if (tvCond != null) tvCond.setText(weatherCond);
        if (tvBadge != null) {
            // The stored value shows as is when it already starts with the heat prefix and gets
            // the prefix added otherwise, so "38°C" shows as "Heat: 38°C"; an empty value hides
            // the badge.
            if (heatIndex != null && !heatIndex.isEmpty()) {
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(heatIndex.startsWith("Heat:") ? heatIndex : "Heat: " + heatIndex);
            } else {
                tvBadge.setVisibility(View.GONE);
            }
        }

        // 2. Classes Update
        TextView tvStatusLabel = cardView.findViewById(R.id.card_class_status_label);
        TextView tvSubject = cardView.findViewById(R.id.card_class_subject);
        TextView tvMeta = cardView.findViewById(R.id.card_class_meta);

        // A current class wins over the next one; names that are only whitespace count as absent.
        if (currentClass != null && !currentClass.trim().isEmpty()) {
            if (tvStatusLabel != null) {
                tvStatusLabel.setText("CURRENT ONGOING CLASS");
                tvStatusLabel.setTextColor(0xFF30D158); // Green
            }
            if (tvSubject != null) tvSubject.setText(currentClass);
            // Time and room are joined with a bullet, so "9:00" and "B204" show as "9:00 • B204";
            // when both are missing the fallback label is used.
            String meta = (currentTime != null ? currentTime : "") +
                    ((currentRoom != null && !currentRoom.isEmpty()) ? " • " + currentRoom : "");
            if (tvMeta != null) tvMeta.setText(meta.isEmpty() ? "In Session" : meta);
        } else if (nextClass != null && !nextClass.trim().isEmpty()) {
            if (tvStatusLabel != null) {
                tvStatusLabel.setText("UPCOMING NEXT CLASS");
                tvStatusLabel.setTextColor(0xFF38BDF8); // Blue/Sky
            }
            if (tvSubject != null) tvSubject.setText(nextClass);
            String meta = (nextTime != null ? nextTime : "") +
                    ((nextRoom != null && !nextRoom.isEmpty()) ? " • " + nextRoom : "");
            if (tvMeta != null) tvMeta.setText(meta.isEmpty() ? "Coming up" : meta);
        } else {
            // With neither class present the section invites the user to open the full schedule.
            if (tvStatusLabel != null) {
                tvStatusLabel.setText("CLASS TIMETABLE");
                tvStatusLabel.setTextColor(0xFF94A3B8); // Gray/Secondary
            }
            if (tvSubject != null) tvSubject.setText("No Classes Today");
            if (tvMeta != null) tvMeta.setText("Tap to view full week schedule");
        }

        // 3. Tasks Update
        TextView tabTasks = cardView.findViewById(R.id.card_tab_tasks);
        TextView tvTaskStatus = cardView.findViewById(R.id.card_task_status_label);
        TextView tvTaskTitle = cardView.findViewById(R.id.card_task_title);
        TextView tvTaskMeta = cardView.findViewById(R.id.card_task_meta);

        // The count appears in the tab label only when above zero.
        if (tabTasks != null) {
            tabTasks.setText(pendingTasks > 0 ? "Tasks (" + pendingTasks + ")" : "Tasks");
        }
        if (tvTaskStatus != null) {
            // Pluralised by count: 1 gives "1 DEADLINE PENDING" and 3 gives "3 DEADLINES PENDING".
            tvTaskStatus.setText(pendingTasks > 0 ? pendingTasks + " DEADLINE" + (pendingTasks > 1 ? "S PENDING" : " PENDING") : "ALL DEADLINES COMPLETED");
            tvTaskStatus.setTextColor(pendingTasks > 0 ? 0xFFF59E0B : 0xFF30D158); // Amber / Green
        }
        if (tvTaskTitle != null) {
            // Empty titles are treated like missing ones.
            tvTaskTitle.setText(nextTaskTitle != null && !nextTaskTitle.isEmpty() ? nextTaskTitle : "All caught up!");
        }
        if (tvTaskMeta != null) {
            String taskMeta = (nextTaskDue != null && !nextTaskDue.isEmpty()) ? "Due: " + nextTaskDue : "Tap to manage homework and projects";
            tvTaskMeta.setText(taskMeta);
        }

        // The theme pass never touches the two status labels, so the colours set above stay while
        // everything else is restyled.
        applyThemeToOverlay();
    }

    /**
     * Applies the active widget theme to the floating card and bubble.
     */
    private void applyThemeToOverlay() {
        // Called at inflation, on tab switches and after every content refresh, so it must be safe
        // to repeat; each call fully rewrites the colours it touches.
        if (cardView == null) return;
        // Any failure, including theme lookup, is only logged and leaves the previous styling in
        // place.
        try {
            // The theme supplies the colours and backgrounds, while the separate id string only
            // picks the bubble's fill below.
            WidgetScheduleHelper.WidgetTheme theme = WidgetScheduleHelper.getWidgetTheme(this);
            String themeId = WidgetScheduleHelper.getActiveThemeId(this);

            // 1. Card Root
            View cardRoot = cardView.findViewById(R.id.card_root);
            // Background resources are reset on every call, so tab switches and refreshes always
            // redraw with the current theme.
            if (cardRoot != null) {
                cardRoot.setBackgroundResource(theme.cardBgRes);
            }

            // 2. Header texts / Icons
            TextView tvHeaderTitle = cardView.findViewById(R.id.card_header_title);
            if (tvHeaderTitle != null) tvHeaderTitle.setTextColor(theme.textPrimary);

            TextView tvHeaderSub = cardView.findViewById(R.id.card_header_subtitle);
            if (tvHeaderSub != null) tvHeaderSub.setTextColor(theme.textSecondary);

            TextView btnRefresh = cardView.findViewById(R.id.card_btn_refresh);
            if (btnRefresh != null) btnRefresh.setTextColor(theme.textAccent);

            TextView btnClose = cardView.findViewById(R.id.card_btn_close);
            if (btnClose != null) btnClose.setTextColor(theme.textSecondary);

            // 3. Weather Item
            View weatherContainer = cardView.findViewById(R.id.card_weather_container);
            if (weatherContainer != null) {
                weatherContainer.setBackgroundResource(theme.itemBgRes);
            }
            TextView tvTemp = cardView.findViewById(R.id.card_weather_temp);
            if (tvTemp != null) tvTemp.setTextColor(theme.textAccent);

            TextView tvCond = cardView.findViewById(R.id.card_weather_cond);
            if (tvCond != null) tvCond.setTextColor(theme.textPrimary);

            TextView tvWeatherSub = cardView.findViewById(R.id.card_weather_subtext);
            if (tvWeatherSub != null) tvWeatherSub.setTextColor(theme.textSecondary);

            // 4. Tabs
            TextView tabClasses = cardView.findViewById(R.id.card_tab_classes);
            TextView tabTasks = cardView.findViewById(R.id.card_tab_tasks);
            if (tabClasses != null && tabTasks != null) {
                // The selected tab gets the button background and accent text; the other gets the
                // badge background and secondary text.
                if (isTasksTabSelected) {
                    tabTasks.setBackgroundResource(theme.btnBgRes); // Active tab
                    tabTasks.setTextColor(theme.textAccent);
                    tabClasses.setBackgroundResource(theme.badgeBgRes); // Unselected tab
                    tabClasses.setTextColor(theme.textSecondary);
                } else {
                    tabClasses.setBackgroundResource(theme.btnBgRes); // Active tab
                    tabClasses.setTextColor(theme.textAccent);
                    tabTasks.setBackgroundResource(theme.badgeBgRes); // Unselected tab
                    tabTasks.setTextColor(theme.textSecondary);
                }
            }

            // 5. Classes Section
            View sectionClasses = cardView.findViewById(R.id.card_classes_section);
            if (sectionClasses != null) {
                sectionClasses.setBackgroundResource(theme.itemBgRes);
            }
            TextView tvSubject = cardView.findViewById(R.id.card_class_subject);
            if (tvSubject != null) tvSubject.setTextColor(theme.textPrimary);
            TextView tvMeta = cardView.findViewById(R.id.card_class_meta);
            if (tvMeta != null) tvMeta.setTextColor(theme.textSecondary);

            // 6. Tasks Section
            View sectionTasks = cardView.findViewById(R.id.card_tasks_section);
            if (sectionTasks != null) {
                sectionTasks.setBackgroundResource(theme.itemBgRes);
            }
            TextView tvTaskTitle = cardView.findViewById(R.id.card_task_title);
            if (tvTaskTitle != null) tvTaskTitle.setTextColor(theme.textPrimary);
            TextView tvTaskMeta = cardView.findViewById(R.id.card_task_meta);
            if (tvTaskMeta != null) tvTaskMeta.setTextColor(theme.textSecondary);

            // 7. Quick Actions Row Buttons
            Button btnOpenApp = cardView.findViewById(R.id.card_btn_open_app);
            if (btnOpenApp != null) {
                btnOpenApp.setBackgroundResource(theme.btnBgRes);
                btnOpenApp.setTextColor(theme.btnTextColor);
            }
            TextView btnTimetable = cardView.findViewById(R.id.card_action_timetable);
            if (btnTimetable != null) {
                btnTimetable.setBackgroundResource(theme.btnBgRes);
                btnTimetable.setTextColor(theme.btnTextColor);
            }
            TextView btnBus = cardView.findViewById(R.id.card_action_bus);
            if (btnBus != null) {
                btnBus.setBackgroundResource(theme.btnBgRes);
                // Unlike the first two shortcuts, bus and tasks use the accent colour rather than
                // the button text colour.
                btnBus.setTextColor(theme.textAccent);
            }
            TextView btnTasksAction = cardView.findViewById(R.id.card_action_tasks);
            if (btnTasksAction != null) {
                btnTasksAction.setBackgroundResource(theme.btnBgRes);
                btnTasksAction.setTextColor(theme.textAccent);
            }

            // 8. Bubble background and accent ring
            if (bubbleView != null) {
                // A new oval drawable is built on each pass rather than editing the existing
                // background.
                View bubbleRoot = bubbleView.findViewById(R.id.bubble_root);
                if (bubbleRoot != null) {
                    GradientDrawable gd = new GradientDrawable();
                    gd.setShape(GradientDrawable.OVAL);
                    int bubbleBgColor;
                    // Unknown or missing theme ids fall through to the default fill.
                    if ("light".equals(themeId)) {
                        bubbleBgColor = Color.WHITE;
                    } else if ("oled".equals(themeId)) {
                        bubbleBgColor = Color.BLACK;
                    } else if ("emerald".equals(themeId)) {
                        bubbleBgColor = 0xFF064E3B; // Dark Green
                    } else if ("violet".equals(themeId)) {
                        bubbleBgColor = 0xFF2E1065; // Dark Purple
                    } else {
                        bubbleBgColor = 0xFF18181B; // Charcoal dark (default)
                    }
                    gd.setColor(bubbleBgColor);
                    // The 2 dp ring always uses the theme's accent colour, whatever fill was
                    // chosen.
                    gd.setStroke(dpToPx(2), theme.textAccent);
                    bubbleRoot.setBackground(gd);
                }
            }
        } catch (Exception e) {
            // Errors only go to the log.
            e.printStackTrace();
        }
    }

    /**
     * Opens MainActivity, optionally naming a tab and an action in extras; callers collapse the
     * card first.
     */
    private void startApp(String targetTab, String targetAction) {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required when starting an activity from a service; CLEAR_TOP with
            // SINGLE_TOP brings an existing MainActivity forward and hands it the new intent
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (targetTab != null) {
                intent.putExtra("target_tab", targetTab);
            }
            if (targetAction != null) {
                intent.putExtra("target_action", targetAction);
            }
            startActivity(intent);
        } catch (Exception e) {
            // Safe launch fallback
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The fallback uses the package's launcher intent and carries only the tab extra, not
            // the action.
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (targetTab != null) {
                    launchIntent.putExtra("target_tab", targetTab);
                }
                startActivity(launchIntent);
            }
        }
    }

    // ── Periodic auto-refresh of the expanded card ──
    private final Handler autoUpdateHandler = new Handler(Looper.getMainLooper());
    /**
     * The handler and these fields are initialised at construction, before onCreate runs, so
     * onCreate can post to them.
     */
    private final long AUTO_UPDATE_INTERVAL_MS = 30000; // 30 Sec refresh loop

    /**
     * Refreshes the card only while it is open, but keeps rescheduling itself every 30 seconds
     * until sIsRunning turns false.
     */
    private final Runnable autoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (sIsRunning) {
                if (isCardExpanded && cardView != null) {
                    updateCardContent();
                }
                // Re-posting from inside run() is what makes the loop continue; onDestroy also
                // clears the queue so none outlives the service.
                autoUpdateHandler.postDelayed(this, AUTO_UPDATE_INTERVAL_MS);
            }
        }
    };

    // ── UTILS HELPER ──

    private void vibrate(long ms) {
        // The vibrator is fetched lazily once; any failure is ignored so haptics never break a
        // gesture.
        try {
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // Android 8 and later take a one-shot effect at default strength; older versions
                // use the plain duration call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(ms);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Returns screen size in pixels for placement maths; on Android 11 and later only width,
     * height and density are filled.
     */
    private DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The current window bounds cover the whole window area, so system bars are
                // included in these sizes.
                WindowMetrics wm = windowManager.getCurrentWindowMetrics();
                android.graphics.Rect bounds = wm.getBounds();
                metrics.widthPixels = bounds.width();
                metrics.heightPixels = bounds.height();
                metrics.density = getResources().getDisplayMetrics().density;
                return metrics;
            } catch (Exception e) {}
        }
        // Also used when the newer call throws on Android 11 and later.
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Converts using the resources' density and truncates, so at density 2.75 a 58 dp size becomes
     * 159 px, not 160.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()
        );
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only when missing, so repeated service starts do not recreate it; low
            // importance keeps it silent.
            if (nm != null && nm.getNotificationChannel(OVERLAY_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                        OVERLAY_CHANNEL_ID,
                        "Eagle Companion Overlay",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("System-wide floating student companion status");
                channel.setShowBadge(false);
                nm.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Below Android 12, restart the service when the app task is removed while the overlay is marked active
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Only below Android 12 is the service restarted when the app's task is removed; on
            // newer versions nothing happens here.
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                boolean isActive = prefs.getBoolean(PREF_IS_ACTIVE, false);
                // The flag is still true here because onDestroy, which clears it, has not run yet.
                if (isActive) {
                    Intent restartServiceIntent = new Intent(getApplicationContext(), EagleOverlayService.class);
                    restartServiceIntent.setAction(ACTION_START);
                    restartServiceIntent.setPackage(getPackageName());
                    
                    // Android 8 and later need the foreground-start variant; onStartCommand must
                    // then call startForeground, which it does when the overlay permission is
                    // granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(restartServiceIntent);
                    } else {
                        startService(restartServiceIntent);
                    }
                }
            } catch (Exception e) {}
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Stopping the refresh loop and clearing sIsRunning first keeps any queued refresh from
        // touching views being removed.
        autoUpdateHandler.removeCallbacksAndMessages(null);
        sIsRunning = false;
        isCardExpanded = false; 
        
        // Clearing the flag stops a later onTaskRemoved from restarting a service that was closed
        // on purpose.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_IS_ACTIVE, false).apply();

        // A running snap would otherwise keep calling updateViewLayout on a bubble about to be
        // removed.
        if (activeSnapAnimator != null) {
            activeSnapAnimator.cancel();
            activeSnapAnimator = null;
        }

        // Cancel all view animations before removing the views
        if (cardView != null) {
            // Cancelling stops animations still running on these views, such as a collapse fade or
            // the dismiss shrink, before their windows are removed.
            cardView.animate().cancel();
        }
        if (bubbleView != null) {
            bubbleView.animate().cancel();
        }
        if (dismissView != null) {
            dismissView.animate().cancel();
        }

        // Immediate removal detaches the windows before the service finishes; each removal is
        // guarded so one failure does not block the others.
        if (windowManager != null) {
            if (cardView != null && cardView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(cardView); } catch (Exception e) {}
            }
            if (bubbleView != null && bubbleView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(bubbleView); } catch (Exception e) {}
            }
            if (dismissView != null && dismissView.isAttachedToWindow()) {
                try { windowManager.removeViewImmediate(dismissView); } catch (Exception e) {}
            }
        }
        // Nulling the views makes later checks on them, such as in the refresh path, return early.
        cardView = null;
        bubbleView = null;
        dismissView = null;

        // Removes the foreground notification; the cancel below also clears it when it was only
        // posted through the notify fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(OVERLAY_NOTIFICATION_ID);
        }

        super.onDestroy();
    }
}
