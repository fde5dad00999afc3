package com.melrevo.adlalirambemp3;

final class Audioplayer$17 implements InfoCallback {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // com.melrevo.adlalirambemp3.InfoCallback
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before the detail fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer.clearAppDetailsView(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.detailArtist = trackMetadata.artist;
            this.this$0.detailAlbum = trackMetadata.album;
            this.this$0.detailGenre = trackMetadata.genre;
        } else {
            // Null metadata empties these fields, so values from a previously shown track do not
            // remain.
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailGenre = "";
        }
        this.this$0.detailComment = "";
        // Title and path always come from the item, whatever the metadata holds.
        this.this$0.detailPath = this.val$item.path;
        Audioplayer.addDetailsListener(this.this$0);
        this.this$0.showingDetails = true;
        Audioplayer.setAppDetailsFieldsOrProgress(this.this$0);
        this.this$0.showDialog(2);
    }
}
