package com.dalvitix.dev36.nigerianmusicandartistes;

import android.net.Uri;

/**
 * Tells the web sections' links apart and gives their display text.
 */
public final class UrlUtils {

    private static final int MAX_DISPLAY_LENGTH = 50;

    private UrlUtils() {
    }

    /** An app link: andromo://&lt;ClassName&gt;[/&lt;path&gt;], opened by IntentUtils.openAppLink. */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /** The link as shown in messages. */
    public static String getDisplayUrl(Uri uri) {
        return uri.toString();
    }

    /** A tel: link as the dialer takes it: "tel://123" becomes "tel:123". */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.parse("tel:" + number);
    }

    /**
     * True for what the WebView loads itself (web pages, the section's own asset pages, about:),
     * false for a link that is handed to another app when a section sends links out.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /** Shortens a display text to at most 50 characters. */
    public static String formatUrl(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }
}
