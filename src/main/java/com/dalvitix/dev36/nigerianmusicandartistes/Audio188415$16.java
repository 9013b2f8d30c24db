/*
 * Relays download results for one audio item back to the outer activity: loaded metadata goes with
 * the item to an outer helper, and some response HTML is kept in lastInfoHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188415$16 implements MetadataTask.DownloadCallback
{
    final Audio188415 outer;
    final AudioItem item;

    Audio188415$16(Audio188415 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 data)
    {
        Audio188415.access$2900(outer, item, data);
    }

    @Override
    public final void onResponse(String html, int responseCode)
    {
        // Other response codes leave lastInfoHtml unchanged, so it holds the HTML of the latest
        // response with one of these two codes.
        if (responseCode == -3
                || responseCode == -1)
        {
            outer.lastInfoHtml = html;
        }
    }
}
