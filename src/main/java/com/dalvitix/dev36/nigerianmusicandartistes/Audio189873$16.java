/*
 * Receives the result of a metadata download for one item: downloaded metadata goes to
 * audio.showTrackInfo, and HTML reported with a byte count of -3 or -1 is kept in
 * audio.lastBadHtml.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189873$16 implements MetadataTask.DownloadCallback {
    final Audio189873 audio;
    final AudioItem item;
    
    Audio189873$16(final Audio189873 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataDownloaded(final TrackMetadata2 tempMetadata) {
        audio.showTrackInfo(item, tempMetadata);
    }
    
    @Override
    public final void onHtmlReceived(final String outHtml, final int nBytes) {
        if ((nBytes == -3) || (nBytes == -1)) {
            audio.lastBadHtml = outHtml;
        }
    }
}
