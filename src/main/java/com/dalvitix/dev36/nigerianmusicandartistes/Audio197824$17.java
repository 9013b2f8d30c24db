/*
 * Fills the owner's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description come from the item; artist, album and year come from the loaded metadata.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197824$17
  implements MetadataListener
{
  final Audio197824 owner;
  final AudioItem item;

  Audio197824$17(final Audio197824 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @SuppressWarnings("synthetic-access")
  @Override
  public final void onMetadataLoaded(final TrackMetadata metadata)
  {
    this.owner.removeDialog(3);

    Audio197824.access$4500(this.owner);

    final String title = this.item.title;
    this.owner.trackInfoTitle = title;

    // Null metadata still opens the dialog, with empty strings for artist, album and year.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio197824.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    Audio197824.access$4700(this.owner);

    this.owner.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
