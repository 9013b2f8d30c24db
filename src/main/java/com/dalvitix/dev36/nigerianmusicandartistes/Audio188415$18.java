/*
 * Shows the track-info dialog with only the item's title and description and every other field
 * blank, after removing dialog 3; the analytics label marks this AssetFileDescriptor error path.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio188415$18 implements Runnable
{
	final Audio188415 outer;
	final AudioItem item;

	Audio188415$18(Audio188415 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
    @Override public final void run()
    {
        outer.removeDialog(3);
        Audio188415.access$4500(outer);
        Audio188415.access$4700(outer);
        // Unlike the metadata path, access$4700 runs here before the fields are filled.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio188415.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
