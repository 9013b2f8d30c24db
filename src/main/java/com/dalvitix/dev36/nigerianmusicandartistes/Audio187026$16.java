package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio187026$16 implements MediaCallbacks.Listener {
	final Audio187026 audio;
	final AudioItem item;
	Audio187026$16(Audio187026 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }
    
	@Override
	public final void onError(String invalidHtml, int errorType) {
		// Only these two error types record the HTML; any other type is ignored.
		if (errorType == -3 || errorType == -1) {
			audio.lastInvalidHtml = invalidHtml;
		}
	}
}
