package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Receives the result of a metadata download for a track.
 */
final class Audio189199$16 implements MetadataDownloader.DownloadCallback   {
   
    /**
     * The item is fixed at construction, so the result applies to the track that asked for it.
     */
    final Audio189199 _this;

	final AudioItem item;

	Audio189199$16(Audio189199 _aud, AudioItem _item) {
		_this = _aud;
		item = _item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata2 metadata2) {
   	   _this.processMetadata(item, metadata2);
	}
		
   @Override
	public final void onError(String error, int responseCode) {
   	   // Only error codes -3 and -1 keep the error text
   	   if (responseCode == -3
   		|| responseCode == -1) {
   	      // Overwrites earlier text, so only the latest matching error is kept; other codes are
   	      // dropped.
   	      _this.lastInvalidPageHtml = error;
   	   }
	}

}
