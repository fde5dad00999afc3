package com.melrevo.adlalirambemp3;

final class Audioplayer$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioItem) {
        this.this$0 = audioplayer;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Shows the details dialog with only the title and path; artist, album, genre and comment
        // stay empty.
        this.this$0.removeDialog(3);
        Audioplayer.clearAppDetailsView(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        this.this$0.detailArtist = "";
        this.this$0.detailAlbum = "";
        this.this$0.detailGenre = "";
        this.this$0.detailComment = "";
        this.this$0.detailPath = this.val$item.path;
        Audioplayer.addDetailsListener(this.this$0);
        this.this$0.showingDetails = true;
        Audioplayer.setAppDetailsFieldsOrProgress(this.this$0);
        this.this$0.showDialog(2);
    }
}
