// Stand-in for the Growth Push SDK (not served): it logs the events and tags it gets.
// See README, "Stand-ins".
package com.growthpush;

import android.util.Log;

public class GrowthPush {
    private static final GrowthPush INSTANCE = new GrowthPush();

    public static GrowthPush getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String name, String value) {
        Log.i("GrowthPush", "event " + name + " = " + value);
    }

    public void setTag(String name, String value) {
        Log.i("GrowthPush", "tag " + name + " = " + value);
    }
}
