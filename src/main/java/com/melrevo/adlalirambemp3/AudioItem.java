/*
 * Immutable value for one track: where its file is, what to show for it, and its type, all set
 * once by the constructor.
 */
package com.melrevo.adlalirambemp3;

/*
    One track of a playlist
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    // entry of the track-types array
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
