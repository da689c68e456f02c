/*
 * Keeps one persistent, low-priority foreground notification that shows today's current and next
 * class, or a completed or day-off state when there is neither. Start or update intents copy class
 * text and theme choices into a private preferences file, and onStartCommand then builds two
 * custom layouts and promotes the service to the foreground. While running, a receiver for minute
 * ticks, clock or timezone changes and an in-app schedule broadcast recomputes current and next
 * class from a schedule JSON array read from other preference files. It reposts only when a
 * signature string of the displayed values changes. A static instance reference lets other code
 * trigger that refresh, and the stop action, also wired as the notification's delete intent,
 * clears the active flag and removes everything.
 */
package com.rentevex.skweladabaw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Started-only service: state lives in SharedPreferences so a recreated process can rebuild the
 * notification, while per-instance caches (bitmap, parsed schedule, signature) are rebuilt lazily.
 */
public class SkwelaOngoingService extends Service {

    /**
     * onStartCommand treats every action except ACTION_STOP alike, so START, UPDATE and even an
     * intent with no action all store the intent's class extras and redraw.
     */
    public static final String ACTION_START = "com.rentevex.skweladabaw.START_ONGOING_SERVICE";
    public static final String ACTION_UPDATE = "com.rentevex.skweladabaw.UPDATE_ONGOING_SERVICE";
    public static final String ACTION_STOP = "com.rentevex.skweladabaw.STOP_ONGOING_SERVICE";
    
    /**
     * Channel is created once in createNotificationChannel; the same ID is passed to every
     * NotificationCompat.Builder here.
     */
    public static final String ONGOING_CHANNEL_ID = "skweladabaw_ongoing_class";
    /**
     * One ID is shared by startForeground, notify and cancel, so every rebuild replaces the same
     * notification instead of adding another.
     */
    public static final int ONGOING_NOTIFICATION_ID = 88800;

    // Intent extras carrying class details
    public static final String EXTRA_CURRENT_CLASS = "extra_current_class";
    /**
     * The presence of EXTRA_CURRENT_CLASS on an intent decides, in buildRemoteViewsNotification,
     * whether the text comes straight from the intent or from stored preferences.
     */
    public static final String EXTRA_CURRENT_ROOM = "extra_current_room";
    public static final String EXTRA_CURRENT_TIME = "extra_current_time";
    public static final String EXTRA_NEXT_CLASS = "extra_next_class";
    public static final String EXTRA_NEXT_ROOM = "extra_next_room";
    public static final String EXTRA_NEXT_TIME = "extra_next_time";
    public static final String EXTRA_STATUS_STATE = "extra_status_state";
    
    /**
     * Theme extras are written to preferences only when present on the intent, so an update that
     * omits them keeps the earlier theme. Only the theme key is read back when drawing.
     */
    public static final String EXTRA_THEME_KEY = "extra_theme_key";
    public static final String EXTRA_THEME_BG = "extra_theme_bg";
    public static final String EXTRA_THEME_ACCENT = "extra_theme_accent";
    public static final String EXTRA_THEME_BORDER = "extra_theme_border";
    public static final String EXTRA_THEME_TEXT = "extra_theme_text";

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_BODY = "extra_body";
    public static final String EXTRA_SUBTEXT = "extra_subtext";

    // Shared preferences key to store/read class states across process restarts
    private static final String PREFS_NAME = "skweladabaw_ongoing_service_prefs";
    /**
     * True after any start or update intent and false after ACTION_STOP. Readers use different
     * defaults: the tick refresh and onTaskRemoved treat a missing value as inactive,
     * onStartCommand treats it as active.
     */
    private static final String PREF_IS_ACTIVE = "pref_is_active";
    private static final String PREF_CURRENT_CLASS = "pref_current_class";
    private static final String PREF_CURRENT_ROOM = "pref_current_room";
    private static final String PREF_CURRENT_TIME = "pref_current_time";
    private static final String PREF_NEXT_CLASS = "pref_next_class";
    private static final String PREF_NEXT_ROOM = "pref_next_room";
    private static final String PREF_NEXT_TIME = "pref_next_time";
    private static final String PREF_STATUS_STATE = "pref_status_state";
    private static final String PREF_THEME_KEY = "pref_theme_key";
    private static final String PREF_THEME_BG = "pref_theme_bg";
    private static final String PREF_THEME_ACCENT = "pref_theme_accent";
    private static final String PREF_THEME_BORDER = "pref_theme_border";
    private static final String PREF_THEME_TEXT = "pref_theme_text";
    
    /**
     * Set in onCreate and cleared in onDestroy; volatile so a caller on another thread sees the
     * current instance or null.
     */
    private static volatile SkwelaOngoingService sInstance = null;
    /**
     * Non-null means a receiver has been created and registration attempted; this guards against
     * registering twice from onCreate and onStartCommand.
     */
    private BroadcastReceiver timeTickReceiver = null;

