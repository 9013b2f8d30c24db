package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * This passes fetched stream metadata to the activity.
 */
final class Audio189065$16 implements MetadataFetcher.Listener {
    final Audio189065 activity;
    final AudioItem item;

    Audio189065$16(Audio189065 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(StreamMetadata metadata) {
        Audio189065.access$2900(activity, item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML on the activity. Errors with any other code are
        // dropped.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
