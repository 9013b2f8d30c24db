package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Passes downloaded metadata for one item to the outer object. Load errors other than -3 and -1
 * are dropped.
 */
final class Audio186699$16 implements MetadataTask.DownloadCallback {
    final Audio186699 outer;
    final AudioItem item;

    Audio186699$16(Audio186699 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 meta) {
        outer.onMetadataLoaded(item, meta);
    }

    @Override
    public final void onLoadError(String html, int status) {
        // Keep the response text for these two failure codes.
        if (status == -3 || status == -1) {
            outer.lastBadHtml = html;
        }
    }
}
