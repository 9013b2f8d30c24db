/*
 * Shows the track-info dialog for one item whose metadata could not be read, using only the item's
 * title and description and leaving every other field empty.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio197824$18
  implements Runnable
{
  final Audio197824 owner;
  final AudioItem item;

  Audio197824$18(final Audio197824 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);

    Audio197824.access$4500(this.owner);
    // Here access$4700 runs before the fields are set and before showingTrackInfo becomes true,
    // which is a different order from Audio197824$17.
    Audio197824.access$4700(this.owner);

    final String title = this.item.title;
    this.owner.trackInfoTitle = title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    Audio197824.access$4300(this.owner);
    this.owner.showingTrackInfo = true;

    this.owner.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
