package com.rentevex.skweladabaw;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeGoogleAuthPlugin.class);
        super.onCreate(savedInstanceState);
        sendTargetTab(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sendTargetTab(intent);
    }

    /**
     * Widgets, notifications and the overlay name a tab; the web UI owns the tabs, so the page
     * gets the "targetTab" window event with target_tab and target_action.
     */
    private void sendTargetTab(Intent intent) {
        String tab = intent != null ? intent.getStringExtra("target_tab") : null;
        if (tab == null || bridge == null) return;
        JSObject data = new JSObject();
        data.put("target_tab", tab);
        data.put("target_action", intent.getStringExtra("target_action"));
        bridge.triggerWindowJSEvent("targetTab", data.toString());
    }
}
