/*
 * Listens to MetadataRetriever for one AudioItem: a result is passed with the item to
 * Audio191401.access$2900, and an error with code -3 or -1 stores its string in the outer object's
 * lastInvalidUrl.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

// Referenced classes of package com.dalvitix.dev36.nigerianmusicandartistes:
//            Audio191401, AudioItem, MetadataRetriever, TrackMetadata2

final class Audio191401$16
    implements MetadataRetriever.Listener
{

    Audio191401$16(final Audio191401 outer, final AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(final TrackMetadata2 trackmetadata2)
    {
        Audio191401.access$2900(outer, item, trackmetadata2);
    }

    @Override
    public final void onError(final String s, final int i)
    {
        // Any other error code is ignored and leaves lastInvalidUrl unchanged.
        if (i == -3 || i == -1)
        {
            outer.lastInvalidUrl = s;
        }
    }

    final Audio191401 outer;
    final AudioItem item;
}
