/*
 * Shows the track-info dialog for one AudioItem using only its title and description, blanks
 * artist, album, year and Shoutcast, and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// Referenced classes of package com.dalvitix.dev36.nigerianmusicandartistes:
//            Audio191401, AudioItem, Analytics

final class Audio191401$18
    implements Runnable
{

    Audio191401$18(final Audio191401 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio191401.access$4500(outer);
        // Here access$4700 runs before the fields are filled, whereas Audio191401$17 calls it
        // after.
        Audio191401.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio191401.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio191401 outer;
    final AudioItem item;
}
