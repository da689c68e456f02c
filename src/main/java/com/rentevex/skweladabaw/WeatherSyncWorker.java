/*
 * Runs the background weather check for WorkManager. After confirming alerts are enabled, it calls
 * WeatherBackgroundReceiver.evaluateWeatherAndNotify, then refreshes the widgets and the ongoing
 * notification, and turns a false result or any exception into a retry.
 */
package com.rentevex.skweladabaw;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class WeatherSyncWorker extends Worker {
    private static final String TAG = "WeatherSyncWorker";

    public WeatherSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            if (!WeatherBackgroundReceiver.areWeatherAlertsEnabled(context)) {
                WeatherBackgroundReceiver.cancelWeatherWork(context);
                // Reported as success so that no retry is scheduled; the periodic work was
                // cancelled on the line above.
                return Result.success();
            }

            // Fetch weather API, update the cache and evaluate alerts in background
            boolean success = WeatherBackgroundReceiver.evaluateWeatherAndNotify(context);

            // Update widgets and ongoing notification
            try {
                // Runs after every evaluation, even a failed one, and its errors never change the
                // worker's result.
                WidgetScheduleHelper.evaluateAndUpdateAllWidgets(context);
                SkwelaOngoingService.refreshNotificationFromBackground(context);
            } catch (Exception ignored) {}

            // retry() has WorkManager run the work again under its backoff policy.
            return success ? Result.success() : Result.retry();
        } catch (Exception e) {
            Log.w(TAG, "Error executing periodic weather work", e);
            return Result.retry();
        }
    }
}
