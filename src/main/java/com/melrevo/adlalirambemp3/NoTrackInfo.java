/*
 * Runnable that opens the details dialog for a track when no metadata is available. It follows the
 * same order as TrackInfoCallback: remove dialog 3, clear and refill the activity's detail fields,
 * attach the details listener, mark details as showing, bind, then show dialog 2.
 */
package com.melrevo.adlalirambemp3;

final class NoTrackInfo implements Runnable {
    final Audioplayer activity;
    final AudioItem item;

    NoTrackInfo(Audioplayer audioplayer, AudioItem audioItem) {
        this.activity = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the details dialog with only the title and path; artist, album, genre and comment
        // stay empty.
        activity.removeDialog(3);
        Audioplayer.clearDetails(activity);
        activity.detailTitle = item.title;
        activity.detailArtist = "";
        activity.detailAlbum = "";
        activity.detailGenre = "";
        activity.detailComment = "";
        activity.detailPath = item.path;
        Audioplayer.addDetailsListener(activity);
        activity.showingDetails = true;
        activity.bindDetails();
        activity.showDialog(2);
    }
}
