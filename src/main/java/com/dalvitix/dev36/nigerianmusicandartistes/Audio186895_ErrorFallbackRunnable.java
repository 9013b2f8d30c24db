/*
 * Track-info fallback that uses only the item's own data: it dismisses dialog 3, clears the
 * owner's infoTask, sets the title and description from the item and blanks the other fields,
 * resets the scroll position, shows dialog 2 and records an analytics event.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio186895_ErrorFallbackRunnable implements Runnable {
    final Audio186895 owner;
    final AudioItem item;

    Audio186895_ErrorFallbackRunnable(Audio186895 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoItem = null;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
