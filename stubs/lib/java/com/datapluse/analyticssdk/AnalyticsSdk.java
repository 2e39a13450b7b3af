/*
 * Stand-in for the analytics SDK (com.datapluse.analyticssdk, not served; an analytics service is
 * not rebuilt): events are written to the log, nothing is sent anywhere.
 */
package com.datapluse.analyticssdk;

import android.util.Log;

import java.util.Map;

public final class AnalyticsSdk {
    private AnalyticsSdk() {
    }

    public static void track(String event, Map<String, Object> properties) {
        Log.i("AnalyticsSdk", event + " " + properties);
    }
}
