/*
 * Shows info dialog 2 for an item without fetched metadata. It closes progress dialog 3, fills
 * only the title and description, blanks the other fields and sets showingTrackInfo.
 */
package com.mivorio.dev710560.app830305;

final class Audio364570TrackInfoShowRunnable
    implements Runnable
{

    final Audio364570 owner;
    final AudioItem item;

    Audio364570TrackInfoShowRunnable(Audio364570 activity, AudioItem audioitem)
    {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio364570.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio364570.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        // Refreshed after the fields are set and before showDialog(2) opens the dialog.
        Audio364570.updateTrackInfoDisplay(owner);
        owner.showDialog(2);
    }
}
