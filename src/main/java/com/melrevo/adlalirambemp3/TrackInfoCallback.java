/*
 * Receives the metadata looked up for one AudioItem and shows it in the activity's details dialog,
 * using the same remove, clear, fill, listen, bind and show order as NoTrackInfo. Only artist,
 * album and genre come from the metadata, and the comment field is always emptied.
 */
package com.melrevo.adlalirambemp3;

final class TrackInfoCallback implements InfoCallback {
    final Audioplayer activity;
    final AudioItem item;

    TrackInfoCallback(Audioplayer audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the detail fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audioplayer.clearDetails(activity);
        activity.detailTitle = item.title;
        if (trackMetadata != null) {
            // These are copied as they are, so a tag the file lacks, which TrackMetadata.read gets
            // back as null, stays null here rather than becoming empty.
            activity.detailArtist = trackMetadata.artist;
            activity.detailAlbum = trackMetadata.album;
            activity.detailGenre = trackMetadata.genre;
        } else {
            // Null metadata empties these fields, so values from a previously shown track do not
            // remain.
            activity.detailArtist = "";
            activity.detailAlbum = "";
            activity.detailGenre = "";
        }
        activity.detailComment = "";
        // Title and path always come from the item, whatever the metadata holds.
        activity.detailPath = item.path;
        Audioplayer.addDetailsListener(activity);
        activity.showingDetails = true;
        activity.bindDetails();
        activity.showDialog(2);
    }
}
