package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189221$16 implements MediaCallbacks.Listener {
    final Audio189221 outer;
    final AudioItem item;

    Audio189221$16(Audio189221 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata2 metadata) {
        Audio189221.access$2900(outer, item, metadata);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // only error codes -3 and -1 keep the message
        if (errorCode == -3 || errorCode == -1) {
            // Other error codes leave the previous lastBadHtml value in place.
            outer.lastBadHtml = errorMsg;
        }
    }
}
