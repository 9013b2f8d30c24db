/*
 * Passes the outcome of a metadata download for one audio item back to its Audio189209 instance:
 * metadata goes to showTrackInfo, and some error messages are kept.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189209$16 implements MetadataTask.DownloadCallback {

    final Audio189209 audio;
    final AudioItem item;

    Audio189209$16(Audio189209 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -1 and -3 store the message in lastBadHtml; other codes are ignored.
        switch (errorCode) {
            case -1:
            case -3:
                audio.lastBadHtml = errorMessage;
                break;
        }
    }
}
