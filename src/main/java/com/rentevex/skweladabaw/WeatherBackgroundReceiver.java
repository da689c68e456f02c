/*
 * Keeps a WorkManager-based weather check running, and on each run fetches current conditions,
 * caches them and posts heat or rain notifications. A broadcast to onReceive, or a direct call to
 * scheduleWeatherWork, first removes any leftover AlarmManager alarm. It then either cancels the
 * unique periodic work when alerts are off, or enqueues it, adding a one-shot run when the check
 * action arrives. WeatherSyncWorker calls evaluateWeatherAndNotify, which reads the enabled flag
 * again, writes the response to a cache preference file and uses a second preference file to
 * remember when each alert type last fired. onReceive, scheduleWeatherWork and
 * evaluateWeatherAndNotify each re-read the enabled flag, so turning alerts off cancels the work
 * at the next of these calls.
 */
package com.rentevex.skweladabaw;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class WeatherBackgroundReceiver extends BroadcastReceiver {
    private static final String TAG = "WeatherBackgroundRcvr";
    public static final String ACTION_WEATHER_CHECK = "com.rentevex.skweladabaw.ACTION_WEATHER_CHECK";
    /**
     * Twenty minutes stays above WorkManager's 15-minute minimum for periodic work; a smaller
     * value would be raised to that minimum.
     */
    public static final long INTERVAL_MINUTES = 20; // Periodic weather checks every 20 minutes
    /**
     * Fixed IDs mean a new heat or rain alert replaces the previous one of the same kind in the
     * notification shade; they also serve as the request codes of the tap PendingIntents.
     */
    public static final int NOTIF_HEAT_ID = 95001;
    public static final int NOTIF_RAIN_ID = 95002;
    /**
     * Channel created by ensureNotificationChannel and used by each notification built in
     * sendWeatherNotification.
     */
    public static final String CHANNEL_ID = "skweladabaw_weather";
    /**
     * Name under which the periodic request is enqueued and cancelled; scheduling and cancelling
     * must use the same string to reach the same work.
     */
    private static final String UNIQUE_WEATHER_WORK = "skweladabaw_weather_periodic_work";

    private static final String WEATHER_URL = "https://weather-backend.example/api/weather.php";

    /**
     * The flag is stored as a string and defaults to enabled: a missing key reads as "true", and
     * only a value equal to "false" ignoring case turns alerts off, so "FALSE" disables while "no"
     * or "0" still enables. A null context counts as disabled.
     */
    public static boolean areWeatherAlertsEnabled(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences("SkwelaWidgetPrefs", Context.MODE_PRIVATE);
        String val = prefs.getString("skweladabaw_weather_alerts_enabled", "true");
        return !"false".equalsIgnoreCase(val);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        // The application context outlives this broadcast, and it is the one handed to WorkManager
        // and the preference files.
        final Context appContext = context.getApplicationContext();
        final String action = (intent != null) ? intent.getAction() : null;
        Log.d(TAG, "WeatherBackgroundReceiver triggered with action: " + action);
        // Runs before the enabled check so an old alarm is removed whether alerts are on or off.
        cancelLegacyAlarm(appContext);

        // If alerts are disabled, cancel all background weather work
        if (!areWeatherAlertsEnabled(appContext)) {
            cancelWeatherWork(appContext);
            return;
        }

        // Schedule/renew periodic background work
        scheduleWeatherWork(appContext);

        // If an immediate one-time check is requested, run it asynchronously via WeatherSyncWorker
        if (ACTION_WEATHER_CHECK.equals(action)) {
            try {
                Constraints workerConstraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();
                // The one-shot request has no unique name, so each check broadcast enqueues
                // another run that waits for a connected network alongside the periodic work.
                OneTimeWorkRequest oneTimeWork = new OneTimeWorkRequest.Builder(WeatherSyncWorker.class)
                        .setConstraints(workerConstraints)
                        .build();
                WorkManager.getInstance(appContext).enqueue(oneTimeWork);
            } catch (Exception e) {
                Log.w(TAG, "Failed to enqueue one-time weather check", e);
            }
        }
    }

    /**
     * Looks up the alarm PendingIntent with FLAG_NO_CREATE, which returns null instead of creating
     * one when none exists, so the call does nothing when no alarm is registered. A match needs
     * the same component, action and request code; any failure is swallowed.
     */
    public static void cancelLegacyAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            Intent intent = new Intent(context, WeatherBackgroundReceiver.class);
            intent.setAction(ACTION_WEATHER_CHECK);
            PendingIntent pi = PendingIntent.getBroadcast(context, LEGACY_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) {
                alarmManager.cancel(pi);
                // Cancelling the PendingIntent itself, as well as the alarm, means a later
                // FLAG_NO_CREATE lookup finds nothing.
                pi.cancel();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The lookup in cancelLegacyAlarm only matches a PendingIntent created with this same request
     * code.
     */
    private static final int LEGACY_ALARM_REQUEST_CODE = 7788;

    /**
     * Repeats the legacy-alarm cleanup and enabled check done in onReceive, so it can be called
     * directly without going through a broadcast.
     */
    public static void scheduleWeatherWork(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        cancelLegacyAlarm(appContext);

        if (!areWeatherAlertsEnabled(appContext)) {
            cancelWeatherWork(appContext);
            return;
        }

        try {
            Constraints workerConstraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // Each period's run is held until the CONNECTED constraint is met, so time spent
            // offline defers the check rather than failing it.
            PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(
                    WeatherSyncWorker.class,
                    INTERVAL_MINUTES,
                    TimeUnit.MINUTES,
                    5, // Flex window: run anytime between 15m and 20m
                    TimeUnit.MINUTES
            )
                    .setConstraints(workerConstraints)
                    .build();

            // KEEP leaves already-enqueued work untouched, so calling this on every broadcast does
            // not restart the 20-minute clock; it also means a changed interval or constraint only
            // takes effect after cancelWeatherWork has removed the existing work.
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                    UNIQUE_WEATHER_WORK,
                    ExistingPeriodicWorkPolicy.KEEP,
                    periodicWork
            );
            Log.d(TAG, "Scheduled WorkManager periodic weather check (" + INTERVAL_MINUTES + "m)");
        } catch (Exception e) {
            Log.w(TAG, "Failed to schedule WorkManager weather work", e);
        }
    }

    /**
     * Removes the legacy alarm and the unique periodic work. One-shot requests from onReceive are
     * not reached by cancelUniqueWork, but they end early once WeatherSyncWorker sees alerts
     * disabled.
     */
    public static void cancelWeatherWork(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        cancelLegacyAlarm(appContext);
        try {
            WorkManager.getInstance(appContext).cancelUniqueWork(UNIQUE_WEATHER_WORK);
            Log.d(TAG, "Cancelled WorkManager periodic weather work");
        } catch (Exception e) {
            Log.w(TAG, "Failed to cancel WorkManager weather work", e);
        }
    }

    /**
     * Delegates to scheduleWeatherWork, whose periodic request decides when checks run.
     */
    public static void scheduleNextWeatherAlarm(Context context, long triggerAtMillis) {
        scheduleWeatherWork(context);
    }

    /**
     * Fetches live weather JSON, evaluates custom Davao-specific
     * Heat Index and Rain condition thresholds, and pushes warning notifications with cooldowns.
     * Returns true if the check executed successfully (even if no notifications were dispatched).
     */
    public static boolean evaluateWeatherAndNotify(Context context) {
        // Returning true here lets the worker report success instead of retrying while alerts are
        // off.
        if (!areWeatherAlertsEnabled(context)) {
            cancelWeatherWork(context);
            return true;
        }

        HttpURLConnection conn = null;
        try {
            // A JVM system property named skweladabaw.weather.url replaces the built-in endpoint
            // when it is set.
            URL url = new URL(System.getProperty("skweladabaw.weather.url", WEATHER_URL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Ten seconds each for connecting and for reading, so a stalled server ends in an
            // exception and a false result rather than holding the worker indefinitely.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "SkwelaDabaw-Android-Service");
            conn.setRequestProperty("Accept", "application/json");

            int code = conn.getResponseCode();
            // Any status other than 200 returns false, which WeatherSyncWorker turns into a retry.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Weather API returned HTTP code: " + code);
                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            // Lines are joined without separators; JSON does not depend on line breaks, so parsing
            // is unaffected.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String jsonStr = response.toString();
            JSONObject json = new JSONObject(jsonStr);
            JSONObject current = json.optJSONObject("current");
            // A response without a "current" object still counts as a completed check: nothing is
            // cached and no alert fires.
            if (current == null) return true;

            // Each reading falls back along a chain of keys: temp comes from "temp", else
            // "temperature", else 30.0; the heat index from "heatIndex", else
            // "apparentTemperature", else temp itself. A payload holding only "temperature": 33
            // yields temp 33 and heat index 33.
            double temp = current.has("temp") ? current.optDouble("temp") : current.optDouble("temperature", 30.0);
            double heatIndex = current.has("heatIndex") ? current.optDouble("heatIndex") : current.optDouble("apparentTemperature", temp);
            double precipitation = current.optDouble("precipitation", 0.0);
            String condition = current.optString("condition", "Partly Cloudy");

            JSONObject advisory = json.optJSONObject("advisory");
            // The alert uses the larger of the current heat index and the advisory's daily
            // maximum: a current 38 with todayHeatMax 41 gives 41, which clears the 40 threshold
            // below.
            double todayHeatMax = heatIndex;
            boolean isRainImminent = false;
            int maxUpcomingRainProb = 0;

            if (advisory != null) {
                if (advisory.has("todayHeatMax")) {
                    todayHeatMax = Math.max(heatIndex, advisory.optDouble("todayHeatMax"));
                }
                isRainImminent = advisory.optBoolean("isRainImminent", false);
                maxUpcomingRainProb = advisory.optInt("maxUpcomingRainProb", 0);
            }

            // Always cache the latest fetched JSON into local storage/disk cache
            SharedPreferences weatherPrefs = context.getSharedPreferences("skweladabaw_weather_cache", Context.MODE_PRIVATE);
            // All five values go into one editor commit, so the cached JSON, its timestamp and the
            // parsed fields are replaced together.
            weatherPrefs.edit()
                    .putString("cached_weather_json", jsonStr)
                    .putLong("cached_weather_time", System.currentTimeMillis())
                    .putFloat("last_temp", (float) temp)
                    .putFloat("last_heat_index", (float) heatIndex)
                    .putString("last_condition", condition)
                    .apply();

            // Abort notification dispatch if user toggled off background alerts
            if (!areWeatherAlertsEnabled(context)) {
                // Checked again after the network call so that a toggle made while the request was
                // in flight stops alerts; the cache above is still refreshed.
                Log.d(TAG, "Weather alerts disabled by user preference, skipping notification evaluation");
                cancelWeatherWork(context);
                return true;
            }

            SharedPreferences notifPrefs = context.getSharedPreferences("skwela_weather_alerts_prefs", Context.MODE_PRIVATE);
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // The hour and the date string both use the device's default time zone, so the alert
            // windows and the daily cooldown reset follow local time.
            int currentHour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            String currentDateStr = sdf.format(new java.util.Date());

            // The channel must exist before notify, since on Android 8 and later a notification
            // posted to a missing channel is not shown.
            ensureNotificationChannel(context);

            // --- CHECK 1: HEAT INDEX WARNING (Threshold: >= 40°C) ---
            long lastHeatAlertTime = notifPrefs.getLong("last_heat_alert_ts", 0);
            String lastHeatAlertDate = notifPrefs.getString("last_heat_alert_date", "");
            // The cooldown ends either on a new calendar date or once more than four hours have
            // passed since the last heat alert. Example: an alert at 10:00 blocks a run at 13:30
            // (3.5 hours) but allows one at 14:05 on the same date.
            boolean heatCooldownExpired = !currentDateStr.equals(lastHeatAlertDate) || (System.currentTimeMillis() - lastHeatAlertTime > 4 * 60 * 60 * 1000L);

            // Heat alerts only fire for hours 9 through 15, that is from 09:00 to 15:59 local
            // time.
            if (todayHeatMax >= 40.0 && heatCooldownExpired && (currentHour >= 9 && currentHour <= 15)) {
                // The cooldown is recorded before the notification is built, so it starts even if
                // posting later fails.
                notifPrefs.edit()
                        .putLong("last_heat_alert_ts", System.currentTimeMillis())
                        .putString("last_heat_alert_date", currentDateStr)
                        .apply();

                // Rounds to the nearest whole degree for the title, so 40.4 shows as 40 and 40.5
                // as 41.
                int displayHeat = (int) Math.round(todayHeatMax);
                String heatTitle = "☀️ Davao Heat Alert: " + displayHeat + "°C Heat Index";
                String heatMsg = "Extreme heat advisory in Davao City. Stay hydrated, seek shade, and take extra precaution during campus commutes.";
                sendWeatherNotification(context, NOTIF_HEAT_ID, heatTitle, heatMsg);
            }

            // --- CHECK 2: RAIN/STORM WARNING (Threshold: Precipitation >= 1.0mm, Probability >= 65% or imminent rain) ---
            long lastRainAlertTime = notifPrefs.getLong("last_rain_alert_ts", 0);
            String lastRainAlertDate = notifPrefs.getString("last_rain_alert_date", "");
            // Same rule as the heat cooldown with a three-hour gap: either a new date, or more
            // than three hours since the last rain alert.
            boolean rainCooldownExpired = !currentDateStr.equals(lastRainAlertDate) || (System.currentTimeMillis() - lastRainAlertTime > 3 * 60 * 60 * 1000L); // 3-hour cooldown

            // Any one signal is enough: 0.4 mm of precipitation with a 70% upcoming probability
            // counts as active because 70 is at least 65.
            boolean isRainActive = (precipitation >= 1.0 || maxUpcomingRainProb >= 65 || isRainImminent);

            // Imminent rain bypasses the time window; otherwise rain alerts only fire for hours 12
            // through 18. The 0.4 mm / 70% case at 11:00 therefore sends nothing, while the same
            // data at 12:10 does if the cooldown has expired.
            if (isRainActive && rainCooldownExpired && (isRainImminent || (currentHour >= 12 && currentHour <= 18))) {
                notifPrefs.edit()
                        .putLong("last_rain_alert_ts", System.currentTimeMillis())
                        .putString("last_rain_alert_date", currentDateStr)
                        .apply();

                String rainTitle = "🌧️ Commute Rain Advisory: Thunderstorms Expected";
                String rainMsg = "Rain detected along Davao commuter routes. Pack an umbrella and expect jeepney congestion along Bajada & Roxas.";
                sendWeatherNotification(context, NOTIF_RAIN_ID, rainTitle, rainMsg);
            }

            return true;

        } catch (Exception e) {
            Log.w(TAG, "Failed to fetch and evaluate background weather", e);
            // Parse errors, I/O failures and timeouts all land here and return false, which the
            // worker maps to a retry.
            return false;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early returns inside the
                // try block.
                try { conn.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Does nothing before Android 8, where channels do not exist. An existing channel is left as
     * it is, so changing the name, importance or description here does not alter a channel already
     * present on a device.
     */
    private static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr != null) {
                NotificationChannel channel = mgr.getNotificationChannel(CHANNEL_ID);
                if (channel == null) {
                    channel = new NotificationChannel(
                            CHANNEL_ID,
                            "Davao Weather & Commuter Alerts",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("Real-time Davao heat index and commute rainfall advisories");
                    channel.enableVibration(true);
                    channel.setShowBadge(true);
                    mgr.createNotificationChannel(channel);
                }
            }
        }
    }

    private static void sendWeatherNotification(Context context, int id, String title, String body) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("target_tab", "weather");
            // If MainActivity is already in the task, CLEAR_TOP removes the activities above it
            // and SINGLE_TOP delivers this intent to the existing instance instead of starting a
            // new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Using the notification ID as the request code keeps the heat and rain PendingIntents
            // separate. FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and a
            // mutability flag is required when targeting Android 12 and later.
            PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // getIdentifier returns 0 when the package has no drawable of that name, which
            // triggers the launcher-icon fallback.
            int iconRes = context.getResources().getIdentifier("ic_stat_icon_config_sample", "drawable", context.getPackageName());
            if (iconRes == 0) iconRes = R.mipmap.ic_launcher;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(iconRes)
                    .setColor(0xFF2563EB)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            NotificationManagerCompat.from(context).notify(id, builder.build());
            Log.d(TAG, "Dispatched weather notification ID " + id + ": " + title);
        } catch (SecurityException se) {
            // Posting is refused with a SecurityException when the notification permission is
            // missing. It is logged apart from other failures, and in both cases the weather check
            // still counts as successful.
            Log.w(TAG, "Notification permission not granted", se);
        } catch (Exception e) {
            Log.w(TAG, "Failed to send weather notification", e);
        }
    }
}
