/*
 * Subclass of the player screen that keeps its own error and info fields and returns its own
 * callback classes, which fill those fields. The flow in showDetails and play is unchanged apart
 * from which fields and callbacks it touches.
 */
package com.melrevo.adlalirambemp3;

/*
    The player screen under its build name, with its own callbacks and info fields
 */
public class Audioplayer_1581785378_46826e0ee3 extends Audioplayer {
    // set by the media resolver's callback when a track can't be played
    String lastErrorMessage;
    String infoItemTitle = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoExtra = "";
    String infoItemDescription = "";
    boolean trackInfoShown;

    @Override
    void play(AudioItem item) {
        lastErrorMessage = null;
        MediaResolver.resolve(this, item, new Audioplayer_1581785378_46826e0ee3_PlayCallback(this, item));
        // Shows only a message recorded while resolve was running.
        if (lastErrorMessage != null)
            showStatus(lastErrorMessage);
    }

    @Override
    InfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1581785378_46826e0ee3_TrackInfoCallback(this, item);
    }

    @Override
    Runnable noInfo(AudioItem item) {
        return new Audioplayer_1581785378_46826e0ee3_NoTrackInfo(this, item);
    }

    @Override
    Runnable infoFailed() {
        return new Audioplayer_1581785378_46826e0ee3_TrackInfoFailed(this);
    }

    @Override
    void bindDetails() {
        // Fills the six details views from this class's info fields in DETAIL_IDS order.
        setDetails(infoItemTitle, infoArtist, infoAlbum, infoTitle, infoExtra, infoItemDescription);
    }

    @Override
    void onDetailsClosed() {
        trackInfoShown = false;
    }
}
