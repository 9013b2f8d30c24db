/*
 * Passes downloaded metadata and its track on to Audio188949 through access$2900, and keeps the
 * returned text in lastBadHtml when the download result is -3 or -1.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188949$16 implements MetadataDownloader.DownloadCallback 
{
	
	Audio188949$16(Audio188949 _a188949, AudioItem _playingTrackInfo)
	{
		audio = _a188949;
		item = _playingTrackInfo;
	}
	
	@Override
	public final void onMetadataDownloaded(DownloadedMetadata metadata)
	{
		Audio188949.access$2900(audio, item, metadata);
	}
	
	@Override
	public final void onDownloadResult(String jsonData, int result)
	{
		if (result == -3 || result == -1)
		{
			audio.lastBadHtml = jsonData;
		}
	}
	
	final Audio188949 audio;
	final AudioItem item;
}
