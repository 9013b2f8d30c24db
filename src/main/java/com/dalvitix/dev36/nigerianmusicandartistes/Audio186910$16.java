/*
 * Metadata callback for one AudioItem: a result goes to Audio186910.loadTrackInfo with the item,
 * and an error is recorded only for two codes.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186910$16 implements MetadataTask.DownloadCallback
{
	Audio186910$16(Audio186910 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	final Audio186910 audio;
	final AudioItem item;
	@Override
	public final void onMetadataLoaded(TrackMetadata2 trackMetadata) {
	    Audio186910.loadTrackInfo(audio, item, trackMetadata);
	}

	@Override
	public final void onError(String message, int total) {
	    // Keep the message only for these two error codes
	    if (total == -3 || total == -1)
    	{
	    	audio.lastErrorHtml = message;
    	}
	}
};
