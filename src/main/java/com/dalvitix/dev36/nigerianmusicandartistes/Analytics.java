package com.dalvitix.dev36.nigerianmusicandartistes;

import android.util.Log;

/**
 * STAND-IN for the analytics service, which is outside this app: events and screen views are only
 * written to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** An event: category (the section type), action and label (may be null). */
    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    /** A screen view. */
    public static void logView(String screen) {
        Log.d(TAG, "view " + screen);
    }
}