    // Cache eagle bitmap to prevent repeated decoding/memory overhead
    private Bitmap cachedEagleIcon = null;

    // Schedule caching to avoid parsing JSON every minute
    private String lastCachedSchedulesJson = null;
    /**
     * Replaced as a whole together with lastCachedSchedulesJson, so the list always corresponds to
     * the JSON text last parsed successfully.
     */
    private List<WidgetScheduleHelper.ScheduleItem> cachedParsedSchedules = new ArrayList<>();

    // Notification signature guard to eliminate redundant notifications
    private String lastNotificationSignature = null;

    /**
     * Reads the volatile field once into a local so a concurrent onDestroy nulling it cannot slip
     * in between the check and the call. When the service is not running this does nothing and
     * starts nothing.
     */
    public static void refreshNotificationFromBackground(Context context) {
        SkwelaOngoingService instance = sInstance;
        if (instance != null) {
            instance.updateNotificationFromLocalSchedule();
        }
    }

    /**
     * Dynamic registration is required because ACTION_TIME_TICK, delivered once a minute, is only
     * sent to receivers registered in code. Each matching broadcast drives
     * updateNotificationFromLocalSchedule on the main thread.
     */
    private void registerTimeTickReceiver() {
        if (timeTickReceiver == null) {
            timeTickReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent is ignored rather than treated as a refresh trigger.
                    if (intent == null) return;
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action) || 
                        Intent.ACTION_TIME_CHANGED.equals(action) || 
                        Intent.ACTION_TIMEZONE_CHANGED.equals(action) || 
                        "com.rentevex.skweladabaw.ACTION_SCHEDULE_WIDGET_UPDATE".equals(action)) {
                        updateNotificationFromLocalSchedule();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction("com.rentevex.skweladabaw.ACTION_SCHEDULE_WIDGET_UPDATE");
            try {
                // Registration failures are swallowed; the service keeps running but then gets no
                // minute-by-minute refreshes.
                ContextCompat.registerReceiver(this, timeTickReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Resetting the field lets a later registerTimeTickReceiver call create and register a fresh
     * receiver after a stop.
     */
    private void unregisterTimeTickReceiver() {
        if (timeTickReceiver != null) {
            try {
                unregisterReceiver(timeTickReceiver);
            } catch (Exception ignored) {}
            timeTickReceiver = null;
        }
    }

    /**
     * Tick-driven refresh: it returns early when inactive, recomputes current and next class into
     * preferences, then compares a signature of the displayed values and reposts only on change.
     * Errors are swallowed, leaving the posted notification as it was.
     */
    public void updateNotificationFromLocalSchedule() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (!prefs.getBoolean(PREF_IS_ACTIVE, false)) return;
            // apply() updates the in-memory preferences at once, so the reads just below already
            // see the freshly computed values.
            refreshScheduleFromStorage(prefs);
            // Example: current class Math in R1 at time t, no next class, empty status and no
            // stored theme gives "Math|R1|t|||||midnight". Theme colors other than the key are not
            // part of it, so only a key change forces a repost.
            String sig = prefs.getString(PREF_CURRENT_CLASS, "") + "|" + prefs.getString(PREF_CURRENT_ROOM, "") + "|" + prefs.getString(PREF_CURRENT_TIME, "") +
                         "|" + prefs.getString(PREF_NEXT_CLASS, "") + "|" + prefs.getString(PREF_NEXT_ROOM, "") + "|" + prefs.getString(PREF_NEXT_TIME, "") +
                         "|" + prefs.getString(PREF_STATUS_STATE, "") + "|" + prefs.getString(PREF_THEME_KEY, "midnight");
            if (sig.equals(lastNotificationSignature)) return;
            lastNotificationSignature = sig;
            // Passes a null intent so text comes from preferences, and skips the storage refresh
            // because it ran just above.
            Notification notification = buildRemoteViewsNotification(null, prefs, true);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // notify with the same ID replaces the existing notification's content without calling
            // startForeground again.
            if (nm != null) nm.notify(ONGOING_NOTIFICATION_ID, notification);
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before any notification is built, and the receiver is registered
        // last so no tick can arrive before the instance and channel exist.
        sInstance = this;
        createNotificationChannel();
        purgeLegacyReminderAlerts();
        registerTimeTickReceiver();
    }

    /**
     * Cancels any of this app's active notifications whose ID lies in the range 120000 to 129999
     * inclusive, once per service creation.
     */
    private void purgeLegacyReminderAlerts() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                StatusBarNotification[] active = nm.getActiveNotifications();
                if (active != null) {
                    for (StatusBarNotification sbn : active) {
                        if (sbn != null && sbn.getId() >= 120000 && sbn.getId() < 130000) {
                            nm.cancel(sbn.getId());
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Clearing the caches means a new instance re-decodes the icon, re-parses the schedule
        // and, with a null signature, reposts on its first tick.
        sInstance = null;
        lastNotificationSignature = null;
        lastCachedSchedulesJson = null;
        cachedParsedSchedules.clear();
        cachedEagleIcon = null;
        unregisterTimeTickReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered here as well because onStartCommand can be the first call after the system
        // recreates a sticky service.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        registerTimeTickReceiver();

        if (intent != null) {
            String action = intent.getAction();
            // Stop order: stop listening, mark inactive so refreshes and task-removal restarts do
            // nothing, drop foreground status with its notification, cancel again by ID, stop, and
            // return START_NOT_STICKY so the system does not recreate the service.
            if (ACTION_STOP.equals(action)) {
                unregisterTimeTickReceiver();
                prefs.edit().putBoolean(PREF_IS_ACTIVE, false).apply();
                // STOP_FOREGROUND_REMOVE exists from API 24; older releases use the boolean
                // overload, where true also removes the notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } else {
                    stopForeground(true);
                }
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(ONGOING_NOTIFICATION_ID);
                }
                stopSelf();
                return START_NOT_STICKY;
            }

            // If receiving start/update intent, extract class extras into preferences store
            SharedPreferences.Editor editor = prefs.edit()
                    .putBoolean(PREF_IS_ACTIVE, true)
                    .putString(PREF_CURRENT_CLASS, intent.getStringExtra(EXTRA_CURRENT_CLASS))
                    .putString(PREF_CURRENT_ROOM, intent.getStringExtra(EXTRA_CURRENT_ROOM))
                    .putString(PREF_CURRENT_TIME, intent.getStringExtra(EXTRA_CURRENT_TIME))
                    .putString(PREF_NEXT_CLASS, intent.getStringExtra(EXTRA_NEXT_CLASS))
                    .putString(PREF_NEXT_ROOM, intent.getStringExtra(EXTRA_NEXT_ROOM))
                    .putString(PREF_NEXT_TIME, intent.getStringExtra(EXTRA_NEXT_TIME))
                    .putString(PREF_STATUS_STATE, intent.getStringExtra(EXTRA_STATUS_STATE));

            // The class fields above are overwritten on every non-stop intent even when the extra
            // is absent; getStringExtra then yields null and putString with null removes the key,
            // so later reads fall back to an empty string.
            if (intent.hasExtra(EXTRA_THEME_KEY)) {
                editor.putString(PREF_THEME_KEY, intent.getStringExtra(EXTRA_THEME_KEY));
            }
            if (intent.hasExtra(EXTRA_THEME_BG)) {
                editor.putString(PREF_THEME_BG, intent.getStringExtra(EXTRA_THEME_BG));
            }
            if (intent.hasExtra(EXTRA_THEME_ACCENT)) {
                editor.putString(PREF_THEME_ACCENT, intent.getStringExtra(EXTRA_THEME_ACCENT));
            }
            if (intent.hasExtra(EXTRA_THEME_BORDER)) {
                editor.putString(PREF_THEME_BORDER, intent.getStringExtra(EXTRA_THEME_BORDER));
            }
            if (intent.hasExtra(EXTRA_THEME_TEXT)) {
                editor.putString(PREF_THEME_TEXT, intent.getStringExtra(EXTRA_THEME_TEXT));
            }

            // apply() makes the new values visible to the reads below right away.
            editor.apply();
        }

        // With the default true, a null intent (a sticky restart) continues unless the flag was
        // explicitly stored as false. With a non-null intent the flag was just set to true, so
        // this stop branch applies only to null intents.
        boolean isActive = prefs.getBoolean(PREF_IS_ACTIVE, true);
        if (!isActive && intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Besides the initial build, this makes the next tick repost even if the schedule-derived
        // values match the last signature.
        lastNotificationSignature = null; // reset signature to bypass check for initial build
        // An intent carrying EXTRA_CURRENT_CLASS shows its own values until the next tick, when
        // the storage-derived schedule overwrites them in preferences.
        Notification notification = buildRemoteViewsNotification(intent, prefs, false);

        try {
            // API 34 and later receive an explicit foreground service type; API 29 to 33 use the
            // three-argument overload with type 0; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ONGOING_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ONGOING_NOTIFICATION_ID, notification, 0);
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(ONGOING_NOTIFICATION_ID, notification);
            }
        }

        // START_STICKY lets the system recreate the service with a null intent, which the
        // active-flag check above handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.getBoolean(PREF_IS_ACTIVE, false)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    Intent restartServiceIntent = new Intent(getApplicationContext(), SkwelaOngoingService.class);
                    restartServiceIntent.setAction(ACTION_START);
                    restartServiceIntent.setPackage(getPackageName());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(restartServiceIntent);
                    } else {
                        startService(restartServiceIntent);
                    }
                }
            }
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the channel only if it is absent; on API 26 and later an app cannot raise importance
     * or re-enable sound on an existing channel, so edits here reach only fresh installs or a
     * deleted channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                NotificationChannel channel = nm.getNotificationChannel(ONGOING_CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(
                            ONGOING_CHANNEL_ID,
                            "Persistent Class Status Bar",
                            NotificationManager.IMPORTANCE_LOW
                    );
                    channel.setDescription("Ongoing student schedule showing current and next lectures");
                    channel.setShowBadge(false);
                    channel.enableVibration(false);
                    channel.setSound(null, null);
                    nm.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Builds the notification in steps: pick a text source, choose one of four display states, map
     * the theme key to drawables and colors, fill a compact and an expanded RemoteViews, wire tab
     * shortcuts, content and delete intents, then attach the cached large icon. skipStorageRefresh
     * lets callers that already refreshed avoid recomputing.
     */
    private Notification buildRemoteViewsNotification(Intent intent, SharedPreferences prefs, boolean skipStorageRefresh) {
        String currentClass, currentRoom, currentTime, nextClass, nextRoom, nextTime, statusState;

        // Intent extras win only when the current-class extra is present; otherwise values come
        // from preferences, refreshed from the schedule first unless skipped.
        if (intent != null && intent.hasExtra(EXTRA_CURRENT_CLASS)) {
            currentClass = intent.getStringExtra(EXTRA_CURRENT_CLASS);
            currentRoom = intent.getStringExtra(EXTRA_CURRENT_ROOM);
            currentTime = intent.getStringExtra(EXTRA_CURRENT_TIME);
            nextClass = intent.getStringExtra(EXTRA_NEXT_CLASS);
            nextRoom = intent.getStringExtra(EXTRA_NEXT_ROOM);
            nextTime = intent.getStringExtra(EXTRA_NEXT_TIME);
            statusState = intent.getStringExtra(EXTRA_STATUS_STATE);
        } else {
            if (!skipStorageRefresh) {
                refreshScheduleFromStorage(prefs);
            }
            currentClass = prefs.getString(PREF_CURRENT_CLASS, "");
            currentRoom = prefs.getString(PREF_CURRENT_ROOM, "");
            currentTime = prefs.getString(PREF_CURRENT_TIME, "");
            nextClass = prefs.getString(PREF_NEXT_CLASS, "");
            nextRoom = prefs.getString(PREF_NEXT_ROOM, "");
            nextTime = prefs.getString(PREF_NEXT_TIME, "");
            statusState = prefs.getString(PREF_STATUS_STATE, "");
        }

        // Whitespace-only names count as absent, exactly like null or empty.
        boolean hasCurrent = currentClass != null && !currentClass.trim().isEmpty();
        boolean hasNext = nextClass != null && !nextClass.trim().isEmpty();

        String currentBadge, currentSubject, currentMeta;
        String nextBadge, nextSubject, nextMeta, nextDetails, nextTimeLabelText;
        String statusPill;

        // State choice: a current class gives IN SESSION, with the lower card showing the next
        // class or a final-class message; only a next class gives UPCOMING with that class on top;
        // neither plus status "done" gives ALL DONE; everything else, including status "empty",
        // gives DAY OFF.
        if (hasCurrent) {
            currentBadge = "CURRENT CLASS";
            currentSubject = currentClass.trim();
            statusPill = "IN SESSION";

            StringBuilder curMeta = new StringBuilder();
            // Example: room blank and time "T" gives "Campus Room • T"; with the time also blank,
            // just "Campus Room".
            if (currentRoom != null && !currentRoom.trim().isEmpty()) {
                curMeta.append(currentRoom.trim());
            } else {
                curMeta.append("Campus Room");
            }
            if (currentTime != null && !currentTime.trim().isEmpty()) {
                curMeta.append(" • ").append(currentTime.trim());
            }
            currentMeta = curMeta.toString();

            if (hasNext) {
                nextBadge = "NEXT CLASS";
                // The label becomes "Starts at T" when a next time exists, otherwise a generic
                // upcoming text.
                nextTimeLabelText = nextTime != null && !nextTime.trim().isEmpty() ? "Starts at " + nextTime.trim() : "Upcoming Lecture";
                nextSubject = nextClass.trim();
                
                // Compact details include the subject because the compact view has no separate
                // next-subject field. Example: subject P, room B2, time T gives "P • B2 • T",
                // while nextMeta below is "B2 • T".
                StringBuilder nextDetailsBuilder = new StringBuilder(nextClass.trim());
                if (nextRoom != null && !nextRoom.trim().isEmpty()) {
                    nextDetailsBuilder.append(" • ").append(nextRoom.trim());
                }
                if (nextTime != null && !nextTime.trim().isEmpty()) {
                    nextDetailsBuilder.append(" • ").append(nextTime.trim());
                }
                nextDetails = nextDetailsBuilder.toString();

                StringBuilder nextMetaBuilder = new StringBuilder();
                if (nextRoom != null && !nextRoom.trim().isEmpty()) {
                    nextMetaBuilder.append(nextRoom.trim());
                } else {
                    nextMetaBuilder.append("Campus Room");
                }
                if (nextTime != null && !nextTime.trim().isEmpty()) {
                    nextMetaBuilder.append(" • ").append(nextTime.trim());
                }
                nextMeta = nextMetaBuilder.toString();
            } else {
                nextBadge = "STATUS";
                nextTimeLabelText = "Final Lecture";
                nextDetails = "Final class for today • Have a safe trip home";
                nextSubject = "Final Class for Today";
                nextMeta = "No more lectures scheduled • Have a safe trip home";
            }
        } else if (hasNext) {
            currentBadge = "NEXT CLASS";
            currentSubject = nextClass.trim();
            statusPill = "UPCOMING";

            StringBuilder curMeta = new StringBuilder();
            if (nextRoom != null && !nextRoom.trim().isEmpty()) {
                curMeta.append(nextRoom.trim());
            } else {
                curMeta.append("Campus Room");
            }
            if (nextTime != null && !nextTime.trim().isEmpty()) {
                curMeta.append(" • Starts at ").append(nextTime.trim());
            }
            currentMeta = curMeta.toString();

            nextBadge = "STATUS";
            nextTimeLabelText = "Study Break";
            nextDetails = "No class currently in session • Break time";
            nextSubject = "Upcoming Lecture Today";
            nextMeta = "Prepare materials for " + nextClass.trim();
        } else if ("done".equalsIgnoreCase(statusState)) {
            currentBadge = "COMPLETED";
            currentSubject = "All Classes Completed";
            currentMeta = "All scheduled lectures finished for today";
            statusPill = "ALL DONE";

            nextBadge = "STATUS";
            nextTimeLabelText = "Dismissed";
            nextDetails = "No remaining classes today • Have a safe trip home";
            nextSubject = "Done for the Day";
            nextMeta = "Have a restful evening and safe commute";
        } else {
            currentBadge = "DAY OFF";
            currentSubject = "No Classes Scheduled Today";
            currentMeta = "Free timetable schedule for today";
            statusPill = "DAY OFF";

            nextBadge = "CALENDAR";
            nextTimeLabelText = "Timetable";
            nextDetails = "Check timetable for upcoming week lectures";
            nextSubject = "Enjoy Your Free Time";
            nextMeta = "Review upcoming class schedules and notes";
        }

        // 1. RESOLVE SMALL STATUS ICON (falls back to the launcher icon)
        int iconRes = getResources().getIdentifier("ic_stat_icon_config_sample", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable by that name exists in the package, which
        // selects the launcher icon instead.
        if (iconRes == 0) {
            iconRes = R.mipmap.ic_launcher;
        }

        // 2. COLOR BACKDROP THEME CONFIGURATIONS
        String themeKey = (intent != null && intent.getStringExtra(EXTRA_THEME_KEY) != null)
                ? intent.getStringExtra(EXTRA_THEME_KEY)
                : prefs.getString(PREF_THEME_KEY, "midnight");

        // Midnight drawables are the default, so "midnight", null and any unrecognized key all
        // render the midnight theme.
        int cardBgRes = R.drawable.notification_card_bg_midnight;
        int statusBgRes = R.drawable.notification_current_pill_bg_midnight;
        int nextBgRes = R.drawable.notification_next_container_bg_midnight;

        boolean isLight = false;
        // Key matching ignores case; only nordic is treated as a light background and switches
        // text to dark colors.
        if ("emerald".equalsIgnoreCase(themeKey)) {
            cardBgRes = R.drawable.notification_card_bg_emerald;
            statusBgRes = R.drawable.notification_current_pill_bg_emerald;
            nextBgRes = R.drawable.notification_next_container_bg_emerald;
        } else if ("ocean".equalsIgnoreCase(themeKey)) {
            cardBgRes = R.drawable.notification_card_bg_ocean;
            statusBgRes = R.drawable.notification_current_pill_bg_ocean;
            nextBgRes = R.drawable.notification_next_container_bg_ocean;
        } else if ("sunset".equalsIgnoreCase(themeKey)) {
            cardBgRes = R.drawable.notification_card_bg_sunset;
            statusBgRes = R.drawable.notification_current_pill_bg_sunset;
            nextBgRes = R.drawable.notification_next_container_bg_sunset;
        } else if ("nordic".equalsIgnoreCase(themeKey)) {
            cardBgRes = R.drawable.notification_card_bg_nordic;
            statusBgRes = R.drawable.notification_current_pill_bg_nordic;
            nextBgRes = R.drawable.notification_next_container_bg_nordic;
            isLight = true;
        }

        // Resolve text colors from themes
        int primaryTextColor = isLight ? Color.BLACK : Color.WHITE;
        // Meta text uses a muted gray on either background, and the next-info color is a stronger
        // contrast tone.
        int metaTextColor = isLight ? Color.parseColor("#52525B") : Color.parseColor("#A1A1AA");
        int nextInfoColor = isLight ? Color.parseColor("#18181B") : Color.parseColor("#D4D4D8");
        // Badge text stays white in every theme because it sits on the colored pill drawable.
        int statusButtonTextColor = Color.WHITE;

        // 3. COMPOSE COMPACT COLLAPSED VIEW
        RemoteViews compactRemoteView = new RemoteViews(getPackageName(), R.layout.notification_class_compact);

        // setInt with "setBackgroundResource" invokes that view method by name when the
        // notification is inflated in the system UI process.
        compactRemoteView.setInt(R.id.notif_root, "setBackgroundResource", cardBgRes);
        compactRemoteView.setInt(R.id.notif_current_badge, "setBackgroundResource", statusBgRes);
        compactRemoteView.setInt(R.id.notif_next_container, "setBackgroundResource", nextBgRes);

        compactRemoteView.setTextViewText(R.id.notif_current_badge, currentBadge);
        compactRemoteView.setTextColor(R.id.notif_current_badge, statusButtonTextColor);
        compactRemoteView.setTextViewText(R.id.notif_current_subject, currentSubject);
        compactRemoteView.setTextColor(R.id.notif_current_subject, primaryTextColor);
        compactRemoteView.setTextViewText(R.id.notif_current_meta, currentMeta);
        compactRemoteView.setTextColor(R.id.notif_current_meta, metaTextColor);

        // The compact next badge gets no explicit color, so it keeps the color defined in its
        // layout.
        compactRemoteView.setTextViewText(R.id.notif_next_badge, nextBadge);
        compactRemoteView.setTextViewText(R.id.notif_next_details, nextDetails);
        compactRemoteView.setTextColor(R.id.notif_next_details, nextInfoColor);

        // 4. COMPOSE EXPANDED LARGE VIEW
        RemoteViews largeRemoteView = new RemoteViews(getPackageName(), R.layout.notification_class_expanded);

        largeRemoteView.setInt(R.id.notif_expanded_root, "setBackgroundResource", cardBgRes);
        largeRemoteView.setInt(R.id.notif_expanded_status_badge, "setBackgroundResource", statusBgRes);

        // The expanded badge shows the status pill text, such as IN SESSION, while the compact
        // badge shows the current-card label.
        largeRemoteView.setTextViewText(R.id.notif_expanded_status_badge, statusPill);
        largeRemoteView.setTextColor(R.id.notif_expanded_status_badge, statusButtonTextColor);

        // Enlarged Container A = Current layout (current time layout)
        largeRemoteView.setTextViewText(R.id.notif_expanded_current_label, currentBadge);
        largeRemoteView.setTextViewText(R.id.notif_expanded_current_subject, currentSubject);
        largeRemoteView.setTextColor(R.id.notif_expanded_current_subject, primaryTextColor);
        largeRemoteView.setTextViewText(R.id.notif_expanded_current_meta, currentMeta);
        largeRemoteView.setTextColor(R.id.notif_expanded_current_meta, metaTextColor);

        // Enlarged Container B = Next subject layout (next subject layout)
        largeRemoteView.setTextViewText(R.id.notif_expanded_next_badge, nextBadge);
        largeRemoteView.setTextViewText(R.id.notif_expanded_next_time_label, nextTimeLabelText);
        largeRemoteView.setTextViewText(R.id.notif_expanded_next_subject, nextSubject);
        largeRemoteView.setTextColor(R.id.notif_expanded_next_subject, primaryTextColor);
        largeRemoteView.setTextViewText(R.id.notif_expanded_next_meta, nextMeta);
        largeRemoteView.setTextColor(R.id.notif_expanded_next_meta, metaTextColor);

        // 5. WIRE SHORTCUT ACTIONS WITH DISTINCT REQUEST CODES
        PendingIntent piSched = createTabPendingIntent("schedule", 1001);
        PendingIntent piBus = createTabPendingIntent("dcbus", 1002);
        PendingIntent piTasks = createTabPendingIntent("tasks", 1003);
        PendingIntent piChat = createTabPendingIntent("chat", 1004);

        // Both layouts share the same four PendingIntent objects, so each shortcut behaves
        // identically whether the notification is collapsed or expanded.
        compactRemoteView.setOnClickPendingIntent(R.id.notif_action_schedule, piSched);
        compactRemoteView.setOnClickPendingIntent(R.id.notif_action_bus, piBus);
        compactRemoteView.setOnClickPendingIntent(R.id.notif_action_tasks, piTasks);
        compactRemoteView.setOnClickPendingIntent(R.id.notif_action_chat, piChat);

        largeRemoteView.setOnClickPendingIntent(R.id.notif_expanded_action_schedule, piSched);
        largeRemoteView.setOnClickPendingIntent(R.id.notif_expanded_action_bus, piBus);
        largeRemoteView.setOnClickPendingIntent(R.id.notif_expanded_action_tasks, piTasks);
        largeRemoteView.setOnClickPendingIntent(R.id.notif_expanded_action_chat, piChat);

        // 6. CONTENT INTENT & DISMISSAL INTENT DEFAULTS
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // SINGLE_TOP with CLEAR_TOP brings an existing activity forward instead of stacking a new
        // one. Without a launch intent the content intent stays null and tapping the body does
        // nothing.
        if (launchIntent != null) {
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 88800 differs from the tab codes 1001 to 1004, and this intent carries no
        // data URI, so it never matches a shortcut.
        PendingIntent contentIntent = (launchIntent != null)
                ? PendingIntent.getActivity(this, ONGOING_NOTIFICATION_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : null;

        // Dismissing the notification delivers ACTION_STOP to onStartCommand, which runs the full
        // stop path. FLAG_IMMUTABLE is required when targeting API 31 or later.
        Intent deleteIntent = new Intent(this, SkwelaOngoingService.class);
        deleteIntent.setAction(ACTION_STOP);
        PendingIntent deletePendingIntent = PendingIntent.getService(this, 999, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce keeps the per-minute notify calls from re-alerting, and
        // DecoratedCustomViewStyle wraps both custom layouts in the system's standard header.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ONGOING_CHANNEL_ID)
                .setSmallIcon(iconRes)
                .setCustomContentView(compactRemoteView)
                .setCustomBigContentView(largeRemoteView)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentIntent(contentIntent)
                .setDeleteIntent(deletePendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Attach the cached eagle icon as the large icon
        try {
            // Decoded at most once per service instance and reused across rebuilds. decodeResource
            // returns null when the resource cannot be decoded as a bitmap, in which case no large
            // icon is set.
            if (cachedEagleIcon == null) {
                cachedEagleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_eagle_buddy);
            }
            if (cachedEagleIcon != null) {
                builder.setLargeIcon(cachedEagleIcon);
            }
        } catch (Exception ignored) {}

        Notification notification = builder.build();
        // Guarantees the ongoing flag on the final Notification object regardless of what the
        // builder produced.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    private PendingIntent createTabPendingIntent(String targetTab, int requestCode) {
        Intent tabIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (tabIntent == null) {
            tabIntent = new Intent(this, MainActivity.class);
        }
        tabIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tabIntent.putExtra("target_tab", targetTab);
        tabIntent.setData(Uri.parse("skweladabaw://navigate/" + targetTab));
        return PendingIntent.getActivity(this, requestCode, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Recomputes current and next class for the present minute and writes them into this service's
     * preferences. Any exception, including malformed JSON, leaves the previously stored values
     * and caches untouched.
     */
    private void refreshScheduleFromStorage(SharedPreferences prefs) {
        try {
            String jsonStr = null;
            
            SharedPreferences sharedWidget = getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE);
            jsonStr = sharedWidget.getString("all_schedules_json", null);
            
            // Sources are tried in a fixed order and the first non-blank string wins; later files
            // are read only when earlier ones are missing or blank.
            if (jsonStr == null || jsonStr.trim().isEmpty()) {
                SharedPreferences capPrefs = getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
                jsonStr = capPrefs.getString("all_schedules_json", null);
            }
            
            if (jsonStr == null || jsonStr.trim().isEmpty()) {
                SharedPreferences customPrefs = getSharedPreferences("SkwelaDabawWidgets", Context.MODE_PRIVATE);
                jsonStr = customPrefs.getString("all_schedules_json", null);
            }
            
            // With no schedule anywhere, all class fields are blanked and status becomes "empty",
            // which the builder shows as DAY OFF.
            if (jsonStr == null || jsonStr.trim().isEmpty()) {
                prefs.edit()
                        .putString(PREF_CURRENT_CLASS, "")
                        .putString(PREF_CURRENT_ROOM, "")
                        .putString(PREF_CURRENT_TIME, "")
                        .putString(PREF_NEXT_CLASS, "")
                        .putString(PREF_NEXT_ROOM, "")
                        .putString(PREF_NEXT_TIME, "")
                        .putString(PREF_STATUS_STATE, "empty")
                        .apply();
                return;
            }

            Calendar cal = Calendar.getInstance();
            // Uses the device's local time. Example: 14:05 gives currentMinutes = 14 * 60 + 5 =
            // 845.
            String currentDayName = WidgetScheduleHelper.getDayName(cal.get(Calendar.DAY_OF_WEEK));
            int currentMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

            // Cache parsed schedules to avoid JSON parsing every minute
            if (lastCachedSchedulesJson == null || !jsonStr.equals(lastCachedSchedulesJson)) {
                // Throws if the text is not a JSON array; the catch below then keeps the old
                // cache.
                JSONArray jsonArray = new JSONArray(jsonStr);
                List<WidgetScheduleHelper.ScheduleItem> parsed = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    WidgetScheduleHelper.ScheduleItem item = new WidgetScheduleHelper.ScheduleItem();
                    item.subjectCode = obj.optString("subjectCode", "");
                    item.subjectName = obj.optString("subjectName", "");
                    item.room = obj.optString("room", "");
                    item.building = obj.optString("building", "");
                    item.startTime = obj.optString("startTime", "");
                    item.endTime = obj.optString("endTime", "");
                    
                    item.startMinutes = WidgetScheduleHelper.parseMinutes(item.startTime);
                    item.endMinutes = WidgetScheduleHelper.parseMinutes(item.endTime);
                    // The camelCase key is preferred, then the snake_case key, then 10. Example:
                    // {"reminder_minutes":5} gives 5.
                    item.reminderMinutes = obj.optInt("reminderMinutes", obj.optInt("reminder_minutes", 10));
                    
                    // Days may be a JSON array or a comma-separated string; a string like "x, y"
                    // becomes ["x", "y"], and a missing or empty value leaves the list empty.
                    JSONArray daysArray = obj.optJSONArray("days");
                    if (daysArray != null) {
                        for (int j = 0; j < daysArray.length(); j++) {
                            item.days.add(daysArray.optString(j));
                        }
                    } else {
                        String daysStr = obj.optString("days", "");
                        if (!daysStr.isEmpty()) {
                            String[] parts = daysStr.split(",");
                            for (String part : parts) {
                                item.days.add(part.trim());
                            }
                        }
                    }
                    parsed.add(item);
                }
                // The list is swapped in before the JSON text is recorded, and only after the
                // whole array parsed, so a mid-array failure never leaves a half-built cache.
                cachedParsedSchedules = parsed;
                lastCachedSchedulesJson = jsonStr;
            }

            List<WidgetScheduleHelper.ScheduleItem> todayClasses = new ArrayList<>();
            for (WidgetScheduleHelper.ScheduleItem item : cachedParsedSchedules) {
                if (WidgetScheduleHelper.matchesDay(item.days, currentDayName)) {
                    todayClasses.add(item);
                }
            }

            // Ascending start order makes the first future item met in the loop below the earliest
            // upcoming class.
            Collections.sort(todayClasses, new Comparator<WidgetScheduleHelper.ScheduleItem>() {
                @Override
                public int compare(WidgetScheduleHelper.ScheduleItem a, WidgetScheduleHelper.ScheduleItem b) {
                    return Integer.compare(a.startMinutes, b.startMinutes);
                }
            });

            WidgetScheduleHelper.ScheduleItem currentClass = null;
            WidgetScheduleHelper.ScheduleItem nextClass = null;

            // Start is inclusive and end exclusive. Example: classes 540–600 and 780–840 at minute
            // 600 give no current class and the 780 class as next. If classes overlap, the
            // later-starting one in the sorted list becomes current.
            for (WidgetScheduleHelper.ScheduleItem item : todayClasses) {
                if (currentMinutes >= item.startMinutes && currentMinutes < item.endMinutes) {
                    currentClass = item;
                } else if (currentMinutes < item.startMinutes) {
                    if (nextClass == null) {
                        nextClass = item;
                    }
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (currentClass != null) {
                // The label is "code • name" when a subject code exists, otherwise the name alone.
                String subject = !currentClass.subjectCode.isEmpty() ? currentClass.subjectCode + " • " + currentClass.subjectName : currentClass.subjectName;
                editor.putString(PREF_CURRENT_CLASS, subject);
                editor.putString(PREF_CURRENT_ROOM, currentClass.room);
                // Current time shows the start-end range, while the next class stores only its
                // start time.
                editor.putString(PREF_CURRENT_TIME, WidgetScheduleHelper.format12Hour(currentClass.startTime) + " - " + WidgetScheduleHelper.format12Hour(currentClass.endTime));
            } else {
                editor.putString(PREF_CURRENT_CLASS, "");
                editor.putString(PREF_CURRENT_ROOM, "");
                editor.putString(PREF_CURRENT_TIME, "");
            }

            if (nextClass != null) {
                String subject = !nextClass.subjectCode.isEmpty() ? nextClass.subjectCode + " • " + nextClass.subjectName : nextClass.subjectName;
                editor.putString(PREF_NEXT_CLASS, subject);
                editor.putString(PREF_NEXT_ROOM, nextClass.room);
                editor.putString(PREF_NEXT_TIME, WidgetScheduleHelper.format12Hour(nextClass.startTime));
                // Status is cleared whenever an upcoming class exists, so a stale "done" cannot
                // survive a newly added later class.
                editor.putString(PREF_STATUS_STATE, "");
            } else {
                editor.putString(PREF_NEXT_CLASS, "");
                editor.putString(PREF_NEXT_ROOM, "");
                editor.putString(PREF_NEXT_TIME, "");
                // "done" means today had classes but none is in session or upcoming; a day with no
                // classes stores an empty status and shows DAY OFF.
                boolean allDone = !todayClasses.isEmpty() && currentClass == null;
                editor.putString(PREF_STATUS_STATE, allDone ? "done" : "");
            }
            // apply() updates the in-memory values immediately, which is what lets callers read
            // the new class fields right after this returns.
            editor.apply();
            
        } catch (Exception ignored) {}
    }
}
