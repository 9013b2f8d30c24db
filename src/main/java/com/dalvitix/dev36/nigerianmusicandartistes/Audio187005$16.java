/*
 * Download callback bound to an Audio187005 and an AudioItem. On completion it passes both, with
 * the metadata, to Audio187005.access$2900; on error it stores the message on the instance only
 * for error ids -3 and -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187005$16 implements MetadataTask.DownloadCallback {
    final Audio187005 audio;

    Audio187005$16(Audio187005 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    final AudioItem item;

    @Override
    public final void onComplete(TrackMetadata2 metadata) {
        Audio187005.access$2900(audio, item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorId) {
        if (errorId == -3 || errorId == -1) {
            audio.errorMessage = errorMessage;
        }
    }
}
