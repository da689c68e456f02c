package com.rentevex.skweladabaw;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowWebView;

import java.util.Calendar;
import java.util.TimeZone;

/** Puts data in place as the web UI would, and sets the local time through the default time zone. */
final class TestSupport {
    static final String EVERY_DAY = "Mon,Tue,Wed,Thu,Fri,Sat,Sun";

    private TestSupport() {}

    /** Picks a default time zone in which the local time now is hour:minute. */
    static void setLocalTime(int hour, int minute) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = Math.floorMod(hour * 60 + minute - now + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The local day name that many days from today. */
    static String dayName(int daysFromToday) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return WidgetScheduleHelper.getDayName(cal.get(Calendar.DAY_OF_WEEK));
    }

    /** The device's WebView package, which the bridge checks before it loads. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static void store(Context context, String prefs, String key, String value) {
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String lesson(String code, String name, String room, String start, String end, String days) {
        return "{\"subjectCode\":\"" + code + "\",\"subjectName\":\"" + name + "\",\"room\":\"" + room
                + "\",\"startTime\":\"" + start + "\",\"endTime\":\"" + end + "\",\"days\":\"" + days + "\"}";
    }
}
