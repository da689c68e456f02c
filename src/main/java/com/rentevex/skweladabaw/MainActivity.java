package com.rentevex.skweladabaw;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private boolean pageLoaded;
    private JSObject pendingTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeGoogleAuthPlugin.class);
        super.onCreate(savedInstanceState);
        if (bridge == null) return;
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) {
                pageLoaded = true;
                if (pendingTab != null) bridge.triggerWindowJSEvent("targetTab", pendingTab.toString());
                pendingTab = null;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendTargetTab(intent);
    }

    /**
     * Widgets, notifications and the overlay name a tab; the web UI owns the tabs, so the page
     * gets the "targetTab" window event with target_tab and target_action. BridgeActivity hands the
     * launch intent here too; a tab that comes before the page has loaded waits for it.
     */
    private void sendTargetTab(Intent intent) {
        String tab = intent != null ? intent.getStringExtra("target_tab") : null;
        if (tab == null || bridge == null) return;
        JSObject data = new JSObject();
        data.put("target_tab", tab);
        data.put("target_action", intent.getStringExtra("target_action"));
        if (pageLoaded) bridge.triggerWindowJSEvent("targetTab", data.toString());
        else pendingTab = data;
    }
}
