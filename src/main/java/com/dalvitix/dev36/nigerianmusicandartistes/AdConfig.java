package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * STAND-IN for the ad service's settings, which are outside this app: only the banner placements
 * that the sections name.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum AdPlacement {
        /** The banner in a section's content area (R.id.contentAdLayout). */
        CONTENT
    }
}
