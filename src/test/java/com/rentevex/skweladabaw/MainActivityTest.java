/*
 * Robolectric tests for MainActivity's bridge start-up and its target-tab hand-off to the page.
 * The PageScripts shadow records each script evaluated into the WebView. targetTabEvents filters
 * those scripts to the "targetTab" window events. The hand-off test checks three steps: no event
 * before the page loads, one event when it finishes, and an immediate event for each later intent.
 */
package com.rentevex.skweladabaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageScripts.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        TestSupport.installWebView();
        // The list is static and shared by every test, so it is emptied first.
        PageScripts.evaluated.clear();
    }

    @Test
    public void startsTheBridgeWithThePlugin() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertNotNull(activity.getBridge());
            // The plugin is looked up by its bridge name, which registerPlugin in onCreate must
            // have supplied.
            assertNotNull(activity.getBridge().getPlugin("NativeGoogleAuth"));
            System.out.println("MainActivity started: bridge at " + activity.getBridge().getAppUrl() + " with plugin "
                    + activity.getBridge().getPlugin("NativeGoogleAuth").getId());
        }
    }

    @Test
    public void handsTheTargetTabToThePageOnceItHasLoadedThenAtOnce() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("target_tab", "tasks").putExtra("target_action", "tasks_add");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            WebView webView = controller.get().getBridge().getWebView();
            // Running the looper delivers the launch intent; since no page has finished yet, the
            // tab must be held back.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, targetTabEvents().size());

            // Playing onPageFinished through the bridge's WebViewClient is what lets
            // MainActivity's listener mark the page loaded and flush the held tab.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
            shadowOf(Looper.getMainLooper()).idle();
            List<String> events = targetTabEvents();
            assertEquals(1, events.size());
            assertTrue(events.get(0), events.get(0).contains("\"target_tab\":\"tasks\"") && events.get(0).contains("\"target_action\":\"tasks_add\""));

            // After the load, a new intent is sent on at once; only target_tab is set here, so the
            // action is absent.
            controller.newIntent(new Intent().putExtra("target_tab", "schedule"));
            shadowOf(Looper.getMainLooper()).idle();
            events = targetTabEvents();
            assertEquals(2, events.size());
            assertTrue(events.get(1), events.get(1).contains("\"target_tab\":\"schedule\""));
        }
    }

    private static List<String> targetTabEvents() {
        List<String> events = new ArrayList<>();
        // Matches the quoted event name as it appears in the triggered script, not just any
        // mention of targetTab.
        for (String js : PageScripts.evaluated) if (js.contains("\"targetTab\"")) events.add(js);
        return events;
    }

    /** The page's WebView: keeps every script evaluated into it and reports its progress as 100, so a played onPageFinished counts as a finished load. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        /**
         * Static because Robolectric creates shadow instances itself; setUp clears it.
         */
        static final List<String> evaluated = new ArrayList<>();

        @Implementation
        protected int getProgress() {
            return 100;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            // Calling the base shadow keeps its own record of the last script, which other tests
            // read.
            super.evaluateJavascript(script, callback);
        }
    }
}
