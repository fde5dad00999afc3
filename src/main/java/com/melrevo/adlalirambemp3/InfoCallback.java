/*
 * Single-method callback through which a metadata lookup for one track, possibly with null
 * metadata, reaches its receiver.
 */
package com.melrevo.adlalirambemp3;

/*
    Receives a track's metadata on the main thread
 */
public interface InfoCallback {
    void onTrackInfo(TrackMetadata trackMetadata);
}
