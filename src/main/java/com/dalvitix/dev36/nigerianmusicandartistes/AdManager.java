package com.dalvitix.dev36.nigerianmusicandartistes;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is outside this app. It shows no ad: the banner layouts stay
 * empty and nothing is loaded.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the content banner into the layout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would load the banner for the placement into the layout; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout container, AdConfig.AdPlacement placement) {
    }

    /** Would tell the ad service that a section was restarted; does nothing. */
    public static void refresh() {
    }
}
