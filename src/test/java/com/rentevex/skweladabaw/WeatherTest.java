/*
 * Drives the weather alert path end to end under Robolectric. Broadcasts to
 * WeatherBackgroundReceiver enqueue WorkManager work, and a one-time WeatherSyncWorker check is
 * run by marking its constraints met. The worker fetches readings from a local HTTP server process
 * whose URL is passed through a system property. The test WorkManager uses a SynchronousExecutor,
 * so released work runs on the calling thread. tearDown restores the default time zone, clears the
 * URL property and destroys any server process.
 */
package com.rentevex.skweladabaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Unique name the periodic work is expected under; the tests read it back through
     * getWorkInfosForUniqueWork.
     */
    private static final String PERIODIC = "skweladabaw_weather_periodic_work";
    /**
     * Captured when the test instance is built, before any test calls setLocalTime, so tearDown
     * can put the JVM-wide default back for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Context context;
    private WorkManager work;
    /**
     * Null until serve starts a process; tearDown only destroys it when set.
     */
    private Process server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        work = WorkManager.getInstance(context);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("skweladabaw.weather.url");
        if (server != null) server.destroy();
    }

    /** Starts the backend replacement on a free loopback port with every hour reading the given row. */
    private void serve(String reading) throws Exception {
        File data = File.createTempFile("readings", ".csv");
        data.deleteOnExit();
        StringBuilder rows = new StringBuilder("hour,temperature_c,humidity_pct,precipitation_mm,rain_probability_pct,condition\n");
        // Each of the 24 rows repeats the same reading, so whichever hour the worker looks up gets
        // it; a null reading writes a body lacking the header's columns, which the retry test
        // relies on.
        for (int hour = 0; hour < 24 && reading != null; hour++) rows.append(hour).append(',').append(reading).append('\n');
        Files.writeString(data.toPath(), reading != null ? rows.toString() : "not,a,reading\nx");
        // Launches the server source file with this JVM's own java binary; port 0 asks for any
        // free port, and the child gets the test's current default zone so its hours line up with
        // the shifted local time.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.timezone=" + TimeZone.getDefault().getID(),
                "stubs/weather-server/WeatherServer.java", "0", data.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints its first line; everything from the first "http" onward
        // is taken as the base URL the worker reads from the property.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("skweladabaw.weather.url", line.substring(line.indexOf("http")));
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(context, WeatherBackgroundReceiver.class).setAction(action));
        // Idling the main looper delivers the broadcast, so the receiver has enqueued its work
        // before the caller queries WorkManager.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> oneTimeChecks() throws Exception {
        List<WorkInfo> checks = new ArrayList<>();
        // Periodic and one-time work share the worker class name as a tag; a null periodicity info
        // marks one-time work.
        for (WorkInfo info : work.getWorkInfosByTag(WeatherSyncWorker.class.getName()).get()) {
            if (info.getPeriodicityInfo() == null) checks.add(info);
        }
        return checks;
    }

    /** Sends ACTION_WEATHER_CHECK and lets the one-time check run, its network being there. */
    private WorkInfo runCheck() throws Exception {
        broadcast(WeatherBackgroundReceiver.ACTION_WEATHER_CHECK);
        WorkInfo check = null;
        // Earlier checks in the same test have already run, so being ENQUEUED with zero run
        // attempts singles out the check this broadcast just added.
        for (WorkInfo info : oneTimeChecks()) {
            if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() == 0) check = info;
        }
        // The check waits on a network constraint; marking it met lets the synchronous executor
        // run the worker at once.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(check.getId());
        shadowOf(Looper.getMainLooper()).idle();
        // Re-read because the info found above is a snapshot from before the run.
        return work.getWorkInfoById(check.getId()).get();
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void broadcastsRenewThePeriodicWorkAndAlertsOffCancelIt() throws Exception {
        // Boot alone should enqueue only the periodic work: repeating every 20 minutes, needing a
        // connection, and with no one-time check yet.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        List<WorkInfo> periodic = work.getWorkInfosForUniqueWork(PERIODIC).get();
        assertEquals(1, periodic.size());
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        assertEquals(TimeUnit.MINUTES.toMillis(20), periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.get(0).getConstraints().getRequiredNetworkType());
        assertEquals(0, oneTimeChecks().size());

        broadcast(WeatherBackgroundReceiver.ACTION_WEATHER_CHECK);
        // A manual check keeps a single periodic entry instead of adding a second one, and adds
        // exactly one one-time check.
        assertEquals(1, work.getWorkInfosForUniqueWork(PERIODIC).get().size());
        assertEquals(1, oneTimeChecks().size());

        // With alerts stored as the string FALSE, the next check broadcast cancels the periodic
        // work and enqueues no further check, so the count stays at one.
        TestSupport.store(context, "SkwelaWidgetPrefs", "skweladabaw_weather_alerts_enabled", "FALSE");
        broadcast(WeatherBackgroundReceiver.ACTION_WEATHER_CHECK);
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(PERIODIC).get().get(0).getState());
        assertEquals(1, oneTimeChecks().size());
    }

    @Test
    public void hotDayCachesTheResponseAndPostsOneHeatAlertPerCooldown() throws Exception {
        // At 11:00 local time with every hour at 34°C and 65% humidity, the cached JSON must carry
        // a heat maximum of 44.4 and the alert title shows it as 44; a 10% rain chance posts no
        // rain alert.
        TestSupport.setLocalTime(11, 0);
        serve("34,65,0,10,Sunny");
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck().getState());
        String cached = context.getSharedPreferences("skweladabaw_weather_cache", Context.MODE_PRIVATE).getString("cached_weather_json", null);
        assertTrue(cached, cached.contains("\"todayHeatMax\":44.4"));
        assertEquals("☀️ Davao Heat Alert: 44°C Heat Index", notification(WeatherBackgroundReceiver.NOTIF_HEAT_ID).extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification(WeatherBackgroundReceiver.NOTIF_RAIN_ID));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second check within the cooldown must not post the heat alert again, even after the
        // first notification was cleared.
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck().getState());
        assertNull(notification(WeatherBackgroundReceiver.NOTIF_HEAT_ID));
    }

    @Test
    public void imminentRainAlertsOutsideTheAfternoonWindow() throws Exception {
        // At 20:00 with a 90% rain chance and 2.5 mm, the rain alert is posted even outside the
        // afternoon window, and 27°C raises no heat alert.
        TestSupport.setLocalTime(20, 0);
        serve("27,85,2.5,90,Thunderstorm");
        assertEquals(WorkInfo.State.SUCCEEDED, runCheck().getState());
        assertNotNull(notification(WeatherBackgroundReceiver.NOTIF_RAIN_ID));
        assertNull(notification(WeatherBackgroundReceiver.NOTIF_HEAT_ID));
    }

    @Test
    public void serverErrorMakesTheWorkerRetry() throws Exception {
        // With the malformed data file the check ends ENQUEUED after one attempt, the state a
        // retry result leaves it in, rather than SUCCEEDED or FAILED.
        serve(null);
        WorkInfo check = runCheck();
        assertEquals(WorkInfo.State.ENQUEUED, check.getState());
        assertEquals(1, check.getRunAttemptCount());
    }
}
