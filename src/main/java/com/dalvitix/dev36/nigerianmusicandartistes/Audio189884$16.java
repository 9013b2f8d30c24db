/*
 * Passes the owner's item and the loaded metadata to the owner's showTrackInfo. On an error it
 * stores the search query in the owner's lastFetchedHtml, but only for codes -3 and -1; other
 * codes are ignored.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

final class Audio189884$16 implements MetadataTask.DownloadCallback {
    @Override
    public final void onMetadataLoaded(MetadataResult metadataResult) {
        mOwner.showTrackInfo(mItem, metadataResult);
    }

    @Override
    public final void onMetadataError(String searchQuery, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            mOwner.lastFetchedHtml = searchQuery;
        }
    }

    final com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 mOwner;
    final AudioItem mItem;
    Audio189884$16(com.dalvitix.dev36.nigerianmusicandartistes.Audio189884 owner, AudioItem item) {
        super();
        mOwner = owner;
        mItem = item;
    }
}
