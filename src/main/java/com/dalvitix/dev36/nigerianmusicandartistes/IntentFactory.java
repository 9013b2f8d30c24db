package com.dalvitix.dev36.nigerianmusicandartistes;

import android.net.Uri;

/**
 * The uris that the web sections' intents carry. A link goes out as it is: the sections record
 * it for their about:blank replay, which tells links apart by scheme.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The data uri of the intent for a link. The code names the kind of request (5432 dial, sms,
     * market; 5418 mail, map; 5383 video) and leaves the uri as it is.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The uri handed to an outside app for a link that the WebView does not load. */
    public static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
