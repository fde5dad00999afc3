/*
 * Immutable holder for the Uri a track plays from, as MediaResolver produces it.
 */
package com.melrevo.adlalirambemp3;

import android.net.Uri;

/*
    A track's media, resolved to the Uri that plays it
 */
public class MediaResult {
    public final Uri uri;

    public MediaResult(Uri uri) {
        this.uri = uri;
    }
}
