/*
 * Shows the track-info dialog (2) for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It first removes dialog 3 and restarts the track-duration
 * updates, then logs an analytics event labelled as the AssetFileDescriptor error case.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio189855 owner;

    TrackInfoRunnable(Audio189855 _owner, AudioItem _item) {
        this.owner = _owner;
        this.item = _item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Audio189855.stopUpdatingTrackDuration(this.owner);
        // Stopping before starting leaves a single updater running even if one was already active.
        Audio189855.startUpdatingTrackDuration(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio189855.refreshTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
