/*
 * Immutable set of four tags read from an audio file. read creates a MediaMetadataRetriever for
 * each call and always releases it, whether or not the read succeeds.
 */
package com.melrevo.adlalirambemp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/*
    A track's metadata as its file holds it
 */
public class TrackMetadata {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    public TrackMetadata(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /*
        Reads the metadata of a local file; throws when the file can't be read
     */
    public static TrackMetadata read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException, an unchecked exception, for a path it
            // can't open; it reaches the caller after finally has run.
            retriever.setDataSource(path);
            // extractMetadata returns null for a tag the file lacks, so any of the four fields may
            // be null.
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            try {
                // Placed in finally so the retriever is freed both on success and when
                // setDataSource throws.
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }
}
