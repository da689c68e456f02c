package com.rentevex.skweladabaw;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestSupport.installWebView();
    }

    @Test
    public void startsTheBridgeWithThePlugin() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertNotNull(activity.getBridge());
            assertNotNull(activity.getBridge().getPlugin("NativeGoogleAuth"));
            System.out.println("MainActivity started: bridge at " + activity.getBridge().getAppUrl() + " with plugin "
                    + activity.getBridge().getPlugin("NativeGoogleAuth").getId());
        }
    }

    @Test
    public void handsTheTargetTabToThePageOnLaunchAndOnANewIntent() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("target_tab", "tasks").putExtra("target_action", "add");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            ShadowWebView page = shadowOf(controller.get().getBridge().getWebView());
            shadowOf(Looper.getMainLooper()).idle();
            String js = page.getLastEvaluatedJavascript();
            assertTrue(js, js.contains("\"targetTab\"") && js.contains("\"target_tab\":\"tasks\"") && js.contains("\"target_action\":\"add\""));

            controller.newIntent(new Intent().putExtra("target_tab", "schedule"));
            shadowOf(Looper.getMainLooper()).idle();
            js = page.getLastEvaluatedJavascript();
            assertTrue(js, js.contains("\"targetTab\"") && js.contains("\"target_tab\":\"schedule\""));
        }
    }
}
